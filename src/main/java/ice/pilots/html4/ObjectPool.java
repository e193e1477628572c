/*
 * Builds the painter of an embedded document: a new EmbeddedObject sized from the element's width
 * and height, marked not to scroll when asked, and sent to its src through the pilot. The pilot
 * renders that URL into the object's own viewport id.
 */
package ice.pilots.html4;

import java.net.URL;

/**
 * Makes the embedded document (a child viewport) of an IFRAME or EMBED element and loads the
 * element's src into it.
 */
class ObjectPool {

	ThePilot pilot;

	ObjectPool(ThePilot pilot) {
		this.pilot = pilot;
	}

	/** A new EmbeddedObject for the element (the layout keeps it as the painter), src loading. */
	EmbeddedObject createEmbeddedObject(DElement e) {
		EmbeddedObject eo = new EmbeddedObject(e, pilot, e.getAttribute("name"), pilot.factory);
		int w = e.getAttributeAsInt("width");
		int h = e.getAttributeAsInt("height");
		// HTML's default iframe size where the attributes give none
		eo.setDefaultSize(w > 0 ? w : 300, h > 0 ? h : 150);
		if ("no".equalsIgnoreCase(e.getAttribute("scrolling"))) eo.setProperty("scrolling", "no");
		loadIFrame((DIFrameElement)e, eo);
		return eo;
	}

	/** Renders the element's src into the embedded viewport. */
	void loadIFrame(DIFrameElement e, EmbeddedObject eo) {
		String src = e.getAttribute(102);
		// With no src, or one that does not resolve, the embedded viewport stays empty.
		URL url = src != null ? e.doc.resolveURL(src) : null;
		if (url != null)
			pilot.renderContent(url.toString(), null, eo.getId());
	}
}
