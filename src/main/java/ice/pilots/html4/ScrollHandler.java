/*
 * Works out a target scroll position from the current position and the view size, then hands it to
 * scrollTo, which a subclass can override to animate. Both entry points do nothing without a gui,
 * and leave the view alone when canScroll rejects the target.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Scrolls the document view for the arrow, page, Home and End keys, and to bring a point into
 * view.
 */
public class ScrollHandler {

	static final int LINE = 20;

	ThePilot pilot;

	ScrollHandler(ThePilot pilot) {
		this.pilot = pilot;
	}

	DocumentGui gui() {
		return pilot.getCSSLayout().getDocumentGui();
	}

	/** Returns false when the key does not scroll or the view is already there. */
	boolean scrollRequest(int keyCode) {
		DocumentGui gui = gui();
		if(gui == null) return false;
		Point p = gui.getScrollPosition(new Point());
		Dimension v = gui.getViewDimension(new Dimension());
		int x = p.x, y = p.y;
		switch(keyCode) {
		case DefaultActionHandler.KEY_UP:     y -= LINE; break;
		case DefaultActionHandler.KEY_DOWN:   y += LINE; break;
		case DefaultActionHandler.KEY_LEFT:   x -= LINE; break;
		case DefaultActionHandler.KEY_RIGHT:  x += LINE; break;
		// a page keeps one line of the previous one in view
		case DefaultActionHandler.KEY_PGUP:   y -= v.height - LINE; break;
		case DefaultActionHandler.KEY_PGDOWN: y += v.height - LINE; break;
		case DefaultActionHandler.KEY_HOME:   y = 0; break;
		// End aims at the full document height. Nothing is clamped here, so canScroll and scrollTo
		// decide how far that goes.
		case DefaultActionHandler.KEY_END:    y = gui.getDocumentDimension(new Dimension()).height; break;
		default: return false;
		}
		if(!gui.canScroll(x, y)) return false;
		scrollTo(x, y);
		return true;
	}

	/** Scrolls the least that brings the document point (x, y) a line inside the view. */
	void scrollRequest(int x, int y) {
		DocumentGui gui = gui();
		if(gui == null) return;
		Point p = gui.getScrollPosition(new Point());
		Dimension v = gui.getViewDimension(new Dimension());
		int nx = p.x, ny = p.y;
		if(x < p.x) nx = x;
		else if(x > p.x + v.width - LINE) nx = x - v.width + LINE;
		if(y < p.y) ny = y;
		else if(y > p.y + v.height - LINE) ny = y - v.height + LINE;
		if(gui.canScroll(nx, ny)) scrollTo(nx, ny);
	}

	void scrollTo(int x, int y) {
		gui().setScrollPosition(x, y);
	}
}
