/*
 * Keeps a doubly linked child list: each node points to its parent, its first and last child and
 * both siblings, and every structural change bumps the owning document's mutation counter.
 * Listeners live in one flat vector in groups of three, which registration, removal and
 * callListeners all step through by 3. Dispatch starts at dispatchEvent, which sets the target and
 * hands the event to the document's processEvent; that method walks outward through
 * getEventChainParent and calls callListeners on each node.
 */
package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * A node of the document tree: links to parent, children and siblings, and the DOM event
 * listeners registered on it.
 */
public class DNode implements EventTarget {

	/** Tag id from Names; -1 for text, documents and fragments. */
	public int tagId = -1;
	DNode parent, firstChild, lastChild, nextSibling, prevSibling;
	DDocument doc;
	/** Listener entries: type, listener, Boolean capture. */
	Vector listeners;

	DNode(DDocument doc) {
		this.doc = doc;
	}

	public int getNameId() {
		return tagId;
	}

	public DNode getParentNode() {
		return parent;
	}

	public DNode getParentDNode() {
		return parent;
	}

	public DNode getFirstChild() {
		return firstChild;
	}

	public DNode getNextSibling() {
		return nextSibling;
	}

	public DNode appendChild(DNode child) {
		return insertBefore(child, null);
	}

	/** Puts child before ref (at the end when ref is null), taking it from where it was. */
	public DNode insertBefore(DNode child, DNode ref) {
		// Detaching first means that appending a node already under this parent moves it to the
		// end; ref is expected to be a child of this node.
		if (child.parent != null) child.parent.removeChild(child);
		child.parent = this;
		child.nextSibling = ref;
		// An append takes lastChild as the new previous sibling, an insert takes ref's old one:
		// with children A and C, insertBefore(B, C) sets B.prev to A, A.next to B and C.prev to B.
		child.prevSibling = ref == null ? lastChild : ref.prevSibling;
		if (child.prevSibling == null) firstChild = child;
		else child.prevSibling.nextSibling = child;
		if (ref == null) lastChild = child;
		else ref.prevSibling = child;
		doc.mutation++;
		return child;
	}

	public DNode removeChild(DNode child) {
		// child is expected to be a child of this node; its neighbours are linked to each other
		// around it.
		if (child.prevSibling == null) firstChild = child.nextSibling;
		else child.prevSibling.nextSibling = child.nextSibling;
		if (child.nextSibling == null) lastChild = child.prevSibling;
		else child.nextSibling.prevSibling = child.prevSibling;
		// The removed node keeps its own children and its doc; only its place in the tree is
		// cleared.
		child.parent = child.nextSibling = child.prevSibling = null;
		doc.mutation++;
		return child;
	}

	/** The node an event goes on to from here (capture and bubble run along this chain). */
	public DNode getEventChainParent(Event e) {
		// Subclasses can override this to reroute propagation; here the chain follows parents up
		// to a node with none.
		return parent;
	}

	/** Elements keep attributes; other nodes have none. */
	public void setDAttr(int attrId, String value, boolean notify) {
	}

	// EventTarget

	public void addEventListener(String type, EventListener l, boolean useCapture) {
		// The vector is created lazily, so nodes without listeners hold none; duplicate
		// registrations are kept, and each one fires.
		if (listeners == null) listeners = new Vector();
		listeners.addElement(type);
		listeners.addElement(l);
		listeners.addElement(Boolean.valueOf(useCapture));
	}

	public void removeEventListener(String type, EventListener l, boolean useCapture) {
		for (int i = 0; listeners != null && i < listeners.size(); i += 3) {
			// Removes only the first matching triple, and the listener is compared by identity,
			// not by equals.
			if (listeners.elementAt(i).equals(type) && listeners.elementAt(i + 1) == l
					&& ((Boolean)listeners.elementAt(i + 2)).booleanValue() == useCapture) {
				listeners.removeElementAt(i);
				listeners.removeElementAt(i);
				listeners.removeElementAt(i);
				return;
			}
		}
	}

	/** Calls this node's listeners for the event's type registered for the given phase. */
	void callListeners(DOMEvent e, boolean capture) {
		if (listeners == null) return;
		// Works on a snapshot array, so listeners added or removed during this call do not change
		// this pass.
		Object[] ls = listeners.toArray();
		String type = e.getType();
		for (int i = 0; i < ls.length; i += 3) {
			if (ls[i].equals(type) && ((Boolean)ls[i + 2]).booleanValue() == capture)
				((EventListener)ls[i + 1]).handleEvent(e);
		}
	}

	public boolean dispatchEvent(Event evt) {
		// evt must be a DOMEvent; the result is false when a listener called preventDefault.
		DOMEvent e = (DOMEvent)evt;
		e.target = this;
		doc.processEvent(e);
		return !e.isDefaultCancelled();
	}
}
