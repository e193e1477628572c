/*
 * Every public method first resolves a viewport name to its history id through the base's viewport
 * tree. It then works on that viewport's History under this object's lock. Navigation moves the
 * index and calls base.renderContent outside the lock. A name the base cannot find is ignored.
 */
package ice.storm;

import java.beans.PropertyChangeEvent;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A list of locations and a current position per viewport, keyed by the viewport's history id.
 * Going back, forward or reloading renders the location again; since it is then the current
 * entry, goingSomewhere adds nothing for it.
 */
public class PseudoHistoryManager implements HistoryManager {

	private StormBase base;
	/**
	 * Maps a history id to its History; entries are created only by goingSomewhere.
	 */
	private Hashtable histories = new Hashtable();

	private static class History {
		Vector locations = new Vector();
		/**
		 * Index of the shown entry, -1 while the list is empty.
		 */
		int current = -1;
	}

	public PseudoHistoryManager(StormBase base) {
		this.base = base;
	}

	public void propertyChange(PropertyChangeEvent e) {
	}

	// Not called under this object's lock: the viewport tree has its own.
	private String key(String viewportName) {
		Viewport v = base.findViewportByName(viewportName);
		return v != null ? v.getHistoryId() : null;
	}

	private synchronized History history(String key, boolean create) {
		History h = key != null ? (History) histories.get(key) : null;
		// Only goingSomewhere passes create, so lookups never add an empty entry.
		if (h == null && create && key != null) {
			h = new History();
			histories.put(key, h);
		}
		return h;
	}

	public void goingSomewhere(ContentLoader loader, String viewportId) {
		History h = history(key(viewportId), true);
		if (h == null)
			return;
		String loc = loader.getLocation();
		synchronized (this) {
			// A repeat of the current location, as when reloading, leaves the list unchanged.
			if (h.current >= 0 && loc.equals(h.locations.elementAt(h.current)))
				return;
			// Going somewhere new after going back drops the forward entries. With 3 entries at
			// index 0, setSize(1) cuts two, and the new location becomes index 1.
			h.locations.setSize(h.current + 1);
			h.locations.addElement(loc);
			h.current++;
		}
	}

	public String getCurrentLocation(String viewportId) {
		History h = history(key(viewportId), false);
		synchronized (this) {
			return h != null && h.current >= 0 ? (String) h.locations.elementAt(h.current) : null;
		}
	}

	public void goBack(String viewportName) {
		go(viewportName, -1);
	}

	public void goForward(String viewportName) {
		go(viewportName, 1);
	}

	public void reload(String viewportName) {
		go(viewportName, 0);
	}

	private void go(String viewportName, int step) {
		History h = history(key(viewportName), false);
		String loc;
		synchronized (this) {
			// An out-of-range step does nothing, so goBack at the first entry and goForward at the
			// last are ignored.
			if (h == null || h.current + step < 0 || h.current + step >= h.locations.size())
				return;
			h.current += step;
			loc = (String) h.locations.elementAt(h.current);
		}
		// Called outside the lock because rendering reaches goingSomewhere again, which takes the
		// lock.
		base.renderContent(loc, null, viewportName);
	}

	public boolean canGoBack(String viewportName) {
		History h = history(key(viewportName), false);
		return h != null && h.current > 0;
	}

	public boolean canGoForward(String viewportName) {
		History h = history(key(viewportName), false);
		return h != null && h.current < h.locations.size() - 1;
	}

	public synchronized void clearHistoryForViewport(Viewport v) {
		histories.remove(v.getHistoryId());
	}
}
