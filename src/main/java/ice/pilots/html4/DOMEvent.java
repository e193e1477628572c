/*
 * Holds one event's type, its target and current target, its phase, and the stop and cancel flags
 * that DDocument.processEvent reads while dispatching. The type is an index into TYPES, and
 * getType and getBubbles are both worked out from that number.
 */
package ice.pilots.html4;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

/**
 * A DOM event. typeId is the index of its name in TYPES (click=1 ... blur=22).
 */
public class DOMEvent implements Event {

	static final String[] TYPES = { null, "click", "dblclick", "mousedown", "mouseup",
		"mouseover", "mousemove", "mouseout", "keypress", "keydown", "keyup", "load", "unload",
		"abort", "error", "select", "change", "submit", "reset", "resize", "scroll", "focus",
		"blur" };

	int typeId;
	DNode target;
	DNode currentTarget;
	short phase;
	/**
	 * stopped ends further propagation; cancelled skips the pilot's default action and makes
	 * dispatchEvent return false.
	 */
	boolean stopped, cancelled;
	private long timeStamp = System.currentTimeMillis();

	DOMEvent(int typeId) {
		this.typeId = typeId;
	}

	public int getTypeId() {
		return typeId;
	}

	public String getType() {
		// Index 0, a negative index or an index past the end gives a null type, which matches no
		// listener.
		return typeId > 0 && typeId < TYPES.length ? TYPES[typeId] : null;
	}

	public EventTarget getTarget() {
		return target;
	}

	public EventTarget getCurrentTarget() {
		return currentTarget;
	}

	public short getEventPhase() {
		return phase;
	}

	// focus, blur, load and unload do not bubble
	public boolean getBubbles() {
		// False for 11 and 12 (load, unload) and for 21 and above (focus, blur); true for
		// everything else, including 0 and negative values.
		return typeId < 11 || typeId > 12 && typeId < 21;
	}

	public boolean getCancelable() {
		return true;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void stopPropagation() {
		stopped = true;
	}

	public void preventDefault() {
		cancelled = true;
	}

	public boolean isDefaultCancelled() {
		return cancelled;
	}

	public void initEvent(String type, boolean canBubble, boolean cancelable) {
		// An unknown name gives -1 and a null type; canBubble and cancelable are ignored, and
		// bubbling still follows typeId.
		typeId = java.util.Arrays.asList(TYPES).indexOf(type);
	}
}
