/*
 * Holds one parsed value: prop is an index into CSSBuilder.PROPS, and the class of value follows
 * type, for instance a Color for -2.
 */
package ice.pilots.html4;

/**
 * One declared CSS value.  type is a unit (-4 percent .. -12 pc, -16 rect),
 * a keyword id (positive, see CSSBuilder.KEYWORDS), -1 a string, -2 a Color,
 * -3 a URL, or 0 when the value did not parse.
 **/
class CSSDecl {
	int prop;
	int type;
	Object value;

	CSSDecl(int prop, int type, Object value) {
		this.prop = prop;
		this.type = type;
		this.value = value;
	}
}
