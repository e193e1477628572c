/*
 * Each openConnection returns a new ImageConnection for the URL; nothing is shared here.
 */
package ice.storm;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The "image:" protocol of ImageCache: each connection reads its image through the cache.
 */
public class ImageHandler extends URLStreamHandler {

	protected URLConnection openConnection(URL u) {
		return new ImageConnection(u);
	}
}
