package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.AWTEvent;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Drop-down for a single-selection select element. Option texts are copied in order, and the
 * selected index is mirrored in both directions.
 */
class FormSelectChoice
  extends Choice
  implements DSelectElement.SelectPainter, ItemListener, Movable {
    private TheFactory factory;
    private DSelectElement sel;
    private ObjectBox box;
    /**
     * Set while the view is changed from code, so itemStateChanged does not report those changes
     * as a user choice.
     */
    private boolean ignoreItemChange;

    FormSelectChoice(TheFactory f, DElement e) {
        super();
        factory = f;
        sel = (DSelectElement) e;
        copyOptionsToView();
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
        this.addItemListener(this);
    }

    /** Try to keep data in the view in sync with data in the element */
    private void copyOptionsToView() {
        int nsynced = 0; // Number of properly synchronized items
        int nview = getItemCount();
        DOptionElement opt = sel.firstDOption();
        // Walks view items and options in step, and counting stops at the first mismatch.
        while (nsynced < nview && opt != null) {
            String itemtext = getItem(nsynced);
            String opttext = opt.getTextOrEmptyString();
            if (itemtext.length() == opttext.length() && itemtext.equals(opttext)) { // Same options?
                nsynced++;
                opt = sel.nextDOption(opt);
            } else
                break;
        }
        // Check if syncing is ok
        if (nsynced != nview || opt != null) {
            // A rebuild happens unless every view item matched and the options ran out at the same
            // time. For example, view [a,b] against options [a,b,c] gives nsynced 2 == nview,
            // but opt is not null, so the list is rebuilt.
            ignoreItemChange = true;
            // Synchronization problems, rebuild list
            this.removeAll();
            opt = sel.firstDOption();
            while (opt != null) {
                addItem(opt.getTextOrEmptyString());
                opt = sel.nextDOption(opt);
            }
            checkAttributes();
            ignoreItemChange = false;
        }
        // Runs whether or not a rebuild happened, so the view selection always follows the element
        // afterwards.
        updateSelection();
    }

    private void updateSelection() {
        ignoreItemChange = true;
        int idx = sel.getSelectedIndex();
        // An index of -1, or one past the items, leaves the current view selection unchanged.
        if (0 <= idx && idx < getItemCount()) {
            select(idx);
        }
        ignoreItemChange = false;
    }

    private void checkAttributes() {
        this.setEnabled(!sel.getDisabled());
    }

    // Implementation of the AWT ItemListener
    public void itemStateChanged(ItemEvent ie) {
        if (ignoreItemChange)
            return;
        int idx = this.getSelectedIndex();
        sel.setSelectedIndexByUser(idx);
    }

    public void onElementAttrChange(DElement elt, DAttr a) {
        checkAttributes();
    }

    public void onOptionSelectionChange() {
        updateSelection();
    }

    public void onOptionAttrChange(DOptionElement opt, DAttr a) {
        int idx = sel.getOptionIndex(opt);
        if (idx < 0 || idx >= getItemCount())
            return;
        ignoreItemChange = true;
        String itemtext = opt.getLabel();
        // The item is replaced only when the label is non-null and differs. Removing and then
        // inserting at idx keeps its position; the selection is then taken from the element again.
        if (itemtext != null && !(getItem(idx).equals(itemtext))) {
            remove(idx);
            insert(itemtext, idx);
            updateSelection();
            box.invalidate();
            box.reqReflow();
        }
        ignoreItemChange = false;
    }

    public void dispose() {
        Container c = this.getParent();
        if (c != null)
            c.remove(this);
    }

    public void setBox(ObjectBox box) {
        this.box = box;
        factory.checkAwtTree(this, this);
        // A null box skips the copy, but the factory is told of every box change.
        if (box != null)
            copyOptionsToView();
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

    /** Focusable, so the arrow keys reach it; Tab stays with the document (see TheFactory). */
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
        super.doLayout();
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
