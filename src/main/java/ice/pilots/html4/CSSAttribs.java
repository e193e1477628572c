/*
 * Computes each element's style in one depth-first pass over the document tree, so a parent's
 * result exists before its children use it. For each element it keeps the winning declaration per
 * property from the default sheet, the BODY attribute sheet, presentational hints, the document's
 * sheets and the inline declarations. It then resolves them into pixel values in a new CSSAttribs,
 * starting inherited properties from the parent's result. Each weight packs origin, specificity
 * and order into one long, so a single comparison decides between two declarations.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Vector;

/**
 * The computed style of an element (lengths in pixels at the zoom), and the
 * cascade that gives each element of a document its own: the default sheet,
 * presentational attributes, the document's sheets and the style attribute,
 * each declaration weighed by origin, then specificity, then order.
 **/
class CSSAttribs {
	/**
	 * Ids are the CSS display keyword ids less one, as resolve maps none (1) .. table-cell (7) to
	 * 0..6.
	 */
	static final int DISPLAY_NONE = 0, DISPLAY_INLINE = 1, DISPLAY_BLOCK = 2, DISPLAY_LIST_ITEM = 3,
			DISPLAY_TABLE = 4, DISPLAY_TABLE_ROW = 5, DISPLAY_TABLE_CELL = 6,
			DISPLAY_TABLE_ROW_GROUP = 7;

	/**
	 * display is not inherited: every element starts inline unless a declaration says otherwise.
	 */
	int display = DISPLAY_INLINE;
	/**
	 * Already scaled by the zoom; the root starts at 16 * frac >> 8, which is 16 px at 256.
	 */
	int font_size;
	String font_family = "Serif";
	boolean font_bold, font_italic;
	Font font;
	Color color = Color.black, background_color;
	URL background_image;
	int margin_top, margin_right, margin_bottom, margin_left;
	int padding_top, padding_right, padding_bottom, padding_left;
	int border_top_width, border_right_width, border_bottom_width, border_left_width;
	int border_top_style, border_right_style, border_bottom_style, border_left_style;
	Color border_top_color, border_right_color, border_bottom_color, border_left_color;
	int text_align;
	boolean underline, pre, nowrap;
	/**
	 * -1 means not set; a percentage width goes to width_pct instead of width, and a percentage
	 * height is never stored.
	 */
	int width = -1, height = -1, width_pct = -1;
	/**
	 * position is 0..3 for static, relative, absolute and fixed, and layout treats 3 as fixed; top
	 * and left are pixels, 0 when not given.
	 */
	int position, top, left;
	CSSRect clip;
	/**
	 * 0..3 for visible, hidden, scroll and auto.
	 */
	int overflow;
	/**
	 * The cursor keyword id, 0 for auto.
	 */
	int cursor;

	/** Font sizes in px at 100% for xx-small, x-small, small, large, x-large, xx-large. */
	private static final int SIZES[] = {9, 10, 13, 18, 24, 32};
	/** FONT size 1..7. */
	private static final String FONT_SIZES[] = {"x-small", "small", "medium", "large",
			"x-large", "xx-large", "48px"};
	/**
	 * Built on first use by defaultSheet and shared by all documents.
	 */
	private static DStyleSheet defaultSheet;

	/** Gives every element of doc its style; frac is the zoom, 256 = 100%. */
	static void computeStyles(DDocument doc, String media, int frac) {
		// A null parent makes the top elements take the 16 px base size at the zoom.
		walk(doc, null, media, frac);
	}

	private static void walk(DNode n, CSSAttribs parent, String media, int frac) {
		// Non-element children such as text pass the parent style through unchanged, so an element
		// below them inherits from its nearest element ancestor.
		for (DNode c = n.firstChild; c != null; c = c.nextSibling) {
			if (c instanceof DElement) {
				DElement e = (DElement) c;
				e.style = compute(e, parent, media, frac);
				walk(e, e.style, media, frac);
			} else {
				walk(c, parent, media, frac);
			}
		}
	}

