/*
 * Builds a toolkit's factory by reflection and turns that toolkit's AWT input into DOM events on
 * the pilot's document. Key events are handled here directly, while mouse events go to the
 * subclass's onComponentMouseEvent, and uiEvent is offered to subclasses for targeting and
 * dispatching a mouse event. Between calls the factory keeps overNode and downNode, so mouse
 * events must arrive in order for mouseover/mouseout and click to pair up. Every dispatch goes
 * through dispatch, which falls back to the body and then to the document. The create method sets
 * pilot, but layout must be assigned before any event arrives, because the event code reads it
 * without a null check.
 */
package ice.pilots.html4;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Makes the components of one toolkit (ice.pilots.html4.&lt;toolkit&gt;.TheFactory) for a pilot:
 * the document view, form controls, scrollers and embedded containers, and turns their AWT events
 * into DOM events.
 */
public abstract class ComponentFactory {

	/**
	 * Set by create only after the instance is built, so a subclass constructor still sees null
	 * here.
	 */
	ThePilot pilot;
	/**
	 * Read by the key, targeting and cursor code with no null check.
	 */
	CSSLayout layout;

	/** The factory of the named toolkit; "awt" when that one cannot be had. */
	static ComponentFactory create(String toolkit, ThePilot pilot) {
		ComponentFactory f;
		// Any failure here, such as a missing class, a class that is not a ComponentFactory, or no
		// usable no-argument constructor, falls back to the awt factory.
		try {
			f = (ComponentFactory)Class.forName("ice.pilots.html4." + toolkit + ".TheFactory").newInstance();
		} catch (Exception e) {
			f = new ice.pilots.html4.awt.TheFactory();
		}
		f.pilot = pilot;
		return f;
	}

	protected final CSSLayout cssLayout() {
		return layout;
	}

	/** The document view; mode 2 gives one without scroll bars. */
	protected abstract Component createDocView(ThePilot pilot, int mode);

	/** The control of an INPUT, SELECT or TEXTAREA, or null when there is none for it. */
	public abstract ObjectPainter createFormControl(DElement element);

	public abstract ObjectPainter createScroller();

	public abstract Container createEmbeddedContainer(EmbeddedObject element, Component component);

	/** Puts the painter's component under the document view or the scroller holding its box. */
	protected abstract void checkAwtTree(ObjectPainter painter, Component comp);

	public abstract String getMedia();

	public abstract void dispose();

	protected abstract boolean onComponentMouseEvent(Component component, MouseEvent event);

	protected abstract void onNodeSelectCall(DNode node);

	protected abstract void onNodeBlurEvent(DOMUIEvent e, DNode node);

	protected abstract void onNodeFocusEvent(DOMUIEvent e, DNode node);

	// EVENTS

	/** The node under the mouse (for mouseover/mouseout) and the mousedown's target (for click). */
	private DNode overNode, downNode;

	/**
	 * Mouse events go to onComponentMouseEvent; key events become DOM key events on the control
	 * that sent them or the focused node. False (the event consumed) when the default was
	 * prevented, so AWT does not go on with it.
	 */
	public boolean onComponentEvent(Component c, AWTEvent e) {
		// Mouse events bypass the document check below; the subclass handles them alone.
		if(e instanceof MouseEvent) return onComponentMouseEvent(c, (MouseEvent)e);
		DDocument doc = pilot.getDDocument();
		// Non-key events, and any event that arrives without a document, are left unconsumed.
		if(!(e instanceof KeyEvent) || doc == null) return true;
		KeyEvent ke = (KeyEvent)e;
		int id = ke.getID();
		// KEY_PRESSED gives type 9, KEY_RELEASED gives 10, and anything else (KEY_TYPED) gives 8.
		DOMUIEvent de = createDomUIEvent(id == KeyEvent.KEY_PRESSED ? 9 : id == KeyEvent.KEY_RELEASED ? 10 : 8);
		de.keyCode = ke.getKeyCode();
		de.charCode = ke.getKeyChar();
		setModifiers(de, ke);
		FocusManager fm = layout.getFocusManager();
		// Refreshed first so that the focused element read below is current.
		fm.update();
		if(c instanceof ObjectPainter) {
			de.painter = (ObjectPainter)c;
			// This may be null when the painter has no box, in which case dispatch retargets the
			// event to the body.
			de.target = nodeOf(de.painter);
		}
		else
			de.target = fm.getFocusedElement();
		dispatch(doc, de);
		if(!de.isDefaultCancelled()) return true;
		// Consuming the event stops AWT from applying its own default action for the key.
		ke.consume();
		return false;
	}

