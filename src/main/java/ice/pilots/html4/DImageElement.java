/*
 * Adds an isMap test, which is true whenever attribute 51 is present, whatever its value.
 */
package ice.pilots.html4;

/**
 * An IMG.
 */
public class DImageElement extends DElement {

	DImageElement(DDocument doc, int tagId) {
		super(doc, tagId);
	}

	public boolean getIsMap() {
		return getAttribute(51) != null;
	}
}
