/*
 * Supplies the built-in reactions to DOM events in a rendered page. handleEvent dispatches by
 * event type id to mouse, key and focus handlers. Those handlers move focus through a
 * FocusManager, scroll through a ScrollHandler, follow links through the pilot, or copy the
 * selection to the system clipboard. The constructor picks both helpers from system properties and
 * hands the focus manager to the layout. Key handlers skip events whose default is already
 * cancelled and call preventDefault on the events they consume, while the Ctrl state of the latest
 * UI event is kept in a field that doDirectionKey reads.
 */
package ice.pilots.html4;

import ice.util.Defs;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.net.URL;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class DefaultActionHandler implements EventListener {

	/**
	 * Compared against DOMUIEvent.getKeyCode; most match AWT virtual key codes (9 Tab, 32 Space,
	 * 33 to 40 for paging and arrow keys), and Enter is accepted as either 10 or 13.
	 */
	static final int KEY_TAB      = 9;
	static final int KEY_HELP     = 112;
	static final int KEY_ACTION   = 32;
	static final int KEY_SUBMIT   = 10;
	static final int KEY_SUBMIT2  = 13;
	static final int KEY_UP       = 38;
	static final int KEY_DOWN     = 40;
	static final int KEY_LEFT     = 37;
	static final int KEY_RIGHT    = 39;
	static final int KEY_PGDOWN   = 34;
	static final int KEY_PGUP     = 33;
	static final int KEY_END      = 35;
	static final int KEY_HOME     = 36;

	ThePilot     pilot; 
	FocusManager focusManager;  
	ScrollHandler scrollHandler;

	/**
	 * Setting ice.browser.directionFocus to "true" (any case) selects a DirectionFocusManager, and
	 * ice.browser.scroll set to "smooth" selects a SmoothScrollHandler; unset or other values give
	 * the plain variants.
	 */
	DefaultActionHandler(ThePilot pilot) {
		this.pilot = pilot;
		CSSLayout layout = pilot.getCSSLayout();
		String value = Defs.sysProperty("ice.browser.directionFocus");
		if(value != null && value.equalsIgnoreCase("true")) 
			focusManager = new DirectionFocusManager(pilot.getDDocument(), layout,pilot);
		else
			focusManager = new FocusManager(pilot.getDDocument(), layout,pilot);
		// The layout receives the same focus manager instance that this handler drives.
		layout.setFocusManager(focusManager);
		value = Defs.sysProperty("ice.browser.scroll");
		if(value != null && value.equalsIgnoreCase("smooth")) 
			scrollHandler = new SmoothScrollHandler(pilot);
		else
			scrollHandler = new ScrollHandler(pilot);
	}

	// copies the selected text to the system clipboard
	private void copySelectedToClipboard() {
	
		String selectedText = pilot.getSelectedText();
		// A null or empty selection leaves the clipboard untouched.
		if(selectedText != null && selectedText.length() > 0) {
	
			// One trailing newline is dropped, but only when the text is longer than one
			// character, so a lone "\n" is copied unchanged.
			if(selectedText.length() > 1 && 
					selectedText.charAt(selectedText.length() - 1) == '\n')  
				selectedText = selectedText.substring(0,selectedText.length() - 1);
			// Four characters, including the non-breaking space U+00A0, each become an ordinary
			// space before copying.
			selectedText = selectedText.replace('\u00C3',' ');
			selectedText = selectedText.replace('\u0082',' ');
			selectedText = selectedText.replace('\u00C2',' ');
			selectedText = selectedText.replace('\u00A0',' ');
			Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
			StringSelection contents = new StringSelection(selectedText);
			clip.setContents(contents,contents);
		}
	}

	protected boolean isTabKey(long keyCode) {
		if(keyCode != KEY_TAB ) return false;
		return true;
	}

	protected boolean isActionKey(long keyCode) {
		if(keyCode != KEY_ACTION) return false;
		return true;
	}

	protected boolean isFormSubmitKey(long keyCode) {
		if(keyCode != KEY_SUBMIT && keyCode != KEY_SUBMIT2) return false;
		return true;
	}

	protected boolean isDirectionKey(long keyCode) {
		if(keyCode != KEY_UP && keyCode != KEY_DOWN && 
				keyCode != KEY_LEFT && keyCode != KEY_RIGHT) return false;
		return true;
	}

	/**
	 * Set from the Ctrl key of every UI event in handleEvent, so an arrow pressed with Ctrl skips
	 * both focus steps in doDirectionKey and only scrolls.
	 */
	private boolean shouldScrollOnly = false;

	protected boolean scrollOnly() {
		// override this method to switch from focus control to
		// scrolling only, e.g. when ctrl is pressed
		return shouldScrollOnly;
	}

	/**
	 * Starts false and is not changed in this class, so the scroll step in doDirectionKey runs
	 * unless a subclass overrides focusOnly.
	 */
	private boolean shouldFocusOnly = false;

	protected boolean focusOnly() {
		// opposite to scrollOnly
		return shouldFocusOnly;
	}

	/**
	 * Zoom moves by the given step; for example, a zoom of 100 with delta 16 becomes 116.
	 */
	private void changeZoom(int delta) {
		CSSLayout layout = pilot.getCSSLayout();
		layout.setZoom(layout.getZoom() + delta);
	}
	
	public void handleEvent(Event e) {
		DOMEvent event = (DOMEvent) e;
		// The Ctrl state is recorded before dispatch, so each UI event sets scrollOnly to its own
		// modifier state.
		if(e instanceof DOMUIEvent)
			shouldScrollOnly = ((DOMUIEvent)e).getCtrlKey();
		// Type ids not listed get no default action.
		switch(event.typeId) {

		case 3: // mouse down
			onMouseDown((DOMUIEvent)event);
			break;

		case 4: // mouse up
			onMouseUp((DOMUIEvent)event);
			break;

		case 5: // mouse over
			onMouseOver((DOMUIEvent)event);
			break;

		case 6: // mouse move
			onMouseMove((DOMUIEvent)event);
			break;

		case 7: // mouse out
			onMouseOut((DOMUIEvent)event);
			break;

		case 1: // click
			onClick((DOMUIEvent)event);
			break;

		case 9: // key down
			onKeyDown((DOMUIEvent)event);
			break;

		case 10: // key up
			onKeyUp((DOMUIEvent)event);
			break;

		case 8: // key press
			onKeyPress((DOMUIEvent)event);
			break;

		case 21: // focus
			onFocus((DOMUIEvent)event);
			break;

		case 22: // blur
			onBlur((DOMUIEvent)event);
			break;
		}
	}

	private void onMouseMove(DOMUIEvent event) {
		mouseAction(event);
	}
  
	private void onMouseOver(DOMUIEvent event) {
		mouseAction(event);
	}

	private void onMouseOut(DOMUIEvent event) {
		mouseAction(event);
	}

	/**
	 * Without an object painter, the element found by getButtonBox receives focus, and focus is
	 * cleared if there is none; with a painter, the target itself is focused.
	 */
	private void onMouseDown(DOMUIEvent event) {
		ObjectPainter fpainter = event.getObjectPainter();
		DNode target = (DNode)event.getTarget();
		if(fpainter == null) {
			DNode buttonBox = getButtonBox(target);
			if(buttonBox != null) {
				focusManager.setFocusedBox(buttonBox);
			}
			else {
				focusManager.setFocusedBox(null);
			}
			return;
		}
		focusManager.setFocusedBox(target);
	}

	/**
	 * Walks from the target up through its parents and returns the first node with name id 15,
	 * including the target itself. The walk gives null on reaching a node with name id 13 or the
	 * top of the tree.
	 */
	private DNode getButtonBox(DNode target) {
		while(target != null && target.getNameId() != 13) {
			if(target.getNameId() == 15)
				return target;
			target = target.getParentNode();
		}
		return null;
	}
	
	private void onMouseUp(DOMUIEvent event) {
	}
  
	private void onClick(DOMUIEvent event) {
		mouseAction(event);	
	}

	/**
	 * Holds the last handled Tab as the key code plus one for Shift, so Tab is 9 and Shift+Tab is
	 * 10; -1 means none.
	 */
	private long previousTabAction = -1;
	private void onKeyDown(DOMUIEvent event) {
		if(event.isDefaultCancelled()) return;
    long keyCode = event.getKeyCode();
		if(isTabKey(keyCode)) {
			// a repeated Tab with the same shift state is ignored
			// once while nothing is focused
			if(previousTabAction == keyCode + 
					(event.getShiftKey()?1:0) && 
					focusManager.getFocusedElement() == null) {
				// The skipped press returns without preventDefault. Resetting to -1 lets the next
				// identical Tab move focus normally.
				previousTabAction = -1;
				return;
			}
			previousTabAction = keyCode + (event.getShiftKey()?1:0);
			int i;
			if(event.getShiftKey()) 
				i = focusManager.previousFocus();
			else
				i = focusManager.nextFocus();
			// The index returned by previousFocus or nextFocus goes straight to setFocusedBox.
			focusManager.setFocusedBox(i);
			event.preventDefault();
		}
		else if(isActionKey(keyCode)) { // Space
			DNode target = focusManager.getFocusedElement();
			if(target == null) return;
			int nameId = target.getNameId();
			// Space does nothing with no focused element or with name id 71 or 82. For id 47,
			// treated as an input, text, password and a missing type keep Space for typing. Any
			// other focused element gets a synthetic click through doAction.
			if(nameId == 71) return;
			if(nameId == 82) return;
			if(nameId == 47) {
				String type = ((DInputElement)target).getType();
				if(type == null || 
						type.equalsIgnoreCase("text") || 
						type.equalsIgnoreCase("password")) 
					return;
			}
			doAction(target);
			event.preventDefault();
		} 
		else if(isFormSubmitKey(keyCode)) { // Enter
			DNode target = focusManager.getFocusedElement();
			if(target == null) return;
			if(target instanceof DInputElement) {
				DInputElement input = (DInputElement)target;
				String type = input.getType();
				if(type.equalsIgnoreCase("text") || 
						type.equalsIgnoreCase("password")) {
					// In a text or password field, Enter is consumed only when the field's form
					// exists and its submitUsingSubmitkey returns true. Other input types get
					// nothing here, while href elements are activated through doAction.
					DFormElement form = input.getDForm();
					if(form == null || !form.submitUsingSubmitkey()) return;
					event.preventDefault();
				}
			}
			else if(target instanceof DHrefElement){
				doAction(target);
				event.preventDefault();
			}
			// Enter never reaches the scrolling, clipboard and zoom steps below, whatever is
			// focused.
			return;
		} 
		else if(isDirectionKey(keyCode)) { // arrows
			if(doDirectionKey((int)keyCode)) {
				event.preventDefault();
			}
			return;
		}

		// Remaining keys are left alone when the event carries an object painter.
		if(event.getObjectPainter() != null) {
			return;
		}
		
		if(scrollAction((int)keyCode)) {
			event.preventDefault();
		} else {
			switch((int)keyCode) {
			// The character cases equal the AWT key codes of those letters. Both C and X need Ctrl
			// and copy the selection.
			case 'C':
			case 'X':
				if(!event.getCtrlKey()) return;
				copySelectedToClipboard();
				event.preventDefault();
				break;
			// Numeric keypad plus and minus change the zoom by 16.
			case KeyEvent.VK_ADD:
				changeZoom(16);
				event.preventDefault();
				break;
			case KeyEvent.VK_SUBTRACT:
				changeZoom(-16);
				event.preventDefault();
				break;
			}
		}
	}

	/**
	 * Tries three steps in order and stops at the first that acts: a focus move among on-screen
	 * elements, then scrolling, then a global focus move. With Ctrl held only the scroll step
	 * runs. Since focusOnly defaults to false, scrolling is tried before the global move. Returns
	 * true when some step acted.
	 */
	protected boolean doDirectionKey(int keyCode) {

		if(!scrollOnly()) {
			if(focusManager.localDFM(keyCode))
				return true;
		}

		if(!focusOnly()) {
			if(scrollHandler.scrollRequest(keyCode))  
				return true;
		}

		if(!scrollOnly()) {
			if(focusManager.globalDFM(keyCode)) 
				return true;
		}

		return false;
	}

	private void onKeyUp(DOMUIEvent event) {
	}

	private void onKeyPress(DOMUIEvent event) {
		if(event.isDefaultCancelled()) return;
		// Access keys need Alt. Without Shift, a lowercase letter is raised by subtracting the
		// space code, so 'a' (97) becomes 'A' (65); with Shift the char code is passed as is.
		if(event.getAltKey()) {
			long keyChar = event.getCharCode();
			if(!event.getShiftKey()) {
				if(keyChar >= 'a' && keyChar <= 'z') 
					keyChar -= ' ';
			}
			if(focusManager.processAccessKey(keyChar)) event.preventDefault();
		}
	}

	private void onFocus(DOMUIEvent event) {
		// The event position is handed to the scroll handler.
		scrollHandler.scrollRequest(event.getPosX(), event.getPosY());  
	}

	private void onBlur(DOMUIEvent event) {
	}

	/**
	 * Builds a click event (type 1) aimed at the node and runs it through the document, so
	 * activation follows the ordinary click path; nothing happens without a document.
	 */
	protected void doAction(DNode domnode){
		DDocument doc = pilot.getDocument();
		if(doc == null) return;
	 	DOMEvent event = doc.createDOMEvent(1); // click
		event.target = domnode;
		doc.processEvent(event);
	}

	/**
	 * Only Page Up, Page Down, End and Home reach the scroll handler. Other codes return false so
	 * the clipboard and zoom keys are checked.
	 */
	private boolean scrollAction(int keyCode) {
		switch(keyCode) {
		case KEY_PGUP:
		case KEY_PGDOWN:
		case KEY_END:
		case KEY_HOME:
			return scrollHandler.scrollRequest(keyCode);
		}
		return false;
	}

	/**
	 * Climbs the event chain from the target, and the first node with a handled tag id takes the
	 * action: ids 1 and 6 as links, and 15 and 47 as input elements. If no node matches, nothing
	 * happens.
	 */
	private void mouseAction(DOMUIEvent event) {
		DNode target = event.target;
		while(target != null) {
			switch(target.tagId) {
			case 1:
				handleDefaultActionOnLinks(event,(DElement)target); 
				return;
			case 6:
				handleDefaultActionOnLinks(event,(DElement)target); 
				return;
			case 15:
			case 47:
				inputMouseAction(event,(DInputElement)target); 
				return;
			}
			target = target.getEventChainParent(event);
		}
	}

	private void inputMouseAction(DOMUIEvent event,DInputElement input) {
		// Only clicks reach the input, with the event position; hover and move events are ignored.
		if(event.typeId == 1) { // click
			input.mouseClick(event.posX,event.posY);
		}
	}
	
	private void handleDefaultActionOnLinks(DOMUIEvent event,DElement anchor) {
		
		// Attribute 46 holds the link address; an element without it has no default action.
		String href = anchor.getAttribute(46);
		
		if(href == null) return;

		boolean isFragment = href.equals("#");
		
		// this is the case where ismap attr is set
		boolean isMap = false;
			
		// Inside a tag id 1 element, an image with the map flag gets the pointer position appended
		// as a query. For example, href "map" with posX 10 and posY 20 becomes "map?10,20"; a bare
		// "#" is never extended.
		if(anchor.tagId == 1 && 
				event.target instanceof DImageElement && !isFragment &&
				((DImageElement)event.target).getIsMap()) {
			// TODO: Query is not encoded
			href = href+"?"+event.posX+","+event.posY;
			isMap = true;
		}

		DDocument doc = pilot.getDDocument();
		
		// When the document resolves the address, its absolute form replaces it; otherwise the raw
		// string is used.
		URL url = doc.resolveURL(href);

		if(url != null) 
			href = url.toExternalForm();

		switch(event.typeId) {

		case 1: // click
			if(isFragment) break;

			// Button 0 opens the link in the element's target attribute, or in the document's base
			// target when that is empty. Button 1 always uses "_blank". Other buttons and a bare
			// "#" do nothing.
			short b = event.getButton();
			if(b == 0 || b == 1) {
				String target = null;
				if(b == 1)
					target = "_blank";
				else {
					// get the target specified on the anchor
					target = anchor.getAttribute(108);
					if(target == null || target.length() == 0) 
						target = doc.getBaseTarget();
				}
				pilot.renderContent(href,null,target);
			}
			break;
		case 5: // mouse over
			// Hover shows the address on the status line, moving updates it only for image maps,
			// whose address follows the pointer, and leaving clears it.
			pilot.firePropertyChange("statusLine",null,href);
			break;
		case 6: // mouse move
			if(isMap) pilot.firePropertyChange("statusLine",null,href);
			break;
		case 7: // mouse out
			pilot.firePropertyChange("statusLine",null,"");
			break;
		}
	}
	
}
