package ice.pilots.html4;

import ice.util.alg.CharKit;
import ice.util.alg.HashArray;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.util.StringTokenizer;

/**
 * A collection of various general functions used in parsing CSS stylesheets
 * and rendering the results.
 **/
class CSSUtil {

	/**
	 * Converts a string to an int.  Allows for a trailing space, quote or
	 * period, which would otherwise cause an exception.
	 **/
	static final int parseInt(String s) throws NumberFormatException {
		// Trimming happens only when the string ends in a space, so a value with only leading
		// white space reaches Integer.parseInt untrimmed and throws.
		if (s.endsWith(" "))
			s = s.trim();
		// One trailing quote or period is removed after trimming, so "12. " becomes "12" while
		// "12.." still throws.
		if (s.endsWith("\"") || s.endsWith(".")) {
			s = s.substring(0, s.length() - 1);
		}
		return Integer.parseInt(s);
	}

	/**
	 * Converts a string containing an integer using scientific notation to an
	 * int.  Allows use of a trailing quote, which would otherwise cause an
	 * exception.
	 **/
	static final int parseIntAsFloat(String s) throws NumberFormatException {
		s = s.trim();
		if (s.endsWith("\""))
			s = s.substring(0, s.length() - 1);
		// intValue() truncates toward zero, so "1.5e1" gives 15 and "-2.9" gives -2. Values beyond
		// the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
		return Double.valueOf(s).intValue();
	}

	/**
	 * Searches an array for a non-space character.   Finds the first offset
	 * for a non-space character.   This method is used parsing out CSS
	 * declarations from attribute values.
	 *
	 * @param buf The array to search
	 * @param off The offset to begin the search at
	 * @param end The offset to end the search at (exclusive)
	 *
	 * @return An offset in the array of the first non-space character, or -1
	 */
	static final int findNonSpace(char buf[], int off, int end) {
		// An empty or inverted range (off >= end) returns -1 without reading buf.
		for (; off < end; off++) {
			char c = buf[off];
			if (c != ' ' && c != '\t' && c != '\r' && c != '\n' && c != '\f')
				return off;
		}
		return -1;
	}

	/**
	 * Searches an array for white space.   Finds the first offset
	 * for a white space character.   This method is used parsing out CSS
	 * declarations from attribute values.
	 *
	 * @param buf The array to search
	 * @param off The offset to begin the search at
	 * @param end The offset to end the search at (exclusive)
	 *
	 * @return An offset in the array of the first space character, or -1
	 */
	static final int findWhitespace(char buf[], int off, int end) {
		for (; off < end; off++) {
			char c = buf[off];
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f')
				return off;
		}
		return -1;
	}

	/**
	 * Searches an array for the next CSS value.  Values are separated with
	 * white space, unless the white space is within parentheses, as in url()
	 * or rgb(), or follows a comma.  Leading white space and comments are
	 * skipped.
	 *
	 * @param buf The array to search
	 * @param off The offset to begin the search at
	 * @param end The offset to end the search at (exclusive)
	 *
	 * @return the end offset of the value in the high 32 bits and its start
	 *		   offset in the low 32 bits, or 0 if no value was found.
	 */
	static final long findNextValue(char buf[], int off, int end) {
		// skip leading white space and comments
		boolean comma = false;
		// This counts the depth of open parentheses. White space ends a value only at depth zero,
		// which keeps "rgb(1, 2, 3)" in one piece.
		int parenBalance = 0;
		while (true) {
			if (off >= end)
				break;
			char c = buf[off];
			// A '/' that does not open a comment is not white space, so it becomes the first
			// character of the value.
			if (c == '/' && off + 1 < end) {
				if (buf[off + 1] == '*') {
					off += 2;
					while (off < end) {
						c = buf[off];
						if (c == '*' && (off + 1 < end) && buf[off + 1] == '/') {
							off += 2;
							break;
						}
						off++;
					}
					// An unclosed comment runs to end, so the call reports no value.
					if (off >= end)
						break;
					continue;
				}
			}
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f') {
				off++;
			} else {
				break;
			}
		}
		// Returning 0 is unambiguous because any value found has at least one character, so its
		// end half is at least 1.
		if (off >= end) {
			return 0;
		}
		// find the start of the value
		//
		int start = off;
		// find the end of the value
		//
		while (off < end) {
			char c = buf[off];
			if (c == ')')
				parenBalance--;
			else if (c == '(') {
				parenBalance++;
			} else if (c == ',') {
				// A comma lets exactly one following white space character through. "a, b c"
				// yields "a, b", but "a,  b" with two spaces stops at the second one and yields
				// "a, ".
				comma = true;
			} else if ((parenBalance == 0) && (!comma) && (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f')) {
				break;
			} else {
				comma = false;
			}
			off++;
		}
		// The start is never negative, so OR-ing it into the low half cannot disturb the end.
		// Callers recover the two halves as (int) result and (int) (result >>> 32). A value at
		// 3..7 returns (7L << 32) | 3.
		return ((long) off) << 32 | start;
	}

	/**
	 * Parses an rect from a <i>String</i>.  The resulting rect is stored in the
	 * decl object, on the value variable.
	 **/
	static final void parseRect(CSSDecl d, String s) {
		// After "rect(" the last character is dropped on the assumption that it is the closing
		// parenthesis.
		s = CharKit.toLowerCase(s.trim());
		if (s.startsWith("rect(")) {
			s = s.substring(5, s.length() - 1);
		}
		// Commas become spaces so the comma-separated and space-separated forms tokenize the same
		// way.
		s = s.replace(',', ' ');
		// Both a bare auto and rect(auto) collapse to type 15 with no value.
		if (s.equals("auto")) {
			d.type = CSSBuilder.AUTO;
			return;
		}
		CSSRect r = new CSSRect();
		StringTokenizer v = new StringTokenizer(s, "\n\r\t ");
		int vcount = 0;
		while (v.hasMoreTokens()) {
			String value = v.nextToken();
			CSSDecl edge = new CSSDecl(0, 0, null);
			if (value.equals("auto")) {
				edge.type = CSSBuilder.AUTO;
			} else {
				char chars[] = value.toCharArray();
				parseLength(edge, chars, 0, chars.length);
			}
			// A type of 0 here means the token did not parse. It is skipped without taking an edge
			// slot, so the next good token moves up into its place. Good tokens after the fourth
			// are ignored.
			if (edge.type != 0) {
				if (vcount == 0) {
					r.declTop = edge;
				} else if (vcount == 1) {
					r.declRight = edge;
				} else if (vcount == 2) {
					r.declBottom = edge;
				} else if (vcount == 3) {
					r.declLeft = edge;
				}
				vcount += 1;
			}
		}
		// Only a full set of four edges is stored, as type -16 with the CSSRect as value.
		// Otherwise d is left as it came in.
		if (r.declTop != null && r.declRight != null && r.declBottom != null && r.declLeft != null) {
			d.type = -16;
			d.value = r;
		}
	}

