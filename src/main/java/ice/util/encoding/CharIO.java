/*
 * Reads text from URLs using the charset a content type names. getCharset pulls the charset
 * parameter out of a Content-Type header value. createURLReader passes the connection's header
 * through it and falls back to UTF-8 when nothing usable comes back.
 */
package ice.util.encoding;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;

public class CharIO {

	/**
	 * A Reader on the URL, decoded with the charset its content type names, else UTF-8.
	 */
	public static Reader createURLReader(URL url) throws IOException {
		URLConnection c = url.openConnection();
		// A null or empty charset from getCharset, as with no content type at all, leads to the
		// UTF-8 fallback on the next line.
		String cs = getCharset(c.getContentType());
		return new InputStreamReader(c.getInputStream(), cs != null ? cs : "UTF-8");
	}

	/**
	 * The charset parameter of a content type ("text/html; charset=utf-8" gives "utf-8"), or null.
	 */
	public static String getCharset(String contentType) {
		if (contentType == null)
			return null;
		int i = contentType.toLowerCase().indexOf("charset=");
		if (i < 0)
			return null;
		// The 8 skips the length of "charset=", so the value runs to the end of the header or to
		// the next parameter.
		String cs = contentType.substring(i + 8);
		int e = cs.indexOf(';');
		if (e >= 0)
			cs = cs.substring(0, e);
		cs = cs.trim();
		// Quotes are stripped only when they surround the value. For example, "\"utf-8\"; x=y" is
		// first cut at ';' to "\"utf-8\"" and then unquoted to utf-8.
		if (cs.startsWith("\"") && cs.endsWith("\"") && cs.length() > 1)
			cs = cs.substring(1, cs.length() - 1);
		return cs.length() > 0 ? cs : null;
	}
}
