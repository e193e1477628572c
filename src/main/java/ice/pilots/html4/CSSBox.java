/*
 * Forms the layout tree: each box keeps its parent, its first and last child and its next sibling,
 * and add appends, so child order is paint and hit-test order. Positions are summed up the parent
 * chain to reach document coordinates, stopping at a ScrollBox. A box with no size of its own
 * reports the union of its children's areas.
 */
package ice.pilots.html4;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * A laid out box: an element's block or inline box, or a run of text on one line. x and y are
 * relative to the parent box; an inline element's box sits at its parent's origin with no size of
 * its own and holds its runs.
 */
public class CSSBox {
	DNode node;
	CSSAttribs style;
	CSSBox parent, first, last, next;
	int x, y, width, height;
	/** Text of a run, else null; ascent of a run or object on its line. */
	char[] text;
	int ascent;
	/** Selected chars of a run: [selStart, selEnd). */
	int selStart, selEnd;
	/** List item marker: -1 a bullet, n the number in its OL, 0 none. */
	int marker;

	CSSBox(DNode node, CSSAttribs style) {
		this.node = node;
		this.style = style;
	}

	public CSSBox getFirstChild() {
		return first;
	}

	public DNode getNode() {
		return node;
	}

	void add(CSSBox c) {
		c.parent = this;
		if (last == null) first = c; else last.next = c;
		last = c;
	}

	/** Adds the position in document coordinates (or in its scroll box's content). */
	public void findAbsolutePosition(Point p) {
		// The ScrollBox's own offset is left out, so the result is relative to the scrolled
		// content.
		for (CSSBox b = this; b != null && !(b instanceof ScrollBox); b = b.parent) {
			p.x += b.x;
			p.y += b.y;
		}
	}

	/** The box's area, or for an inline box the area of its runs, in document coordinates. */
	public void findBoundingBox(Rectangle r) {
		r.x = r.y = r.width = r.height = 0;
		// Only a zero-size box, such as an inline element's, falls back to its children, and empty
		// children add nothing.
		if (width > 0 || height > 0) {
			Point p = new Point();
			findAbsolutePosition(p);
			r.setBounds(p.x, p.y, width, height);
			return;
		}
		Rectangle c = new Rectangle();
		for (CSSBox b = first; b != null; b = b.next) {
			b.findBoundingBox(c);
			if (c.width > 0 || c.height > 0) {
				if (r.width == 0 && r.height == 0) r.setBounds(c); else r.add(c);
			}
		}
	}
}