	/**
	 * Converts a declared clip rect to pixels and stores it as the clip of
	 * the given attributes.  Missing or auto edges are left unclipped.
	 **/
	static final void cssClipRectToPixels(CSSRect declrect, CSSAttribs item, int frac) {
		// item.clip is always replaced with a new rect, even when every edge is auto.
		item.clip = new CSSRect();
		if (declrect.declTop != null && declrect.declTop.type != CSSBuilder.AUTO) {
			item.clip.top = cssLengthToPixels(declrect.declTop, item, frac);
		} else {
			item.clip.top = 0;
		}
		if (declrect.declRight != null && declrect.declRight.type != CSSBuilder.AUTO) {
			item.clip.right = cssLengthToPixels(declrect.declRight, item, frac);
		} else {
			// An auto or missing right or bottom edge is placed at 100000 pixels, past any
			// realistic extent, while auto top and left use 0.
			item.clip.right = 100000;
		}
		if (declrect.declBottom != null && declrect.declBottom.type != CSSBuilder.AUTO) {
			item.clip.bottom = cssLengthToPixels(declrect.declBottom, item, frac);
		} else {
			item.clip.bottom = 100000;
		}
		if (declrect.declLeft != null && declrect.declLeft.type != CSSBuilder.AUTO) {
			item.clip.left = cssLengthToPixels(declrect.declLeft, item, frac);
		} else {
			item.clip.left = 0;
		}
	}

	/*
	  Extracts the address from a url(...) value, dropping surrounding
	  spaces and quotes.
	*/
	static final String parseURL(char buf[], int off, int end) {
		// buf[off] is read before any bounds check, so the range must hold at least one character.
		String href = null;
		char c = buf[off];
		// A leading u or U is taken as "url(", so four characters are skipped and the last
		// character, taken as ")", is dropped.
		if (c == 'u' || c == 'U') {
			off += 4;
			end--;
		}
		// The quote test below uses the first character after the leading spaces.
		while ((c = buf[off]) == ' ')
			off++;
		// Trailing spaces are trimmed, but at least one character after off is always kept.
		while (((end - 1) > off) && buf[end - 1] == ' ')
			end--;
		// For quoted forms, one character comes off each end: url("a.png") gives a.png.
		if ((c == '\'') || (c == '\"'))
			href = new String(buf, off + 1, end - off - 2);
		else
			href = new String(buf, off, end - off);
		return href;
	}

	/* defaultColors[] - map of hard coded CSS colors
	 */
	private static final Color defaultColors[] = {new Color(0xF0F8FF),    /* aliceblue */
			new Color(0xFAEBD7),    /* antiquewhite */
			new Color(0x00FFFF),    /* aqua, cyan */
			new Color(0x7FFFD4),    /* aquamarine */
			new Color(0xF0FFFF),    /* azure */
			new Color(0xF5F5DC),    /* beige */
			new Color(0xFFE4C4),    /* bisque */
			Color.black,    /* black */
			new Color(0xFFEBCD),    /* blanchedalmond */
			new Color(0x0000FF),    /* blue */
			new Color(0x8A2BE2),    /* blueviolet */
			new Color(0xA52A2A),    /* brown */
			new Color(0xDEB887),    /* burlywood */
			new Color(0x5F9EA0),    /* cadetblue */
			new Color(0x7FFF00),    /* chartreuse */
			new Color(0xD2691E),    /* chocolate */
			new Color(0xFF7F50),    /* coral */
			new Color(0x6495ED),    /* cornflowerblue */
			new Color(0xFFF8DC),    /* cornsilk */
			new Color(0xDC143C),    /* crimson */
			new Color(0x00FFFF),    /* aqua, cyan */
			new Color(0x00008B),    /* darkblue */
			new Color(0x008B8B),    /* darkcyan */
			new Color(0xB8860B),    /* darkgoldenrod */
			new Color(0xA9A9A9),    /* darkgray, darkgrey */
			new Color(0x006400),    /* darkgreen */
			new Color(0xA9A9A9),    /* darkgray, darkgrey */
			new Color(0xBDB76B),    /* darkkhaki */
			new Color(0x8B008B),    /* darkmagenta */
			new Color(0x556B2F),    /* darkolivegreen */
			new Color(0xFF8C00),    /* darkorange */
			new Color(0x9932CC),    /* darkorchid */
			new Color(0x8B0000),    /* darkred */
			new Color(0xE9967A),    /* darksalmon */
			new Color(0x8FBC8F),    /* darkseagreen */
			new Color(0x483D8B),    /* darkslateblue */
			new Color(0x2F4F4F),    /* darkslategray, darkslategrey */
			new Color(0x2F4F4F),    /* darkslategray, darkslategrey */
			new Color(0x00CED1),    /* darkturquoise */
			new Color(0x9400D3),    /* darkviolet */
			new Color(0xFF1493),    /* deeppink */
			new Color(0x00BFFF),    /* deepskyblue */
			new Color(0x696969),    /* dimgray, dimgrey */
			new Color(0x696969),    /* dimgray, dimgrey */
			new Color(0x1E90FF),    /* dodgerblue */
			new Color(0xB22222),    /* firebrick */
			new Color(0xFFFAF0),    /* floralwhite */
			new Color(0x228B22),    /* forestgreen */
			new Color(0xFF00FF),    /* fuchsia, magenta */
			new Color(0xDCDCDC),    /* gainsboro */
			new Color(0xF8F8FF),    /* ghostwhite */
			new Color(0xFFD700),    /* gold */
			new Color(0xDAA520),    /* goldenrod */
			new Color(0x808080),    /* gray, grey */
			new Color(0x808080),    /* gray, grey */
			new Color(0x008000),    /* green */
			new Color(0xADFF2F),    /* greenyellow */
			new Color(0xF0FFF0),    /* honeydew */
			new Color(0xFF69B4),    /* hotpink */
			new Color(0xCD5C5C),    /* indianred */
			new Color(0x4B0082),    /* indigo */
			new Color(0xFFFFF0),    /* ivory */
			new Color(0xF0E68C),    /* khaki */
			new Color(0xE6E6FA),    /* lavender */
			new Color(0xFFF0F5),    /* lavenderblush */
			new Color(0x7CFC00),    /* lawngreen */
			new Color(0xFFFACD),    /* lemonchiffon */
			new Color(0xADD8E6),    /* lightblue */
			new Color(0xF08080),    /* lightcoral */
			new Color(0xE0FFFF),    /* lightcyan */
			new Color(0xFAFAD2),    /* lightgoldenrodyellow */
			new Color(0xD3D3D3),    /* lightgray, lightgrey */
			new Color(0x90EE90),    /* lightgreen */
			new Color(0xD3D3D3),    /* lightgray, lightgrey */
			new Color(0xFFB6C1),    /* lightpink */
			new Color(0xFFA07A),    /* lightsalmon */
			new Color(0x20B2AA),    /* lightseagreen */
			new Color(0x87CEFA),    /* lightskyblue */
			new Color(0x778899),    /* lightslategray, lightslategrey */
			new Color(0x778899),    /* lightslategray, lightslategrey */
			new Color(0xB0C4DE),    /* lightsteelblue */
			new Color(0xFFFFE0),    /* lightyellow */
			new Color(0x00FF00),    /* lime */
			new Color(0x32CD32),    /* limegreen */
			new Color(0xFAF0E6),    /* linen */
			new Color(0xFF00FF),    /* fuchsia, magenta */
			new Color(0x800000),    /* maroon */
			new Color(0x66CDAA),    /* mediumaquamarine */
			new Color(0x0000CD),    /* mediumblue */
			new Color(0xBA55D3),    /* mediumorchid */
			new Color(0x9370DB),    /* mediumpurple */
			new Color(0x3CB371),    /* mediumseagreen */
			new Color(0x7B68EE),    /* mediumslateblue */
			new Color(0x00FA9A),    /* mediumspringgreen */
			new Color(0x48D1CC),    /* mediumturquoise */
			new Color(0xC71585),    /* mediumvioletred */
			new Color(0x191970),    /* midnightblue */
			new Color(0xF5FFFA),    /* mintcream */
			new Color(0xFFE4E1),    /* mistyrose */
			new Color(0xFFE4B5),    /* moccasin */
			new Color(0xFFDEAD),    /* navajowhite */
			new Color(0x000080),    /* navy */
			new Color(0xFDF5E6),    /* oldlace */
			new Color(0x808000),    /* olive */
			new Color(0x6B8E23),    /* olivedrab */
			new Color(0xFFA500),    /* orange */
			new Color(0xFF4500),    /* orangered */
			new Color(0xDA70D6),    /* orchid */
			new Color(0xEEE8AA),    /* palegoldenrod */
			new Color(0x98FB98),    /* palegreen */
			new Color(0xAFEEEE),    /* paleturquoise */
			new Color(0xDB7093),    /* palevioletred */
			new Color(0xFFEFD5),    /* papayawhip */
			new Color(0xFFDAB9),    /* peachpuff */
			new Color(0xCD853F),    /* peru */
			new Color(0xFFC0CB),    /* pink */
			new Color(0xDDA0DD),    /* plum */
			new Color(0xB0E0E6),    /* powderblue */
			new Color(0x800080),    /* purple */
			new Color(0xFF0000),    /* red */
			new Color(0xBC8F8F),    /* rosybrown */
			new Color(0x4169E1),    /* royalblue */
			new Color(0x8B4513),    /* saddlebrown */
			new Color(0xFA8072),    /* salmon */
			new Color(0xF4A460),    /* sandybrown */
			new Color(0x2E8B57),    /* seagreen */
			new Color(0xFFF5EE),    /* seashell */
			new Color(0xA0522D),    /* sienna */
			new Color(0xC0C0C0),    /* silver */
			new Color(0x87CEEB),    /* skyblue */
			new Color(0x6A5ACD),    /* slateblue */
			new Color(0x708090),    /* slategray, slategrey */
			new Color(0x708090),    /* slategray, slategrey */
			new Color(0xFFFAFA),    /* snow */
			new Color(0x00FF7F),    /* springgreen */
			new Color(0x4682B4),    /* steelblue */
			new Color(0xD2B48C),    /* tan */
			new Color(0x008080),    /* teal */
			new Color(0xD8BFD8),    /* thistle */
			new Color(0xFF6347),    /* tomato */
			new Color(0x40E0D0),    /* turquoise */
			new Color(0xEE82EE),    /* violet */
			new Color(0xF5DEB3),    /* wheat */
			Color.white,    /* white */
			new Color(0xF5F5F5),    /* whitesmoke */
			new Color(0xFFFF00),    /* yellow */
			new Color(0x9ACD32)    /* yellowgreen */
	};

