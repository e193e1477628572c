/*
 * Places each node the builder hands to addChildNode and returns the node that later nodes go
 * into. HTML, HEAD and BODY are created on demand through html(), head() and body(). Tag ids are
 * those of Names.TAGS, and each tag set is a comma-wrapped id list tested by in. close decides
 * which open elements a new element ends before it is appended, while canCloseNodeWith and
 * tagsAreSynonymous answer the builder's end-tag questions. The state kept between calls is the
 * made-up table, the skipped TITLE's parent and the NOSCRIPT switch.
 */
package ice.pilots.html4;

/**
 * The HTML repairs DOMBuilder asks for: implied HTML, HEAD and BODY (marked synthetic), head
 * elements put in the head, elements that close others (P, LI, DT/DD, OPTION, table parts), empty
 * elements never entered, and which end tags may close which open elements. Tags outside the
 * HTML ids (XML) are added as they come.
 */
final class HtmlDOMFixer {

	/**
	 * Ids from Names.TAGS, each being the name's index plus one.
	 */
	private static final int HTML = 43, HEAD = 41, BODY = 13, FRAMESET = 34, TITLE = 86,
		TABLE = 79, TR = 87, TD = 81, TH = 84, P = 64, LI = 53, DD = 22, DT = 28, DL = 27,
		OPTION = 63, SELECT = 71;
	/** Elements with no content. */
	private static final String EMPTY = ",6,8,9,14,20,33,42,46,47,49,54,57,65,";
	/** Elements that go in the head while no body has begun: BASE, LINK, META, SCRIPT, STYLE, TITLE. */
	private static final String HEAD_ELEMENTS = ",8,54,57,70,76,86,";
	/** Inline elements: a block starting in them closes an open P around them. */
	private static final String INLINE = ",1,2,3,7,9,10,11,18,19,24,29,31,44,50,51,67,68,69,72,"
		+ "73,74,75,77,78,88,89,91,";
	/** Blocks that close an open P. */
	private static final String BLOCKS = ",4,12,17,25,26,27,30,32,35,36,37,38,39,40,42,49,56,61,"
		+ "64,66,79,90,";
	/** Table parts that go straight into a TABLE. */
	private static final String TABLE_PARTS = ",16,20,21,80,83,85,";
	/** Containers whose white space between children is dropped. */
	private static final String NO_WHITESPACE = ",-1,43,41,79,80,83,85,87,90,61,27,71,34,";

	private DDocument doc;
	/** Set while a TITLE that came too late (in the body, or a second one) is left out. */
	DNode parentOfIllegalTitleNode;
	/** A TABLE made up for table cells or rows found outside any table. */
	private DElement hackTable;

	HtmlDOMFixer(DDocument doc) {
		this.doc = doc;
	}

	private static boolean in(String set, int tagId) {
		// The commas on both sides keep ids apart, so 1 does not match inside ,11,.
		return set.indexOf("," + tagId + ",") >= 0;
	}

	/** True after a script no scripter runs (VBScript): NOSCRIPT content is then shown. */
	private boolean allowNoScript;

	void setAllowNoScript(boolean b) {
		allowNoScript = b;
	}