	static CSSAttribs compute(DElement e, CSSAttribs parent, String media, int frac) {
		// d holds the winning declaration and w its weight per property id. w starts at 0, so the
		// first matching declaration always lands, and a later one wins when its weight is equal
		// or higher.
		CSSDecl d[] = new CSSDecl[CSSBuilder.PROPS.length];
		long w[] = new long[d.length];
		// The default sheet is origin 0 and the BODY attribute sheet origin 1; seq keeps counting
		// across sheets, so within one origin and specificity a later rule weighs more.
		int seq = apply(defaultSheet(), e, media, 0, 0, d, w);
		seq = apply(e.doc.bodySheet, e, media, 1, seq, d, w);
		Vector v = new Vector();
		hints(e, v);
		// Hints weigh exactly origin 1 with specificity and order 0. They beat the default sheet,
		// but never a body sheet rule (origin 1 with a tag selector, so specificity above 0) or
		// any document sheet rule (origin 2).
		put(v, 1L << 48, d, w);
		for (int i = 0; i < e.doc.styleSheets.size(); i++)
			seq = apply((DStyleSheet) e.doc.styleSheets.elementAt(i), e, media, 2, seq, d, w);
		// The inline declarations come last with origin 3, above every sheet; v is emptied first
		// because it still holds the hints.
		String s = e.getAttribute(105);
		if (s != null) {
			v.removeAllElements();
			char b[] = s.toCharArray();
			CSSBuilder.parseDecls(b, 0, b.length, v, e.doc.getBaseURL());
			put(v, 3L << 48, d, w);
		}
		return resolve(e, d, parent, frac);
	}

	/** Puts the declarations of the sheet's rules that match e; returns the next order number. */
	private static int apply(DStyleSheet sheet, DElement e, String media, long origin, int seq,
			CSSDecl d[], long w[]) {
		if (sheet == null || !sheet.media.matches(media))
			return seq;
		for (int i = 0; i < sheet.rules.size(); i++, seq++) {
			DStyleSheet.Rule r = (DStyleSheet.Rule) sheet.rules.elementAt(i);
			if ((r.media == null || r.media.matches(media)) && r.matches(e)) {
				// Origin sits from bit 48, specificity in bits 24 to 47 and the order number in
				// the low 24 bits. So an origin 2 rule of specificity 1 beats any origin 1 rule,
				// and of two origin 2 rules with specificity 100 the later one wins.
				long weight = origin << 48 | (long) r.spec << 24 | seq;
				for (int k = 0; k < r.decls.length; k++)
					put(r.decls[k], weight, d, w);
			}
		}
		return seq;
	}

	private static void put(Vector v, long weight, CSSDecl d[], long w[]) {
		for (int k = 0; k < v.size(); k++)
			put((CSSDecl) v.elementAt(k), weight, d, w);
	}

	private static void put(CSSDecl decl, long weight, CSSDecl d[], long w[]) {
		// Equal weights go to the declaration put last.
		if (weight >= w[decl.prop]) {
			d[decl.prop] = decl;
			w[decl.prop] = weight;
		}
	}

	/** Presentational attributes as declarations (BODY's come from doc.bodySheet). */
	private static void hints(DElement e, Vector v) {
		int t = e.tagId;
		String s;
		if (t == 31) {	// FONT
			hint(v, CSSBuilder.COLOR, e.getAttribute(27));
			hint(v, CSSBuilder.FONT_FAMILY, e.getAttribute(40));
			if ((s = e.getAttribute(100)) != null) {
				try {
					s = s.trim();
					// A size that does not parse as a number gives no hint.
					int n = CSSUtil.parseInt(s);
					// A signed size is taken relative to 3 by adding 3 to the parsed number.
					if (s.charAt(0) == '+' || s.charAt(0) == '-')
						n += 3;
					// The size is clamped to 1..7 before indexing FONT_SIZES: 5 gives "x-large",
					// and 9 is clamped to 7, "48px".
					hint(v, CSSBuilder.FONT_SIZE, FONT_SIZES[Math.max(1, Math.min(7, n)) - 1]);
				} catch (NumberFormatException ex) {
				}
			}
		}
		if (t != 46 && t != 79)
			hint(v, CSSBuilder.TEXT_ALIGN, e.getAttribute(6));
		if (t != 13)
			hint(v, CSSBuilder.BACKGROUND_COLOR, e.getAttribute(12));
		if (t == 46 || t == 45 || t == 5 || t == 79 || t == 81 || t == 84)
			hint(v, CSSBuilder.WIDTH, e.getAttribute(119));
		if (t == 46 || t == 45 || t == 5)
			hint(v, CSSBuilder.HEIGHT, e.getAttribute(45));
	}

	private static void hint(Vector v, int prop, String s) {
		// Blank values add nothing, and a value that does not parse (type 0) is dropped, so it
		// cannot override a sheet.
		if (s == null || (s = s.trim()).length() == 0)
			return;
		char b[] = s.toCharArray();
		CSSDecl d = CSSBuilder.value(prop, b, 0, b.length, null);
		if (d.type != 0)
			v.addElement(d);
	}

