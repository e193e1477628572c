/*
 * Shows an HTML input element as an AWT button labelled with the element's value, or with the
 * given title when the value is null. The factory creates it, attaches its layout box through
 * setBox, and decides on each AWT event whether default processing runs. Element attribute changes
 * either relabel the button and request a reflow, or refresh its enabled state. syncLocation and
 * applyVisibility do nothing until setBox has supplied a non-null box.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;

class FormInputButton extends Button implements ObjectPainter, Movable {
    private DInputElement element;
    private TheFactory factory;
    private ObjectBox box;

    FormInputButton(TheFactory f, DElement e, String title) {
        super(title);
        factory = f;
        element = (DInputElement) e;
        String title_input = element.getValue();
        // A null value keeps the title passed to the constructor as the label.
        if (title_input != null)
            setLabel(title_input);
        checkAttributes();
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
    }

    private void checkAttributes() {
        this.setEnabled(!element.getDisabled());
    }

    public void onElementAttrChange(DElement elt, DAttr a) {
        // In case button's title gets changed
        String title = element.getValue();
        // A new label can change the preferred size, so the box is invalidated and a reflow
        // requested; when the label is unchanged, only the disabled flag is reapplied.
        if ((title!=null) && !title.equals(this.getLabel())) {
            this.setLabel(title);
            box.invalidate();
            box.reqReflow();
        }else{
            checkAttributes();
        }
    }

    public void dispose() {
        Container c = this.getParent();
        if (c!=null)
            c.remove(this);
    }

    public boolean isFocusTraversable() {
        return(false);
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

    public void draw(Graphics g) {
        // Debug: paint a rectangle for this component
        if (isVisible())
            return;
        g.setColor(Color.lightGray);
        g.drawRect(0, 0, this.getSize().width-1, this.getSize().height-1);
    }

    public void applyVisibility() {
        if (box != null){
            this.setVisible(box.checkIfVisible());
        }
    }

    public void syncLocation(int offx, int offy) {
        if (box != null) {
            Point p = new Point(0, 0);
            box.findAbsolutePosition(p);
            // The location is the box's absolute position minus the caller's offsets: a box at
            // (120, 300) with offsets (0, 250) is placed at (120, 50).
            this.setLocation(p.x - offx, p.y - offy);
        }
    }

    protected void processEvent(AWTEvent e) {
        if (factory.onComponentEvent(this, e))
            super.processEvent(e);
    }
}
