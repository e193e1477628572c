/*
 * add copies the array into one a slot longer; remove copies around the first identical element.
 */
package ice.storm;

/**
 * Listener arrays that are replaced, never changed, so they can be read without a lock.
 */
final class ListenerKit {

	static Object[] add(Object[] a, Object o) {
		int n = a == null ? 0 : a.length;
		Object[] r = new Object[n + 1];
		if (n != 0)
			System.arraycopy(a, 0, r, 0, n);
		r[n] = o;
		return r;
	}

	/**
	 * null when nothing is left.
	 */
	static Object[] remove(Object[] a, Object o) {
		if (a == null)
			return null;
		for (int i = 0; i < a.length; i++) {
			// Compares by identity and removes only the first copy of a listener added twice.
			if (a[i] == o) {
				if (a.length == 1)
					return null;
				Object[] r = new Object[a.length - 1];
				System.arraycopy(a, 0, r, 0, i);
				System.arraycopy(a, i + 1, r, i, r.length - i);
				return r;
			}
		}
		// When nothing matches, the same array comes back, so callers can test for a change with
		// ==.
		return a;
	}
}
