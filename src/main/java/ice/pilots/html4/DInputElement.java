/*
 * Models a form control whose live value and checked state override the attributes until reset
 * clears the overrides. Getters read the override when one is set and the attribute otherwise;
 * setters store the override and call onAttrChange with null so the painter refreshes. Radio
 * exclusivity and the click actions go through the owning form, so a control with no form gets
 * neither.
 */
package ice.pilots.html4;

/**
 * INPUT and BUTTON. The value and checked state the user or a script set are kept apart from the
 * value and checked attributes, which reset restores.
 */
public class DInputElement extends DElement {

	/** The form that owns this control (set by DFormElement.addHackElement). */
	DFormElement form;
	/** null: the value attribute holds. */
	private String value;
	/**
	 * checkedSet tells whether checked overrides the attribute; while it is false, the presence of
	 * the checked attribute decides.
	 */
	private boolean checked, checkedSet;

	DInputElement(DDocument doc, int tagId) {
		super(doc, tagId);
	}

	/** The type attribute; "submit" for BUTTON and "text" for INPUT when there is none. */
	public String getType() {
		String t = getAttribute("type");
		// Tag id 15 defaults to "submit" and every other tag to "text".
		if (t == null) t = tagId == 15 ? "submit" : "text";
		return t;
	}

	public String getValue() {
		return value != null ? value : getAttribute("value");
	}

	public void setValue(String v) {
		value = v;
		// A null DAttr tells the painter that the live state changed rather than an attribute.
		onAttrChange(null);
	}

	public boolean getChecked() {
		return checkedSet ? checked : getAttribute("checked") != null;
	}

	/** Checking a radio unchecks the others of its name in its form. */
	public void setChecked(boolean b) {
		checkedSet = true;
		checked = b;
		String name = getAttribute("name");
		// Only checking a named radio that has a form clears its siblings; unchecking affects this
		// control alone.
		if (b && form != null && name != null && getType().equalsIgnoreCase("radio")) {
			for (int i = 0; i < form.elements.size(); i++) {
				Object o = form.elements.elementAt(i);
				if (o != this && o instanceof DInputElement) {
					DInputElement e = (DInputElement)o;
					// Others in the same form with the same name, of radio type and currently
					// checked, are unchecked; that nested setChecked(false) goes no further
					// because b is false.
					if (name.equals(e.getAttribute("name")) && e.getType().equalsIgnoreCase("radio")
							&& e.getChecked())
						e.setChecked(false);
				}
			}
		}
		onAttrChange(null);
	}

	public boolean getDisabled() {
		return getAttribute("disabled") != null;
	}

	public boolean getReadOnly() {
		return getAttribute("readonly") != null;
	}

	/** The maxlength attribute; -1 when there is none. */
	public int getMaxLength() {
		return getAttributeAsInt("maxlength");
	}

	public DFormElement getDForm() {
		return form;
	}

	/** Sends a change event to this element. */
	public void dispatchChange() {
		DOMEvent e = doc.createDOMEvent(16);
		e.target = this;
		doc.processEvent(e);
	}

	/** The default action of a click: submit and image submit the form, reset resets it. */
	public void mouseClick(int x, int y) {
		// Clicks on a disabled control, or on one without a form, have no default action.
		if (form == null || getDisabled()) return;
		String t = getType();
		if (t.equalsIgnoreCase("submit") || t.equalsIgnoreCase("image")) form.submit(this, x, y);
		else if (t.equalsIgnoreCase("reset")) form.reset();
	}

	void reset() {
		// with no value attribute a set value goes back to "", so the control is cleared too
		value = value != null && getAttribute("value") == null ? "" : null;
		checkedSet = false;
		onAttrChange(null);
	}
}
