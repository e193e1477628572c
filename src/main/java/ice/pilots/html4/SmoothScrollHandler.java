/*
 * Overrides scrollTo so the target is clamped and then approached by run calls that reschedule
 * themselves on the pilot's event thread. The running flag keeps a second chain from starting.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Scrolls in steps on the event thread: each step goes a quarter of the way that is left (at
 * least a pixel), every STEP_MS. A new request retargets the steps under way.
 */
class SmoothScrollHandler extends ScrollHandler implements Runnable {

	static final int STEP_MS = 15;

	/** Where the steps are and where they go, the target clamped into the document. */
	private int cx, cy, tx, ty;
	private boolean running;

	SmoothScrollHandler(ThePilot pilot) {
		super(pilot);
	}

	void scrollTo(int x, int y) {
		DocumentGui gui = gui();
		Dimension d = gui.getDocumentDimension(new Dimension());
		Dimension v = gui.getViewDimension(new Dimension());
		// A document smaller than the view clamps to 0. Example: document 1000 high, view 400, y
		// 900 gives ty 600.
		tx = Math.max(0, Math.min(x, d.width - v.width));
		ty = Math.max(0, Math.min(y, d.height - v.height));
		if(!running) {
			Point p = gui.getScrollPosition(new Point());
			cx = p.x;
			cy = p.y;
			running = true;
			run();
		}
	}

	public void run() {
		cx += step(tx - cx);
		cy += step(ty - cy);
		gui().setScrollPosition(cx, cy);
		running = cx != tx || cy != ty;
		if(running) pilot.runOnEventThreadLater(this, STEP_MS);
	}

	private static int step(int d) {
		// A distance of 100 steps 25; a distance of 3 truncates to 0 and steps 1, so the target is
		// always reached exactly.
		return d / 4 != 0 ? d / 4 : d > 0 ? 1 : d < 0 ? -1 : 0;
	}
}