	/*
	  Returns the index into defaultColors of a lower case CSS color name,
	  or -1 if the name is not one of them.
	*/
	private static int getDefaultColorIndex(String s) {
		// The switch yields 1-based positions in defaultColors, so 0 can mean no match and the
		// final subtraction turns it into -1. "red" gives 120, which is index 119. Input must
		// already be lower case and not null, and an empty string gives -1. Adding or reordering a
		// defaultColors entry means renumbering every case here.
		int result = 0;
		// Names that set match were narrowed by only one or two characters and are confirmed in
		// full below. The names that leave match null (red, tan, blue, lime, gray, grey, navy)
		// have every character tested inline.
		String match = null;
		switch (s.length()) {
			case 3:
				switch (s.charAt(0)) {
					case 'r':
						if (s.charAt(2) == 'd' && s.charAt(1) == 'e') {
							/* red */
							result = 120;
						}
						break;
					case 't':
						if (s.charAt(2) == 'n' && s.charAt(1) == 'a') {
							/* tan */
							result = 137;
						}
						break;
				}
				break;
			case 4:
				switch (s.charAt(3)) {
					case 'a':
						/* aqua */
						match = "aqua";
						result = 3;
						break;
					case 'k':
						/* pink */
						match = "pink";
						result = 116;
						break;
					case 'l':
						/* teal */
						match = "teal";
						result = 138;
						break;
					case 'n':
						/* cyan */
						match = "cyan";
						result = 21;
						break;
					case 'd':
						/* gold */
						match = "gold";
						result = 52;
						break;
					case 'm':
						/* plum */
						match = "plum";
						result = 117;
						break;
					case 'u':
						/* peru */
						match = "peru";
						result = 115;
						break;
					case 'w':
						/* snow */
						match = "snow";
						result = 134;
						break;
					case 'e':
						switch (s.charAt(0)) {
							case 'b':
								if (s.charAt(2) == 'u' && s.charAt(1) == 'l') {
									/* blue */
									result = 10;
								}
								break;
							case 'l':
								if (s.charAt(2) == 'm' && s.charAt(1) == 'i') {
									/* lime */
									result = 83;
								}
								break;
						}
						break;
					case 'y':
						switch (s.charAt(2)) {
							case 'a':
								if (s.charAt(0) == 'g' && s.charAt(1) == 'r') {
									/* gray */
									result = 54;
								}
								break;
							case 'e':
								if (s.charAt(0) == 'g' && s.charAt(1) == 'r') {
									/* grey */
									result = 55;
								}
								break;
							case 'v':
								if (s.charAt(0) == 'n' && s.charAt(1) == 'a') {
									/* navy */
									result = 102;
								}
								break;
						}
						break;
				}
				break;
			case 5:
				switch (s.charAt(0)) {
					case 'a':
						/* azure */
						match = "azure";
						result = 5;
						break;
					case 'k':
						/* khaki */
						match = "khaki";
						result = 63;
						break;
					case 'l':
						/* linen */
						match = "linen";
						result = 85;
						break;
					case 'o':
						/* olive */
						match = "olive";
						result = 104;
						break;
					case 'g':
						/* green */
						match = "green";
						result = 56;
						break;
					case 'i':
						/* ivory */
						match = "ivory";
						result = 62;
						break;
					case 'c':
						/* coral */
						match = "coral";
						result = 17;
						break;
					case 'w':
						switch (s.charAt(4)) {
							case 't':
								/* wheat */
								match = "wheat";
								result = 143;
								break;
							case 'e':
								/* white */
								match = "white";
								result = 144;
								break;
						}
						break;
					case 'b':
						switch (s.charAt(4)) {
							case 'k':
								/* black */
								match = "black";
								result = 8;
								break;
							case 'n':
								/* brown */
								match = "brown";
								result = 12;
								break;
							case 'e':
								/* beige */
								match = "beige";
								result = 6;
								break;
						}
						break;
				}
				break;
			case 6:
				switch (s.charAt(3)) {
					case 'a':
						/* tomato */
						match = "tomato";
						result = 140;
						break;
					case 'l':
						switch (s.charAt(0)) {
							case 'v':
								/* violet */
								match = "violet";
								result = 142;
								break;
							case 'y':
								/* yellow */
								match = "yellow";
								result = 146;
								break;
						}
						break;
					case 'i':
						/* indigo */
						match = "indigo";
						result = 61;
						break;
					case 'm':
						/* salmon */
						match = "salmon";
						result = 124;
						break;
					case 'o':
						/* maroon */
						match = "maroon";
						result = 87;
						break;
					case 'h':
						/* orchid */
						match = "orchid";
						result = 108;
						break;
					case 'n':
						switch (s.charAt(0)) {
							case 'o':
								/* orange */
								match = "orange";
								result = 106;
								break;
							case 's':
								/* sienna */
								match = "sienna";
								result = 128;
								break;
						}
						break;
					case 'q':
						/* bisque */
						match = "bisque";
						result = 7;
						break;
					case 'p':
						/* purple */
						match = "purple";
						result = 119;
						break;
					case 'v':
						/* silver */
						match = "silver";
						result = 129;
						break;
				}
				break;
			case 7:
				switch (s.charAt(3)) {
					case 'g':
						switch (s.charAt(5)) {
							case 'a':
								/* dimgray */
								match = "dimgray";
								result = 43;
								break;
							case 'e':
								/* dimgrey */
								match = "dimgrey";
								result = 44;
								break;
						}
						break;
					case 's':
						/* thistle */
						match = "thistle";
						result = 139;
						break;
					case 'm':
						/* crimson */
						match = "crimson";
						result = 20;
						break;
					case 'p':
						/* hotpink */
						match = "hotpink";
						result = 59;
						break;
					case 'k':
						/* darkred */
						match = "darkred";
						result = 33;
						break;
					case 'h':
						/* fuchsia */
						match = "fuchsia";
						result = 49;
						break;
					case 'b':
						/* skyblue */
						match = "skyblue";
						result = 130;
						break;
					case 'e':
						/* magenta */
						match = "magenta";
						result = 86;
						break;
					case 'l':
						/* oldlace */
						match = "oldlace";
						result = 103;
						break;
				}
				break;
			case 8:
				switch (s.charAt(4)) {
					case 'h':
						/* seashell */
						match = "seashell";
						result = 127;
						break;
					case 'c':
						/* darkcyan */
						match = "darkcyan";
						result = 23;
						break;
					case 'a':
						/* moccasin */
						match = "moccasin";
						result = 100;
						break;
					case 'n':
						/* lavender */
						match = "lavender";
						result = 64;
						break;
					case 'r':
						/* seagreen */
						match = "seagreen";
						result = 126;
						break;
					case 's':
						/* cornsilk */
						match = "cornsilk";
						result = 19;
						break;
					case 'b':
						/* darkblue */
						match = "darkblue";
						result = 22;
						break;
					case 'p':
						/* deeppink */
						match = "deeppink";
						result = 41;
						break;
					case 'y':
						/* honeydew */
						match = "honeydew";
						result = 58;
						break;
					case 'g':
						switch (s.charAt(6)) {
							case 'e':
								/* darkgrey */
								match = "darkgrey";
								result = 27;
								break;
							case 'a':
								/* darkgray */
								match = "darkgray";
								result = 25;
								break;
						}
						break;
				}
				break;
			case 9:
				switch (s.charAt(0)) {
					case 't':
						/* turquoise */
						match = "turquoise";
						result = 141;
						break;
					case 'd':
						switch (s.charAt(8)) {
							case 'n':
								/* darkgreen */
								match = "darkgreen";
								result = 26;
								break;
							case 'i':
								/* darkkhaki */
								match = "darkkhaki";
								result = 28;
								break;
						}
						break;
					case 's':
						switch (s.charAt(7)) {
							case 'u':
								switch (s.charAt(1)) {
									case 'l':
										/* slateblue */
										match = "slateblue";
										result = 131;
										break;
									case 't':
										/* steelblue */
										match = "steelblue";
										result = 136;
										break;
								}
								break;
							case 'e':
								/* slategrey */
								match = "slategrey";
								result = 133;
								break;
							case 'a':
								/* slategray */
								match = "slategray";
								result = 132;
								break;
						}
						break;
					case 'f':
						/* firebrick */
						match = "firebrick";
						result = 46;
						break;
					case 'a':
						/* aliceblue */
						match = "aliceblue";
						result = 1;
						break;
					case 'r':
						switch (s.charAt(8)) {
							case 'n':
								/* rosybrown */
								match = "rosybrown";
								result = 121;
								break;
							case 'e':
								/* royalblue */
								match = "royalblue";
								result = 122;
								break;
						}
						break;
					case 'b':
						/* burlywood */
						match = "burlywood";
						result = 13;
						break;
					case 'l':
						switch (s.charAt(5)) {
							case 'g':
								switch (s.charAt(7)) {
									case 'a':
										/* lightgray */
										match = "lightgray";
										result = 72;
										break;
									case 'e':
										/* lightgrey */
										match = "lightgrey";
										result = 74;
										break;
								}
								break;
							case 'p':
								/* lightpink */
								match = "lightpink";
								result = 75;
								break;
							case 'c':
								/* lightcyan */
								match = "lightcyan";
								result = 70;
								break;
							case 'b':
								/* lightblue */
								match = "lightblue";
								result = 68;
								break;
							case 'r':
								switch (s.charAt(1)) {
									case 'i':
										/* limegreen */
										match = "limegreen";
										result = 84;
										break;
									case 'a':
										/* lawngreen */
										match = "lawngreen";
										result = 66;
										break;
								}
								break;
						}
						break;
					case 'i':
						/* indianred */
						match = "indianred";
						result = 60;
						break;
					case 'g':
						switch (s.charAt(8)) {
							case 'o':
								/* gainsboro */
								match = "gainsboro";
								result = 50;
								break;
							case 'd':
								/* goldenrod */
								match = "goldenrod";
								result = 53;
								break;
						}
						break;
					case 'm':
						switch (s.charAt(8)) {
							case 'm':
								/* mintcream */
								match = "mintcream";
								result = 98;
								break;
							case 'e':
								/* mistyrose */
								match = "mistyrose";
								result = 99;
								break;
						}
						break;
					case 'p':
						switch (s.charAt(8)) {
							case 'n':
								/* palegreen */
								match = "palegreen";
								result = 110;
								break;
							case 'f':
								/* peachpuff */
								match = "peachpuff";
								result = 114;
								break;
						}
						break;
					case 'c':
						switch (s.charAt(1)) {
							case 'a':
								/* cadetblue */
								match = "cadetblue";
								result = 14;
								break;
							case 'h':
								/* chocolate */
								match = "chocolate";
								result = 16;
								break;
						}
						break;
					case 'o':
						switch (s.charAt(8)) {
							case 'd':
								/* orangered */
								match = "orangered";
								result = 107;
								break;
							case 'b':
								/* olivedrab */
								match = "olivedrab";
								result = 105;
								break;
						}
						break;
				}
				break;
			case 10:
				switch (s.charAt(8)) {
					case 'n':
						/* aquamarine */
						match = "aquamarine";
						result = 4;
						break;
					case 't':
						/* ghostwhite */
						match = "ghostwhite";
						result = 51;
						break;
					case 'a':
						/* lightcoral */
						match = "lightcoral";
						result = 69;
						break;
					case 's':
						/* chartreuse */
						match = "chartreuse";
						result = 15;
						break;
					case 'o':
						/* darksalmon */
						match = "darksalmon";
						result = 34;
						break;
					case 'i':
						switch (s.charAt(0)) {
							case 'd':
								/* darkorchid */
								match = "darkorchid";
								result = 32;
								break;
							case 'p':
								/* papayawhip */
								match = "papayawhip";
								result = 113;
								break;
						}
						break;
					case 'e':
						switch (s.charAt(0)) {
							case 'b':
								/* blueviolet */
								match = "blueviolet";
								result = 11;
								break;
							case 'd':
								/* darkviolet */
								match = "darkviolet";
								result = 40;
								break;
							case 'l':
								/* lightgreen */
								match = "lightgreen";
								result = 73;
								break;
						}
						break;
					case 'u':
						switch (s.charAt(0)) {
							case 'p':
								/* powderblue */
								match = "powderblue";
								result = 118;
								break;
							case 'm':
								/* mediumblue */
								match = "mediumblue";
								result = 89;
								break;
							case 'd':
								/* dodgerblue */
								match = "dodgerblue";
								result = 45;
								break;
						}
						break;
					case 'k':
						/* whitesmoke */
						match = "whitesmoke";
						result = 145;
						break;
					case 'g':
						/* darkorange */
						match = "darkorange";
						result = 31;
						break;
					case 'w':
						/* sandybrown */
						match = "sandybrown";
						result = 125;
						break;
				}
				break;
			case 11:
				switch (s.charAt(5)) {
					case 'w':
						/* yellowgreen */
						match = "yellowgreen";
						result = 147;
						break;
					case 'g':
						/* springgreen */
						match = "springgreen";
						result = 135;
						break;
					case 'l':
						/* floralwhite */
						match = "floralwhite";
						result = 47;
						break;
					case 'e':
						/* saddlebrown */
						match = "saddlebrown";
						result = 123;
						break;
					case 'o':
						/* navajowhite */
						match = "navajowhite";
						result = 101;
						break;
					case 's':
						/* lightsalmon */
						match = "lightsalmon";
						result = 76;
						break;
					case 'k':
						/* deepskyblue */
						match = "deepskyblue";
						result = 42;
						break;
					case 't':
						/* forestgreen */
						match = "forestgreen";
						result = 48;
						break;
					case 'a':
						/* darkmagenta */
						match = "darkmagenta";
						result = 29;
						break;
					case 'y':
						switch (s.charAt(0)) {
							case 'l':
								/* lightyellow */
								match = "lightyellow";
								result = 82;
								break;
							case 'g':
								/* greenyellow */
								match = "greenyellow";
								result = 57;
								break;
						}
						break;
				}
				break;
			case 12:
				switch (s.charAt(7)) {
					case 'r':
						/* mediumorchid */
						match = "mediumorchid";
						result = 90;
						break;
					case 't':
						/* midnightblue */
						match = "midnightblue";
						result = 97;
						break;
					case 'y':
						/* lightskyblue */
						match = "lightskyblue";
						result = 78;
						break;
					case 'i':
						/* lemonchiffon */
						match = "lemonchiffon";
						result = 67;
						break;
					case 'u':
						/* mediumpurple */
						match = "mediumpurple";
						result = 91;
						break;
					case 'g':
						/* darkseagreen */
						match = "darkseagreen";
						result = 35;
						break;
					case 'w':
						/* antiquewhite */
						match = "antiquewhite";
						result = 2;
						break;
				}
				break;
			case 13:
				switch (s.charAt(9)) {
					case 'g':
						switch (s.charAt(11)) {
							case 'a':
								/* darkslategray */
								match = "darkslategray";
								result = 37;
								break;
							case 'e':
								/* darkslategrey */
								match = "darkslategrey";
								result = 38;
								break;
						}
						break;
					case 'b':
						/* darkslateblue */
						match = "darkslateblue";
						result = 36;
						break;
					case 'o':
						switch (s.charAt(0)) {
							case 'd':
								/* darkturquoise */
								match = "darkturquoise";
								result = 39;
								break;
							case 'p':
								/* paleturquoise */
								match = "paleturquoise";
								result = 111;
								break;
						}
						break;
					case 'n':
						switch (s.charAt(0)) {
							case 'd':
								/* darkgoldenrod */
								match = "darkgoldenrod";
								result = 24;
								break;
							case 'p':
								/* palegoldenrod */
								match = "palegoldenrod";
								result = 109;
								break;
						}
						break;
					case 'r':
						/* lightseagreen */
						match = "lightseagreen";
						result = 77;
						break;
					case 't':
						/* palevioletred */
						match = "palevioletred";
						result = 112;
						break;
					case 'l':
						/* lavenderblush */
						match = "lavenderblush";
						result = 65;
						break;
				}
				break;
			case 14:
				switch (s.charAt(6)) {
					case 'i':
						/* darkolivegreen */
						match = "darkolivegreen";
						result = 30;
						break;
					case 's':
						/* mediumseagreen */
						match = "mediumseagreen";
						result = 92;
						break;
					case 'l':
						switch (s.charAt(12)) {
							case 'a':
								/* lightslategray */
								match = "lightslategray";
								result = 79;
								break;
							case 'e':
								/* lightslategrey */
								match = "lightslategrey";
								result = 80;
								break;
						}
						break;
					case 'e':
						/* blanchedalmond */
						match = "blanchedalmond";
						result = 9;
						break;
					case 't':
						/* lightsteelblue */
						match = "lightsteelblue";
						result = 81;
						break;
					case 'o':
						/* cornflowerblue */
						match = "cornflowerblue";
						result = 18;
						break;
				}
				break;
			case 15:
				switch (s.charAt(6)) {
					case 'v':
						/* mediumvioletred */
						match = "mediumvioletred";
						result = 96;
						break;
					case 's':
						/* mediumslateblue */
						match = "mediumslateblue";
						result = 93;
						break;
					case 't':
						/* mediumturquoise */
						match = "mediumturquoise";
						result = 95;
						break;
				}
				break;
			case 16:
				/* mediumaquamarine */
				match = "mediumaquamarine";
				result = 88;
				break;
			case 17:
				/* mediumspringgreen */
				match = "mediumspringgreen";
				result = 94;
				break;
			case 20:
				/* lightgoldenrodyellow */
				match = "lightgoldenrodyellow";
				result = 71;
				break;
		}
		/*
		  The switch only looked at a few characters, so check the whole
		  name before accepting the match.
		*/
		if ((match != null) && (match != s) && (!match.equals(s)))
			result = 0;
		return result - 1;
	}

