/*
 * Turns a styled document into a tree of CSSBoxes and paints it. layout computes the styles, then
 * flows the document through Flow objects: blocks stack vertically with collapsed margins, inline
 * content fills lines word by word, and endLine sets each line's baseline and alignment. Tables
 * are measured in a first pass with measuring raised, so nothing is recorded during it. The
 * objects, runs, boxes and fixed lists gathered in layout serve painting, hit testing and
 * selection afterwards, so they are replaced together on each layout and emptied by clear.
 * postLayout follows layout to hand painters their new boxes.
 */
package ice.pilots.html4;

import ice.storm.ImageCache;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Lays a document out into CSSBoxes (blocks, lines of text runs wrapped at spaces, lists, simple
 * tables, replaced elements) and paints them into its DocumentGui.
 */
public class CSSLayout implements ImageObserver {
	/**
	 * The fill colour behind selected characters.
	 */
	static final Color SELECTION = new Color(0xB5D5FF);

	ThePilot pilot;
	ComponentFactory factory;
	DocumentGui gui;
	FocusManager focusManager;
	/**
	 * 256 is 100%; it scales font sizes, lengths and image sizes.
	 */
	int zoom = 256;
	/**
	 * lastMutation is the document's mutation count at the last layout; viewWidth is the width
	 * given to layout, which fixed boxes are sized against.
	 */
	int docWidth, docHeight, viewWidth, lastMutation;
	CSSBox root;
	/** The element whose background is the canvas's, and that background. */
	DElement canvas;
	Color background = Color.white;
	URL backgroundImage;
	/** position:fixed boxes, at view coordinates. */
	Vector fixed = new Vector();
	/** The ObjectBoxes and the text runs (in document order) of the last layout. */
	Vector objects = new Vector(), runs = new Vector();
	/** Node -> first box made for it. */
	Hashtable boxes = new Hashtable();
	/** URL -> Image held from the ImageCache; element -> its scroller. */
	Hashtable images = new Hashtable(), scrollers = new Hashtable();
	/** Above 0 while a table measures its cells: nothing is registered. */
	int measuring;
	/**
	 * selecting is true while a selection exists; selX1..selY2 are its two points in document
	 * coordinates.
	 */
	boolean selecting;
	int selX1, selY1, selX2, selY2;
	/**
	 * The node whose focus outline is drawn, or null.
	 */
	DNode outline;

	CSSLayout(ThePilot pilot, ComponentFactory factory) {
		this.pilot = pilot;
		this.factory = factory;
		// The factory gets a back reference to this layout.
		factory.layout = this;
	}

	public void setDocumentGui(DocumentGui gui) {
		this.gui = gui;
	}

	public DocumentGui getDocumentGui() {
		return gui;
	}

	public void setFocusManager(FocusManager fm) {
		focusManager = fm;
	}

	public FocusManager getFocusManager() {
		return focusManager;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
		// The new zoom takes effect on the next layout, which is requested here.
		if (gui != null) gui.reqReflow();
	}

	public int getZoom() {
		return zoom;
	}

	public int getWidth() {
		return docWidth;
	}

	public int getHeight() {
		return docHeight;
	}

	public boolean containsFixedBoxes() {
		return fixed.size() > 0;
	}

	/** Lays out again while loading when the document changed since the last layout. */
	public void checkAutoLayout() {
		DDocument doc = pilot.getDDocument();
		// The mutation count tells whether the tree changed since layout ran.
		if (doc != null && doc.mutation != lastMutation && gui != null) gui.reqReflow();
	}

	// LAYOUT

	/** Inline state of one block: the line being filled and where the next one goes. */
	static class Flow {
		/**
		 * left is the content's x, y the top of the next line, margin a bottom margin not yet
		 * added, lineX the width of the line so far, and space a pending blank before the next
		 * word. run is the open text run, whose text gathers in buf until closeRun.
		 */
		int left, y, width, align, lineX, margin, spaceW;
		boolean space;
		Vector line = new Vector();
		CSSBox run;
		StringBuffer buf = new StringBuffer();

		Flow(int left, int y, int width, int align) {
			this.left = left;
			this.y = y;
			this.width = width;
			this.align = align;
		}
	}

	public void layout(int width, int height) {
		DDocument doc = pilot.getDDocument();
		// The count is taken first, so checkAutoLayout compares against the tree this layout saw.
		lastMutation = doc.mutation;
		CSSAttribs.computeStyles(doc, factory.getMedia(), zoom);
		// The old ObjectBoxes are marked dead before the lists are replaced, since the new layout
		// makes new ones.
		for (int i = 0; i < objects.size(); i++)
			((ObjectBox)objects.elementAt(i)).dead = true;
		objects = new Vector();
		runs = new Vector();
		fixed = new Vector();
		boxes = new Hashtable();
		viewWidth = width;
		canvas = doc.getDocumentElement();
		// The root element's background is the canvas's. When the root has neither a colour nor an
		// image and there is a BODY, BODY's background is used instead, and its own box then does
		// not paint it again.
		if (canvas != null && canvas.style != null && canvas.style.background_color == null
				&& canvas.style.background_image == null && doc.getDBody() != null)
			canvas = doc.getDBody();
		background = Color.white;
		backgroundImage = null;
		if (canvas != null && canvas.style != null) {
			if (canvas.style.background_color != null) background = canvas.style.background_color;
			backgroundImage = canvas.style.background_image;
		}
		CSSBox r = new CSSBox(doc, null);
		Flow f = new Flow(0, 0, width, 0);
		flowChildren(f, doc, r);
		endLine(f);
		r.width = width;
		// The pending bottom margin of the last block counts towards the document height.
		r.height = f.y + f.margin;
		root = r;
		// Never narrower than the view; wider when runs, objects, tables or blocks of set width
		// reach further right.
		docWidth = Math.max(width, extent(r));
		docHeight = r.height;
		// The runs are new, so the current selection points are mapped onto them again.
		applySelection();
	}

