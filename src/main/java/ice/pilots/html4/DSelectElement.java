/*
 * Walks its options in preorder, bounded by the select itself, so options inside groups are
 * counted and an OPTION's own children are never entered. Every index-based method counts along
 * this same walk, so the indices agree. Script changes go through DOptionElement.setSelected,
 * which notifies the painter; user choices go through setSelectedIndexByUser, which changes state
 * without notifying the painter and fires a change event instead.
 */
package ice.pilots.html4;

/**
 * SELECT: the OPTIONs below it (in OPTGROUPs too) in document order, their selection, and the
 * painter that shows them.
 */
public class DSelectElement extends DElement {

	/** The painter of a SELECT also hears of its options' changes. */
	public interface SelectPainter extends ObjectPainter {
		public void onOptionSelectionChange();

		public void onOptionAttrChange(DOptionElement opt, DAttr a);
	}

	DSelectElement(DDocument doc, int tagId) {
		super(doc, tagId);
	}

	public boolean getMultiple() {
		return getAttribute("multiple") != null;
	}

	public boolean getDisabled() {
		return getAttribute("disabled") != null;
	}

	public DOptionElement firstDOption() {
		return nextDOption(this);
	}

	/** The option after n in document order inside this select, null after the last. */
	public DOptionElement nextDOption(DNode n) {
		while (true) {
			// Descends into children unless the node is an option, so content inside an OPTION is
			// skipped.
			if (n.firstChild != null && !(n instanceof DOptionElement)) n = n.firstChild;
			else {
				while (n != this && n.nextSibling == null) n = n.parent;
				// Climbing stops at the select, so the walk never leaves its subtree: with G1
				// holding O1 and G2 holding O2, from O1 it climbs to G1, steps to G2 and descends
				// to O2.
				if (n == this) return null;
				n = n.nextSibling;
			}
			if (n instanceof DOptionElement) return (DOptionElement)n;
		}
	}

	public int getOptionIndex(DOptionElement opt) {
		int i = 0;
		for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o), i++)
			if (o == opt) return i;
		return -1;
	}

	/** The first selected option; with none, the first option of a drop-down, else -1. */
	public int getSelectedIndex() {
		int i = 0;
		for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o), i++)
			if (o.getSelected()) return i;
		// i is the option count here: three options with none selected and neither multiple nor
		// size (which reads as -1) give 0; size 4, multiple, or no options give -1.
		return i > 0 && !getMultiple() && getAttributeAsInt("size") <= 1 ? 0 : -1;
	}

	/**
	 * A choice by the user in the view: a multiple select toggles that option, a single one
	 * selects it (choosing the selected one again changes nothing). The view already shows it,
	 * so only a change event goes out.
	 */
	public void setSelectedIndexByUser(int idx) {
		DOptionElement opt = firstDOption();
		// A negative idx leaves the first option chosen; an idx past the last option returns with
		// no change and no event.
		for (int i = 0; i < idx && opt != null; i++) opt = nextDOption(opt);
		if (opt == null) return;
		if (getMultiple()) opt.setState(!opt.getSelected());
		else if (opt.getSelected()) return;
		else {
			deselectAll();
			opt.setState(true);
		}
		// Type 16 is "change" in TYPES; the event targets the select, not the option.
		DOMEvent e = doc.createDOMEvent(16);
		e.target = this;
		doc.processEvent(e);
	}

	void deselectAll() {
		for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o))
			o.setState(false);
	}

	void selectionChanged() {
		if (painter instanceof SelectPainter) ((SelectPainter)painter).onOptionSelectionChange();
	}

	void reset() {
		// Every option falls back to its attribute, then the painter is told once.
		for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o)) o.reset();
		selectionChanged();
	}
}
