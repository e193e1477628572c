/*
 * Holds one run of document text as a char array; getNodeValue builds a new String from it on
 * every call.
 */
package ice.pilots.html4;

/**
 * A run of text. pre is set when its white space must be kept (PRE, TEXTAREA).
 */
public class DTextNode extends DNode {

	public char[] text;
	boolean pre;

	DTextNode(DDocument doc, char[] text, boolean pre) {
		super(doc);
		this.text = text;
		this.pre = pre;
	}

	public String getNodeValue() {
		return new String(text);
	}
}
