/*
 * Gives link elements a class of their own; it adds no state or behaviour.
 */
package ice.pilots.html4;

/**
 * A link: A, and AREA through DAreaElement.
 */
public class DHrefElement extends DElement {

	DHrefElement(DDocument doc, int tagId) {
		super(doc, tagId);
	}
}
