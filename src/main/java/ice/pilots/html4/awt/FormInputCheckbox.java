/*
 * Mirrors an HTML checkbox or radio input as an AWT Checkbox and keeps its state equal to the
 * element's checked flag in both directions. User toggles arrive as DOM click events on the
 * element and are handled in handleEvent, while AWT mouse and key events are consumed before
 * default processing. A state that differs from the element is copied to it in itemStateChanged
 * and announced with dispatchChange, and element attribute changes flow back through
 * onElementAttrChange. dispose removes the click listener and the group membership set while the
 * component was in use.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormInputCheckbox
  extends Checkbox
  implements ObjectPainter, ItemListener, EventListener, Movable {
    private DInputElement element;
    private TheFactory factory;
    private ObjectBox box;

    FormInputCheckbox(TheFactory f, DElement e, Checkbox noneMemberOfThisGroup) {
        super();
        factory = f;
        element = (DInputElement) e;
        // The initial state is set before the item listener is attached, so it cannot echo back
        // into the element.
        setState(element.getChecked());
        checkAttributes();
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
        this.addItemListener(this);
        // Registered with useCapture false; dispose must remove it with the same type and flag, or
        // it stays attached.
        element.addEventListener("click", this, false);
    }

    private void checkAttributes() {
        this.setEnabled(!element.getDisabled());
    }

    public void itemStateChanged(ItemEvent e) {
        // If active state has changed
        if (getState() != element.getChecked()) {
            element.setChecked(getState());
            element.dispatchChange();
        }
    }

    public void onElementAttrChange(DElement elt, DAttr a) {
        setState(element.getChecked()); // Keep checkbox state in sync with the element
        checkAttributes();
    }

    // Implementation of the DOM 2 EventListener
    public void handleEvent(Event evt) {
        // We track only events of the click type
        if (evt.getType().equals("click")) {
            // Toggle the state here, since AWT mouse and key events are consumed
            this.setState(!this.getState());
            // The event argument is never read, so null lets the click path reuse the sync and
            // dispatch logic.
            this.itemStateChanged(null);
        }
    }

    /** Consumes the event before the default AWT handling. */
    protected void processMouseEvent(MouseEvent e) {
        // The event is marked consumed before it is passed on, so registered listeners still
        // receive it, carrying the consumed flag.
        e.consume();
        super.processMouseEvent(e);
    }

    protected void processKeyEvent(KeyEvent e) {
        e.consume();
        super.processKeyEvent(e);
    }

    public void dispose() {
        element.removeEventListener("click", this, false);
        setCheckboxGroup(null); // a radio leaves its group, which the factory keeps for the next page
        Container c = this.getParent();
        if (c != null)
            c.remove(this);
    }

    public void setBox(ObjectBox box) {
        this.box = box;
        factory.checkAwtTree(this, this);
    }

    public ObjectBox getBox() {
        return box;
    }

    public int getPrefWidth() {
        return this.getPreferredSize().width;
    }

    public int getPrefHeight() {
        return this.getPreferredSize().height;
    }

    public void setPainterSize(int w, int h) {
        super.setSize(w, h);
    }

    public boolean isFocusTraversable() {
        return(false);
    }

    public void draw(Graphics g) {
        // Debug: paint a rectangle for this component
        if (isVisible())
            return;
        g.setColor(Color.lightGray);
        g.drawRect(0, 0, this.getSize().width - 1, this.getSize().height - 1);
    }

    public void applyVisibility() {
        if (this.box != null)
            this.setVisible(box.checkIfVisible());
    }

    public void syncLocation(int offx, int offy) {
        if (box != null) {
            Point p = new Point(0, 0);
            box.findAbsolutePosition(p);
            this.setLocation(p.x - offx, p.y - offy);
        }
    }

    protected void processEvent(AWTEvent e) {
        if (factory.onComponentEvent(this, e))
            super.processEvent(e);
    }
}
