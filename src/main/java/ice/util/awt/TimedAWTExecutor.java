/*
 * Delays of zero or less go straight to the event queue. Longer delays wait on a single daemon
 * timer, made on first use, whose thread then posts the task.
 */
package ice.util.awt;

import java.awt.EventQueue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs tasks on the AWT event thread after a delay.
 */
public class TimedAWTExecutor {

	private Timer timer;

	public void invokeLater(final Runnable r, long delayMs) {
		if (delayMs <= 0) {
			EventQueue.invokeLater(r);
			return;
		}
		synchronized (this) {
			// A daemon thread, so a pending task does not keep the JVM running.
			if (timer == null)
				timer = new Timer("TimedAWTExecutor", true);
		}
		timer.schedule(new TimerTask() {
			public void run() {
				EventQueue.invokeLater(r);
			}
		}, delayMs);
	}

	public boolean isEventThread() {
		return EventQueue.isDispatchThread();
	}
}
