/*
 * Holds a sheet's rules with their media conditions and matches a rule's selector chain against an
 * element. Media.matches looks for a medium name in a list split on commas and whitespace,
 * ignoring case. Rule.matches tests the last simple selector on the element itself, then, going
 * right to left, finds for each earlier selector an ancestor higher up than the previous match.
 */
package ice.pilots.html4;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A style sheet of a document: its rules in source order and its media list.
 **/
class DStyleSheet {
	int namespace;
	String href, title;
	Media media = new Media();
	Vector rules = new Vector();

	DStyleSheet(int namespace, DNode owner, String href, String title) {
		this.namespace = namespace;
		this.href = href;
		this.title = title;
		if (owner instanceof DElement)	// STYLE's media; LINK's is set again by the builder
			media.text = ((DElement) owner).getAttribute(60);
	}

	void setHref(String href) {
		this.href = href;
	}

	void setTitle(String title) {
		this.title = title;
	}

	Media getMedia() {
		return media;
	}

	/** A media list; no text means all media. */
	static class Media {
		String text;

		void setMediaText(String text) {
			this.text = text;
		}

		boolean matches(String medium) {
			if (text == null)
				return true;
			// "Screen, print" splits into screen and print, so "print" matches and "tv" does not;
			// text made only of separators has no tokens and matches every medium.
			StringTokenizer t = new StringTokenizer(text.toLowerCase(), ", \t\r\n");
			if (!t.hasMoreTokens())
				return true;
			while (t.hasMoreTokens()) {
				String m = t.nextToken();
				if (m.equals("all") || m.equals(medium))
					return true;
			}
			return false;
		}
	}

	/**
	 * One selector with its declarations.  The selector is a chain of simple
	 * selectors, the last one matching the element itself, each earlier one
	 * one of its ancestors.
	 **/
	static class Rule {
		/**
		 * The four arrays are parallel: index i describes the i-th simple selector from the left,
		 * and the last index applies to the element itself.
		 */
		int tags[];		// tag id, -1 any
		String ids[];		// id or null
		String classes[];	// class names joined by '.', or null
		boolean links[];	// :link
		int spec;
		CSSDecl decls[];
		Media media;		// of an enclosing @media, or null

		boolean matches(DElement e) {
			int i = tags.length - 1;
			if (!matches(e, i))
				return false;
			// Each earlier selector searches upward from the parent of the last matched element
			// and takes the nearest ancestor that matches.
			for (i--; i >= 0; i--) {
				do {
					DNode p = e.parent;
					e = p instanceof DElement ? (DElement) p : null;
				} while (e != null && !matches(e, i));
				if (e == null)
					return false;
			}
			return true;
		}

		private boolean matches(DElement e, int i) {
			// Every part is optional: a tag of -1, a null id, a false link flag and null classes
			// impose nothing.
			if (tags[i] >= 0 && tags[i] != e.tagId)
				return false;
			if (ids[i] != null && !ids[i].equals(e.getAttribute(50)))
				return false;
			if (links[i] && (e.tagId != 1 || e.getAttribute(46) == null))
				return false;
			if (classes[i] != null) {
				String c = e.getAttribute(21);
				if (c == null)
					return false;
				// Padding with spaces and turning tabs and line breaks into spaces lets each class
				// be found as " name " on word boundaries; "a.b" requires both a and b.
				c = " " + c.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ') + " ";
				StringTokenizer t = new StringTokenizer(classes[i], ".");
				while (t.hasMoreTokens())
					if (c.indexOf(" " + t.nextToken() + " ") < 0)
						return false;
			}
			return true;
		}
	}
}
