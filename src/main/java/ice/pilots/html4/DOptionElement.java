/*
 * Stores an option's live selection apart from its selected attribute, and finds its SELECT by
 * climbing through ancestors, so options nested in groups still find it. Selection changes and
 * attribute changes go to that select's painter, not to a painter of the option's own.
 */
package ice.pilots.html4;

/**
 * OPTION: its selected state is kept apart from the selected attribute, which reset restores.
 * Its changes go to the painter of the SELECT holding it.
 */
public class DOptionElement extends DElement {

	private boolean selected, selectedSet;

	DOptionElement(DDocument doc, int tagId) {
		super(doc, tagId);
	}

	public String getTextOrEmptyString() {
		return getText().trim();
	}

	/** The label attribute, else the text. */
	public String getLabel() {
		String s = getAttribute("label");
		return s != null ? s : getTextOrEmptyString();
	}

	/** The value attribute, else the text. */
	public String getValue() {
		String s = getAttribute("value");
		return s != null ? s : getTextOrEmptyString();
	}

	public boolean getSelected() {
		return selectedSet ? selected : getAttribute("selected") != null;
	}

	/** Sets the state and tells the select's painter; the select keeps one selected when single. */
	public void setSelected(boolean b) {
		DSelectElement s = getDSelect();
		// In a single select every option is cleared first, so at most one ends up selected;
		// deselecting never touches the others.
		if (s != null && b && !s.getMultiple()) s.deselectAll();
		setState(b);
		if (s != null) s.selectionChanged();
	}

	void setState(boolean b) {
		// Tells no painter; callers such as setSelected call selectionChanged when the view needs
		// to know.
		selectedSet = true;
		selected = b;
	}

	void reset() {
		// From here on the selected attribute decides again.
		selectedSet = false;
	}

	DSelectElement getDSelect() {
		DNode n = parent;
		while (n != null && !(n instanceof DSelectElement)) n = n.parent;
		return (DSelectElement)n;
	}

	void onAttrChange(DAttr a) {
		DSelectElement s = getDSelect();
		// An option outside any select, or whose select's painter is not a SelectPainter, tells
		// nobody.
		if (s != null && s.painter instanceof DSelectElement.SelectPainter)
			((DSelectElement.SelectPainter)s.painter).onOptionAttrChange(this, a);
	}
}
