/*
 * Tracks which focusable element has the keyboard focus, as an index into two parallel vectors.
 * update rebuilds both from a depth-first walk of the document, so indices follow document order.
 * An index passed to setFocusedBox must come from a fresh update, since a new layout can shift
 * every index; nextFocus, previousFocus and processAccessKey call update first for this reason.
 * setFocusedBox then sends the blur event to the old node and the focus event to the new one, each
 * first through the component factory and then through doc.processEvent.
 */
package ice.pilots.html4;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Keeps the focusable boxes of the document in document order (links with href, image-map areas,
 * form controls) and which of them has the focus. A focused link gets an outline; a focused control
 * gets the component focus through the factory. The arrow keys only scroll here; the
 * DirectionFocusManager moves focus with them.
 */
public class FocusManager {

	DDocument doc;
	CSSLayout layout;
	/** The boxes and their nodes, index for index; an AREA's box is its image's box. */
	Vector cssboxes = new Vector(), domnodes = new Vector();
	/**
	 * Index into cssboxes and domnodes; -1 when nothing has the focus.
	 */
	int theFocusedElement = -1;
	/**
	 * Size of the view, refreshed in update; it keeps its last value when the layout has no
	 * DocumentGui.
	 */
	Dimension viewDimension = new Dimension();

	public FocusManager(DDocument doc, CSSLayout layout, ThePilot pilot) {
		this.doc = doc;
		this.layout = layout;
	}

	/** Collects the focusable boxes of the current layout again; the focused node keeps its focus. */
	void update() {
		// The focused node is taken before the lists are cleared, so it can be found again
		// afterwards.
		DNode focused = getFocusedElement();
		cssboxes.removeAllElements();
		domnodes.removeAllElements();
		collect(doc);
		// The node is found again by identity; if it is no longer focusable, indexOf gives -1 and
		// the focus is dropped without a blur event.
		theFocusedElement = domnodes.indexOf(focused);
		DocumentGui gui = layout.getDocumentGui();
		if(gui != null) gui.getViewDimension(viewDimension);
	}

	private void collect(DNode n) {
		// Every child is descended into, collected or not, so links and controls nested inside
		// other collected elements are found too.
		for(DNode c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if(c instanceof DElement) {
				DElement e = (DElement)c;
				CSSBox box = null;
				switch(c.tagId) {
				case 1: // A
					// Only a link with attribute 46 (href in Names.ATTRS) is focusable; an element
					// the layout gives no box is skipped.
					if(e.getAttribute(46) != null) box = layout.getBox(e);
					break;
				case 6: // AREA
					DNode img = mapImage(e);
					// The AREA is listed with its image's box; findArea later narrows it to the
					// area's shape.
					if(img != null && e.getAttribute(46) != null) box = layout.getBox(img);
					break;
				case 15: case 47: case 71: case 82: // controls; a BUTTON without one is laid out as its content
					if(e.painter != null || c.tagId == 15) box = layout.getBox(e);
				}
				if(box != null) {
					cssboxes.addElement(box);
					domnodes.addElement(e);
				}
			}
			collect(c);
		}
	}

	/** The IMG whose usemap names the MAP holding the area. */
	DNode mapImage(DElement area) {
		// Walks up to the nearest ancestor with tag 55 (MAP in Names.TAGS); an area outside any
		// map, or a map without attribute 63 (name), has no image.
		DNode map = area.getParentNode();
		while(map != null && map.tagId != 55) map = map.getParentNode();
		String name = map == null ? null : ((DElement)map).getAttribute(63);
		// Looks for an element with tag 46 and attribute 112 (IMG and usemap in Names) equal to
		// "#" plus the map name.
		return name == null ? null : DDocument.find(doc, 46, 112, "#" + name);
	}

	public DNode getFocusedElement() {
		return theFocusedElement < 0 ? null : (DNode)domnodes.elementAt(theFocusedElement);
	}

	public void setFocusedBox(DNode node) {
		// Rebuilds first so the index matches the node; a node that is not focusable gives -1,
		// which clears the focus.
		update();
		setFocusedBox(domnodes.indexOf(node));
	}