	/** Gives each painter its box of this layout (the factory then places its component). */
	public void postLayout() {
		for (int i = 0; i < objects.size(); i++) {
			ObjectBox b = (ObjectBox)objects.elementAt(i);
			if (b.painter != null) b.painter.setBox(b);
		}
		// The pending reference is cleared before gotoRef, so it is followed once, and only after
		// the boxes exist.
		String ref = pilot.pendingRef;
		pilot.pendingRef = null;
		if (ref != null) pilot.gotoRef(ref);
	}

	void flowChildren(Flow f, DNode n, CSSBox parent) {
		for (DNode c = n.firstChild; c != null; c = c.nextSibling)
			flowNode(f, c, parent);
	}

	void flowNode(Flow f, DNode n, CSSBox parent) {
		if (n instanceof DTextNode) {
			// Text takes its parent element's style; text whose parent has no style is left out.
			if (n.parent instanceof DElement && ((DElement)n.parent).style != null)
				addText(f, (DTextNode)n, parent, ((DElement)n.parent).style);
			return;
		}
		if (!(n instanceof DElement)) return;
		DElement e = (DElement)n;
		CSSAttribs s = e.style;
		if (s == null || s.display == CSSAttribs.DISPLAY_NONE) return;
		// Fixed boxes (position 3) leave the flow entirely.
		if (s.position == 3) {
			layoutFixed(e, s);
			return;
		}
		switch (e.tagId) {
		case 14: // BR
			closeRun(f);
			// A BR on an empty line still advances by one line height of its font, after the
			// pending margin.
			if (f.line.isEmpty()) {
				f.y += f.margin + FontCache.getFontMetrics(s.font).getHeight();
				f.margin = 0;
			} else endLine(f);
			return;
		case 46: // IMG
			addImage(f, e, s, parent);
			return;
		case 15: // BUTTON: the factory's control, else laid out as its content
			// When the factory makes a control, BUTTON falls through to the replaced elements;
			// otherwise break lays it out as its content.
			if (makePainter(e) == null) break;
		case 45: case 47: case 71: case 82: // IFRAME, INPUT, SELECT, TEXTAREA
			ObjectPainter p = makePainter(e);
			if (p != null) {
				// A CSS width or height wins over the painter's preferred size.
				int w = s.width >= 0 ? s.width : p.getPrefWidth();
				int h = s.height >= 0 ? s.height : p.getPrefHeight();
				p.setPainterSize(w, h);
				ObjectBox b = new ObjectBox(this, e, s);
				b.painter = p;
				place(f, b, parent, w, h);
			}
			return;
		}
		// An inline element gets a zero-size box on the same Flow, so its text joins the current
		// line.
		if (s.display == CSSAttribs.DISPLAY_INLINE) {
			flowChildren(f, e, newBox(e, s, parent));
			return;
		}
		// A block starts on a new line.
		endLine(f);
		CSSBox b = newBox(e, s, parent);
		int avail = f.width - s.margin_left - s.margin_right;
		b.x = f.left + s.margin_left;
		// Vertical margins collapse to the larger: 20 px below the last block and 10 px above this
		// one leave a 20 px gap.
		b.y = f.y + Math.max(f.margin, s.margin_top);
		if (s.display == CSSAttribs.DISPLAY_TABLE) layoutTable(b, e, s, avail);
		else layoutBlock(b, e, s, outerWidth(s, avail));
		// A block narrower than its room is moved by the parent's text-align: center splits the
		// rest, right takes all of it.
		if (b.width < avail && f.align != 0)
			b.x += f.align == 1 ? (avail - b.width) / 2 : avail - b.width;
		// The caption is placed after the table so it can use the table's width; it moves the
		// table down, and f.y below then includes it.
		if (s.display == CSSAttribs.DISPLAY_TABLE) layoutCaption(b, e, parent);
		if (s.display == CSSAttribs.DISPLAY_LIST_ITEM) b.marker = marker(e);
		f.y = b.y + b.height;
		// The bottom margin waits in f.margin to collapse with whatever follows.
		f.margin = s.margin_bottom;
	}

	/**
	 * The painter of a replaced element, made once and kept in e.painter: a form control from the
	 * factory, the embedded document of an IFRAME; null for none (the element is left out).
	 */
	ObjectPainter makePainter(DElement e) {
		if (e.painter == null) {
			// An IFRAME (45) gets an embedded document from the object pool, any other tag a form
			// control from the factory; either may be null.
			e.painter = e.tagId == 45 ? pilot.objectPool.createEmbeddedObject(e)
					: factory.createFormControl(e);
			// colours the CSS sets on the control itself (not inherited); none keeps the toolkit's
			CSSAttribs ps = e.parent instanceof DElement ? ((DElement)e.parent).style : null;
			// Colours are compared by identity: resolve copies the parent's Color object when
			// nothing is declared, so only a colour declared on the element itself reaches the
			// control.
			if (e.painter != null && e.style.color != (ps != null ? ps.color : Color.black))
				e.painter.setForeground(e.style.color);
			if (e.painter != null && e.style.background_color != null)
				e.painter.setBackground(e.style.background_color);
		}
		return e.painter;
	}