	/** Adds n below cur (or where HTML wants it); returns the node to go on in. */
	DNode addChildNode(DNode cur, DNode n) {
		if (!(n instanceof DElement)) {
			// Text whose characters are all at or below the space character counts as blank.
			boolean blank = isBlank(((DTextNode)n).text);
			// Blank text is dropped in containers such as TABLE, TR or SELECT, and cur stays the
			// insertion point.
			if (blank && in(NO_WHITESPACE, cur.tagId)) return cur;
			// Visible text before the body opens the body, made up when missing, and goes there.
			if (!blank && inHead(cur)) cur = body();
			cur.appendChild(n);
			return cur;
		}
		DElement e = (DElement)n;
		int t = e.tagId;
		// Ids above 94 (xml) are names added by Names for other namespaces; they are nested as
		// written, with no repair.
		if (t > 94) { // a tag of an XML document
			cur.appendChild(e);
			return e;
		}
		switch (t) {
		case HTML:
			// A second HTML tag is ignored and its content stays where cur is.
			if (doc.getDocumentElement() != null) return cur;
			doc.appendChild(e);
			return e;
		case HEAD:
			// A HEAD that comes after a head or body exists is ignored; a new one goes first in
			// HTML so it precedes any body.
			if (child(html(), HEAD) != null || child(html(), BODY) != null) return cur;
			html().insertBefore(e, html().firstChild);
			return e;
		case BODY:
			if (doc.isFrameset) return cur; // a BODY in NOFRAMES: its content stays there
			DElement body = child(html(), BODY);
			// A second BODY tag is ignored, but its content continues in the first body.
			if (body != null) return body;
			html().appendChild(e);
			return e;
		case FRAMESET:
			// A FRAMESET inside a FRAMESET is nested through the general path below; any other
			// goes straight into HTML.
			if (cur.tagId == FRAMESET) break;
			html().appendChild(e);
			return e;
		}
		// Head elements are moved to the head only while no body exists and cur is still above the
		// body.
		if (in(HEAD_ELEMENTS, t) && child(html(), BODY) == null && inHead(cur)) {
			if (t == TITLE && doc.getTitle() != null) {
				parentOfIllegalTitleNode = cur;
				return cur;
			}
			DElement head = head();
			head.appendChild(e);
			// TITLE, SCRIPT (70) and STYLE (76) have content, so they become the insertion point;
			// BASE, LINK and META are empty and cur stays.
			return t == TITLE || t == 70 || t == 76 ? e : cur;
		}
		if (t == TITLE) {
			// A TITLE in the body is not added; only its would-be parent is recorded.
			parentOfIllegalTitleNode = cur;
			return cur;
		}
		if (t == 59 && allowNoScript) return cur; // its content goes in where it stands, shown
		if (t == 70 && (cur.tagId == 58 || cur.tagId == 59)) {
			// a SCRIPT in NOFRAMES or NOSCRIPT is kept but not entered, so it is not run
			cur.appendChild(e);
			return cur;
		}
		// Any other element met while cur is above the body goes into the body.
		if (inHead(cur)) cur = body();
		cur = close(cur, t);
		cur.appendChild(e);
		// An empty element is appended but not entered, so the next node goes beside it.
		return in(EMPTY, t) ? cur : e;
	}

	/** The node the element t goes into, closing the open elements it ends. */
	private DNode close(DNode cur, int t) {
		// Blocks, list items and table parts first close an open P, looking up only through inline
		// elements; in <p><b>x, a <div> goes to the P's parent, not into B.
		if (in(BLOCKS, t) || t == LI || t == DD || t == DT || in(TABLE_PARTS, t) || t == TR
				|| t == TD || t == TH) {
			for (DNode p = cur; p instanceof DElement; p = p.parent) {
				if (p.tagId == P) {
					cur = p.parent;
					break;
				}
				if (!in(INLINE, p.tagId)) break;
			}
		}
		switch (t) {
		case LI:
			// An LI closes the nearest open LI unless a list, table cell or BODY comes first; in
			// <ul><li>a, a second <li> goes into the UL.
			return closeUpTo(cur, LI, ",56,61,90,25,79,81,84,13,");
		case DD:
		case DT:
			DNode d = closeUpTo(cur, DD, ",27,79,81,84,13,");
			// DD and DT close either kind: an open DD is tried first, and an open DT only when no
			// DD was closed.
			return d != cur ? d : closeUpTo(cur, DT, ",27,79,81,84,13,");
		case OPTION:
			// An OPTION closes the previous OPTION inside the same SELECT.
			return closeUpTo(cur, OPTION, ",71,13,");
		case TR:
			// A TR goes into the nearest TABLE or row group; outside any table, a made-up TABLE is
			// opened.
			DNode s = up(cur, ",79,80,83,85,");
			return s != null ? s : hackTable(cur);
		case TD:
		case TH:
			DNode r = up(cur, ",87,79,80,83,85,");
			if (r == null) r = hackTable(cur);
			// A cell goes into an open TR; directly in a TABLE or row group, a synthetic TR is
			// made for it.
			if (r.tagId == TR) return r;
			DElement tr = synthetic(TR);
			r.appendChild(tr);
			return tr;
		}
		if (in(TABLE_PARTS, t)) {
			// CAPTION, COL, COLGROUP and row groups go straight into the nearest TABLE, leaving
			// what was open inside it.
			DNode tb = up(cur, ",79,");
			return tb != null ? tb : cur;
		}
		return cur;
	}

	/** Above an open element with the tag (found before a stop element): its parent. */
	private static DNode closeUpTo(DNode cur, int tagId, String stops) {
		for (DNode p = cur; p instanceof DElement; p = p.parent) {
			// Returns the matched element's parent, which closes it and everything inside; cur
			// comes back unchanged when a stop element or the document comes first.
			if (p.tagId == tagId) return p.parent;
			if (in(stops, p.tagId)) break;
		}
		return cur;
	}

