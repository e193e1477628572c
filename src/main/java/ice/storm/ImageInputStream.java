/*
 * Wraps the real image URL's stream and opens that connection only on first use. Every read, skip
 * and available call checks the owning connection's stop flag first; once a stop is requested it
 * closes the real stream and reports end of data, -1 or 0. A null real URL, which the cache
 * returns for an already stopped image, makes the stream behave as empty from the start. close
 * reports completion back to the connection.
 */
package ice.storm;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class ImageInputStream extends InputStream {
    private ImageConnection ic;
    private URL realURL;

    private InputStream realIn;
    private URLConnection realUC;

    ImageInputStream(ImageConnection ic, URL realURL) {
	    this.ic = ic;
	    this.realURL = realURL;
    }

    /**
     * Opens at most once; if a stop is already requested, the connection is never opened and
     * realIn stays null.
     */
    private void checkRealIn() throws IOException {

        if ((realIn == null) && (realURL != null)) {
            if (ic.isStopRequested())
                return;
            realUC = realURL.openConnection();
            realIn = realUC.getInputStream();
        }
    }

    private void closeRealIn() throws IOException {
        if (realIn != null) {
            realIn.close();
            realIn = null;
        }
        realUC = null;
    }

    String getContentType() {
        try {
            checkRealIn();
            // realUC is null when the URL was null or a stop came first, so the type is then null;
            // an IOException also yields null.
            if (realUC != null)
                return realUC.getContentType();
        }
        catch (IOException io) {
        }

        return null;
    }

    public void close() throws IOException {
        closeRealIn();
        ic.inputStreamDone();
    }

    public int read() throws IOException {
        checkRealIn();

        // Checked after checkRealIn so a stop arriving mid-load closes the real stream and ends
        // the data.
        if (ic.isStopRequested()) {
            closeRealIn();
            return -1;
        }

        return realIn != null ? realIn.read() : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        checkRealIn();

        if (ic.isStopRequested()) {
            closeRealIn();
            return -1;
        }

        return realIn != null ? realIn.read(b, off, len) : -1;
    }

    public long skip(long n) throws IOException {
        checkRealIn();

        if (ic.isStopRequested()) {
            closeRealIn();
            // On stop, skip and available return 0: nothing is left to skip or read.
            return 0;
        }

        return realIn != null ? realIn.skip(n) : 0;
    }

    public int available() throws IOException {
        checkRealIn();

        if (ic.isStopRequested()) {
            closeRealIn();
            return 0;
        }

        return realIn != null ? realIn.available() : 0;
    }

    /**
     * An IOException from opening is swallowed and reported as no mark support.
     */
    public boolean markSupported() {
        try {
            checkRealIn();

            if (realIn == null)
        	    return false;

            return realIn.markSupported();
        }
        catch (IOException io) {
        }

        return false;

    }

    public void mark(int readlimit) {
        try {
            checkRealIn();
            if (realIn == null)
        	    return;

            realIn.mark(readlimit);
        }
        catch (IOException io) {
        }

    }

    /**
     * Unlike mark, opening errors propagate here, and with no real stream the reset is silently
     * skipped.
     */
    public void reset() throws IOException {
        checkRealIn();

        if (realIn == null)
    	    return;

        realIn.reset();
    }
}