	CSSBox newBox(DNode n, CSSAttribs s, CSSBox parent) {
		CSSBox b = new CSSBox(n, s);
		parent.add(b);
		register(b);
		return b;
	}

	void register(CSSBox b) {
		// Only the first box of a node is kept, and none while measuring, so getBox and the focus
		// outline see the boxes of the real layout.
		if (measuring == 0 && boxes.get(b.node) == null) boxes.put(b.node, b);
	}

	static int hpad(CSSAttribs s) {
		return s.padding_left + s.padding_right + s.border_left_width + s.border_right_width;
	}

	/** The border box width of a block in avail. */
	static int outerWidth(CSSAttribs s, int avail) {
		// A set width excludes padding and border: width 100 with 5 px padding and a 1 px border
		// on each side gives 112. A percentage is of avail and includes them: 50% of 600 is 300.
		if (s.width >= 0) return s.width + hpad(s);
		if (s.width_pct >= 0) return avail * s.width_pct / 100;
		return avail;
	}

	void layoutBlock(CSSBox b, DElement e, CSSAttribs s, int w) {
		b.width = w;
		int cx = s.border_left_width + s.padding_left;
		int cy = s.border_top_width + s.padding_top;
		int cw = w - hpad(s);
		int ch;
		// A scroller is used only outside measuring, with a set height, and with overflow scroll
		// (2), or auto (3) when the content does not fit.
		if (s.height >= 0 && measuring == 0 && (s.overflow == 2 || s.overflow == 3 && overflows(e, s, cw))) {
			ObjectPainter p = (ObjectPainter)scrollers.get(e);
			// Scrollers are kept per element in scrollers, so a reflow reuses the same component.
			if (p == null) {
				p = factory.createScroller();
				scrollers.put(e, p);
			}
			ObjectBox ob = new ObjectBox(this, e, s);
			ob.painter = p;
			ob.x = cx;
			ob.y = cy;
			ob.width = cw;
			ob.height = s.height;
			b.add(ob);
			objects.addElement(ob);
			p.setPainterSize(cw, s.height);
			// The ScrollBox lays the content out inside the scroller's area; the block's own
			// content height is the set height.
			new ScrollBox(this, ob, e, s).layoutScrollable(cw, s.height);
			ch = s.height;
		} else {
			Flow f = new Flow(cx, cy, cw, s.text_align);
			flowChildren(f, e, b);
			endLine(f);
			// Without a set height the content height is used, its last bottom margin included.
			ch = s.height >= 0 ? s.height : f.y + f.margin - cy;
		}
		b.height = cy + ch + s.padding_bottom + s.border_bottom_width;
	}

	/** True when the content is taller or wider than the box (overflow auto scrolls only then). */
	boolean overflows(DElement e, CSSAttribs s, int cw) {
		CSSBox t = new CSSBox(e, s);
		Flow f = new Flow(0, 0, cw, s.text_align);
		// measuring is raised so the trial layout registers nothing and makes no scroller; the box
		// t is thrown away.
		measuring++;
		flowChildren(f, e, t);
		endLine(f);
		measuring--;
		return f.y + f.margin > s.height || extent(t) > cw;
	}

	void layoutFixed(DElement e, CSSAttribs s) {
		CSSBox b = new CSSBox(e, s);
		// The fixed box has no parent box: its x and y are view coordinates taken from left and
		// top, and its width comes from the view width.
		register(b);
		b.x = s.left + s.margin_left;
		b.y = s.top + s.margin_top;
		layoutBlock(b, e, s, outerWidth(s, viewWidth - b.x - s.margin_right));
		// While measuring only the size is wanted, so the box is not kept.
		if (measuring == 0) fixed.addElement(b);
	}

