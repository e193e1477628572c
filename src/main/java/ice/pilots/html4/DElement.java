/*
 * Stores an element's attributes in two parallel arrays that share indices, with numAttrs as the
 * live count and spare capacity past it. Lookups scan linearly, either by id or by
 * case-insensitive name through the shared Names table. Every single-attribute write goes through
 * setDAttr, which keeps the arrays packed, bumps the document's mutation counter and optionally
 * calls onAttrChange, the hook subclasses override to reach their painters.
 */
package ice.pilots.html4;

import ice.util.alg.CharKit;

/**
 * An element: its tag id, attributes by id, and the painter that shows it when it is a replaced
 * element (set by the layout); attribute changes made with notify reach that painter.
 */
public class DElement extends DNode {

	/** The qualified name, kept for prefixed tags only. */
	String qname;
	/**
	 * Slots from numAttrs to the end of the arrays are spare capacity and are never read.
	 */
	int[] attrIds = new int[0];
	String[] attrValues = new String[0];
	int numAttrs;
	boolean synthetic;
	ObjectPainter painter;
	/** The computed style (set by the cascade). */
	CSSAttribs style;

	DElement(DDocument doc, int tagId) {
		super(doc);
		this.tagId = tagId;
	}

	/** The name without prefix, lower case for HTML tags. */
	public String getLocalName() {
		// For "svg:rect" indexOf gives 3, so the local name is "rect"; with no colon indexOf gives
		// -1 and the whole qname is returned.
		if (qname != null) return qname.substring(qname.indexOf(':') + 1);
		return DDocument.names.getTagName(tagId);
	}

	public String getTagName() {
		return qname != null ? qname : getLocalName();
	}

	/** True for an element the fixer made up (implied HTML, HEAD, BODY ...). */
	public boolean getSynthetic() {
		return synthetic;
	}

	public void setAttributes(int[] ids, String[] values, int num) {
		// Replaces all attributes with copies of the first num entries, without bumping mutation
		// or telling the painter.
		attrIds = new int[num];
		attrValues = new String[num];
		System.arraycopy(ids, 0, attrIds, 0, num);
		System.arraycopy(values, 0, attrValues, 0, num);
		numAttrs = num;
	}

	public String getAttribute(int attrId) {
		for (int i = 0; i < numAttrs; i++)
			if (attrIds[i] == attrId) return attrValues[i];
		return null;
	}

	public String getAttribute(String name) {
		for (int i = 0; i < numAttrs; i++)
			if (name.equalsIgnoreCase(DDocument.names.getAttrName(attrIds[i])))
				return attrValues[i];
		return null;
	}

	/** The attribute as a number; -1 when absent or not a number. */
	public int getAttributeAsInt(String name) {
		String s = getAttribute(name);
		// The value is trimmed before it is parsed, so " 12 " is read as 12.
		return s == null ? -1 : (int)CharKit.parseInt(s = s.trim(), 0, s.length());
	}

	public void setAttribute(String name, String value) {
		// The name is mapped to an id in the document's default namespace, and the change notifies
		// the painter.
		setDAttr(DDocument.names.getAttrId(doc.defaultNamespace, name), value, true);
	}

	/** Sets (value null: removes) an attribute; notify tells the painter. */
	public void setDAttr(int attrId, String value, boolean notify) {
		int i = 0;
		while (i < numAttrs && attrIds[i] != attrId) i++;
		// i is the attribute's slot, or numAttrs when it is absent; removing an absent attribute
		// returns before mutation is bumped or anyone is told.
		if (value == null) {
			if (i == numAttrs) return;
			numAttrs--;
			// Removal shifts later entries left to keep the arrays packed; removing slot 1 of 3
			// moves slot 2 into slot 1 and leaves numAttrs at 2.
			System.arraycopy(attrIds, i + 1, attrIds, i, numAttrs - i);
			System.arraycopy(attrValues, i + 1, attrValues, i, numAttrs - i);
		} else {
			if (i == numAttrs) {
				if (numAttrs == attrIds.length) {
					// Full arrays grow by four slots, so a fifth attribute added to four gives
					// arrays of length 8.
					int[] ids = new int[numAttrs + 4];
					String[] vals = new String[numAttrs + 4];
					System.arraycopy(attrIds, 0, ids, 0, numAttrs);
					System.arraycopy(attrValues, 0, vals, 0, numAttrs);
					attrIds = ids;
					attrValues = vals;
				}
				attrIds[numAttrs++] = attrId;
			}
			// An existing attribute is overwritten in place; for a new one i is the old numAttrs,
			// which is the slot that just received the id.
			attrValues[i] = value;
		}
		doc.mutation++;
		// On removal the painter receives a DAttr whose value is null.
		if (notify) onAttrChange(new DAttr(attrId, value));
	}

	public void removeAttribute(String name) {
		setDAttr(DDocument.names.getAttrId(doc.defaultNamespace, name), null, true);
	}

	/** Tells the painter; subclasses with state kept apart from attributes add to this. */
	void onAttrChange(DAttr a) {
		if (painter != null) painter.onElementAttrChange(this, a);
	}

	/** The text of all text below this element. */
	public String getText() {
		StringBuffer sb = new StringBuffer();
		appendText(this, sb);
		return sb.toString();
	}

	static void appendText(DNode n, StringBuffer sb) {
		for (DNode c = n.firstChild; c != null; c = c.nextSibling) {
			// The char arrays of text nodes are appended directly, and every other child is
			// descended into, so the text comes out in document order.
			if (c instanceof DTextNode) sb.append(((DTextNode)c).text);
			else appendText(c, sb);
		}
	}
}
