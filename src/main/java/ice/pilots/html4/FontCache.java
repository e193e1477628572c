/*
 * Static caches shared by every caller. Fonts are keyed by a string of family, size and style,
 * metrics by the Font object, and the screen resolution is fetched once. family turns a CSS
 * font-family list into a Java family name suitable for getFont.
 */
package ice.pilots.html4;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Fonts and their metrics by family, size and style, and the screen
 * resolution that CSS physical units are measured with.
 **/
class FontCache {
	private static int resolution;
	private static Hashtable fonts = new Hashtable(), metrics = new Hashtable();

	static int getScreenResolution() {
		// 0 means not yet asked; the toolkit is queried on first use and the answer reused.
		if (resolution == 0)
			resolution = Toolkit.getDefaultToolkit().getScreenResolution();
		return resolution;
	}

	static Font getFont(String family, int size, boolean bold, boolean italic) {
		// Java's style flags are ORed together, so bold italic gives style 3.
		int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
		// Serif at 12 bold gives the key Serif-12-1; equal keys share one Font.
		String key = family + '-' + size + '-' + style;
		Font f = (Font) fonts.get(key);
		if (f == null) {
			f = new Font(family, style, size);
			fonts.put(key, f);
		}
		return f;
	}

	static FontMetrics getFontMetrics(Font f) {
		// Keyed by the Font object itself, so the reused fonts from getFont hit this cache.
		FontMetrics m = (FontMetrics) metrics.get(f);
		if (m == null) {
			m = Toolkit.getDefaultToolkit().getFontMetrics(f);
			metrics.put(f, m);
		}
		return m;
	}

	/**
	 * The first family of a CSS font-family list that Java has: a generic
	 * family or an installed one; null when none is.
	 **/
	static String family(String list) {
		StringTokenizer t = new StringTokenizer(list, ",");
		while (t.hasMoreTokens()) {
			String name = t.nextToken().trim();
			// One surrounding quote pair is removed by dropping the first and last characters, so
			// 'Times New Roman' gives Times New Roman.
			if (name.length() > 1 && (name.charAt(0) == '"' || name.charAt(0) == '\''))
				name = name.substring(1, name.length() - 1);
			String lc = name.toLowerCase();
			// The generic families cursive and fantasy fall back to Serif.
			if (lc.equals("serif") || lc.equals("cursive") || lc.equals("fantasy"))
				return "Serif";
			if (lc.equals("sans-serif"))
				return "SansSerif";
			if (lc.equals("monospace"))
				return "Monospaced";
			// Java reports the Dialog family for a name it does not have, so Dialog is taken as
			// not installed unless dialog was asked for; with no Foo installed, "Foo, monospace"
			// gives Monospaced.
			String f = new Font(name, Font.PLAIN, 12).getFamily();
			if (!f.equals("Dialog") || lc.equals("dialog"))
				return f;
		}
		return null;
	}
}