	/** A row's cells side by side; columns as wide as their widest content, scaled to fit. */
	void layoutTable(CSSBox b, DElement e, CSSAttribs s, int avail) {
		Vector rows = new Vector();
		collectRows(e, rows);
		int n = 1;
		for (int i = 0; i < rows.size(); i++)
			n = Math.max(n, cells((DElement)rows.elementAt(i)).size());
		// A negative cellspacing falls back to 2 px.
		int sp = e.getAttributeAsInt("cellspacing");
		if (sp < 0) sp = 2;
		boolean set = s.width >= 0 || s.width_pct >= 0;
		// room is what the cells can share after padding, borders and n + 1 gaps.
		int room = (set ? outerWidth(s, avail) : avail) - hpad(s) - sp * (n + 1);
		int[] cw = new int[n];
		int total = 0;
		measuring++;
		// First pass: each cell is laid out at the full room, and its column takes the widest
		// content seen, which is the set width or extent plus right padding and border.
		for (int i = 0; i < rows.size(); i++) {
			Vector c = cells((DElement)rows.elementAt(i));
			for (int j = 0; j < c.size(); j++) {
				DElement ce = (DElement)c.elementAt(j);
				CSSBox t = new CSSBox(ce, ce.style);
				layoutBlock(t, ce, ce.style, room);
				int w = ce.style.width >= 0 ? t.width : extent(t) + ce.style.padding_right + ce.style.border_right_width;
				cw[j] = Math.max(cw[j], w);
			}
		}
		measuring--;
		for (int j = 0; j < n; j++) total += cw[j];
		// Columns are scaled to room when the table has a set width or they are too wide: 100 and
		// 300 in a room of 200 become 50 and 150; when all are zero each gets room / n.
		for (int j = 0; j < n; j++)
			if (set || total > room) cw[j] = total == 0 ? room / n : (int)((long)cw[j] * room / total);
		int y = s.border_top_width + s.padding_top + sp, w = sp;
		// Second pass: real boxes, with the cells side by side and sp between them.
		for (int i = 0; i < rows.size(); i++) {
			DElement re = (DElement)rows.elementAt(i);
			CSSBox rb = newBox(re, re.style, b);
			rb.x = s.border_left_width + s.padding_left;
			rb.y = y;
			Vector c = cells(re);
			int x = sp;
			for (int j = 0; j < c.size(); j++) {
				DElement ce = (DElement)c.elementAt(j);
				CSSBox cb = newBox(ce, ce.style, rb);
				cb.x = x;
				layoutBlock(cb, ce, ce.style, cw[j]);
				rb.height = Math.max(rb.height, cb.height);
				x += cw[j] + sp;
			}
			// Every cell of a row takes the row's height, so backgrounds and borders line up.
			for (CSSBox cb = rb.first; cb != null; cb = cb.next) cb.height = rb.height;
			rb.width = x;
			w = Math.max(w, x);
			y += rb.height + sp;
		}
		// A table without rows gets no spacing height.
		if (rows.size() == 0) y = 0;
		b.width = w + hpad(s);
		b.height = y + s.padding_bottom + s.border_bottom_width;
	}

	/** A table's CAPTION, as wide as the table, goes above it (and moves the table down). */
	void layoutCaption(CSSBox b, DElement e, CSSBox parent) {
		for (DNode c = e.firstChild; c != null; c = c.nextSibling) {
			// Children with tag 16 are the captions; each is laid out at the table's width and
			// position and added to the table's parent box.
			CSSAttribs cs = c.tagId == 16 ? ((DElement)c).style : null;
			if (cs == null || cs.display == CSSAttribs.DISPLAY_NONE) continue;
			CSSBox cb = newBox(c, cs, parent);
			cb.x = b.x;
			cb.y = b.y;
			layoutBlock(cb, (DElement)c, cs, b.width);
			b.y += cb.height;
		}
	}

	static void collectRows(DNode n, Vector rows) {
		// Rows are searched below every element that is not display none, so row groups are passed
		// through.
		for (DNode c = n.firstChild; c != null; c = c.nextSibling) {
			if (!(c instanceof DElement) || ((DElement)c).style == null) continue;
			int d = ((DElement)c).style.display;
			if (d == CSSAttribs.DISPLAY_TABLE_ROW) rows.addElement(c);
			else if (d != CSSAttribs.DISPLAY_NONE) collectRows(c, rows);
		}
	}

	static Vector cells(DElement row) {
		Vector v = new Vector();
		for (DNode c = row.firstChild; c != null; c = c.nextSibling)
			if (c instanceof DElement && ((DElement)c).style != null
					&& ((DElement)c).style.display != CSSAttribs.DISPLAY_NONE)
				v.addElement(c);
		return v;
	}

	/** How far right the content of b reaches (runs, objects, tables, blocks of set width). */
	static int extent(CSSBox b) {
		int m = 0;
		for (CSSBox c = b.first; c != null; c = c.next) {
			int w = extent(c);
			// Runs, objects, tables and blocks of set width count with their full width; other
			// blocks count only by their content, since their width is just the room they were
			// given.
			if (c.text != null || c instanceof ObjectBox || c.style != null
					&& (c.style.width >= 0 || c.style.display == CSSAttribs.DISPLAY_TABLE))
				w = Math.max(w, c.width);
			m = Math.max(m, c.x + w);
		}
		return m;
	}

	/** -1 for a bullet, else the item's number in its OL. */
	static int marker(DElement e) {
		// Bullets unless the parent is an OL (61); the number counts the preceding list-item
		// siblings, so the third item gets 3.
		if (e.parent == null || e.parent.tagId != 61) return -1;
		int n = 1;
		for (DNode c = e.prevSibling; c != null; c = c.prevSibling)
			if (c instanceof DElement && ((DElement)c).style != null
					&& ((DElement)c).style.display == CSSAttribs.DISPLAY_LIST_ITEM) n++;
		return n;
	}

	void addText(Flow f, DTextNode t, CSSBox parent, CSSAttribs s) {
		char[] c = t.text;
		FontMetrics fm = FontCache.getFontMetrics(s.font);
		f.spaceW = fm.charWidth(' ');
		// Preformatted text breaks only at newlines; each newline ends the line, or on an empty
		// line advances one line height.
		if (s.pre || t.pre) {
			// i runs up to c.length inclusive, so the text after the last newline is still added.
			for (int i = 0; i <= c.length; ) {
				int j = i;
				while (j < c.length && c[j] != '\n') j++;
				if (j > i) addWord(f, t, parent, s, fm, c, i, j - i, false);
				if (j < c.length) {
					closeRun(f);
					if (f.line.isEmpty()) f.y += fm.getHeight(); else endLine(f);
				}
				i = j + 1;
			}
			return;
		}
		for (int i = 0; i < c.length; ) {
			// Any sequence of control characters and spaces becomes one pending space, and none at
			// the start of a line.
			if (c[i] <= ' ') {
				if (!f.line.isEmpty()) f.space = true;
				i++;
				continue;
			}
			int j = i;
			while (j < c.length && c[j] > ' ') j++;
			// nowrap keeps words on the line even past the width.
			addWord(f, t, parent, s, fm, c, i, j - i, !s.nowrap);
			i = j;
		}
	}

