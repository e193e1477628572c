/*
 * Carries one attribute change to painters: the attribute id and its new value, which is null when
 * the attribute was removed.
 */
package ice.pilots.html4;

/**
 * An attribute as handed to painters when it changes: its id (Names) and value.
 */
public class DAttr {

	public final int attrId;
	public final String value;

	DAttr(int attrId, String value) {
		this.attrId = attrId;
		this.value = value;
	}
}