	/**
	 * This holds colors registered by names that are not in the built-in table, keyed by
	 * lower-case name, so lookups into it must lower-case too.
	 */
	private final static HashArray colors = new HashArray();

	/**
	 * The table and the map are static, so a definition changes every later lookup. A built-in
	 * name overwrites its slot in defaultColors rather than going into the map, and only that
	 * spelling changes: redefining "gray" leaves "grey" as it was.
	 */
	static void addColorDefinition(String name, Color c) {
		name = CharKit.toLowerCase(name);
		int ndx = getDefaultColorIndex(name);
		if (ndx >= 0)
			defaultColors[ndx] = c;
		else
			colors.put(name, c);
    }

	/**
	 * colName must already be lower case. Returns null when the name is in neither the table nor
	 * the map.
	 */
	private static Color convertNamedColor (String colName) {
		int ndx = getDefaultColorIndex(colName);
		if (ndx >= 0)
			return defaultColors[ndx];
		else
			return (Color)colors.get(colName);
	}

	/**
	 * Known names become upper-case "#RRGGBB" built from the low 24 bits, dropping alpha, so red
	 * (0xFFFF0000) becomes "#FF0000". Unknown names come back unchanged, in their original case.
	 */
	static String convertColorNameToRGB(String col) {
		Color color = convertNamedColor(CharKit.toLowerCase(col));
		if (color != null) {
			int rgb = color.getRGB();
			char result[] = new char[7];

			result[0] = '#';
			int coff = 1;
			// The loop reads six nibbles from bit 20 down to bit 0, and shift 20 yields the high
			// digit of red.
			for (int shift = 20; shift >= 0; shift-=4) {
				int part = 0xf & (rgb >> shift);
				if (part < 10)
					part += '0';
				else
					part += 'A' - 10;
				result[coff++] = (char)part;
			}

			col = new String(result, 0, 7);
		}
		return col;
	}


