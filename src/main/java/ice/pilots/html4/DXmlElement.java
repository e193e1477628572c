/*
 * Element whose generated document is set by package code and read through getGeneratedDocument;
 * it is null until set.
 */
package ice.pilots.html4;

/**
 * An XML island: the document parsed from its src or its body.
 */
public class DXmlElement extends DElement {

	DDocument generated;

	DXmlElement(DDocument doc, int tagId) {
		super(doc, tagId);
	}

	void setGeneratedDocument(DDocument d) {
		generated = d;
	}

	public DDocument getGeneratedDocument() {
		return generated;
	}
}
