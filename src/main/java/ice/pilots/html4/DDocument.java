/*
 * Holds the root of a parsed tree together with per-document state: the base URL and target, the
 * style sheets, the sheet built from BODY's attributes, and a mutation counter that every tree or
 * attribute change bumps. Factory methods pick an element subclass by tag id, and the lookup
 * helpers walk the tree depth first. processEvent builds the propagation chain upward from the
 * target through getEventChainParent, runs the capture, target and bubble phases through each
 * node's callListeners, then hands an uncancelled event to the pilot's action handler. clear
 * resets the base URL to location, so it runs before a new parse.
 */
package ice.pilots.html4;

import java.net.CookieHandler;
import java.net.URL;
import java.util.Collections;
import java.util.Vector;

import org.w3c.dom.events.Event;

/**
 * The document: root of the tree, its base URL and target, style sheets, and the DOM
 * event entry (processEvent).
 */
public class DDocument extends DNode {

	/**
	 * One Names table shared by every document; elements use it to map ids to tag and attribute
	 * names and back.
	 */
	public static final Names names = new Names();

	ThePilot pilot;
	/** Namespace of unprefixed tags: Names.HTML for HTML, 0 for XML, 3 for XHTML. */
	int defaultNamespace;
	boolean isFrameset;
	/** Counts changes of the tree and its attributes. */
	int mutation;
	Vector styleSheets = new Vector();
	/** The document's own location; the base URL starts there. */
	URL location;
	private URL baseURL;
	private String baseTarget;

	/**
	 * The document is its own doc, so DNode code that bumps doc.mutation also works on the root.
	 */
	DDocument(boolean html) {
		super(null);
		doc = this;
		defaultNamespace = html ? Names.HTML : 0;
	}

	/** Empties the document for a new parse of the same location. */
	void clear() {
		while (firstChild != null) removeChild(firstChild);
		styleSheets.removeAllElements();
		isFrameset = false;
		// Any BASE from the previous parse is dropped, and resolveURL resolves against location
		// until setBaseURL runs again.
		baseURL = location;
		baseTarget = null;
		bodySheet = null;
		mutation++;
	}

	public DElement createElement(int tagId) {
		// The tag ids listed here get subclasses with their own state or behaviour; 15 and 47 both
		// give DInputElement, and any other id gives a plain DElement.
		switch (tagId) {
		case 1: return new DHrefElement(this, tagId);
		case 5: return new DAppletElement(this, tagId);
		case 6: return new DAreaElement(this, tagId);
		case 15: case 47: return new DInputElement(this, tagId);
		case 32: return new DFormElement(this, tagId);
		case 45: return new DIFrameElement(this, tagId);
		case 46: return new DImageElement(this, tagId);
		case 63: return new DOptionElement(this, tagId);
		case 71: return new DSelectElement(this, tagId);
		case 82: return new DTextAreaElement(this, tagId);
		case 94: return new DXmlElement(this, tagId);
		}
		return new DElement(this, tagId);
	}

	public DTextNode createDTextNode(char[] buf, int off, int len, boolean pre) {
		// The text is copied out of buf, so the caller may reuse or overwrite buf afterwards.
		char[] text = new char[len];
		System.arraycopy(buf, off, text, 0, len);
		return new DTextNode(this, text, pre);
	}

	public DNode createDocumentFragment() {
		return new DNode(this);
	}

	public DElement getDocumentElement() {
		for (DNode n = firstChild; n != null; n = n.nextSibling)
			if (n instanceof DElement) return (DElement)n;
		return null;
	}

	/** The BODY (or FRAMESET) element, null while there is none. */
	public DElement getDBody() {
		// The whole tree is searched for tag 13 first, so when both tags exist the 13 element wins
		// even if a 34 element comes earlier.
		DElement e = find(this, 13, -1, null);
		return e != null ? e : find(this, 34, -1, null);
	}

	public DElement getElementById(String id) {
		return find(this, -1, 50, id);
	}

	/** First element below n (document order) with the tag id (or any, -1) and attribute value. */
	static DElement find(DNode n, int tagId, int attrId, String value) {
		// Preorder: a child is tested before its descendants, and they are searched before its
		// next sibling; attrId is read only when value is non-null.
		for (DNode c = n.firstChild; c != null; c = c.nextSibling) {
			if (c instanceof DElement && (tagId < 0 || c.tagId == tagId)
					&& (value == null || value.equals(((DElement)c).getAttribute(attrId))))
				return (DElement)c;
			DElement e = find(c, tagId, attrId, value);
			if (e != null) return e;
		}
		return null;
	}

