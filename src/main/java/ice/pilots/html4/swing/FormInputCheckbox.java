/*
 * Shows a checkbox input element as a Swing checkbox over its layout box and keeps the checked
 * state in step in both directions. A user click writes the new state into the element and
 * dispatches a change event. An attribute change on the element pushes enablement and checked
 * state back into the checkbox. Position and visibility come from the box when the hosting
 * DocPanel asks, and events pass through the factory first.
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

class FormInputCheckbox extends JCheckBox implements ObjectPainter, ItemListener, Movable {
    private TheFactory factory;
    private DInputElement element;
    private ObjectBox box;

    FormInputCheckbox(TheFactory factory, DElement element) {
        this.factory = factory;
        this.element = (DInputElement) element;
        setSelected(this.element.getChecked());
        checkAttributes();
        // The listener is added after the initial setSelected, so setting the starting state never
        // writes back to the element.
        addItemListener(this);
        // Not opaque, so the document painted behind shows through around the box.
        setOpaque(false);
    }

    private void checkAttributes() {
        setEnabled(!element.getDisabled());
    }

    public void itemStateChanged(ItemEvent ie) {
        // Writing only on a difference stops an echo: when onElementAttrChange calls setSelected,
        // the element already matches and no change event is dispatched.
        if (element.getChecked() != isSelected()) {
            element.setChecked(isSelected());
            element.dispatchChange();
        }
    }

    public void onElementAttrChange(DElement element, DAttr attr) {
        // No reflow is requested here; only enablement and checked state are updated.
        checkAttributes();
        setSelected(this.element.getChecked());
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
            // The box's document position minus the scroll offset gives the checkbox's location
            // inside the panel.
            Point pt = new Point(0, 0);
            box.findAbsolutePosition(pt);
            setLocation(pt.x - sx, pt.y - sy);
        }
    }

    protected void processEvent(AWTEvent e) {
        // Unaccepted events never reach the checkbox, so a swallowed click does not toggle it.
        boolean acceptEvent = factory.onComponentEvent(this, e);
        if (acceptEvent) {
            super.processEvent(e);
        }
    }
}