	/**
	 * This returns null for fewer than two characters or an unrecognized value. Hex digits go
	 * through hexToInt, so stray characters count as 0 instead of failing: "#zzz" is black.
	 */
	static final Color parseColor (char buf[], int offset, int length) {
		if (length < 2)
			return null;
		int i = offset;
		int l = i + length;
		// hex specified
		char c = buf[i];
		char c1 = buf[i + 1];

		if (c == '#') {
			int r = 0;
			int g = 0;
			int b = 0;
			// validation
			if (l - i < 4)
				return null;
			// With seven or more characters only the first six digits are used, so trailing
			// characters such as an alpha pair are ignored.
			if (l - i >= 7) {
				r = (hexToInt(buf[i + 1]) << 4) + (hexToInt(buf[i + 2]));
				g = (hexToInt(buf[i + 3]) << 4) + (hexToInt(buf[i + 4]));
				b = (hexToInt(buf[i + 5]) << 4) + (hexToInt(buf[i + 6]));
			}
			else if (l - i == 6) {
				// Six characters is "#RRGGB", where blue gets only its high nibble, so "#FF008"
				// gives blue 0x80.
				r = (hexToInt(buf[i + 1]) << 4) + (hexToInt(buf[i + 2]));
				g = (hexToInt(buf[i + 3]) << 4) + (hexToInt(buf[i + 4]));
				b = (hexToInt(buf[i + 5]) << 4);
			}
			else if (l - i < 6) {
				// Four or five characters are read as the three-digit form with each digit
				// doubled, so "#F80" gives 0xFF, 0x88, 0x00. A fifth digit is ignored.
				int ir = hexToInt(buf[i + 1]);
				int ig = hexToInt(buf[i + 2]);
				int ib = hexToInt(buf[i + 3]);
				r = (ir << 4) + ir;
				g = (ig << 4) + ig;
				b = (ib << 4) + ib;
			}
			return new Color(r, g, b);
		}
		// rgb() format
		else if ((c == 'r' || c == 'R') && (c1 == 'g' || c1 == 'G')) {
			// This skips "rgb(" and drops the last character, taken as ")". For "rgba(" it lands
			// on the "(", which is skipped like any non-digit, and a fourth component is never
			// read.
			i += 4;
			l--;
			int r = 0;
			int g = 0;
			int b = 0;
			// Within each component, digits accumulate until a comma. Digits after a '.' are
			// dropped, '%' scales by 255/100 with integer division, a '-' clamps it to 0, and any
			// other character is skipped. "rgb(50%, 2.7, 300)" gives 127, 2, 255, and a missing
			// component stays 0.
			boolean isPercent = false;
			boolean isFloat = false;
			boolean isNegative = false;
			// parse red
			while (i < l) {
				c = buf[i];
				if (c == ',') {
					i++;
					break;
				}
				else if (c == '.') {
					isFloat = true;
				}
				else if (c == '%') {
					isPercent = true;
				}
				else if (c == '-') {
					isNegative = true;
				}
				else if (c >= '0' && c <= '9' && !isFloat) {
					r = r * 10;
					r = r + (c - '0');
				}
				i++;
			}
			if (isPercent)
				r = (255 * r / 100);
			if (isNegative || r < 0)
				r = 0;
			else if (r > 255)
				r = 255;
			// parse green
			isPercent = false;
			isFloat = false;
			isNegative = false;
			while (i < l) {
				c = buf[i];
				if (c == ',') {
					i++;
					break;
				}
				else if (c == '.') {
					isFloat = true;
				}
				else if (c == '%') {
					isPercent = true;
				}
				else if (c == '-') {
					isNegative = true;
				}
				else if (c >= '0' && c <= '9' && !isFloat) {
					g = g * 10;
					g = g + (c - '0');
				}
				i++;
			}
			if (isPercent)
				g = (255 * g / 100);
			if (isNegative || g < 0)
				g = 0;
			else if (g > 255)
				g = 255;
			// parse blue
			isPercent = false;
			isFloat = false;
			isNegative = false;
			while (i < l) {
				c = buf[i];
				if (c == ',') {
					i++;
					break;
				}
				else if (c == '.') {
					isFloat = true;
				}
				else if (c == '%') {
					isPercent = true;
				}
				else if (c == '-') {
					isNegative = true;
				}
				else if (c >= '0' && c <= '9' && !isFloat) {
					b = b * 10;
					b = b + (c - '0');
				}
				i++;
			}
			if (isPercent)
				b = (255 * b / 100);
			if (isNegative || b < 0)
				b = 0;
			else if (b > 255)
				b = 255;
			// return color	
			return new Color(r, g, b);
		}
		else {
			// The caller's characters in this range are lower-cased in place and stay that way
			// after return.
			CharKit.asciiToLowerCase(buf, offset, offset + length);
			String cname = new String(buf, offset, length);
			Color named = convertNamedColor(cname);

			if (named != null)
				return named;

			// six hex digits without a leading '#'
			if (length == 6) {
				// Only the first character is checked as a hex digit, so "abcxyz" still parses,
				// with x, y and z read as 0.
				char first = buf[offset];
				if ((first >= '0' && first <= '9') ||
						(first >= 'a' && first <= 'f') ||
						(first >= 'A' && first <= 'F')) {
					int r = 0, g = 0, b = 0;
					r = (hexToInt(buf[offset]) << 4) +
							hexToInt(buf[offset + 1]);
					g = (hexToInt(buf[offset + 2]) << 4) +
							hexToInt(buf[offset + 3]);
					b = (hexToInt(buf[offset + 4]) << 4) +
							hexToInt(buf[offset + 5]);
					return new Color(r, g, b);
				}
			}
		}
		return null;
	}