	private static CSSAttribs resolve(DElement e, CSSDecl d[], CSSAttribs p, int frac) {
		CSSAttribs a = new CSSAttribs();
		// Only color, the font properties, text-align, underline, white-space and cursor are
		// inherited; everything else starts at the field defaults.
		if (p != null) {
			a.color = p.color;
			a.font_family = p.font_family;
			a.font_size = p.font_size;
			a.font_bold = p.font_bold;
			a.font_italic = p.font_italic;
			a.text_align = p.text_align;
			a.underline = p.underline;
			a.pre = p.pre;
			a.nowrap = p.nowrap;
			a.cursor = p.cursor;
		} else {
			a.font_size = 16 * frac >> 8;
		}
		int t;
		// font-size is resolved before every other length, because cssLengthToPixels is given a,
		// which then already carries this element's own size.
		CSSDecl v = d[CSSBuilder.FONT_SIZE];
		if (v != null) {
			t = v.type;
			// smaller and larger scale the inherited size by 5/6 and 6/5, so 16 px gives 13 and
			// 19. medium resets to 16 at the zoom. The size keywords index SIZES from XX_SMALL:
			// small (52) gives 13 px at 256 and 26 px at 512. A percentage scales the inherited
			// size.
			if (t == CSSBuilder.SMALLER)
				a.font_size = a.font_size * 5 / 6;
			else if (t == CSSBuilder.LARGER)
				a.font_size = a.font_size * 6 / 5;
			else if (t == CSSBuilder.MEDIUM)
				a.font_size = 16 * frac >> 8;
			else if (t >= CSSBuilder.XX_SMALL && t < CSSBuilder.SMALLER)
				a.font_size = SIZES[t - CSSBuilder.XX_SMALL] * frac >> 8;
			else if (t == -4)
				a.font_size = a.font_size * CSSUtil.cssLengthToPixels(v, a, frac) / 100;
			else if (isLength(v))
				a.font_size = CSSUtil.cssLengthToPixels(v, a, frac);
		}
		if ((v = d[CSSBuilder.COLOR]) != null && v.type == -2)
			a.color = (Color) v.value;
		// A family FontCache does not know keeps the inherited one.
		if ((v = d[CSSBuilder.FONT_FAMILY]) != null && FontCache.family((String) v.value) != null)
			a.font_family = FontCache.family((String) v.value);
		// Bold for bold, bolder, or a number of 600 or more; any other weight, lighter included,
		// clears an inherited bold.
		if ((v = d[CSSBuilder.FONT_WEIGHT]) != null)
			a.font_bold = v.type == CSSBuilder.BOLD || v.type == CSSBuilder.BOLDER
					|| v.type == -7 && ((Float) v.value).floatValue() >= 600;
		// italic or oblique (ITALIC + 1).
		if ((v = d[CSSBuilder.FONT_STYLE]) != null)
			a.font_italic = v.type == CSSBuilder.ITALIC || v.type == CSSBuilder.ITALIC + 1;
		// center (17) gives 1, right (18) gives 2, and everything else gives 0, left.
		if ((v = d[CSSBuilder.TEXT_ALIGN]) != null)
			a.text_align = v.type == 17 ? 1 : v.type == 18 ? 2 : 0;
		// Only underline sets it; any other decoration value clears an inherited underline.
		if ((v = d[CSSBuilder.TEXT_DECORATION]) != null)
			a.underline = v.type == 20;
		// pre (21) and nowrap exclude each other; any other value clears both.
		if ((v = d[CSSBuilder.WHITE_SPACE]) != null) {
			a.pre = v.type == 21;
			a.nowrap = v.type == CSSBuilder.NOWRAP;
		}
		if ((v = d[CSSBuilder.CURSOR]) != null)
			a.cursor = v.type == CSSBuilder.AUTO ? 0 : v.type;
		// Keyword ids 1..7, none .. table-cell, map to DISPLAY_* by subtracting one. The three row
		// group keywords from TABLE_ROW_GROUP all become DISPLAY_TABLE_ROW_GROUP, and anything
		// else keeps inline.
		if ((v = d[CSSBuilder.DISPLAY]) != null && v.type > 0 && v.type <= 7)
			a.display = v.type - 1;
		else if (v != null && v.type >= CSSBuilder.TABLE_ROW_GROUP && v.type < CSSBuilder.NOWRAP)
			a.display = DISPLAY_TABLE_ROW_GROUP;
		if ((v = d[CSSBuilder.BACKGROUND_COLOR]) != null && v.type == -2)
			a.background_color = (Color) v.value;
		if ((v = d[CSSBuilder.BACKGROUND_IMAGE]) != null && v.type == -3)
			a.background_image = (URL) v.value;
		// Each box property is four consecutive ids in the order top, right, bottom, left, so m +
		// 2 is margin-bottom.
		int m = CSSBuilder.MARGIN, pd = CSSBuilder.PADDING;
		a.margin_top = length(d[m], a, frac);
		a.margin_right = length(d[m + 1], a, frac);
		a.margin_bottom = length(d[m + 2], a, frac);
		a.margin_left = length(d[m + 3], a, frac);
		a.padding_top = length(d[pd], a, frac);
		a.padding_right = length(d[pd + 1], a, frac);
		a.padding_bottom = length(d[pd + 2], a, frac);
		a.padding_left = length(d[pd + 3], a, frac);
		int bs = CSSBuilder.BORDER_STYLE, bw = CSSBuilder.BORDER_WIDTH, bc = CSSBuilder.BORDER_COLOR;
		a.border_top_style = style(d[bs]);
		a.border_right_style = style(d[bs + 1]);
		a.border_bottom_style = style(d[bs + 2]);
		a.border_left_style = style(d[bs + 3]);
		// A side whose style is none has zero width, whatever its width declaration says.
		a.border_top_width = a.border_top_style == 0 ? 0 : borderWidth(d[bw], a, frac);
		a.border_right_width = a.border_right_style == 0 ? 0 : borderWidth(d[bw + 1], a, frac);
		a.border_bottom_width = a.border_bottom_style == 0 ? 0 : borderWidth(d[bw + 2], a, frac);
		a.border_left_width = a.border_left_style == 0 ? 0 : borderWidth(d[bw + 3], a, frac);
		a.border_top_color = color(d[bc]);
		a.border_right_color = color(d[bc + 1]);
		a.border_bottom_color = color(d[bc + 2]);
		a.border_left_color = color(d[bc + 3]);
		// A percentage width goes to width_pct and leaves width at -1; a percentage height is
		// skipped.
		if ((v = d[CSSBuilder.WIDTH]) != null && v.type == -4)
			a.width_pct = (int) ((Float) v.value).floatValue();
		else if (isLength(v))
			a.width = CSSUtil.cssLengthToPixels(v, a, frac);
		if (isLength(v = d[CSSBuilder.HEIGHT]) && v.type != -4)
			a.height = CSSUtil.cssLengthToPixels(v, a, frac);
		// The keywords static..fixed (8..11) give 0..3.
		if ((v = d[CSSBuilder.POSITION]) != null && v.type >= 8 && v.type <= 11)
			a.position = v.type - 8;
		a.top = length(d[CSSBuilder.TOP], a, frac);
		a.left = length(d[CSSBuilder.LEFT], a, frac);
		// Only a rect value (-16) is converted, by CSSUtil into a.
		if ((v = d[CSSBuilder.CLIP]) != null && v.type == -16)
			CSSUtil.cssClipRectToPixels((CSSRect) v.value, a, frac);
		// visible..auto (12..15) give 0..3.
		if ((v = d[CSSBuilder.OVERFLOW]) != null && v.type >= 12 && v.type <= 15)
			a.overflow = v.type - 12;
		// The font is made last, once family, size, weight and style are final.
		a.font = FontCache.getFont(a.font_family, a.font_size, a.font_bold, a.font_italic);
		return a;
	}

