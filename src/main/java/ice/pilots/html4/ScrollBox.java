package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * The content of an element with overflow scroll or auto, laid out apart and shown by the scroller
 * painter of its ObjectBox.
 */
public class ScrollBox extends CSSBox {
	ObjectBox objectBox;
	CSSLayout layout;
	int contentWidth, contentHeight;
	/** The content point shown at the box's top left corner (the scroller's offset). */
	int scrollX, scrollY;
	/** The ObjectBoxes of the content's last layout. */
	Vector objects = new Vector();

	ScrollBox(CSSLayout layout, ObjectBox objectBox, DNode node, CSSAttribs style) {
		super(node, style);
		this.layout = layout;
		this.objectBox = objectBox;
		objectBox.scrollBox = this;
		parent = objectBox;
		// a new layout keeps the offset the scroller shows
		ObjectBox old = objectBox.painter.getBox();
		if (old != null && old.scrollBox != null) setScrollPosition(old.scrollBox.scrollX, old.scrollBox.scrollY);
	}

	public ObjectBox getObjectBox() {
		return objectBox;
	}

	/** Lays the element's content out in a view of this size and hands the painters their boxes. */
	public void layoutScrollable(int width, int height) {
		Vector objs = layout.objects, runs = layout.runs;
		// The layout's shared object and run lists are swapped out while the content flows. The
		// boxes made here then collect apart, and the page's own lists come back untouched
		// afterwards.
		layout.objects = new Vector();
		layout.runs = new Vector();
		first = last = null;
		CSSLayout.Flow f = new CSSLayout.Flow(0, 0, width, style.text_align);
		layout.flowChildren(f, node, this);
		CSSLayout.endLine(f);
		// Content narrower than the view still counts as the view's width, so the horizontal
		// extent never falls below it.
		contentWidth = Math.max(width, CSSLayout.extent(this));
		contentHeight = f.y + f.margin;
		// The previous pass's boxes are marked dead before the list is replaced, so their
		// components hide until setBox gives each painter its new box.
		for (int i = 0; i < objects.size(); i++)
			((ObjectBox)objects.elementAt(i)).dead = true;
		objects = layout.objects;
		layout.objects = objs;
		layout.runs = runs;
		for (int i = 0; i < objects.size(); i++) {
			ObjectBox b = (ObjectBox)objects.elementAt(i);
			if (b.painter != null) b.painter.setBox(b);
		}
	}

	public int getScrollableWidth() {
		return contentWidth;
	}

	public int getScrollableHeight() {
		return contentHeight;
	}

	/** Paints the content at its own origin; the caller translates by the scroll position. */
	public void paintScrollable(Graphics g) {
		Rectangle clip = g.getClipBounds();
		g.setColor(style.background_color != null ? style.background_color : layout.background);
		g.fillRect(clip.x, clip.y, clip.width, clip.height);
		for (CSSBox c = first; c != null; c = c.next)
			layout.paintBox(g, c, 0, 0, clip);
		layout.paintOutline(g, this);
	}

	/** The scroller translates by its own offset when it paints; finding a point reads it here. */
	public void setScrollPosition(int x, int y) {
		scrollX = x;
		scrollY = y;
	}

	/** Adds to p how far the content of the scroll boxes holding b lies moved in the document. */
	static void toDocument(CSSBox b, Point p) {
		for (; b != null; b = b.parent)
			if (b instanceof ScrollBox) {
				ScrollBox s = (ScrollBox)b;
				// Example: a point at content (10, 300) in a box scrolled to (0, 250) becomes (10,
				// 50), plus the object box's absolute position. Outer scroll boxes apply in turn.
				p.translate(-s.scrollX, -s.scrollY);
				s.objectBox.findAbsolutePosition(p);
			}
	}
}
