package ice.pilots.html4;

/**
 * An APPLET: loaded once its end tag (and so its PARAMs) has been read.
 */
public class DAppletElement extends DElement {

	boolean loaded;

	DAppletElement(DDocument doc, int tagId) {
		super(doc, tagId);
	}

	void setLoaded() {
		loaded = true;
	}
}
