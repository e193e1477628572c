/*
 * Presents an HTML select element as an AWT List, in multiple-selection mode when the element
 * allows it. The element's options are the source of truth: copyOptionsToView rebuilds the rows
 * when their texts drift from the option texts, and updateSelection copies each option's selected
 * flag onto its row. User picks come back through itemStateChanged as an option index. The
 * ignoreItemChange flag suppresses item events raised while this code edits rows or selection, so
 * they are not echoed back to the element. A label change on a single option replaces one row and
 * requests a reflow.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.List;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class FormSelectList
  extends List
  implements DSelectElement.SelectPainter, ItemListener, Movable {
    private TheFactory factory;
    private DSelectElement sel;
    private ObjectBox box;
    private boolean ignoreItemChange;

    /**
     * nrows is the number of visible rows passed to the AWT List constructor.
     */
    FormSelectList(TheFactory f, DElement e, int nrows) {
        super(nrows);
        factory = f;
        sel = (DSelectElement) e;
        if (sel.getMultiple())
            setMultipleMode(true);
        copyOptionsToView();
        checkAttributes();
        this.addItemListener(this);
        this.enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
    }

    /** Try to keep data in the view in sync with data in the element */
    private void copyOptionsToView() {
        int nsynced = 0; // Number of properly synchronized items
        int nview = getItemCount();
        DOptionElement opt = sel.firstDOption();
        // Walks rows and options together and stops at the first mismatch: view [a,b] against
        // options [a,b] ends with nsynced 2 and opt null, so nothing changes, while options [a,x]
        // stop at 1 and force a rebuild.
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
        if (nsynced == nview && opt == null)
            return;
        // Synchronization problems, rebuild list
        ignoreItemChange = true;
        // When the rows already match, the selection is left alone; a rebuild instead sets it from
        // each option's selected flag as rows are added.
        this.removeAll();
        int i = 0;
        opt = sel.firstDOption();
        while (opt != null) {
            this.add(opt.getTextOrEmptyString());
            if (opt.getSelected())
                this.select(i);
            opt = sel.nextDOption(opt);
            i++;
        }
        ignoreItemChange = false;
    }

    private void updateSelection() {
        ignoreItemChange = true;
        DOptionElement opt = sel.firstDOption();
        // Rows and options share indexes, so option i drives row i, and each row is explicitly
        // selected or deselected.
        for (int i = 0; opt != null; i++) {
            if (opt.getSelected())
                this.select(i);
            else
                this.deselect(i);
            opt = sel.nextDOption(opt);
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
        // For a java.awt.List the item is the row index as an Integer; the type check skips
        // anything else.
        Object src = ie.getItem();
        if (src instanceof Integer) {	// Play safe
            int idx = ((Integer) src).intValue();
            sel.setSelectedIndexByUser(idx);
        }
    }

    public void onElementAttrChange(DElement elt, DAttr a) {
        checkAttributes();
    }

    public void onOptionSelectionChange() {
        updateSelection();
    }

    public void onOptionAttrChange(DOptionElement opt, DAttr a) {
        // Options the element cannot find, or that lie beyond the current rows, are ignored.
        int idx = sel.getOptionIndex(opt);
        if (idx < 0 || idx >= getItemCount())
            return;
        // Set before the row is edited, so the resulting item events do not reach
        // setSelectedIndexByUser.
        ignoreItemChange = true;
        String itemtext = opt.getLabel();
        if (itemtext != null && !(getItem(idx).equals(itemtext))) {
            // replaceItem keeps the row at the same index but not its selection, which is taken
            // from the element again; the new text may change the preferred width, hence the reflow.
            this.replaceItem(itemtext, idx);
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
        // Runs the sync again once a box is attached, so rows match the options as they stand at
        // that point.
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
        // Lays out the list before moving it to the box's absolute position minus the offsets.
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
