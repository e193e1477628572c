/*
 * Keeps a textarea's current value apart from its text content. value stays null until setValue,
 * so getValue falls back to the text, and reset returns to that. Both changes call
 * onAttrChange(null), as an attribute change would.
 */
package ice.pilots.html4;

/**
 * TEXTAREA: its value is the text inside it until the user or a script sets another.
 */
public class DTextAreaElement extends DElement {

	private String value;

	DTextAreaElement(DDocument doc, int tagId) {
		super(doc, tagId);
	}

	public String getValue() {
		return value != null ? value : getText();
	}

	public void setValue(String v) {
		value = v;
		onAttrChange(null);
	}

	public boolean getDisabled() {
		// Presence of the attribute is enough, whatever its value.
		return getAttribute("disabled") != null;
	}

	public boolean getReadOnly() {
		return getAttribute("readonly") != null;
	}

	/** Sends a change event to this element. */
	public void dispatchChange() {
		DOMEvent e = doc.createDOMEvent(16);
		e.target = this;
		doc.processEvent(e);
	}

	void reset() {
		value = null;
		onAttrChange(null);
	}
}
