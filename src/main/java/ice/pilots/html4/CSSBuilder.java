/*
 * Turns CSS text into DStyleSheet rules and CSSDecls. build reads a whole stream; parse blanks
 * comments, then parseRules splits the text into at-rules and rule blocks. parseSelector turns
 * each comma-separated selector into a Rule with its specificity, and parseDecls cuts a block into
 * name: value pairs. addDecl expands shorthands into the longhand ids of PROPS, and value
 * classifies one value by its first character. The keyword and property tables are built once in
 * the static initialiser.
 */
package ice.pilots.html4;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parses CSS text into the rules of a DStyleSheet, and declaration blocks
 * (a rule's body or a style attribute) into CSSDecls.  Values are read with
 * the parsers of CSSUtil.
 **/
class CSSBuilder {

	/** Properties by id. */
	static final String PROPS[] = {"color", "font-family", "font-size", "font-weight",
			"font-style", "text-align", "text-decoration", "white-space", "cursor",
			"display", "background-color", "background-image",
			"margin-top", "margin-right", "margin-bottom", "margin-left",
			"padding-top", "padding-right", "padding-bottom", "padding-left",
			"border-top-width", "border-right-width", "border-bottom-width", "border-left-width",
			"border-top-style", "border-right-style", "border-bottom-style", "border-left-style",
			"border-top-color", "border-right-color", "border-bottom-color", "border-left-color",
			"width", "height", "position", "top", "left", "clip", "overflow"};
	/**
	 * Ids index PROPS; MARGIN, PADDING and the three border groups each start four ids in the
	 * order top, right, bottom, left.
	 */
	static final int COLOR = 0, FONT_FAMILY = 1, FONT_SIZE = 2, FONT_WEIGHT = 3, FONT_STYLE = 4,
			TEXT_ALIGN = 5, TEXT_DECORATION = 6, WHITE_SPACE = 7, CURSOR = 8, DISPLAY = 9,
			BACKGROUND_COLOR = 10, BACKGROUND_IMAGE = 11, MARGIN = 12, PADDING = 16,
			BORDER_WIDTH = 20, BORDER_STYLE = 24, BORDER_COLOR = 28, WIDTH = 32, HEIGHT = 33,
			POSITION = 34, TOP = 35, LEFT = 36, CLIP = 37, OVERFLOW = 38;

	/**
	 * Keyword ids in order from 1; "=n" sets the id of the next keyword.
	 * auto is 15, the cursors 23..37 in the order CSSUtil.cssCursorToAWT reads
	 * them, the border styles from 148 and hand 159.
	 **/
	private static final String KEYWORDS = "none inline block list-item table table-row table-cell"
			+ " static relative absolute fixed visible hidden scroll auto"
			+ " left center right justify underline pre normal"
			+ " crosshair default pointer move e-resize ne-resize nw-resize n-resize"
			+ " se-resize sw-resize s-resize w-resize text wait help"
			+ " table-row-group table-header-group table-footer-group nowrap bold bolder lighter"
			+ " italic oblique thin medium thick xx-small x-small small large x-large xx-large"
			+ " smaller larger transparent"
			+ " =148 dotted dashed solid double groove ridge inset outset =159 hand";
	/**
	 * Each constant must equal the position of its word in KEYWORDS: nowrap is the 41st word, so
	 * NOWRAP is 41.
	 */
	static final int AUTO = 15, TABLE_ROW_GROUP = 38, NOWRAP = 41, BOLD = 42, BOLDER = 43,
			ITALIC = 45, THIN = 47, MEDIUM = 48, XX_SMALL = 50, SMALLER = 56, LARGER = 57,
			TRANSPARENT = 58;
	/**
	 * The first five are the four-sided shorthands and the rest the border shorthands; addDecl
	 * relies on this order (indexes 5..8 set one side, 9 sets all four).
	 */
	private static final String BOXES[] = {"margin", "padding", "border-width", "border-style",
			"border-color", "border-top", "border-right", "border-bottom", "border-left", "border"};
	private static Hashtable keywords, props;

	static {
		keywords = new Hashtable();
		StringTokenizer t = new StringTokenizer(KEYWORDS);
		// "=n" sets id to n - 1, so after the loop's increment the next word gets n: "=148 dotted"
		// makes dotted 148.
		for (int id = 1; t.hasMoreTokens(); id++) {
			String k = t.nextToken();
			if (k.charAt(0) == '=')
				id = Integer.parseInt(k.substring(1)) - 1;
			else
				keywords.put(k, new Integer(id));
		}
		props = new Hashtable();
		for (int i = 0; i < PROPS.length; i++)
			props.put(PROPS[i], new Integer(i));
	}

	static int keyword(String s) {
		// Case is ignored; 0 means no keyword, and value then tries the text as a colour.
		Integer id = (Integer) keywords.get(s.toLowerCase());
		return id == null ? 0 : id.intValue();
	}

	private Names names;

	CSSBuilder(Names names) {
		this.names = names;
	}

	/** Reads a whole style sheet into sheet.rules. */
	void build(DStyleSheet sheet, Reader reader, URL base) throws IOException {
		StringBuffer sb = new StringBuffer();
		char tmp[] = new char[4096];
		// The whole input is read before parsing, since blocks are found by scanning for braces.
		for (int n; (n = reader.read(tmp)) > 0; )
			sb.append(tmp, 0, n);
		char b[] = new char[sb.length()];
		sb.getChars(0, b.length, b, 0);
		parse(sheet, b, base);
	}

	/** BODY's bgcolor, background, text and link attributes as a sheet, or null. */
	static DStyleSheet bodySheet(DElement body) {
		if (body == null)
			return null;
		DStyleSheet s = new DStyleSheet(body.doc.defaultNamespace, body, null, null);
		// The attributes are written out as CSS text and parsed like any sheet, so their values go
		// through the same value parsing; the link colour becomes a separate a:link rule after
		// body's block.
		StringBuffer css = new StringBuffer("body{");
		String v;
		if ((v = body.getAttribute(12)) != null)
			css.append("background-color:").append(v).append(';');
		if ((v = body.getAttribute(11)) != null)
			css.append("background-image:url(").append(v).append(");");
		if ((v = body.getAttribute(109)) != null)
			css.append("color:").append(v);
		css.append('}');
		if ((v = body.getAttribute(55)) != null)
			css.append("a:link{color:").append(v).append('}');
		new CSSBuilder(DDocument.names).parse(s, css.toString().toCharArray(), body.doc.getBaseURL());
		return s;
	}

	private void parse(DStyleSheet sheet, char b[], URL base) {
		// comments become spaces
		for (int i = 0; i + 1 < b.length; i++) {
			if (b[i] == '/' && b[i + 1] == '*') {
				int j = i + 2;
				while (j + 1 < b.length && !(b[j] == '*' && b[j + 1] == '/'))
					j++;
				// An unclosed comment blanks everything to the end.
				j = Math.min(j + 2, b.length);
				while (i < j)
					b[i++] = ' ';
			}
		}
		parseRules(sheet, b, 0, b.length, null, base);
	}

	private void parseRules(DStyleSheet sheet, char b[], int off, int end,
			DStyleSheet.Media media, URL base) {
		while (true) {
			off = CSSUtil.findNonSpace(b, off, end);
			if (off < 0)
				return;
			if (b[off] == '<' || b[off] == '-') {	// <!-- and -->
				off += b[off] == '<' ? 4 : 3;
				continue;
			}
			int open = off;
			while (open < end && b[open] != '{' && b[open] != ';')
				open++;
			// A head with neither '{' nor ';' after it ends parsing.
			if (open == end)
				return;
			String head = new String(b, off, open - off).trim();
			if (b[open] == ';') {	// @import, @charset: not read
				off = open + 1;
				continue;
			}
			// close is end when the block is never closed.
			int close = blockEnd(b, open + 1, end);
			// Rules inside @media carry its Media and go into the same sheet; other at-rules that
			// have a block are skipped whole.
			if (head.toLowerCase().startsWith("@media")) {
				DStyleSheet.Media m = new DStyleSheet.Media();
				m.setMediaText(head.substring(6));
				parseRules(sheet, b, open + 1, close, m, base);
			} else if (!head.startsWith("@")) {
				Vector decls = new Vector();
				parseDecls(b, open + 1, close, decls, base);
				// One array serves every selector of a group such as "h1, h2".
				CSSDecl d[] = new CSSDecl[decls.size()];
				decls.copyInto(d);
				StringTokenizer t = new StringTokenizer(head, ",");
				while (t.hasMoreTokens()) {
					DStyleSheet.Rule r = parseSelector(sheet.namespace, t.nextToken());
					// An unsupported selector is dropped alone; the others of its group are kept.
					if (r != null) {
						r.decls = d;
						r.media = media;
						sheet.rules.addElement(r);
					}
				}
			}
			off = close + 1;
		}
	}

	/** The offset of the '}' closing a block whose body starts at off. */
	private static int blockEnd(char b[], int off, int end) {
		// Nested blocks are passed by depth: for a body "x{y}z}" the first '}' only lowers the
		// depth, and the second is returned.
		for (int depth = 0; off < end; off++) {
			if (b[off] == '{')
				depth++;
			else if (b[off] == '}' && depth-- == 0)
				break;
		}
		return off;
	}

	/** A selector such as "div.note p#x a:link"; null when it uses what is not supported. */
	private DStyleSheet.Rule parseSelector(int ns, String s) {
		// Whitespace separates the compound parts. Specificity adds 1 per tag name, 100 per class
		// or :link and 10000 per id, so "div.note p#x a:link" weighs 10203.
		StringTokenizer t = new StringTokenizer(s);
		int n = t.countTokens();
		if (n == 0)
			return null;
		DStyleSheet.Rule r = new DStyleSheet.Rule();
		r.tags = new int[n];
		r.ids = new String[n];
		r.classes = new String[n];
		r.links = new boolean[n];
		for (int i = 0; i < n; i++) {
			String p = t.nextToken();
			int len = p.length(), k = 0;
			while (k < len && ".#:".indexOf(p.charAt(k)) < 0)
				k++;
			r.tags[i] = -1;
			// A lone '*', or a part starting with '.', '#' or ':', matches any tag (-1) and adds
			// nothing for the tag.
			if (k > 0 && !(k == 1 && p.charAt(0) == '*')) {
				char name[] = p.substring(0, k).toCharArray();
				r.tags[i] = names.getTagId(ns, name, 0, name.length);
				// An unknown tag name rejects the whole selector.
				if (r.tags[i] < 0)
					return null;
				r.spec++;
			}
			while (k < len) {
				int j = k + 1;
				while (j < len && ".#:".indexOf(p.charAt(j)) < 0)
					j++;
				String v = p.substring(k + 1, j);
				char c = p.charAt(k);
				if (c == '#') {
					r.ids[i] = v;
					r.spec += 10000;
				} else if (c == '.') {
					// Several classes on one part are kept joined by '.', as in "a.b".
					r.classes[i] = r.classes[i] == null ? v : r.classes[i] + '.' + v;
					r.spec += 100;
				} else if (v.equalsIgnoreCase("link")) {
					r.links[i] = true;
					r.spec += 100;
				} else {
					return null;	// :hover, :visited ... never match here
				}
				k = j;
			}
		}
		return r;
	}

	/** Parses "name: value; ..." from b[off..end) into decls. */
	static void parseDecls(char b[], int off, int end, Vector decls, URL base) {
		while (true) {
			off = CSSUtil.findNonSpace(b, off, end);
			if (off < 0)
				return;
			int semi = off, colon = -1;
			// Stops at the first ';'. colon is the first ':' before it, so a value may itself hold
			// colons.
			while (semi < end && b[semi] != ';') {
				if (b[semi] == ':' && colon < 0)
					colon = semi;
				semi++;
			}
			if (colon > 0) {
				String name = new String(b, off, colon - off).trim().toLowerCase();
				int vs = CSSUtil.findNonSpace(b, colon + 1, semi), ve = semi;
				// Everything from the last '!' in the value is cut off.
				for (int k = vs; k >= 0 && k < semi; k++)
					if (b[k] == '!')
						ve = k;	// !important is not weighed
				// Trailing whitespace is trimmed, and an empty value is dropped.
				while (ve > vs && vs >= 0 && Character.isWhitespace(b[ve - 1]))
					ve--;
				if (vs >= 0 && ve > vs)
					addDecl(name, b, vs, ve, decls, base);
			}
			off = semi + 1;
		}
	}

	/** Adds the declaration name: b[off..end), shorthands split into their parts. */
	static void addDecl(String name, char b[], int off, int end, Vector decls, URL base) {
		// A longhand name goes straight to value.
		Integer id = (Integer) props.get(name);
		if (id != null) {
			add(decls, value(id.intValue(), b, off, end, base));
			return;
		}
		int box = 0;
		while (box < BOXES.length && !BOXES[box].equals(name))
			box++;
		if (box < 5) {
			// first is the group's first id: margin 12, padding 16, border-width 20, border-style
			// 24, border-color 28.
			int first = MARGIN + 4 * box;
			CSSDecl v[] = new CSSDecl[4];
			int n = 0;
			// findNextValue packs the value's end into the high 32 bits and its start into the low
			// ones, and returns 0 when none is left; at most four values are read.
			for (long r; n < 4 && (r = CSSUtil.findNextValue(b, off, end)) != 0; n++) {
				off = (int) (r >>> 32);
				v[n] = value(first, b, (int) r, off, base);
			}
			if (n == 0)
				return;
			// 1 value: all sides; 2: top/bottom, right/left; 3: top, right/left, bottom
			if (n < 2) v[1] = v[0];
			// With "1px 2px 3px", n is 3, so left copies right: top 1px, right 2px, bottom 3px,
			// left 2px.
			if (n < 3) v[2] = v[0];
			if (n < 4) v[3] = v[1];
			// Each side gets its own CSSDecl with that side's id; parts that did not parse (type
			// 0) are dropped by add.
			for (int i = 0; i < 4; i++)
				add(decls, new CSSDecl(first + i, v[i].type, v[i].value));
		} else if (box < BOXES.length) {	// border, border-top ...: width, style and colour
			for (long r; (r = CSSUtil.findNextValue(b, off, end)) != 0; ) {
				off = (int) (r >>> 32);
				CSSDecl v = value(BORDER_WIDTH, b, (int) r, off, base);
				// Each value of border, border-top and so on is sorted by type. A colour goes to
				// the colour group; a style keyword, none (1) or hidden (13) goes to the style
				// group; anything else, such as thin or 2px, goes to the width group.
				int p = v.type == -2 ? BORDER_COLOR : v.type >= 148 || v.type == 1 || v.type == 13
						? BORDER_STYLE : BORDER_WIDTH;
				// box 9, border, sets all four sides; boxes 5..8 set only top, right, bottom or
				// left.
				for (int i = 0; i < 4; i++)
					if (box == 9 || box == 5 + i)
						add(decls, new CSSDecl(p + i, v.type, v.value));
			}
		} else if (name.equals("background")) {
			for (long r; (r = CSSUtil.findNextValue(b, off, end)) != 0; ) {
				off = (int) (r >>> 32);
				// Each value is read as a background colour. A URL is moved to background-image,
				// colours and transparent are kept, none clears the image, and anything else is
				// dropped.
				CSSDecl v = value(BACKGROUND_COLOR, b, (int) r, off, base);
				if (v.type == -3)
					v.prop = BACKGROUND_IMAGE;
				if (v.type == -2 || v.type == -3 || v.type == TRANSPARENT)
					add(decls, v);
				else if (v.type == 1)
					add(decls, new CSSDecl(BACKGROUND_IMAGE, 1, null));
			}
		}
	}

	private static void add(Vector decls, CSSDecl d) {
		// Type 0, a value that did not parse, is never stored, so it cannot override a valid
		// declaration.
		if (d.type != 0)
			decls.addElement(d);
	}

	/** One value of property prop, read with the parsers of CSSUtil. */
	static CSSDecl value(int prop, char b[], int off, int end, URL base) {
		// type stays 0 when no branch recognises the value.
		CSSDecl d = new CSSDecl(prop, 0, null);
		String s = new String(b, off, end - off);
		// The first character picks the parser: a digit, '.', '-' or '+' means a length, "url(" a
		// URL, otherwise a keyword and, failing that, a colour.
		char c = b[off];
		if (prop == FONT_FAMILY) {
			// font-family keeps the whole text as one string, lists and quotes included.
			d.type = -1;
			d.value = s;
		} else if (prop == CLIP) {
			CSSUtil.parseRect(d, s);
		} else if (s.regionMatches(true, 0, "url(", 0, 4)) {
			try {
				// Resolved against base; a malformed URL leaves type 0.
				d.value = new URL(base, CSSUtil.parseURL(b, off, end));
				d.type = -3;
			} catch (java.net.MalformedURLException e) {
			}
		} else if (c >= '0' && c <= '9' || c == '.' || c == '-' || c == '+') {
			CSSUtil.parseLength(d, b, off, end - off);
		} else if ((d.type = keyword(s)) == 0) {
			d.value = CSSUtil.parseColor(b, off, end - off);
			if (d.value != null)
				d.type = -2;
		}
		return d;
	}
}
