/*
 * Describes one fetch and opens it lazily. The first call to getContentType, getHeaderField or
 * getInputStream runs open, which connects, sends the Referer and any POST body, and takes the
 * response stream. The connection is then kept, so later calls reuse the same stream and headers.
 * A failure is stored rather than thrown: getInputStream then throws, and the other getters fall
 * back to null or a guessed type. The URL, referer and post data setters matter only before that
 * first open.
 */
package ice.storm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * One document to load: its URL, its content type and, once opened, its connection and stream.
 * A failed connect is kept as the loader's exception rather than thrown.
 */
public class ContentLoader {

	private URL url;
	private String type;
	private String referer;
	private byte[] postData;
	private String postType;
	private URLConnection conn;
	private InputStream in;
	private Exception exception;

	/**
	 * The location is resolved against base when base is not null. A referer that is not null is
	 * sent as the Referer header.
	 */
	public ContentLoader(URL base, String location, String referer) throws MalformedURLException {
		url = base != null ? new URL(base, location) : new URL(location);
		this.referer = referer;
	}

	public URL getURL() {
		return url;
	}

	public void setURL(URL url) {
		this.url = url;
	}

	public String getLocation() {
		return url.toExternalForm();
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	/**
	 * Makes this a POST of data with the given content type; null for a GET.
	 */
	public void setPostData(byte[] data, String contentType) {
		postData = data;
		postType = contentType;
	}

	public byte[] getPostData() {
		return postData;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception e) {
		exception = e;
	}

	private void open() {
		// Runs at most once. A live connection or a stored failure, including one set through
		// setException, makes later calls return at once.
		if (conn != null || exception != null)
			return;
		try {
			conn = url.openConnection();
			if (referer != null)
				conn.setRequestProperty("Referer", referer);
			if (postData != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", postType);
				// The body must be written and closed before getInputStream, which sends the
				// request and reads the response.
				OutputStream out = conn.getOutputStream();
				out.write(postData);
				out.close();
			}
			in = conn.getInputStream();
			// where a redirect ended
			url = conn.getURL();
		} catch (IOException e) {
			exception = e;
		}
	}

	/**
	 * The MIME type without parameters: the connection's, else guessed from the file name. Opens
	 * the connection on first call.
	 */
	public String getContentType() {
		open();
		if (type == null) {
			// Headers are read only from a connection that opened; after a failure the type comes
			// from the file name alone.
			String t = in != null ? conn.getContentType() : null;
			if (t == null || t.startsWith("content/unknown"))
				t = URLConnection.guessContentTypeFromName(url.getFile());
			if (t == null)
				t = "application/octet-stream";
			int i = t.indexOf(';');
			// For example "Text/HTML; charset=UTF-8" gives "text/html". The result is cached, so
			// later calls skip both lookups.
			type = (i >= 0 ? t.substring(0, i) : t).trim().toLowerCase();
		}
		return type;
	}

	/**
	 * A header field of the response ("content-type", "content-length", ...), or null.
	 */
	public String getHeaderField(String name) {
		open();
		return in != null ? conn.getHeaderField(name) : null;
	}

	public InputStream getInputStream() throws IOException {
		open();
		// The stored failure becomes the cause, so the caller sees why the connection failed.
		if (in == null)
			throw new IOException("cannot open " + url, exception);
		return in;
	}

	public String toString() {
		return url.toExternalForm();
	}
}
