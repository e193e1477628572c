/*
 * Wraps work as a Runnable for the AWT event queue, posted either with or without waiting.
 */
package ice.storm;

import ice.debug.Debug;

import java.awt.EventQueue;

/**
 * Work to run on the AWT event thread.
 */
public abstract class QueueEvent implements Runnable {

	public abstract void dispatch();

	public void run() {
		dispatch();
	}

	/**
	 * Runs the event on the event thread and waits for it; at once when already there.
	 */
	public static void postAndWait(QueueEvent e) {
		if (EventQueue.isDispatchThread()) {
			e.dispatch();
			return;
		}
		try {
			// Any failure, including an exception the event throws or an interrupt, is dropped
			// after optional debug output, so the caller cannot tell whether the event finished.
			EventQueue.invokeAndWait(e);
		} catch (Exception x) {
			if (Debug.ex)
				Debug.ex(x);
		}
	}

	public static void postQueueEvent(QueueEvent e) {
		EventQueue.invokeLater(e);
	}
}
