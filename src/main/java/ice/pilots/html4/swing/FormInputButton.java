/*
 * Shows an HTML input element as a Swing button placed over the document box that the layout
 * assigns to it. The label follows the element's value and the enabled state follows the disabled
 * attribute. The box supplies position and visibility through syncLocation and applyVisibility,
 * which the hosting DocPanel calls as it scrolls and reflows. Events are offered to the factory
 * before Swing handles them.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JButton;

class FormInputButton extends JButton implements ObjectPainter, Movable {
    private TheFactory factory;
    private DInputElement element;
    private ObjectBox box;

    FormInputButton (TheFactory factory, DElement element, String label) {
        super(label);
        this.factory = factory;
        this.element = (DInputElement) element;
        String value = this.element.getValue();
        // The element's value, when it has one, replaces the label passed in.
        if (value != null)
            setText(value);
        checkAttributes();
    }

    private void checkAttributes() {
        setEnabled(!element.getDisabled());
    }


    public void onElementAttrChange(DElement element, DAttr attr) {
        String value = this.element.getValue();
        // A changed value can change the preferred size, so the box is invalidated and a reflow
        // requested; box must already be set when this runs. Only when the value is unchanged does
        // the enabled state get rechecked.
        if (value != null && value.equals(getText()) == false) {
            setText(value);
            box.invalidate();
            box.reqReflow();
        }
        else {
            checkAttributes();
        }
    }

    public void dispose() {
        Container parent = getParent();
        if (parent != null) {
            parent.remove(this);
        }
    }

    public void setBox(ObjectBox box) {
        this.box = box;
        factory.checkAwtTree(this, this);
    }

    public ObjectBox getBox() { return box; }

    public int getPrefWidth() {
        return getPreferredSize().width;
    }

    public int getPrefHeight() {
        return getPreferredSize().height;
    }

    public void setPainterSize(int width, int height) {
        setSize(width, height);
    }

    public boolean isFocusTraversable() {
        return false;
    }
    public boolean isManagingFocus() {
        return true;
    }

    // use JComponent paintComponent()
    public void draw(Graphics g) {
    }


    public void applyVisibility() {
        if (box != null) {
            // Leaves visibility untouched until a box is set.
            setVisible(box.checkIfVisible());
        }
    }

    public void syncLocation(int sx, int sy) {
        if (box != null) {
            // The box's document position minus the scroll offset gives the button's location
            // inside the panel; with no box it stays where it is.
            Point pt = new Point(0, 0);
            box.findAbsolutePosition(pt);
            setLocation(pt.x - sx, pt.y - sy);
        }
    }

    protected void processEvent(AWTEvent e) {
        // The factory may swallow the event; only accepted events reach the button's normal
        // handling and listeners.
        boolean acceptEvent = factory.onComponentEvent(this, e);
        if (acceptEvent) {
            super.processEvent(e);
        }
    }
}