	/**
	 * Parses a length from a character array.  The unit is stored as the
	 * type of the decl and the number as its value.
	 **/
	static final void parseLength(CSSDecl d, char buf[], int offset, int length) {
		// Type codes written here are -4 percent, -5 em, -6 ex, -7 px, -8 in, -9 cm, -10 mm, -11
		// pt and -12 pc, and 0 marks a failed parse for callers such as parseRect. A one-character
		// value is a single digit in px. Any other single character becomes 0px rather than a
		// failure.
		if (length == 1) {
			int c = buf[offset];
			if (c < '0' || c > '9')
				c = 0;
			else
				c = c - '0';
			d.type = -7;
			d.value = new Float(c);
		} else {
			char last = buf[offset + length - 1];
			// A bad percentage leaves d untouched, both type and value, because the catch is
			// empty.
			if (last == '%') {
				try {
					d.value = new Float(new String(buf, offset, length - 1));
					d.type = -4;
				} catch (Exception e) {
				}
			} else {
				// Units are matched on the last two characters without regard to case, and an
				// unrecognized pair falls back to px.
				char secondLast = buf[offset + length - 2];
				if ((secondLast == 'e' || secondLast == 'E') &&
						(last == 'm' || last == 'M')) {
					d.type = -5;
				} else if ((secondLast == 'e' || secondLast == 'E') &&
						(last == 'x' || last == 'X')) {
					d.type = -6;
				} else if ((secondLast == 'p' || secondLast == 'P') &&
						(last == 'x' || last == 'X')) {
					d.type = -7;
				} else if ((secondLast == 'i' || secondLast == 'I') &&
						(last == 'n' || last == 'N')) {
					d.type = -8;
				} else if ((secondLast == 'c' || secondLast == 'C') &&
						(last == 'm' || last == 'M')) {
					d.type = -9;
				} else if ((secondLast == 'm' || secondLast == 'M') &&
						(last == 'm' || last == 'M')) {
					d.type = -10;
				} else if ((secondLast == 'p' || secondLast == 'P') &&
						(last == 't' || last == 'T')) {
					d.type = -11;
				} else if ((secondLast == 'p' || secondLast == 'P') &&
						(last == 'c' || last == 'C')) {
					d.type = -12;
				} else {
					d.type = -7;
				}
				try {
					// A number with no unit (last character a digit) is parsed whole as px.
					// Otherwise two characters are always cut, so "5q" leaves "" and fails,
					// setting type 0 while value keeps whatever it held.
					if (Character.isDigit(last)) {
						d.value = new Float(new String(buf, offset, length));
					} else {
						d.value = new Float(new String(buf, offset, length - 2));
					}
				} catch (Exception e) {
					d.type = 0;
				}
			}
		}
	}