	void addWord(Flow f, DTextNode t, CSSBox parent, CSSAttribs s, FontMetrics fm,
			char[] c, int off, int len, boolean wrap) {
		int sw = f.space ? f.spaceW : 0;
		int w = fm.charsWidth(c, off, len);
		// A word wraps only when the line already holds something, so a word wider than the line
		// stands alone on it.
		if (wrap && f.lineX + sw + w > f.width && !f.line.isEmpty()) endLine(f);
		// On the first item of a line the pending margin is added and a leading space is dropped.
		if (f.line.isEmpty()) {
			f.y += f.margin;
			f.margin = 0;
			f.space = false;
			sw = 0;
		}
		// One run per text node per line: a different node or a new line opens a new run.
		if (f.run == null || f.run.node != t) {
			closeRun(f);
			CSSBox r = new CSSBox(t, s);
			r.x = f.lineX;
			r.height = fm.getHeight();
			r.ascent = fm.getAscent() + fm.getLeading();
			parent.add(r);
			register(r);
			if (measuring == 0) runs.addElement(r);
			f.line.addElement(r);
			f.run = r;
		}
		// The space goes into the run's text and widens the run, so a run can start with a space.
		if (sw > 0) f.buf.append(' ');
		f.buf.append(c, off, len);
		f.lineX += sw + w;
		f.run.width = f.lineX - f.run.x;
		f.space = false;
	}

	void addImage(Flow f, DElement e, CSSAttribs s, CSSBox parent) {
		CSSBox ib = newBox(e, s, parent);
		ObjectBox b = new ObjectBox(this, e, s);
		String src = e.getAttribute(102);
		URL u = src != null ? e.doc.resolveURL(src) : null;
		// image returns null when the cache has no image.
		b.image = u != null ? image(u) : null;
		int iw = 0, ih = 0;
		// Until its size is known, as while loading, the image counts as 0 by 0; imageUpdate
		// requests a reflow once the size arrives.
		if (b.image != null && b.image.getWidth(this) > 0) {
			iw = b.image.getWidth(this) * zoom / 256;
			ih = b.image.getHeight(this) * zoom / 256;
		}
		int w = s.width, h = s.height;
		// With one side set, the other keeps the aspect ratio: a 200 by 100 image with width 50
		// gets height 25. With no intrinsic size the box is square.
		if (w < 0 && h < 0) {
			w = iw;
			h = ih;
		} else if (w < 0) w = ih > 0 ? iw * h / ih : h;
		else if (h < 0) h = iw > 0 ? ih * w / iw : w;
		// The ObjectBox goes inside the element's own box ib, which is the one registered for the
		// node.
		place(f, b, ib, w, h);
	}

	/** Puts an object of this size on the line. */
	void place(Flow f, ObjectBox b, CSSBox parent, int w, int h) {
		// An object ends the open text run.
		closeRun(f);
		int sw = f.space ? f.spaceW : 0;
		if (f.lineX + sw + w > f.width && !f.line.isEmpty()) endLine(f);
		if (f.line.isEmpty()) {
			f.y += f.margin;
			f.margin = 0;
			sw = 0;
		}
		b.x = f.lineX + sw;
		b.width = w;
		b.height = h;
		// ascent equals height, so the object's bottom rests on the baseline.
		b.ascent = h;
		parent.add(b);
		register(b);
		if (measuring == 0) objects.addElement(b);
		f.line.addElement(b);
		f.lineX = b.x + w;
		f.space = false;
	}

	static void closeRun(Flow f) {
		if (f.run != null) {
			// The buffered words become the run's text only here; until then its text is null.
			f.run.text = f.buf.toString().toCharArray();
			f.buf.setLength(0);
			f.run = null;
		}
	}

	/** Places the items of the line on a common baseline, aligned, and starts the next line. */
	static void endLine(Flow f) {
		closeRun(f);
		f.space = false;
		if (f.line.isEmpty()) return;
		// asc is the tallest ascent and desc the deepest drop below the baseline. A run of ascent
		// 12 and height 16 beside a 30 px image gives 30 and 4: a 34 px line with the run at y +
		// 18.
		int asc = 0, desc = 0;
		for (int i = 0; i < f.line.size(); i++) {
			CSSBox b = (CSSBox)f.line.elementAt(i);
			asc = Math.max(asc, b.ascent);
			desc = Math.max(desc, b.height - b.ascent);
		}
		// A line wider than the room is not shifted left.
		int dx = f.align == 1 ? (f.width - f.lineX) / 2 : f.align == 2 ? f.width - f.lineX : 0;
		if (dx < 0) dx = 0;
		for (int i = 0; i < f.line.size(); i++) {
			CSSBox b = (CSSBox)f.line.elementAt(i);
			// Items were placed at offsets within the line; adding f.left makes them relative to
			// the parent box.
			b.x += f.left + dx;
			b.y = f.y + asc - b.ascent;
		}
		f.y += asc + desc;
		f.lineX = 0;
		f.line.removeAllElements();
	}

	// IMAGES

