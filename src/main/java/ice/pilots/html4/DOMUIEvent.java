/*
 * Adds pointer coordinates, key codes, modifier flags, the button and the painter that sent the
 * event. copy reissues one input under a new type and target, carrying the position, modifier,
 * button and painter fields.
 */
package ice.pilots.html4;

/**
 * A mouse, key or focus event. posX/posY are document coordinates, or the point inside the
 * target's own box when the target is a replaced element (an image or a control).
 */
public class DOMUIEvent extends DOMEvent {

	int posX, posY, clientX, clientY, screenX, screenY;
	long keyCode, charCode;
	boolean ctrlKey, shiftKey, altKey;
	short button;
	ObjectPainter painter;

	DOMUIEvent(int typeId) {
		super(typeId);
	}

	/** The same event under another type, for another target. */
	DOMUIEvent copy(int typeId, DNode target) {
		DOMUIEvent e = new DOMUIEvent(typeId);
		e.target = target;
		e.posX = posX;
		e.posY = posY;
		e.clientX = clientX;
		e.clientY = clientY;
		e.screenX = screenX;
		e.screenY = screenY;
		e.ctrlKey = ctrlKey;
		e.shiftKey = shiftKey;
		e.altKey = altKey;
		e.button = button;
		e.painter = painter;
		return e;
	}

	public void setClientCoords(int x, int y, int scrollX, int scrollY) {
		clientX = x;
		clientY = y;
		// The document position is the client position plus the scroll: client 100,50 with scroll
		// 0,300 gives a position of 100,350.
		posX = x + scrollX;
		posY = y + scrollY;
	}

	public void setScreenCoords(int x, int y) {
		screenX = x;
		screenY = y;
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	public long getKeyCode() {
		return keyCode;
	}

	public long getCharCode() {
		return charCode;
	}

	public boolean getCtrlKey() {
		return ctrlKey;
	}

	public boolean getShiftKey() {
		return shiftKey;
	}

	public boolean getAltKey() {
		return altKey;
	}

	public short getButton() {
		return button;
	}

	/** The control that sent the event, or null for the document view. */
	public ObjectPainter getObjectPainter() {
		return painter;
	}
}