	private static boolean isLength(CSSDecl v) {
		// Units run from -4, percent, down to -12, so a percentage counts as a length here.
		return v != null && v.type <= -4 && v.type >= -12;
	}

	private static int length(CSSDecl v, CSSAttribs a, int frac) {
		return isLength(v) ? CSSUtil.cssLengthToPixels(v, a, frac) : 0;
	}

	private static int style(CSSDecl v) {
		// The border style keyword id, dotted (148) .. outset (155); anything else, none included,
		// gives 0.
		return v != null && v.type >= 148 && v.type <= 155 ? v.type : 0;
	}

	/** thin 1, medium 3, thick 5 px; medium when not given. */
	private static int borderWidth(CSSDecl v, CSSAttribs a, int frac) {
		if (isLength(v))
			return CSSUtil.cssLengthToPixels(v, a, frac);
		// The keywords are 1, 3 or 5 px scaled by the zoom, so medium at frac 512 is 3 * 512 >> 8
		// = 6.
		int px = v != null && v.type == CSSBuilder.THIN ? 1 : v != null && v.type == CSSBuilder.THIN + 2 ? 5 : 3;
		return px * frac >> 8;
	}

	private static Color color(CSSDecl v) {
		return v != null && v.type == -2 ? (Color) v.value : null;
	}

	/** The default HTML style sheet, the resource default.css. */
	static synchronized DStyleSheet defaultSheet() {
		// Loaded once under the class lock. An IOException leaves the sheet with the rules read so
		// far, and that sheet is kept and never read again.
		if (defaultSheet == null) {
			defaultSheet = new DStyleSheet(Names.HTML, null, null, null);
			try {
				Reader r = new InputStreamReader(CSSAttribs.class.getResourceAsStream("default.css"),
						"ISO-8859-1");
				new CSSBuilder(DDocument.names).build(defaultSheet, r, null);
				r.close();
			} catch (IOException ex) {
			}
		}
		return defaultSheet;
	}
}
