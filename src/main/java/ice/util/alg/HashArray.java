/*
 * Wraps a LinkedHashMap, synchronized unless the NO_SYNCHRONIZATION flag is given, and can copy
 * its keys into an array in insertion order.
 */
package ice.util.alg;

import ice.util.Defs;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps its keys in the order they were first put.
 */
public class HashArray {

	private Map map;

	public HashArray() {
		this(0);
	}

	public HashArray(int flags) {
		map = new LinkedHashMap();
		// The default flags of 0 give a synchronized map.
		if ((flags & Defs.NO_SYNCHRONIZATION) == 0)
			map = Collections.synchronizedMap(map);
	}

	public Object put(Object key, Object value) {
		return map.put(key, value);
	}

	public Object get(Object key) {
		return map.get(key);
	}

	public Object remove(Object key) {
		return map.remove(key);
	}

	public int size() {
		return map.size();
	}

	/**
	 * Copies the keys, in order, into dst from off on.
	 */
	public void getKeys(Object[] dst, int off) {
		// Iteration holds the map's lock, which is the wrapper's own lock when synchronized, so
		// puts from other threads wait. dst needs room for size() keys from off on.
		synchronized (map) {
			for (Iterator i = map.keySet().iterator(); i.hasNext();)
				dst[off++] = i.next();
		}
	}
}
