/*
 * Gives a replaced element a place in the box tree and passes its painter's requests outward.
 * Reflow and repaint go to the layout's gui, and do nothing while there is none. Position queries
 * walk the parent chain.
 */
package ice.pilots.html4;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Box of a replaced element: an image, or a component painted by an ObjectPainter (form control,
 * scroller, embedded document).
 */
public class ObjectBox extends CSSBox {
	CSSLayout layout;
	ObjectPainter painter;
	Image image;
	ScrollBox scrollBox;
	/** Set when a later layout replaced this box. */
	boolean dead;

	ObjectBox(CSSLayout layout, DNode node, CSSAttribs style) {
		super(node, style);
		this.layout = layout;
	}

	public ObjectPainter getObjectPainter() {
		return painter;
	}

	public boolean checkIfVisible() {
		return !dead;
	}

	/**
	 * Starts at the parent, so a box never finds itself and the nearest enclosing ScrollBox wins.
	 * TheFactory uses this to choose the container a control is added to.
	 */
	public ScrollBox getAncestorScrollBox() {
		for (CSSBox b = parent; b != null; b = b.parent)
			if (b instanceof ScrollBox) return (ScrollBox)b;
		return null;
	}

	public ScrollBox getScrollBox() {
		return scrollBox;
	}

	/** The painter's preferred size changed: the next layout asks it again. */
	public void invalidate() {
	}

	public void reqReflow() {
		if (layout.gui != null) layout.gui.reqReflow();
	}

	public void reqRepaint() {
		if (layout.gui != null) {
			Point p = new Point();
			findAbsolutePosition(p);
			layout.gui.reqRepaint(p.x, p.y, width, height);
		}
	}

	/** The bounding box of an image map area (rect, circle or poly coords) on this image. */
	public void findBoundingBox(Rectangle r, DAreaElement area) {
		findBoundingBox(r);
		int[] c = area.getCoords();
		String shape = area.getShape();
		// Example: an image at (100, 50) with circle coords 10,20,5 gives (105, 65, 10, 10). Any
		// other shape, null included, grows a rectangle from the first point through each later
		// pair. Too few coords leave the image's own bounds.
		if (shape != null && shape.toLowerCase().startsWith("circ")) {
			if (c.length >= 3) r.setBounds(r.x + c[0] - c[2], r.y + c[1] - c[2], 2 * c[2], 2 * c[2]);
		} else if (c.length >= 4) {
			Rectangle a = new Rectangle(c[0], c[1], 0, 0);
			for (int i = 2; i + 1 < c.length; i += 2) a.add(c[i], c[i + 1]);
			r.setBounds(r.x + a.x, r.y + a.y, a.width, a.height);
		}
	}
}