	Image image(URL u) {
		Image i = (Image)images.get(u);
		// Each URL is fetched from the ImageCache once and held in images until clear gives it
		// back.
		if (i == null) {
			i = ImageCache.getInstance().getImage(u);
			if (i == null) return null;
			images.put(u, i);
			// Starts loading with this layout as the observer.
			Toolkit.getDefaultToolkit().prepareImage(i, -1, -1, this);
		}
		return i;
	}

	/** A size that arrives lays out again; a complete image or frame repaints. */
	public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
		if (gui != null) {
			// A size flag asks for a reflow, since the image was laid out while its size was
			// unknown.
			if ((flags & (WIDTH | HEIGHT)) != 0) gui.reqReflow();
			else if ((flags & (ALLBITS | FRAMEBITS)) != 0) gui.reqRepaint();
		}
		// Returning false ends updates once the image is complete, aborted or failed.
		return (flags & (ALLBITS | ABORT | ERROR)) == 0;
	}

	/** Drops the boxes and the scrollers and gives the images back to the cache. */
	public void clear() {
		for (Enumeration en = images.elements(); en.hasMoreElements(); )
			ImageCache.getInstance().release((Image)en.nextElement());
		images.clear();
		for (int i = 0; i < objects.size(); i++) {
			ObjectBox b = (ObjectBox)objects.elementAt(i);
			// Marked dead first; the painters of embedded documents are not disposed, only the
			// other painters are.
			b.dead = true;
			// the old document's form controls leave the view
			if (b.painter != null && !(b.painter instanceof EmbeddedObject)) b.painter.dispose();
		}
		for (Enumeration en = scrollers.elements(); en.hasMoreElements(); )
			((ObjectPainter)en.nextElement()).dispose();
		scrollers.clear();
		objects = new Vector();
		runs = new Vector();
		fixed = new Vector();
		boxes = new Hashtable();
		root = null;
		docWidth = docHeight = 0;
		selecting = false;
		outline = null;
		if (gui != null) gui.reqClear();
	}

	// PAINT

	public void paint(Graphics g) {
		Rectangle clip = g.getClipBounds();
		g.setColor(background);
		// The whole clip gets the canvas background first.
		g.fillRect(clip.x, clip.y, clip.width, clip.height);
		if (backgroundImage != null)
			tile(g, image(backgroundImage), 0, 0, Math.max(docWidth, clip.x + clip.width),
					Math.max(docHeight, clip.y + clip.height));
		CSSBox r = root;
		if (r == null) return;
		for (CSSBox c = r.first; c != null; c = c.next)
			paintBox(g, c, 0, 0, clip);
		// null leaves out any outline inside a scroll box.
		paintOutline(g, null);
	}

	/** The focus outline (an AREA's: round its shape on the image) when its box is in the scroll box in. */
	void paintOutline(Graphics g, ScrollBox in) {
		// An AREA is outlined on its image's box, found through mapImage; findArea then gives the
		// rectangle for the outline node.
		DNode n = outline instanceof DAreaElement ? focusManager.mapImage((DElement)outline) : outline;
		// s climbs to the enclosing ScrollBox and is null when the box is not inside one.
		CSSBox o = n != null ? (CSSBox)boxes.get(n) : null, s = o;
		while (s != null && !(s instanceof ScrollBox)) s = s.parent;
		if (o != null && s == in) {
			Rectangle b = new Rectangle();
			FocusManager.findArea(o, outline, b);
			g.setColor(Color.black);
			int x2 = b.x + b.width, y2 = b.y + b.height;
			// Drawn one pixel outside the area in style 148, dotted.
			CSSUtil.drawStyledLine(g, b.x - 1, b.y - 1, x2, b.y - 1, 148);
			CSSUtil.drawStyledLine(g, b.x - 1, y2, x2, y2, 148);
			CSSUtil.drawStyledLine(g, b.x - 1, b.y - 1, b.x - 1, y2, 148);
			CSSUtil.drawStyledLine(g, x2, b.y - 1, x2, y2, 148);
		}
	}

	/** The fixed boxes, in view coordinates, each cut to its clip. */
	public void paintFixed(Graphics g) {
		for (int i = 0; i < fixed.size(); i++) {
			CSSBox b = (CSSBox)fixed.elementAt(i);
			Shape old = g.getClip();
			CSSRect c = b.style.clip;
			// The clip is relative to the box, and setClip restores the previous clip afterwards.
			if (c != null) g.clipRect(b.x + c.left, b.y + c.top, c.right - c.left, c.bottom - c.top);
			paintBox(g, b, 0, 0, g.getClipBounds());
			g.setClip(old);
		}
	}

	/** Paints b whose parent is at (ox, oy). */
	void paintBox(Graphics g, CSSBox b, int ox, int oy, Rectangle clip) {
		int x = ox + b.x, y = oy + b.y;
		// Boxes wholly above or below the clip are skipped with their children; zero-height boxes,
		// such as inline ones, are always entered.
		if (b.height > 0 && (y >= clip.y + clip.height || y + b.height <= clip.y)) return;
		CSSAttribs s = b.style;
		if (b.text != null) {
			FontMetrics fm = FontCache.getFontMetrics(s.font);
			// A run paints its own background only inside an inline element; a block's background
			// is painted by the block's box.
			if (s.background_color != null && b.parent.style.display == CSSAttribs.DISPLAY_INLINE) {
				g.setColor(s.background_color);
				g.fillRect(x, y, b.width, b.height);
			}
			// The highlight starts after the width of the characters before selStart.
			if (b.selEnd > b.selStart) {
				g.setColor(SELECTION);
				g.fillRect(x + fm.charsWidth(b.text, 0, b.selStart), y,
						fm.charsWidth(b.text, b.selStart, b.selEnd - b.selStart), b.height);
			}
			g.setFont(s.font);
			g.setColor(s.color);
			g.drawChars(b.text, 0, b.text.length, x, y + b.ascent);
			if (s.underline) {
				// A leading space is left out of the underline.
				int u = b.text.length > 0 && b.text[0] == ' ' ? fm.charWidth(' ') : 0;
				g.drawLine(x + u, y + b.ascent + 1, x + b.width - 1, y + b.ascent + 1);
			}
			return;
		}
		if (b instanceof ObjectBox) {
			ObjectBox ob = (ObjectBox)b;
			if (ob.image != null) g.drawImage(ob.image, x, y, b.width, b.height, this);
			else if (ob.painter != null) {
				g.translate(x, y);
				ob.painter.draw(g);
				g.translate(-x, -y);
			}
			return;
		}
		if (b.width > 0 && s != null) {
			// The canvas element's background was already painted across the view by paint.
			if (b.node != canvas) {
				if (s.background_color != null) {
					g.setColor(s.background_color);
					g.fillRect(x, y, b.width, b.height);
				}
				if (s.background_image != null) tile(g, image(s.background_image), x, y, b.width, b.height);
			}
			side(g, s, s.border_top_style, s.border_top_width, s.border_top_color,
					x, y, x + b.width - 1, y, x, y, b.width, s.border_top_width);
			side(g, s, s.border_bottom_style, s.border_bottom_width, s.border_bottom_color,
					x, y + b.height - s.border_bottom_width, x + b.width - 1, y + b.height - s.border_bottom_width,
					x, y + b.height - s.border_bottom_width, b.width, s.border_bottom_width);
			side(g, s, s.border_left_style, s.border_left_width, s.border_left_color,
					x, y, x, y + b.height - 1, x, y, s.border_left_width, b.height);
			side(g, s, s.border_right_style, s.border_right_width, s.border_right_color,
					x + b.width - s.border_right_width, y, x + b.width - s.border_right_width, y + b.height - 1,
					x + b.width - s.border_right_width, y, s.border_right_width, b.height);
			// List markers hang left of the box on the first line's baseline; a bullet is at least
			// 6 px across.
			if (b.marker != 0) {
				FontMetrics fm = FontCache.getFontMetrics(s.font);
				int base = y + s.border_top_width + s.padding_top + fm.getAscent();
				g.setColor(s.color);
				g.setFont(s.font);
				if (b.marker < 0) {
					int d = Math.max(6, fm.getAscent() / 3);
					g.fillOval(x - 8 - d, base - fm.getAscent() / 2 - d / 2, d, d);
				} else {
					String m = b.marker + ".";
					g.drawString(m, x - 6 - fm.stringWidth(m), base);
				}
			}
		} else if (s != null && s.border_top_width > 0) {
			// an inline box (a BUTTON laid out as its content): the border round its runs
			Rectangle r = new Rectangle();
			b.findBoundingBox(r);
			g.setColor(s.border_top_color != null ? s.border_top_color : s.color);
			g.drawRect(r.x - 1, r.y - 1, r.width + 1, r.height + 1);
		}
		for (CSSBox c = b.first; c != null; c = c.next)
			paintBox(g, c, x, y, clip);
	}

	/** One border side: dotted and dashed through CSSUtil, the other styles solid. */
	static void side(Graphics g, CSSAttribs s, int style, int w, Color c,
			int x1, int y1, int x2, int y2, int fx, int fy, int fw, int fh) {
		// Zero width or no style draws nothing; a missing colour falls back to the text colour.
		if (w <= 0 || style == 0) return;
		g.setColor(c != null ? c : s.color);
		if (style == 148 || style == 149) CSSUtil.drawStyledLine(g, x1, y1, x2, y2, style, w);
		else g.fillRect(fx, fy, fw, fh);
	}

	/** Repeats the image over the area (the part in the clip). */
	void tile(Graphics g, Image img, int x, int y, int w, int h) {
		int iw = img != null ? img.getWidth(this) : -1, ih = img != null ? img.getHeight(this) : -1;
		if (iw <= 0 || ih <= 0) return;
		Shape old = g.getClip();
		g.clipRect(x, y, w, h);
		Rectangle c = g.getClipBounds();
		// Tiling starts at the last tile edge at or before the clip: with y at 0, an image 50 high
		// and the clip top at 120, the first row is at 100.
		for (int ty = y + Math.max(0, (c.y - y) / ih * ih); ty < c.y + c.height; ty += ih)
			for (int tx = x + Math.max(0, (c.x - x) / iw * iw); tx < c.x + c.width; tx += iw)
				g.drawImage(img, tx, ty, this);
		g.setClip(old);
	}

	// SELECTION

	/** Selects the text between two view points (anchor and current) at this scroll offset. */
	public void setSelection(int x1, int y1, int x2, int y2, int sx, int sy) {
		selecting = true;
		// View points plus the scroll offset give document coordinates.
		selX1 = x1 + sx;
		selY1 = y1 + sy;
		selX2 = x2 + sx;
		selY2 = y2 + sy;
		applySelection();
		if (gui != null) gui.reqRepaint();
	}

	public void clearSelection() {
		selecting = false;
		applySelection();
		if (gui != null) gui.reqRepaint();
	}

	/** Marks the selected chars of each run. */
	void applySelection() {
		// A position packs the run index into the high half and the character offset into the low
		// half, so comparing longs compares reading order; a selection dragged backwards is
		// swapped.
		long a = 0, b = 0;
		if (selecting) {
			a = position(selX1, selY1);
			b = position(selX2, selY2);
			if (a > b) {
				long t = a;
				a = b;
				b = t;
			}
		}
		for (int i = 0; i < runs.size(); i++) {
			CSSBox r = (CSSBox)runs.elementAt(i);
			// Run i covers [lo, hi) and keeps the part of [a, b) inside it: a at run 2 offset 3
			// and b at run 4 offset 0 select run 2 from character 3, all of run 3, and nothing of
			// run 4.
			long lo = (long)i << 32, hi = lo + r.text.length;
			// When not selecting, a and b are 0, so b <= lo holds for every run and all are
			// cleared.
			r.selStart = r.selEnd = 0;
			if (b <= lo || a >= hi) continue;
			r.selStart = a > lo ? (int)(a - lo) : 0;
			r.selEnd = b < hi ? (int)(b - lo) : r.text.length;
		}
	}

	/** Run index (high half) and char offset of a document point in reading order. */
	long position(int px, int py) {
		Point p = new Point();
		for (int i = 0; i < runs.size(); i++) {
			CSSBox r = (CSSBox)runs.elementAt(i);
			p.x = p.y = 0;
			r.findAbsolutePosition(p);
			// Skips runs ending above the point, and runs on its rows that end left of it; the
			// first run not skipped is where the point lies.
			if (p.y + r.height <= py || p.y <= py && p.x + r.width <= px) continue;
			int off = 0;
			// A point above the run, in a gap or left of a line, maps to the run's start;
			// otherwise characters are counted while their right edge is at or left of px.
			if (p.y <= py) {
				FontMetrics fm = FontCache.getFontMetrics(r.style.font);
				while (off < r.text.length && p.x + fm.charsWidth(r.text, 0, off + 1) <= px) off++;
			}
			return ((long)i << 32) | off;
		}
		// Past every run: the end of the text.
		return (long)runs.size() << 32;
	}

	/** The selected text, lines ended by '\n'; null when nothing is selected. */
	public String getSelectedText() {
		if (!selecting) return null;
		StringBuffer sb = new StringBuffer();
		int bottom = 0;
		Point p = new Point();
		for (int i = 0; i < runs.size(); i++) {
			CSSBox r = (CSSBox)runs.elementAt(i);
			if (r.selEnd <= r.selStart) continue;
			p.x = p.y = 0;
			r.findAbsolutePosition(p);
			// A new line starts when a run begins at or below the bottom of the previous selected
			// run.
			if (sb.length() > 0 && p.y >= bottom) sb.append('\n');
			sb.append(r.text, r.selStart, r.selEnd - r.selStart);
			bottom = p.y + r.height;
		}
		return sb.toString();
	}

	// FOR EVENTS AND FOCUS

	/** The first box made for the node, or null. */
	public CSSBox getBox(DNode node) {
		return (CSSBox)boxes.get(node);
	}

	/** The deepest element at a document point (fixed boxes first), or null. */
	public DNode findNode(int x, int y) {
		Point s = gui != null ? gui.getScrollPosition(new Point()) : new Point();
		// Fixed boxes are in view coordinates, so the scroll offset is taken off; the last one is
		// tested first, as it is painted on top.
		for (int i = fixed.size() - 1; i >= 0; i--) {
			DNode n = find((CSSBox)fixed.elementAt(i), x - s.x, y - s.y);
			if (n != null) return n;
		}
		CSSBox r = root;
		return r != null ? find(r, x, y) : null;
	}

	/** (x, y) relative to the parent of b. */
	static DNode find(CSSBox b, int x, int y) {
		x -= b.x;
		y -= b.y;
		boolean in = x >= 0 && y >= 0 && x < b.width && y < b.height;
		// A text run answers with its element.
		if (b.text != null) return in ? b.node.parent : null;
		if (b instanceof ObjectBox) {
			// a scroller: the content under the point at its offset
			ScrollBox sb = ((ObjectBox)b).scrollBox;
			// Inside a scroller the point is moved into its content by the scroll offset; the
			// scroller's element answers when no content does.
			DNode m = in && sb != null ? find(sb, x + sb.scrollX, y + sb.scrollY) : null;
			return m != null ? m : in ? b.node : null;
		}
		// Boxes with a width prune the search; zero-width inline boxes still search their
		// children.
		if (b.width > 0 && !in) return null;
		DNode n = null;
		for (CSSBox c = b.first; c != null; c = c.next) {
			DNode m = find(c, x, y);
			// The last matching child wins, since it is painted later.
			if (m != null) n = m;
		}
		if (n == null && in && b.node instanceof DElement) n = b.node;
		return n;
	}

	/** Draws a dotted outline round the node's box (null: none). */
	public void setFocusOutline(DNode node) {
		outline = node;
		if (gui != null) gui.reqRepaint();
		// Scrollers are repainted too, since paint leaves out outlines inside scroll boxes.
		for (Enumeration en = scrollers.elements(); en.hasMoreElements(); )
			((Component)en.nextElement()).repaint();
	}
}