	static final int cssLengthToPixels(CSSDecl d, CSSAttribs item, int frac) {
		float xbase = 0;
		// Any value that is not a Float, including null, gives a length of 0.
		try {
			xbase = ((Float) d.value).floatValue();
		} catch (Exception ex) {
			return 0;
		}
		switch (d.type) {
			// em and ex scale font_size directly and return without applying frac. ex is taken as
			// half an em.
			case -5: // em
				return (int) (xbase * item.font_size);
			case -6: // ex
				return (int) (0.5f * xbase * item.font_size);
			case -8: // in
				// Physical units become pixels by treating getScreenResolution() as pixels per
				// inch, then share the frac scaling with px. 12pt at 96 gives 16.
				xbase = xbase * FontCache.getScreenResolution();
				break;
			case -9: // cm
				xbase = xbase * FontCache.getScreenResolution() / 2.54f;
				break;
			case -10: // mm
				xbase = xbase * FontCache.getScreenResolution() / 25.4f;
				break;
			case -11: // pt
				xbase = xbase * FontCache.getScreenResolution() / 72.0f;
				break;
			case -12: // pc
				xbase = xbase * 12.0f * FontCache.getScreenResolution() / 72.0f;
				break;
			// Percentages return the bare number, not pixels, and the caller must resolve them
			// against its own reference length.
			case -4: // percent
				return (int) xbase;
			default:
				break;
		}
		// frac is a multiplier in 1/256 units, so 256 leaves the size unchanged. 16 px with frac
		// 384 gives 6144 >> 8 = 24.
		xbase = xbase * frac;
		// The cast applies before the shift, so the fraction is truncated first, and the shift
		// then rounds toward negative infinity for negative lengths.
		return (int) xbase >> 8;
	}

	/**
	 * Any non-hex character yields 0 instead of an error, so the color parsers above never fail on
	 * a bad digit.
	 */
	private final static int hexToInt(char c) {
		if (c >= '0' && c <= '9')
			return c - '0';
		else if (c >= 'a' && c <= 'f')
			return 10 + (c - 'a');
		else if (c >= 'A' && c <= 'F')
			return 10 + (c - 'A');
		return 0;
	}

