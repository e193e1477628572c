/*
 * Connects one viewport to StormBase: most methods forward to the base or the viewport.
 * queueRenderContent feeds a first-in, first-out list of loaders that one daemon thread drains,
 * calling base.do_render_content for each. Stopping works by a counter: each load records the stop
 * count when it begins, and isStopRequested on that thread compares the current count with it. A
 * pilot working on another thread can carry the mark over with workMark and beginWork.
 */
package ice.storm;

import java.awt.Container;
import java.net.URL;
import java.util.Vector;

/**
 * A viewport's link to the engine. Loads queued here run one at a time, in order, on a loader
 * thread of their own.
 */
class DefaultPilotContext implements PilotContext, Runnable {

	StormBase base;
	Viewport view;
	/**
	 * "loading", then "done", "error" or "stopped"; null before the first load.
	 */
	String state;

	/**
	 * Pending loaders, oldest first. Its lock also guards worker, state and stops.
	 */
	private final Vector queue = new Vector();
	/**
	 * The running loader thread, or null when none. It is cleared under the queue lock just before
	 * the thread ends, so a later queueRenderContent starts a new one.
	 */
	private Thread worker;
	/**
	 * Stops so far, and the count each thread's work began at: a stop reaches the work begun
	 * before it, not the work asked for after it.
	 */
	private volatile int stops;
	private final ThreadLocal begun = new ThreadLocal();

	DefaultPilotContext(StormBase base, Viewport view) {
		this.base = base;
		this.view = view;
	}

	void queueRenderContent(ContentLoader loader) {
		synchronized (queue) {
			queue.addElement(loader);
			state = "loading";
			// A thread starts only when none runs; a running worker picks this loader up on its
			// next pass.
			if (worker == null) {
				worker = new Thread(this, "Loader " + view.getId());
				worker.setDaemon(true);
				worker.start();
			}
		}
	}

	public void run() {
		for (;;) {
			ContentLoader loader;
			synchronized (queue) {
				// The emptiness check and clearing worker happen under one lock, so a loader added
				// after this check always finds worker null and starts a fresh thread.
				if (queue.isEmpty()) {
					worker = null;
					return;
				}
				loader = (ContentLoader) queue.elementAt(0);
				queue.removeElementAt(0);
				// Marks this load's start at the current stop count while still under the lock, so
				// any stop made after the removal counts against this load.
				beginWork(null);
			}
			// Runs outside the lock, so new loads and stops can arrive while rendering goes on.
			base.do_render_content(loader, view);
			synchronized (queue) {
				// A load queued meanwhile keeps the state "loading".
				if (queue.isEmpty())
					state = isStopRequested() ? "stopped" : loader.getException() != null ? "error" : "done";
			}
		}
	}

	/**
	 * Drops the queued loads and asks the running one and the pilot to stop.
	 */
	void stopLoading() {
		synchronized (queue) {
			// The count rises under the same lock used for dequeueing. A load taken before this
			// point sees the stop, and any load queued later begins at the new count. For example,
			// with stops at 2 a running load began at 2, and after the increment it sees 3 > 2.
			stops++;
			queue.removeAllElements();
		}
		Pilot p = view.getPilot();
		if (p != null)
			p.stopLoading();
	}

	void dispose() {
		stopLoading();
	}

	/**
	 * Begins work on this thread at the given mark (work handed over by another thread, see
	 * workMark), or at the stops so far when null.
	 */
	void beginWork(Integer mark) {
		// A thread that never called this has no mark and compares against 0, so it sees any stop
		// ever made.
		begun.set(mark != null ? mark : new Integer(stops));
	}

	Integer workMark() {
		return (Integer) begun.get();
	}

	public boolean isStopRequested() {
		Integer mark = workMark();
		return stops > (mark != null ? mark.intValue() : 0);
	}

	public String getViewportId() {
		return view.getId();
	}

	public Object getViewportProperty(String name) {
		return view.getProperty(name);
	}

	public void addViewportChild(Viewport v) {
		view.addChild(v);
		// Each child viewport gets its own context, and so its own queue and loader thread.
		v.setPilotContext(new DefaultPilotContext(base, v));
	}

	public Container getContainer() {
		return view.getContainer();
	}

	public Scripter getScripter(String forLang) {
		return base.getScripter(forLang);
	}

	public boolean isScriptCodeLocation(String loc) {
		return base.getScripterForCodeLocation(loc) != null;
	}

	public void renderContent(String loc, String type, String viewName) {
		base.renderContent(loc, type, viewName);
	}

	public void renderContent(ContentLoader loader, String viewName, boolean isTopLevel) {
		base.renderContent(loader, viewName);
	}

	public void clearContent(String loc, String viewName) {
		base.clearContent(loc, viewName);
	}

	public void refresh() {
		Container c = view.getContainer();
		if (c != null)
			c.repaint();
	}

	public void becameActive() {
		base.setActiveViewport(view);
	}

	public boolean configureViewport(Viewport v) {
		return base.configureViewport(v, view.getId());
	}

	public void firePropertyChange(String name, Object oldV, Object newV) {
		base.sendViewportMessage(view, name, oldV, newV);
	}

	public boolean isMimeTypeEnabled(String mime) {
		return base.isMimeTypeEnabled(mime);
	}

	public Viewport findViewportByName(String name) {
		return base.findViewportByName(name);
	}

	public ClassLoader createURLClassLoader(URL[] urls) {
		return base.getURLClassLoaderFactory().createURLClassLoader(urls);
	}

	public void runOnEventThreadLater(Runnable run, long after) {
		base.runOnEventThreadLater(run, after);
	}
}