	/** The nearest open element (cur or above) in the set, stopping at a TABLE; null if none. */
	private static DNode up(DNode cur, String set) {
		for (DNode p = cur; p instanceof DElement; p = p.parent) {
			// The set is tested before the stop, so a TABLE in the set is still returned.
			if (in(set, p.tagId)) return p;
			if (p.tagId == TABLE || p.tagId == BODY) return null;
		}
		return null;
	}

	private DNode hackTable(DNode cur) {
		// The made-up TABLE is marked synthetic and remembered until closeHackTable; a later one
		// replaces the reference.
		hackTable = synthetic(TABLE);
		cur.appendChild(hackTable);
		return hackTable;
	}

	boolean hasHackTable() {
		return hackTable != null;
	}

	/** Ends the made-up table (at an end TABLE, or an end TD outside a cell); returns its parent. */
	DNode closeHackTable(boolean atCellEnd) {
		// Must only be called while hasHackTable is true, since hackTable is dereferenced;
		// afterwards the caller continues in the table's parent.
		DNode p = hackTable.parent;
		hackTable = null;
		return p;
	}

	/** Called at an end TD; no break node is kept open, so there is nothing to close. */
	void closeLastBreakNode() {
	}

	/** May an end tag with tagId close the open element e on its way up? */
	boolean canCloseNodeWith(DElement e, int tagId) {
		switch (e.tagId) {
		case HTML:
		case BODY:
		case HEAD:
			// The root elements can only be closed by an end HTML or BODY.
			return tagId == HTML || tagId == BODY;
		case TABLE:
			// No end tag closes an open TABLE on its way up, so stray end tags inside a table stop
			// there.
			return false;
		case TR: case TD: case TH: case 16: case 80: case 83: case 85:
			// Table parts are closed only by table-related end tags, so an end inline tag cannot
			// break out of a cell.
			return tagId == TABLE || tagId == TR || in(TABLE_PARTS, tagId) || tagId == TD || tagId == TH;
		case 56: case 61: case 90: case 25:
			// List containers (MENU, OL, UL, DIR by their ids) are not closed by an end LI.
			return tagId != LI;
		case DL:
			return tagId != DD && tagId != DT;
		case SELECT:
			return tagId != OPTION;
		}
		return true;
	}

	/** End tags of one heading close any heading; TD and TH close each other. */
	boolean tagsAreSynonymous(DElement e, int tagId) {
		int a = e.tagId;
		// Ids 35 to 40 are H1 to H6, so </h3> closes an open H1.
		if (a >= 35 && a <= 40) return tagId >= 35 && tagId <= 40;
		return (a == TD || a == TH) && (tagId == TD || tagId == TH);
	}

	/** Leading white space gives a space unless it starts a block or sits between rows or items. */
	boolean isFirstWhitespaceAllowed(DNode cur) {
		if (in(NO_WHITESPACE, cur.tagId)) return false;
		// Elsewhere, leading white space is kept only after a child or inside an inline element,
		// so it is dropped at the start of a block.
		return cur.lastChild != null || in(INLINE, cur.tagId);
	}

	/** addChildNode already puts ISINDEX in the body, so none is left in the head to move. */
	void moveIsIndexElements() {
	}

	private static boolean isBlank(char[] text) {
		for (int i = 0; i < text.length; i++)
			if (text[i] > ' ') return false;
		return true;
	}

	/** True while cur is above the body: the document, HTML or HEAD. */
	private static boolean inHead(DNode cur) {
		return cur.tagId == -1 || cur.tagId == HTML || cur.tagId == HEAD;
	}

	private static DElement child(DNode n, int tagId) {
		for (DNode c = n.firstChild; c != null; c = c.nextSibling)
			if (c.tagId == tagId) return (DElement)c;
		return null;
	}

	private DElement synthetic(int tagId) {
		DElement e = doc.createElement(tagId);
		e.synthetic = true;
		return e;
	}

	private DElement html() {
		DElement html = doc.getDocumentElement();
		// Creates the synthetic HTML on first need; head() and body() go through here, so either
		// may create it as well.
		if (html == null) doc.appendChild(html = synthetic(HTML));
		return html;
	}

	private DElement head() {
		DElement head = child(html(), HEAD);
		// A made-up HEAD goes first in HTML, before any body.
		if (head == null) html().insertBefore(head = synthetic(HEAD), html().firstChild);
		return head;
	}

	private DElement body() {
		DElement body = child(html(), BODY);
		if (body == null) html().appendChild(body = synthetic(BODY));
		return body;
	}
}
