/*
 * A subclass whose only member is the constructor; it adds no state.
 */
package ice.pilots.html4;

/**
 * An IFRAME or EMBED: its document is shown in an embedded viewport.
 */
public class DIFrameElement extends DElement {

	DIFrameElement(DDocument doc, int tagId) {
		super(doc, tagId);
	}
}