	/**
	 * Gives a mouse event its target (the control that sent it, else the element under the point;
	 * an image-map area inside an image) and dispatches it: a move onto another node adds
	 * mouseout/mouseover and sets the cursor, a mouseup on the mousedown's target adds a click.
	 */
	protected void uiEvent(DOMUIEvent e, AWTEvent ae) {
		DDocument doc = pilot.getDDocument();
		if(doc == null) return;
		MouseEvent me = (MouseEvent)ae;
		setModifiers(e, me);
		int b = me.getButton();
		// DOM numbering: the middle button is 1, the right button is 2, and BUTTON1 or NOBUTTON is
		// 0.
		e.button = (short)(b == MouseEvent.BUTTON2 ? 1 : b == MouseEvent.BUTTON3 ? 2 : 0);
		if(me.getComponent() instanceof ObjectPainter) {
			e.painter = (ObjectPainter)me.getComponent();
			e.target = nodeOf(e.painter);
			// Painter-relative coordinates replace posX/posY; otherwise the caller must already
			// have set them to the point that layout.findNode expects.
			e.posX = me.getX();
			e.posY = me.getY();
		}
		else
			e.target = targetAt(doc, e);
		switch(e.typeId) {
		case 5: // entered
		case 6: // moved
			// A move from node A to node B sends mouseout to A, sets the cursor for B, sends
			// mouseover to B, and then sends the move to B. An entered event onto a new node is
			// itself the mouseover, so it is not doubled, and an entered event onto the same node
			// is dropped.
			if(e.target != overNode) {
				if(overNode != null) dispatch(doc, e.copy(7, overNode));
				overNode = e.target;
				setCursor(overNode);
				if(e.typeId == 6) dispatch(doc, e.copy(5, overNode));
			}
			else if(e.typeId == 5) return;
			break;
		case 7: // exited
			// The exit is retargeted to the node last hovered, and clearing overNode makes the
			// next entry count as new.
			e.target = overNode;
			overNode = null;
			break;
		case 3:
			downNode = e.target;
			break;
		}
		dispatch(doc, e);
		// A press on X followed by a release on Y gives no click. downNode is cleared either way,
		// so a release with no recorded press never clicks.
		if(e.typeId == 4) {
			if(e.target == downNode) dispatch(doc, e.copy(1, downNode));
			downNode = null;
		}
	}

	/** Dispatches to the event's target, the body when it has none. */
	private static void dispatch(DDocument doc, DOMEvent e) {
		if(e.target == null) e.target = doc.getDBody();
		if(e.target == null) e.target = doc;
		doc.processEvent(e);
	}

	private static void setModifiers(DOMUIEvent e, InputEvent ie) {
		e.ctrlKey = ie.isControlDown();
		e.shiftKey = ie.isShiftDown();
		e.altKey = ie.isAltDown();
	}

	private static DNode nodeOf(ObjectPainter p) {
		ObjectBox box = p.getBox();
		return box == null ? null : box.getNode();
	}

	/**
	 * The element under the event's point. Inside an image (a box whose first child is an
	 * ObjectBox) the point becomes relative to it, and a usemap image gives the area under it.
	 */
	private DNode targetAt(DDocument doc, DOMUIEvent e) {
		DNode n = layout.findNode(e.posX, e.posY);
		CSSBox box = n == null ? null : layout.getBox(n);
		if(box == null || !(box.getFirstChild() instanceof ObjectBox)) return n;
		ObjectBox ob = (ObjectBox)box.getFirstChild();
		Point d = new Point();
		// the point in the content holding the image (the document, or a scroll box's)
		ScrollBox.toDocument(ob, d);
		// findArea is given the point after this shift but before the shift by the image's
		// absolute position, so area rectangles are tested in that frame.
		e.posX -= d.x;
		e.posY -= d.y;
		String map = ((DElement)n).getAttribute("usemap");
		// Only a "#name" map is looked up; a map without a matching area leaves the image element
		// as the target.
		if(map != null && map.startsWith("#")) {
			DElement m = DDocument.find(doc, 55, 63, map.substring(1));
			DNode a = m == null ? null : findArea(m, ob, e.posX, e.posY);
			if(a != null) n = a;
		}
		Point p = new Point();
		ob.findAbsolutePosition(p);
		// After this shift the event's point is relative to the image's own position.
		e.posX -= p.x;
		e.posY -= p.y;
		return n;
	}

	/**
	 * This is a depth-first search through all descendants, including an AREA's children, and the
	 * first area in document order that contains the point wins.
	 */
	private static DNode findArea(DNode n, ObjectBox ob, int x, int y) {
		Rectangle r = new Rectangle();
		for(DNode c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if(c instanceof DAreaElement) {
				ob.findBoundingBox(r, (DAreaElement)c);
				if(r.contains(x, y)) return c;
			}
			DNode a = findArea(c, ob, x, y);
			if(a != null) return a;
		}
		return null;
	}

	/** The node's CSS cursor, else the hand over a link, else the default one. */
	private void setCursor(DNode n) {
		int c = Cursor.DEFAULT_CURSOR;
		// The walk goes from the node up through its ancestors. At each level a CSS cursor is
		// checked before the link test, so the nearest level with either one decides.
		for(; n != null; n = n.getParentNode()) {
			CSSBox b = layout.getBox(n);
			if(b != null && b.style != null && b.style.cursor != 0) {
				// A negative toolkit cursor is clamped to 0, which is Cursor.DEFAULT_CURSOR.
				c = Math.max(CSSUtil.cssCursorToAWT(b.style.cursor), 0);
				break;
			}
			if(n.tagId == 1 && ((DElement)n).getAttribute(46) != null) {
				c = Cursor.HAND_CURSOR;
				break;
			}
		}
		// When there is no document GUI, the cursor is computed but never applied.
		if(layout.getDocumentGui() != null) layout.getDocumentGui().setCursor(c);
	}

	/** The painter (control, scroller, embedded object) of an element, null for other nodes. */
	protected ObjectPainter getNodePainter(DNode node) {
		return node instanceof DElement ? ((DElement)node).painter : null;
	}

	/**
	 * Key events are built through this method, so a subclass may override it to return its own
	 * event type.
	 */
	protected DOMUIEvent createDomUIEvent(int typeId) {
		return new DOMUIEvent(typeId);
	}
}
