/*
 * Keeps one lazily created MemoryManager per JVM and judges from Runtime's heap figures whether
 * memory is low.
 */
package ice.util.memory;

public class MemoryManager {

	private static MemoryManager instance;

	/**
	 * Synchronized so that two first callers cannot each create an instance.
	 */
	public static synchronized MemoryManager getInstance() {
		if (instance == null)
			instance = new MemoryManager();
		return instance;
	}

	/**
	 * Low when less than a tenth of the heap the JVM may grow to is left.
	 */
	public boolean isLowMemory() {
		Runtime rt = Runtime.getRuntime();
		long max = rt.maxMemory();
		// Used heap is total minus free. With a 1000 MB maximum and 920 MB used, 80 MB is left,
		// which is below 100, so memory counts as low.
		return max - (rt.totalMemory() - rt.freeMemory()) < max / 10;
	}
}
