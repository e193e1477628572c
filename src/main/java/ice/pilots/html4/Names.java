/*
 * Maps names to integer ids and back. HTML and XHTML tags are looked up case-blind and never
 * added, and attributes known to HTML match case-blind in any namespace. Other names get ids from
 * 200 up through add, in one sequence shared by tags and attributes, and names holds each added
 * name at its id minus 200.
 */
package ice.pilots.html4;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Tag, attribute and namespace ids. HTML tags and attributes keep the fixed ids of the HTML 4.01
 * name lists (alphabetical from 1, XML=94, event=120); names met in other namespaces, and
 * attributes not in the list, get new ids from 200 on as they come.
 */
public final class Names {

	/**
	 * A tag's id is its index plus one, so a is 1 and img 46; the two nulls hold 92 and 93 so that
	 * xml stays at 94.
	 */
	static final String[] TAGS = {
		"a", "abbr", "acronym", "address", "applet", "area", "b", "base", "basefont", "bdo",
		"big", "blockquote", "body", "br", "button", "caption", "center", "cite", "code", "col",
		"colgroup", "dd", "del", "dfn", "dir", "div", "dl", "dt", "em", "fieldset",
		"font", "form", "frame", "frameset", "h1", "h2", "h3", "h4", "h5", "h6",
		"head", "hr", "html", "i", "iframe", "img", "input", "ins", "isindex", "kbd",
		"label", "legend", "li", "link", "map", "menu", "meta", "noframes", "noscript", "object",
		"ol", "optgroup", "option", "p", "param", "pre", "q", "s", "samp", "script",
		"select", "small", "span", "strike", "strong", "style", "sub", "sup", "table", "tbody",
		"td", "textarea", "tfoot", "th", "thead", "title", "tr", "tt", "u", "ul",
		"var", null, null, "xml" };

	/**
	 * The same numbering applies, so href is 46 and event 120.
	 */
	static final String[] ATTRS = {
		"abbr", "accept-charset", "accept", "accesskey", "action", "align", "alink", "alt",
		"archive", "axis", "background", "bgcolor", "border", "cellpadding", "cellspacing",
		"char", "charoff", "charset", "checked", "cite", "class", "classid", "clear", "code",
		"codebase", "codetype", "color", "cols", "colspan", "compact", "content", "coords",
		"data", "datetime", "declare", "defer", "dir", "disabled", "enctype", "face", "for",
		"frame", "frameborder", "headers", "height", "href", "hreflang", "hspace", "http-equiv",
		"id", "ismap", "label", "lang", "language", "link", "longdesc", "marginheight",
		"marginwidth", "maxlength", "media", "method", "multiple", "name", "nohref", "noresize",
		"noshade", "nowrap", "object", "onblur", "onchange", "onclick", "ondblclick", "onfocus",
		"onkeydown", "onkeypress", "onkeyup", "onload", "onmousedown", "onmousemove",
		"onmouseout", "onmouseover", "onmouseup", "onreset", "onselect", "onsubmit", "onunload",
		"profile", "prompt", "readonly", "rel", "rev", "rows", "rowspan", "rules", "scheme",
		"scope", "scrolling", "selected", "shape", "size", "span", "src", "standby", "start",
		"style", "summary", "tabindex", "target", "text", "title", "type", "usemap", "valign",
		"value", "valuetype", "version", "vlink", "vspace", "width", "event" };

	/**
	 * The index is the namespace id; 0 and 1 have no URI, 1 being plain HTML.
	 */
	static final String[] NAMESPACES = { null, null, "http://www.w3.org/2000/xmlns/",
		"http://www.w3.org/1999/xhtml", "http://www.w3.org/1999/XSL/Transform" };

	/** Namespace of a plain HTML document (its tags are case-blind). */
	static final int HTML = 1;

	/**
	 * The key prefixes keep a tag and an attribute of the same name apart.
	 */
	private Hashtable ids = new Hashtable();   // "t:name" / "a:name" / "x:name" -> Integer
	private Vector names = new Vector();       // id - 200 -> name, for the added ids

	Names() {
		for (int i = 0; i < TAGS.length; i++)
			if (TAGS[i] != null) ids.put("t:" + TAGS[i], new Integer(i + 1));
		// embed shares id 45, the id of iframe in TAGS, so getTagName(45) gives iframe.
		ids.put("t:embed", new Integer(45));
		for (int i = 0; i < ATTRS.length; i++)
			ids.put("a:" + ATTRS[i], new Integer(i + 1));
	}

	/** The namespace id of a URI: 2 xmlns, 3 XHTML, 4 XSLT, else -1. */
	public int getNamespace(String uri) {
		// Starts at 2 since 0 and 1 hold null; a null uri matches nothing and gives -1.
		for (int i = 2; i < NAMESPACES.length; i++)
			if (NAMESPACES[i].equals(uri)) return i;
		return -1;
	}

	/** HTML and XHTML names map to the fixed ids (-1 unknown); other namespaces add their names. */
	public int getTagId(int ns, char[] buf, int off, int len) {
		if (ns < 0) return -1;
		String s = new String(buf, off, len);
		// DIV in namespace 1 or 3 gives 26; an unknown HTML tag gives -1 and is not added.
		if (ns == HTML || ns == 3) {
			Integer id = (Integer) ids.get("t:" + s.toLowerCase());
			return id == null ? -1 : id.intValue();
		}
		// Tags of other namespaces keep their case, so Item and item get different ids.
		return add("x:" + s, s);
	}

	public int getAttrId(int ns, String name) {
		String lc = name.toLowerCase();
		// Known attributes match case-blind whatever the namespace, so onClick gives 71.
		Integer id = (Integer) ids.get("a:" + lc);
		if (id != null) return id.intValue();
		// Unknown attributes are lower-cased only in HTML; elsewhere they keep their case.
		if (ns == HTML) name = lc;
		return add("a:" + name, name);
	}

	/**
	 * synchronized makes the check and the insert one step, so two threads cannot give one key two
	 * ids.
	 */
	private synchronized int add(String key, String name) {
		Integer id = (Integer) ids.get(key);
		if (id == null) {
			// The next id is 200 plus the count of names added so far, tags and attributes
			// together.
			id = new Integer(200 + names.size());
			ids.put(key, id);
			names.addElement(name);
		}
		return id.intValue();
	}

	/** The name of a tag id (lower case for HTML ones), null for none. */
	public String getTagName(int id) {
		// Ids 92 and 93 give null.
		if (id > 0 && id <= TAGS.length) return TAGS[id - 1];
		return id >= 200 && id < 200 + names.size() ? (String) names.elementAt(id - 200) : null;
	}

	public String getAttrName(int id) {
		if (id > 0 && id <= ATTRS.length) return ATTRS[id - 1];
		return id >= 200 && id < 200 + names.size() ? (String) names.elementAt(id - 200) : null;
	}
}
