/*
 * Plain data holder with no methods; each int field pairs with the CSSDecl of the same edge.
 */
package ice.pilots.html4;

/**
 * A rect() value: the declared edges, and the edges in pixels once computed.
 **/
class CSSRect {
	CSSDecl declTop, declRight, declBottom, declLeft;
	int top, right, bottom, left;
}