	/**
	 * value must be a Color or null. Null gives "", and any other type throws ClassCastException.
	 * Output has no spaces and no alpha, as in "rgb(255,0,0)".
	 */
	static final String colorToString(Object value) {
		Color color;
		color = (Color) value;
		if (color != null) {
			return "rgb(" +
							  color.getRed() +
							  "," +
							  color.getGreen() +
							  "," +
							  color.getBlue() +
							  ")";
		} else {
			return "";
		}
	}

	/**
	 * This maps cursor codes 23 to 36 and 159 to java.awt.Cursor types, and both 25 and 159 give
	 * the hand cursor. 37 and every unknown code give -1, which Cursor.getPredefinedCursor
	 * rejects, so callers must check for it.
	 */
	static final int cssCursorToAWT(int cursor) {
		int result;
		switch (cursor) {
			case 23:
				result = Cursor.CROSSHAIR_CURSOR;
				break;
			case 24:
				result = Cursor.DEFAULT_CURSOR;
				break;
			case 25:
				result = Cursor.HAND_CURSOR;
				break;
			case 26:
				result = Cursor.MOVE_CURSOR;
				break;
			case 27:
				result = Cursor.E_RESIZE_CURSOR;
				break;
			case 28:
				result = Cursor.NE_RESIZE_CURSOR;
				break;
			case 29:
				result = Cursor.NW_RESIZE_CURSOR;
				break;
			case 30:
				result = Cursor.N_RESIZE_CURSOR;
				break;
			case 31:
				result = Cursor.SE_RESIZE_CURSOR;
				break;
			case 32:
				result = Cursor.SW_RESIZE_CURSOR;
				break;
			case 33:
				result = Cursor.S_RESIZE_CURSOR;
				break;
			case 34:
				result = Cursor.W_RESIZE_CURSOR;
				break;
			case 35:
				result = Cursor.TEXT_CURSOR;
				break;
			case 36:
				result = Cursor.WAIT_CURSOR;
				break;
			case 37:
				result = -1;
				break;
			case 159:
				result = Cursor.HAND_CURSOR;
				break;
			default:
				result = -1;
				break;
		}
		return result;
	}

	/**
	 * This is the width-aware variant for styles 148 (dotted) and 149 (dashed). A width of 1 and
	 * every other style go to the one-pixel overload.
	 */
	final static void drawStyledLine
			(Graphics g, int x1, int y1, int x2, int y2, int style, int width) {
		// Both coordinates are swapped together so a horizontal or vertical line runs from its
		// smaller end, because the pattern loops below only step upward.
		if (x1 > x2 || y1 > y2) {
			int swap = x1;
			x1 = x2;
			x2 = swap;
			swap = y1;
			y1 = y2;
			y2 = swap;
		}

		if (width == 1) {
			drawStyledLine(g, x1, y1, x2, y2, style);
			return;
		}

		int wsp;
		switch (style) {

			// dotted is represented by a sequence of dots
			case 148: {

				// dottedpsp is the white space between dots
				wsp = 3 * width;

				// Dots are width-by-width squares 3*width apart, so width 2 gives a square every 8
				// pixels. On a line of 12 or less the gap halves to 3, giving a step of 5.
				if (y1 == y2) { // if the line is horizontal

					// if line length is less than twice the white space, reduce white space
					if (x2 - x1 <= 2 * wsp) wsp = wsp / 2;

					for (int i = x1; i <= x2; i += width + wsp)
						g.fillRect(i, y1, width, width);
					return;
				} else if (x1 == x2) { // if the line is vertical

					// if line length is less than twice the white space, reduce white space
					if (y2 - y1 <= 2 * wsp) wsp = wsp / 2;

					for (int i = y1; i < y2; i += width + wsp)
						g.fillRect(x1, i, width, width);
					return;
				}
				break;
			}

			case 149: {

				// dashed line has about equal spaces between each dash

				// width of the white space between dashes
				wsp = 2 * width;

				// width of a dash
				int dw = 3 * width;

				// Dashes are 3*width long with 2*width gaps. The loop stops once less than half a
				// dash remains, and the last horizontal dash is cut to end at x2.
				if (y1 == y2) { // if the line is horizontal
					for (int i = x1; i <= x2 - dw / 2; i += dw + wsp) {
						if (i + dw >= x2) dw = x2 - i;
						g.drawRect(i, y1, dw, width);
						g.fillRect(i, y1, dw, width);
					}
					return;
				} else if (x1 == x2) { // if the line is vertical
					// Vertical dashes are never shortened, and the loop stops while a full dash
					// still fits before y2.
					for (int i = y1; i <= y2 - dw; i += dw + wsp) {
						g.drawRect(x1, i, width, dw);
						g.fillRect(x1, i, width, dw);
					}
					return;
				}
				break;
			}

			default:
				drawStyledLine(g, x1, y1, x2, y2, style);
				return;
		}
	}

	/**
	 * This is the one-pixel version. Dots and dashes advance toward larger coordinates, so x1 <=
	 * x2 and y1 <= y2 are needed or nothing is drawn, and the wide overload swaps for this.
	 */
	static void drawStyledLine(Graphics g, int x1, int y1, int x2, int y2, int style) {

		switch (style) {

			// dotted is represented by a sequence of dots
			case 148: {

				// dottedpsp is the white space between dots
				final int dottedWsp = 4;

				// This draws a dot every 4 pixels, or every 2 when the line spans 8 or less.
				if (y1 == y2) { // if the line is horizontal

					int wsp = dottedWsp;

					// if line length is less than twice the white space, reduce white space
					if (Math.abs(x2 - x1) <= 2 * wsp) wsp = wsp / 2;

					for (int i = x1; i <= x2; i += wsp)
						g.drawLine(i, y1, i, y1);
					return;
				} else if (x1 == x2) { // if the line is vertical
					int wsp = dottedWsp; // white space between dots
					if (Math.abs(y2 - y1) <= 2 * wsp) wsp = wsp / 2;
					for (int i = y1; i <= y2; i += wsp)
						g.drawLine(x1, i, x1, i);
					return;
				}
				break;
			}

			// dashed line has about equal spaces between each dash
			case 149: {
				final int dashLength = 3;
				final int totalDashStep = 5;
				// drawLine includes both endpoints, so each dash covers 4 pixels and leaves a
				// 1-pixel gap in every 5.
				if (y1 == y2) { // if the line is horizontal
					for (int i = x1; i < x2; i += totalDashStep)
						g.drawLine(i, y1, i + dashLength, y1);
					return;
				} else if (x1 == x2) { // if the line is vertical
					for (int i = y1; i < y2; i += totalDashStep)
						g.drawLine(x1, i, x1, i + dashLength);
					return;
				}
				break;
			}

			default:
				g.drawLine(x1, y1, x2, y2);
				break;
		}
	}

}
