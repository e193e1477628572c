/*
 * AREA element that returns its shape attribute as given and parses its coords attribute into
 * integers.
 */
package ice.pilots.html4;

import ice.util.alg.CharKit;

import java.util.StringTokenizer;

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
		// Commas, spaces and tabs all separate values, and runs of them yield no empty tokens, so
		// "10, 20,\t30" gives {10, 20, 30}.
		StringTokenizer st = new StringTokenizer(s, ", \t");
		int[] c = new int[st.countTokens()];
		for (int i = 0; i < c.length; i++) {
			String t = st.nextToken();
			c[i] = (int)CharKit.parseInt(t, 0, t.length());
		}
		return c;
	}
}
