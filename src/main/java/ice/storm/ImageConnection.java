/*
 * Serves "image:" URLs: on construction it asks the image cache for the real URL, registering
 * itself so the cache can stop it, and hands out an ImageInputStream that fetches lazily. The
 * thread that first asks for the content type or stream is remembered so reqToStop can interrupt
 * it. The stream's close calls inputStreamDone.
 */
package ice.storm;

import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class ImageConnection extends URLConnection {

    /**
     * Volatile because the stop flag is set by the caller of reqToStop and read by the loading
     * thread.
     */
    private volatile boolean reqStop = false;
    private boolean done = false;
    private Thread imageThread;

    private ImageInputStream in;

    ImageConnection(URL theURL) {
		super(theURL);

		URL realURL = ImageCache.getInstance().getRealURL(url, this);
		in = new ImageInputStream(this, realURL);
    }

    //returns true if the input stream has not been closed yet
    boolean reqToStop() {
        reqStop = true;

        final Thread t = imageThread;
        if ((t != null) && t.isAlive ()) {
		    // The interrupt is issued inside SecurityKit.doPrivileged.
		    interruptImageLoadThread (t);
        }
        if (done)
            return false;
        else
            return true;
    }

    private static void interruptImageLoadThread (final Thread t) {
        SecurityKit.doPrivileged (new BoxedCode () {
            public Object run () {
                t.interrupt ();
                return null;
            }
        });
    }

    boolean isStopRequested() {
        return reqStop;
    }

    void inputStreamDone() {
        imageThread = null;
        done = true;
    }

    public String getContentType() {
        if (imageThread == null)
	        imageThread = Thread.currentThread();

        return in.getContentType();
    }

    /**
     * Nothing to open here; the real connection is opened lazily by the stream.
     */
    public void connect() {
    }

    public InputStream getInputStream() throws IOException {
        if (imageThread == null)
	        imageThread = Thread.currentThread();

        return in;
    }
}
