/*
 * Binds an HTML text input to an AWT TextField: each edit is trimmed to the maximum length and
 * copied into the element's value. The read-only, disabled, maxlength and value attributes are
 * reapplied by checkAttributes at construction and on each attribute change. A change event is
 * dispatched on a permanent focus loss when the text differs from what it was at focus gain;
 * startValue holds that snapshot between the two focus events. Placement and visibility follow the
 * layout box supplied by the factory.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

class FormInputText
  extends TextField
  implements ObjectPainter, TextListener, Movable {
    private DInputElement element;
    private TheFactory factory;
    private ObjectBox box;
    /**
     * The default cap on text length; only a positive maxlength from the element replaces it.
     */
    private int maxLength = 100;
    private String startValue;

    FormInputText(TheFactory f, DElement e) {
        super();
        factory = f;
        element = (DInputElement) e;
        checkAttributes();
        int size = element.getAttributeAsInt("size");
        // A missing or non-positive size attribute falls back to 20 columns.
        if (size <= 0)
            size = 20;
        setColumns(size);
        setBackground(Color.white);
        super.setFont(new Font("Monospaced", Font.PLAIN, 12));
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
        this.addTextListener(this);
    }

    private void checkAttributes() {
        this.setEditable(!element.getReadOnly());
        this.setEnabled(!element.getDisabled());
        int n = element.getMaxLength();
        if (n > 0)
            maxLength = n;
        String v = element.getValue();
        // The text is replaced only when it differs, so refreshes do not needlessly reset the
        // field or raise a text event.
        if ((v != null) && !v.equals(this.getText()))
            this.setText(v);
    }

    public void textValueChanged(TextEvent te) {
        String value = this.getText();
        if (value.length() > maxLength) {
            // The caret is clamped to the new end: with maxLength 5, text "abcdefg" and the caret
            // at 7 become "abcde" with the caret at 5.
            int pos = this.getCaretPosition();
            if (pos > maxLength)
                pos = maxLength;
            value = value.substring(0, maxLength);
            super.setText(value);
            super.setCaretPosition(pos);
        }
        // Runs after each text event, so the element holds the displayed, possibly trimmed, text.
        element.setValue(value);
    }

    public void onElementAttrChange(DElement elt, DAttr a) {
        checkAttributes();
    }

    public void dispose() {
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

    /** Focusable, so typing reaches it; Tab stays with the document (see TheFactory). */
    public boolean isFocusable() {
        return true;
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

    protected void processFocusEvent(FocusEvent e) {
        int id = e.getID();
        if (id == FocusEvent.FOCUS_GAINED)
            processFocusGained(e);
        else if (id == FocusEvent.FOCUS_LOST)
            processFocusLost(e);
        // And let AWT handle event normally
        super.processFocusEvent(e);
    }

    private void processFocusGained(FocusEvent e) {
        if (startValue == null) // Protect across temporary losses of focus
            startValue = this.getText();
    }

    private void processFocusLost(FocusEvent e) {
        // A temporary loss keeps startValue, so the comparison spans the whole focus session.
        if (e.isTemporary())
            return;
        if (!this.getText().equals(startValue))
            element.dispatchChange();
        // Cleared so that the next focus gain takes a fresh snapshot.
        startValue = null;
    }
}