	/** Blurs the focused box and focuses box i (-1: none), outlining a link and scrolling to it. */
	public void setFocusedBox(int i) {
		// Refocusing the current box sends no events.
		if(i == theFocusedElement) return;
		DNode old = getFocusedElement();
		// The index moves before the blur event runs, so getFocusedElement already names the new
		// node inside blur handlers.
		theFocusedElement = i;
		DNode n = getFocusedElement();
		ComponentFactory f = layout.factory;
		if(old != null) {
			DOMUIEvent e = (DOMUIEvent)doc.createDOMEvent(22);
			e.target = old;
			f.onNodeBlurEvent(e, old);
			doc.processEvent(e);
		}
		// Only nodes without a painter (links, areas) get the drawn outline; a control shows its
		// own focus, and null clears the outline.
		layout.setFocusOutline(n == null || f.getNodePainter(n) != null ? null : n);
		if(n != null) {
			DOMUIEvent e = (DOMUIEvent)doc.createDOMEvent(21);
			e.target = n;
			Rectangle r = new Rectangle();
			// The focus event carries the document position of the box's top-left corner; a box at
			// (40, 300) gives posX 40 and posY 300.
			findBoundingBox(i, r);
			e.posX = r.x;
			e.posY = r.y;
			f.onNodeFocusEvent(e, n);
			doc.processEvent(e);
		}
	}

	/** The next box after the focused one (the first when none), -1 past the last. */
	public int nextFocus() {
		update();
		// With no focus, theFocusedElement is -1, so the search starts at 0; it never wraps past
		// the last box.
		for(int i = theFocusedElement + 1; i < domnodes.size(); i++)
			if(!isDisabled(i)) return i;
		return -1;
	}

	public int previousFocus() {
		update();
		// With no focus the search starts from the last box; with three boxes and box 0 focused it
		// returns -1.
		int i = theFocusedElement < 0 ? domnodes.size() : theFocusedElement;
		while(--i >= 0)
			if(!isDisabled(i)) return i;
		return -1;
	}

	/** The first enabled box on screen, -1 when none. */
	protected int focusDefaultBox() {
		Rectangle r = new Rectangle();
		// Uses the lists and viewDimension from the last update; it does not rebuild them.
		for(int i = 0; i < cssboxes.size(); i++) {
			findBoundingBox(i, r);
			if(!isDisabled(i) && isOnScreen(r)) return i;
		}
		return -1;
	}

	protected boolean isDisabled(int i) {
		// Any disabled attribute counts, whatever its value.
		return ((DElement)domnodes.elementAt(i)).getAttribute("disabled") != null;
	}

	protected boolean isOnScreen(Rectangle r) {
		Point p = layout.getDocumentGui().getScrollPosition(new Point());
		// Requires strict overlap of the box with the view at the current scroll position, so a
		// box that only touches an edge of the view is off screen.
		return r.x < p.x + viewDimension.width && r.x + r.width > p.x
				&& r.y < p.y + viewDimension.height && r.y + r.height > p.y;
	}

	/** The area of box i in the document. */
	protected void findBoundingBox(int i, Rectangle r) {
		CSSBox b = (CSSBox)cssboxes.elementAt(i);
		findArea(b, (DNode)domnodes.elementAt(i), r);
		Point p = new Point();
		ScrollBox.toDocument(b, p);
		r.translate(p.x, p.y);
	}

	/** The box's area, or an AREA's shape on its image's box, in the content holding the box. */
	static void findArea(CSSBox b, DNode n, Rectangle r) {
		// An area's shape is measured only when the image box's first child is an ObjectBox;
		// otherwise the whole box is used.
		if (n instanceof DAreaElement && b.first instanceof ObjectBox) ((ObjectBox)b.first).findBoundingBox(r, (DAreaElement)n);
		else b.findBoundingBox(r);
	}

	/** Moves focus by an arrow key within the view; true when it did. */
	protected boolean localDFM(int keyCode) {
		return false;
	}

	/** Moves focus by an arrow key beyond the view; true when it did. */
	protected boolean globalDFM(int keyCode) {
		return false;
	}

	/** Focuses the element whose accesskey is the character. */
	boolean processAccessKey(long keyChar) {
		update();
		for(int i = 0; i < domnodes.size(); i++) {
			String k = ((DElement)domnodes.elementAt(i)).getAttribute("accesskey");
			// Only a one-character accesskey can match. Both sides are lowercased, and the first
			// enabled match in document order wins.
			if(k != null && k.length() == 1 && !isDisabled(i)
					&& Character.toLowerCase(k.charAt(0)) == Character.toLowerCase((char)keyChar)) {
				setFocusedBox(i);
				return true;
			}
		}
		return false;
	}

	/** Gives the component focus back to a focused control; false when no control has the focus. */
	public boolean requestFocus() {
		DNode n = getFocusedElement();
		ObjectPainter p = n == null ? null : layout.factory.getNodePainter(n);
		// Only a painter that is an AWT Component can take the focus; links and areas have no
		// painter, so this returns false for them.
		if(!(p instanceof Component)) return false;
		((Component)p).requestFocus();
		return true;
	}
}
