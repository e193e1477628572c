/*
 * Applet element type whose only override is an empty setLoaded, so marking it loaded does
 * nothing.
 */
package ice.pilots.html4;

/**
 * An APPLET: loaded once its end tag (and so its PARAMs) has been read.
 */
public class DAppletElement extends DElement {

	DAppletElement(DDocument doc, int tagId) {
		super(doc, tagId);
	}

	/** Applets are not run here, so nothing waits for the end tag. */
	void setLoaded() {
	}
}
