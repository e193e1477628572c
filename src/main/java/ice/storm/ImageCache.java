/*
 * Caches Toolkit images by URL with reference counts, so repeated requests for one URL share one
 * Image until it is released and expires. Each new URL is handed to the Toolkit as a distinct
 * "image:<n>" URL served by a registered stream handler. That handler's ImageConnection calls
 * getRealURL to find the real URL, and this link lets stopLoading reach and stop a running fetch.
 * Entries live in a singly linked list indexed by two hashtables, URL to entry and image to entry,
 * all guarded by this object's monitor. release schedules expiry when the count reaches zero, and
 * flushImages unlinks expired entries and flushes their images.
 */
package ice.storm;

import ice.debug.Debug;
import ice.util.net.URLStreamHandlerFactory;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class ImageCache {
	/**
	 * Singleton shared by the static helpers; getImageFromToolkit reads it directly, so it must be
	 * set before that runs.
	 */
	private static ImageCache instance;


	/**
	 * Only the first call takes effect; once a cache exists, later calls are ignored until dispose
	 * clears it.
	 */
	public static void setInstance(ImageCache ins) {
		if (instance == null)
			instance = ins;
	}

	public static ImageCache getInstance() {
		if (instance == null)
			instance = new ImageCache();

		return instance;
	}

	/**
	 * One cached image; ref counts outstanding getImage calls not yet released, and dieTime is the
	 * millisecond time after which an unreferenced entry may be flushed.
	 */
	class Entry {
		Entry next;
		Image image;
		URL url;
		int ref;
		long dieTime;

		URL mapped;
		/**
		 * Connection currently fetching this image, set by getRealURL and cleared by stopLoading.
		 */
		ImageConnection ic;
		boolean flushBeforeReload = false;
		boolean stopped = false;

		Entry(Image img, URL u, URL map) {
			image = img;
			url = u;
			mapped = map;
		}
	}

	/**
	 * Seconds an unreferenced image is kept before flushImages may drop it.
	 */
	protected int timeout = 30;
	protected int numEntries;
	protected Entry first;
	protected Hashtable urlToEntry;
	protected Hashtable imageToEntry;
	/**
	 * Number of entries whose ref is zero; lets flushImages return at once when nothing can
	 * expire.
	 */
	private int toUnload;

	private int animImageCounter;

	private static int theCounter;

	private boolean doNotUseImageConnection = false;

	private boolean reload = false;

	public void setReload(boolean b) {
		reload = b;
	}

	protected ImageCache() {
		urlToEntry = new Hashtable();
		imageToEntry = new Hashtable();

		// Registration failures are ignored; map then falls back to real URLs when the "image:"
		// URL cannot be built.
		try {
			URLStreamHandlerFactory.addStreamHandler("image", "ice.storm.ImageHandler");
		}
		catch (Throwable t) {
		}
	}

	public void setExpire(int sec) {
		timeout = sec;
	}

	public int getExpire() {
		return timeout;
	}

	public void dispose() {
		flushImages(true);
		// Clearing the singleton makes the next getInstance build a fresh, empty cache.
		instance = null;
	}

	private URL map(URL url) {
		if (doNotUseImageConnection)
			return url;

		// The counter makes every mapped URL unique, e.g. the third call yields "image:3", so each
		// load gets its own connection.
		theCounter++;
		try {
			return new URL("image" + ":" + theCounter);
		}
		catch (MalformedURLException mu) {
			// Once the scheme is rejected, every later call returns the real URL unchanged.
			doNotUseImageConnection = true;
		}
		return url;
	}

	URL getRealURL(URL key, ImageConnection ic) {
		synchronized (this) {
			Entry e = first;
			while (e != null) {
				// Matches by identity (==), so only the exact URL object stored as mapped is
				// found.
				if (e.mapped == key) {
					e.ic = ic;

					// A stop arrived before the connection opened: returning null gives the stream
					// no real URL, and the image is flushed on the next getImage.
					if (e.stopped) {
						e.flushBeforeReload = true;
						return null;
					}
					else
						return e.url;
				}

				e = e.next;
			}//while

			return null;
		}
	}

	public Image getImage(URL url) {
		Entry e = findEntry(url);

		// With reload on, the old entry loses this reference and a new entry replaces it in
		// urlToEntry; the old one stays listed until flushed.
		if (e != null && reload) {
			release(e.image);
			e = null;
		}

		if (e == null) {
			URL mappedURL = map(url);
			e = new Entry(null, url, mappedURL);

			addEntry(e);

			Toolkit tk = Toolkit.getDefaultToolkit();

			e.image = getImageFromToolkit(tk, mappedURL);

			// The entry stays listed with ref 0 and dieTime 0, so any later flushImages finds 0 <=
			// now and removes it.
			if (e.image == null) {
				toUnload++;
				return null;
			}

			// Indexed by image only after the Toolkit returns one, since the image is still null
			// when addEntry runs.
			addEntrylater(e);
		}
		else {
			e.stopped = false;
			// A stopped fetch left a partial image; flushing it makes the Toolkit fetch it again.
			if (e.flushBeforeReload) {
				e.flushBeforeReload = false;
				e.image.flush();
			}

			// The entry is referenced again, so it no longer counts toward toUnload.
			if (e.ref == 0)
				toUnload--;
		}

		e.ref++;
		return e.image;
	}

	private static Image getImageFromToolkit(final Toolkit tk, final URL mappedURL) {
		// Each Toolkit fetch lowers the counter raised by checkForAnimatedImagesBug, never below
		// zero.
		synchronized (instance) {
			instance.animImageCounter -= 1;
			if (instance.animImageCounter < 0)
				instance.animImageCounter = 0;
		}
		// The Toolkit call runs inside SecurityKit.doPrivileged.
		return (Image) SecurityKit.doPrivileged(new BoxedCode() {
			public Object run() {
				return tk.getImage(mappedURL);
			}
		});
	}

	public void stopLoading(Image img) {
		Entry e = findEntry(img);
		if (e == null)
			return;

		ImageConnection ic = e.ic;
		e.ic = null;

		// reqToStop returns true while the stream is still open, marking the image for a flush on
		// the next getImage; without a connection the stop is remembered for getRealURL.
		if (ic != null)
			e.flushBeforeReload = ic.reqToStop();
		else
			e.stopped = true;
	}

	public void release(Image img) {
		Entry e = findEntry(img);

		if (e != null) {
			e.ref--;

			// Expiry starts only when the last reference goes; with the default 30 s timeout,
			// dieTime is now + 30000 ms.
			if (e.ref == 0) {
				toUnload++;
				e.dieTime = System.currentTimeMillis() + timeout * 1000;
			}
		}
	}

	public void flushImages(boolean force) {
		// Nothing can expire while toUnload is zero, so an unforced call returns early.
		if (!(force || toUnload != 0))
			return;

		Vector v = null;
		synchronized (this) {
			long now = System.currentTimeMillis();
			Entry prev = null;
			Entry e = first;
			while (e != null) {
				// force drops every entry, referenced or not; otherwise only unreferenced entries
				// whose dieTime has passed.
				if (force || (e.ref == 0 && e.dieTime <= now)) {
					if (v == null)
						v = new Vector();

					v.addElement(e.image);

					// A reloaded URL maps to its new entry, which stays.
					if (urlToEntry.get(e.url) == e)
						urlToEntry.remove(e.url);
					imageToEntry.remove(e.image);

					if (prev != null)
						prev.next = e.next;
					else
						first = e.next;

					// Forced removal can drop referenced entries, which were never counted in
					// toUnload.
					if (e.ref == 0)
						toUnload--;

					numEntries--;
					e = e.next;
				}
				else {
					prev = e;
					e = e.next;
				}
			}
		}//synchronized

		// Images are flushed after the monitor is released, so Toolkit work does not hold the
		// cache lock.
		if (v != null) {
			for (int i = 0; i < v.size(); i++)
				((Image) v.elementAt(i)).flush();
		}
	}

	protected synchronized Entry findEntry(Image image) {
		return (Entry) imageToEntry.get(image);
	}

	protected synchronized Entry findEntry(URL url) {
		return (Entry) urlToEntry.get(url);
	}

	protected synchronized void addEntry(Entry e) {
		// New entries go to the head, and a URL reloaded later overwrites its older mapping in
		// urlToEntry.
		e.next = this.first;
		first = e;
		urlToEntry.put(e.url, e);
		numEntries++;
	}

	protected synchronized void addEntrylater(Entry e) {
		imageToEntry.put(e.image, e);
	}

	static final int NUMBER_OF_LOADER_THREADS = 4;

	/**
	 * Each call raises a counter that Toolkit fetches lower; when four calls have gone unmatched,
	 * a fixed image is fetched, prepared and flushed, and that fetch itself lowers the counter by
	 * one.
	 */
	public void checkForAnimatedImagesBug() {
		synchronized (this) {
			animImageCounter++;
			if (Debug.trace)
				Debug.trace("animImageCounter==" + animImageCounter);
			if (animImageCounter >= NUMBER_OF_LOADER_THREADS) {
				try {
					if (Debug.trace)
						Debug.trace("--> Initiating recovery");
					URL url = new URL("file://ice/storm/dummyimage.gif");
					Toolkit tk = Toolkit.getDefaultToolkit();
					Image i = getImageFromToolkit(tk, url);
					tk.prepareImage(i, -1, -1, null);
					i.flush();
				}
				catch (Exception e) {
					if (Debug.ex)
						Debug.ex(e);
				}
				if (Debug.trace)
					Debug.trace("--> --> Recovery done");
			}
		}
	}
}
