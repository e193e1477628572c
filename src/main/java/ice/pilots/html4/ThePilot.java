/*
 * Holds one document at a time and the objects built round it. init makes the toolkit's
 * ComponentFactory, the CSSLayout and the ObjectPool, then clear makes an empty document. parse
 * fills it from a ContentLoader, turns a frameset into child viewports and ends the gui's
 * auto-layout so it reflows. Scrolling, zoom and selection go to the layout and its gui, which may
 * be absent, so most calls check for it first.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.ImageCache;
import ice.storm.Pilot;
import ice.storm.Scripter;
import ice.storm.Viewport;
import ice.util.encoding.CharIO;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The HTML pilot: reads a document through Lex2 and DOMBuilder into a DDocument, lays it out with
 * CSSLayout and shows it in the view its toolkit's ComponentFactory makes.
 */
public class ThePilot extends Pilot {

	ComponentFactory factory;
	CSSLayout cssLayout;
	DDocument doc;
	DefaultActionHandler actionHandler;
	ObjectPool objectPool;
	private ContentLoader loader;
	/** The URL's ref, gone to once the parsed document is laid out (postLayout). */
	String pendingRef;

	public void init(String toolkit) {
		super.init(toolkit);
		// Order matters: the layout takes the factory, and clear needs the layout.
		factory = ComponentFactory.create(toolkit, this);
		cssLayout = new CSSLayout(this, factory);
		objectPool = new ObjectPool(this);
		clear(null);
	}

	public void dispose() {
		if (cssLayout != null) cssLayout.clear();
		if (factory != null) factory.dispose();
		doc = null;
		loader = null;
	}

	public Component createComponent() {
		// mode 2, no scroll bars: a frame with scrolling="no" (addFrames marks its viewport)
		return factory.createDocView(this, "no".equals(getViewportProperty("scrolling")) ? 2 : 0);
	}

	public DDocument getDocument() {
		return doc;
	}

	public DDocument getDDocument() {
		return doc;
	}

	public CSSLayout getCSSLayout() {
		return cssLayout;
	}

	public URL getBaseLocation() {
		return doc != null ? doc.location : null;
	}

	/** A header field of the loaded page (e.g. "content-length"), null when unknown. */
	public String getPageInfo(String name) {
		return loader != null ? loader.getHeaderField(name) : null;
	}

	/** A new empty document (XML for an xml type) with its own focus and action handling. */
	public void clear(String type) {
		// The old layout is dropped before the document it showed is replaced, and each new
		// document gets its own DefaultActionHandler.
		cssLayout.clear();
		doc = DOM.getInstance().createDDocument(type == null || type.indexOf("xml") < 0);
		doc.pilot = this;
		actionHandler = new DefaultActionHandler(this);
	}

	/** The loader's bytes through Lex2 and DOMBuilder into the document, then the layout. */
	public void parse(ContentLoader cl) throws IOException {
		loader = cl;
		// Location and base URL are set before lexing, so the document has its base while
		// DOMBuilder fills it.
		doc.location = cl.getURL();
		doc.setBaseURL(doc.location);
		InputStream in = cl.getInputStream();
		if (cssLayout.gui != null) cssLayout.gui.beginAutoLayout();
		try {
			Lex2 lex = new Lex2(new DOMBuilder(doc, this));
			lex.setInput(in, CharIO.getCharset(cl.getHeaderField("content-type")));
			lex.parse();
			// Frames are built only after the whole frameset is parsed, because addFrames walks
			// the finished tree.
			if (doc.isFrameset) buildFrames();
		} finally {
			// The stream is closed on every path, including a lexer failure.
			in.close();
		}
		pendingRef = doc.location.getRef();
		refresh();
	}

	/** Lays the document out again and repaints. */
	void refresh() {
		DocumentGui gui = cssLayout.gui;
		if (gui != null) {
			// Ends the auto-layout begun in parse, then asks for a full reflow.
			gui.endAutoLayout();
			gui.reqReflow();
		}
	}

	public boolean refExists(String ref) {
		return findRef(ref) != null;
	}

	/**
	 * Scrolls the element with the id (or the A with the name) to the top of the view; an empty
	 * one stands where the first box after it in the document is.
	 */
	public void gotoRef(String ref) {
		DNode n = findRef(ref);
		DocumentGui gui = cssLayout.getDocumentGui();
		if (n == null || gui == null) return;
		Rectangle r = new Rectangle();
		// Walks the tree in document order from the target. It goes down to the first child,
		// otherwise up to the nearest ancestor with a next sibling, so it can leave the target's
		// subtree. It stops at the first box whose bounds have a width or height, or at the end of
		// the document.
		while (n != null && r.width == 0 && r.height == 0) {
			CSSBox box = cssLayout.getBox(n);
			if (box != null) box.findBoundingBox(r);
			if (n.firstChild != null) n = n.firstChild;
			else {
				while (n != null && n.nextSibling == null) n = n.parent;
				if (n != null) n = n.nextSibling;
			}
		}
		// Only the vertical position follows the target; x goes back to 0.
		gui.setScrollPosition(0, r.y);
	}

