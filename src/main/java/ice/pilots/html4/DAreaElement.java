package ice.pilots.html4;

/**
 * An image map AREA: a link with a shape and coordinates.
 */
public class DAreaElement extends DHrefElement {

	DAreaElement(DDocument doc, int tagId) {
		super(doc, tagId);
	}

	public String getShape() {
		return getAttribute(99);
	}

	/** The coords attribute as numbers (empty when absent). */
	public int[] getCoords() {
		String s = getAttribute(32);
		if (s == null) return new int[0];
		java.util.StringTokenizer st = new java.util.StringTokenizer(s, ", \t");
		int[] c = new int[st.countTokens()];
		for (int i = 0; i < c.length; i++) {
			try {
				c[i] = Integer.parseInt(st.nextToken().trim());
			} catch (NumberFormatException e) {
			}
		}
		return c;
	}
}