	public String getTitle() {
		DElement t = find(this, 86, -1, null);
		// The text of the first tag-86 element, concatenated and trimmed; null when there is no
		// such element.
		return t == null ? null : t.getText().trim();
	}

	/** The URL relative to the base; null when it cannot be made. */
	public URL resolveURL(String s) {
		try {
			// With a null baseURL, s must be absolute; malformed input or a null s ends in the
			// catch and gives null.
			return new URL(baseURL, s.trim());
		} catch (Exception e) {
			return null;
		}
	}

	public URL getBaseURL() {
		return baseURL;
	}

	void setBaseURL(URL u) {
		baseURL = u;
	}

	/** BASE's target, else "_self" (links without target load in their own viewport). */
	public String getBaseTarget() {
		return baseTarget != null ? baseTarget : "_self";
	}

	void setBaseTarget(String t) {
		baseTarget = t;
	}

	/** The charset is Lex2's affair (it reads the page again in a new one); nothing here keeps it. */
	void setDefaultCharset(String cs) {
	}

	void setUnresolvedCharset(String cs) {
	}

	void addStyleSheet(DStyleSheet sheet) {
		styleSheets.addElement(sheet);
		// Adding a sheet counts as a mutation, just like a tree change.
		mutation++;
	}

	/** BODY's presentational attributes (colours, background) as style; the cascade's part. */
	void validateBodyAttrs() {
		// Rebuilt from whatever getDBody finds at the time of the call; becomes the result of
		// CSSBuilder.bodySheet for a null argument when there is no body yet.
		bodySheet = CSSBuilder.bodySheet(getDBody());
	}

	/** The sheet made from BODY's attributes by validateBodyAttrs, or null. */
	DStyleSheet bodySheet;

	/** A meta set-cookie, handed to the host's CookieHandler when it set one. */
	void setCookie(String cookie) {
		// Does nothing when no handler is installed or the document has no location; failures in
		// URI conversion or in the handler are swallowed.
		CookieHandler h = CookieHandler.getDefault();
		if (h == null || location == null) return;
		try {
			h.put(location.toURI(), Collections.singletonMap("Set-Cookie",
					Collections.singletonList(cookie)));
		} catch (Exception e) {
		}
	}

	/** A UI event (mouse, key, focus) for the DOM event type id. */
	public DOMEvent createDOMEvent(int typeId) {
		return new DOMUIEvent(typeId);
	}

	/** Capture, target and bubble phases to the listeners, then the pilot's default action. */
	public void processEvent(DOMEvent e) {
		// Entry 0 is the target and the last entry is the outermost node reached by
		// getEventChainParent.
		Vector chain = new Vector();
		for (DNode n = e.target; n != null; n = n.getEventChainParent(e)) chain.addElement(n);
		e.phase = Event.CAPTURING_PHASE;
		// Capture runs from the outermost node down to the target's parent; index 0 is left for
		// AT_TARGET.
		for (int i = chain.size() - 1; i > 0 && !e.stopped; i--)
			fire(e, (DNode)chain.elementAt(i), true);
		e.phase = Event.AT_TARGET;
		// At the target, capture-registered listeners run first and then bubble-registered ones,
		// both while phase is AT_TARGET.
		if (!e.stopped) fire(e, e.target, true);
		if (!e.stopped) fire(e, e.target, false);
		e.phase = Event.BUBBLING_PHASE;
		// Bubbling starts at the target's parent and ends early on stopPropagation or when the
		// type does not bubble.
		for (int i = 1; i < chain.size() && !e.stopped && e.getBubbles(); i++)
			fire(e, (DNode)chain.elementAt(i), false);
		// Cleared before the default action. preventDefault from any listener skips the default
		// action; stopPropagation alone does not.
		e.currentTarget = null;
		if (!e.cancelled && pilot != null && pilot.actionHandler != null)
			pilot.actionHandler.handleEvent(e);
	}

	private static void fire(DOMEvent e, DNode n, boolean capture) {
		e.currentTarget = n;
		n.callListeners(e, capture);
	}
}