	/** The element with the id, else the A with the name. */
	DElement findRef(String ref) {
		if (doc == null) return null;
		DElement e = doc.getElementById(ref);
		return e != null ? e : DDocument.find(doc, 1, 63, ref);
	}

	public void setZoom(int proc) {
		super.setZoom(proc);
		cssLayout.setZoom(proc);
	}

	public Point getScrollPosition(Point p) {
		return cssLayout.gui != null ? cssLayout.gui.getScrollPosition(p) : null;
	}

	public void setScrollPosition(int x, int y) {
		if (cssLayout.gui != null) cssLayout.gui.setScrollPosition(x, y);
	}

	/** Lets the image cache drop the images no page holds. */
	public void onLowMemory() {
		ImageCache.getInstance().flushImages(false);
	}

	public String getSelectedText() {
		return cssLayout.getSelectedText();
	}

	/** Hands a script body to the scripter of its language, when the host gave one. */
	void doScriptEval(String language, String code, String source, int line) {
		Scripter s = getScripter(language);
		if (s != null) s.evalScript(getPilotViewport(), code, source, line);
	}

	/** No handlers are set on the body before it is parsed here, so none wait to be moved. */
	void moveToBodyTmpBodyEventHandlers() {
	}

	/** The frames of a frameset document become child viewports, each showing its src. */
	void buildFrames() {
		Viewport v = new Viewport();
		Vector frames = new Vector();
		addFrames(v, doc, frames);
		// With no frames, or a viewport configuration the host refuses, nothing is loaded.
		if (frames.size() == 0 || !configureViewport(v)) return;
		// Each src resolves against the document and renders into its frame viewport's id; one
		// that does not resolve leaves that frame empty.
		for (int i = 0; i < frames.size(); i += 2) {
			URL url = doc.resolveURL((String)frames.elementAt(i + 1));
			if (url != null)
				renderContent(url.toString(), null, ((Viewport)frames.elementAt(i)).getId());
		}
	}

	/** Walks FRAMESETs (nested ones too) and their FRAMEs; frames collects viewport, src pairs. */
	private void addFrames(Viewport v, DNode n, Vector frames) {
		for (DNode c = n.firstChild; c != null; c = c.nextSibling) {
			// Tag id 34 opens a nested frameset layout round its children, tag id 33 adds one
			// frame viewport, and subtrees with tag id 58 are skipped. Any other node is searched
			// for framesets below it.
			if (c.tagId == 34) {
				DElement e = (DElement)c;
				v.beginFrameset(frameSizes(e.getAttribute("cols")), frameSizes(e.getAttribute("rows")), null, null);
				addFrames(v, c, frames);
				v.endFrameset();
			} else if (c.tagId == 33) {
				DElement e = (DElement)c;
				Viewport f = new Viewport(e.getAttribute("name"));
				if ("no".equalsIgnoreCase(e.getAttribute("scrolling"))) f.setProperty("scrolling", "no");
				String src = e.getAttribute(102);
				// A frame is recorded only when the frameset accepts it and it has a src, which
				// keeps the vector in whole pairs.
				if (v.addFramesetChild(f) && src != null) {
					frames.addElement(f);
					frames.addElement(src);
				}
			} else if (c.tagId != 58) {
				addFrames(v, c, frames);
			}
		}
	}

	/** A cols or rows list as FramesetInfo reads it: n pixels, -n for n%, -(10000+w) for w*. */
	static int[] frameSizes(String s) {
		if (s == null) return null;
		StringTokenizer t = new StringTokenizer(s, ",");
		int[] a = new int[t.countTokens()];
		for (int i = 0; i < a.length; i++) {
			String p = t.nextToken().trim();
			int n = 0, j = 0;
			// Only the leading digits count; anything after them is ignored except the final * or
			// % marker.
			for (; j < p.length() && Character.isDigit(p.charAt(j)); j++)
				n = n * 10 + p.charAt(j) - '0';
			// Examples: "20%" gives -20, "3*" gives -10003, a bare "*" counts as 1* and gives
			// -10001, and "100" gives 100. Percentages are capped at 9999, so they never reach the
			// star range at -10000 and below.
			if (p.endsWith("*")) a[i] = -(10000 + (j > 0 ? n : 1));
			else if (p.endsWith("%")) a[i] = -Math.min(n, 9999);
			else a[i] = n;
		}
		return a;
	}
}
