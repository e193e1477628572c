/*
 * Builds the Swing side of the pilot. createDocView makes the DocView whose docPanel every
 * control, scroller and embedded container joins, so it must run before the other create methods.
 * Each painter is a Component and a Movable: after layout it sits at its box's absolute position
 * minus the scroll offset, and hides when its box is dead. Mouse events from the panel and the
 * controls become DOM UI events in panel coordinates, and a cancelled default consumes the AWT
 * event.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.DNode;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ScrollBox;
import ice.pilots.html4.ThePilot;
import ice.storm.ViewportLayoutManager;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Creates the Swing document view and the Swing form controls that exist (buttons and
 * checkboxes), keeps them under the document panel and turns their mouse events into DOM UI
 * events.
 */
public
class TheFactory extends ComponentFactory {

    DocView docView;

    // radio groups of the shown document, by form and name
    private Hashtable groups = new Hashtable();
    /**
     * The document the radio groups belong to. When the pilot shows another document the table is
     * emptied, so radios never join a group from an earlier page.
     */
    private DDocument groupsDoc;

    protected Component createDocView(ThePilot pilot, int mode) {
        docView = new DocView(this, pilot, cssLayout(), mode);
        // a press focuses the document panel, not the view around it (keys go to the panel)
        docView.setFocusable(false);
        return docView;
    }

    public ObjectPainter createFormControl(DElement element) {
        if (docView == null) return null;
        Component control = null;
        if (element.getLocalName().equalsIgnoreCase("input")) {
            String type = element.getAttribute("type");
            // A missing type counts as text, for which no control is made here, so null is
            // returned, as it is for any element that is not an input.
            if (type == null) type = "text";
            if (type.equalsIgnoreCase("button")
                || type.equalsIgnoreCase("submit")
                || type.equalsIgnoreCase("reset")) {
                control = new FormInputButton(this, element, type.toLowerCase());
            }
            else if (type.equalsIgnoreCase("checkbox")) {
                control = new FormInputCheckbox(this, element);
            }
            else if (type.equalsIgnoreCase("radio")) {
                FormInputCheckbox box = new FormInputCheckbox(this, element);
                String name = element.getAttribute("name");
                if (name != null) {
                    if (groupsDoc != docView.thePilot.getDDocument()) {
                        groups.clear();
                        groupsDoc = docView.thePilot.getDDocument();
                    }
                    // The key is a Vector of form and name; Vector equality and hashing compare
                    // elements, so the same form and name find the same ButtonGroup. Radios
                    // without a name get no group.
                    Vector key = new Vector();
                    key.addElement(((DInputElement) element).getDForm());
                    key.addElement(name);
                    ButtonGroup group = (ButtonGroup) groups.get(key);
                    if (group == null) {
                        group = new ButtonGroup();
                        groups.put(key, group);
                    }
                    group.add(box);
                }
                control = box;
            }
        }
        if (control != null)
            docView.docPanel.add(control);
        return (ObjectPainter) control;
    }

    public ObjectPainter createScroller() {
        Scroller scroller = new Scroller();
        // The scroller starts under the document panel; setBox later moves it under an enclosing
        // scroller's view if its box lies inside one.
        docView.docPanel.add(scroller);
        return scroller;
    }

    /**
     * The painter of a scroll box: Swing scroll bars round a view that paints the box's content
     * and holds the controls inside it at their content positions.
     */
    class Scroller extends JScrollPane implements ObjectPainter, Movable, ChangeListener {
        ObjectBox box;
        JPanel view = new JPanel(null) {
            { enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK); } // to the document, not the pane
            public void paintComponent(Graphics g) {
                // Fills the clip and draws the content at view coordinates; the JViewport has
                // already placed the view at the scroll offset.
                if (box != null) box.getScrollBox().paintScrollable(g);
            }
            protected void processEvent(AWTEvent e) {
                // The view's events go through onComponentEvent first, and reach Swing's own
                // handling only when it returns true.
                if (onComponentEvent(this, e)) super.processEvent(e);
            }
        };

        Scroller() {
            // Both bars always show, so the size that layoutScrollable gets does not depend on
            // whether the content overflows.
            super(VERTICAL_SCROLLBAR_ALWAYS, HORIZONTAL_SCROLLBAR_ALWAYS);
            setViewportView(view);
            getVerticalScrollBar().setUnitIncrement(20);
            getHorizontalScrollBar().setUnitIncrement(20);
            getViewport().addChangeListener(this);
        }

        // the scroll box's offset: the content point at its corner, inside the border
        public void stateChanged(ChangeEvent e) {
            Point p = getViewport().getViewPosition();
            // Example: view position (0, 120) with the viewport inset at (2, 2) gives a scroll
            // offset of (-2, 118).
            if (box != null) box.getScrollBox().setScrollPosition(p.x - getViewport().getX(), p.y - getViewport().getY());
        }

        // lays the content out at the size the bars leave, then places the controls in it
        public void doLayout() {
            // The pane lays itself out first, so the viewport has its size before the content is
            // flowed into it.
            super.doLayout();
            if (box == null) return;
            ScrollBox s = box.getScrollBox();
            Dimension d = getViewport().getExtentSize();
            s.layoutScrollable(d.width, d.height);
            // The content extent becomes the view's preferred size, and the viewport is laid out
            // again so the bars' ranges follow it.
            view.setPreferredSize(new Dimension(s.getScrollableWidth(), s.getScrollableHeight()));
            getViewport().doLayout();
            Component[] cs = view.getComponents();
            // Children of the view sit at content positions, so they are placed with a zero offset
            // and scroll along with the view.
            for (int i = 0; i < cs.length; i++) {
                if (cs[i] instanceof Movable) {
                    ((Movable) cs[i]).syncLocation(0, 0);
                    ((Movable) cs[i]).applyVisibility();
                }
            }
        }

        public void setBox(ObjectBox box) {
            this.box = box;
            // A new box may lie inside another scroller, so the component is moved to the right
            // parent first. revalidate then brings a doLayout that flows the content for this box.
            checkAwtTree(this, this);
            revalidate();
        }

        public ObjectBox getBox() {
            return box;
        }

        public int getPrefWidth() {
            return getPreferredSize().width;
        }

        public int getPrefHeight() {
            return getPreferredSize().height;
        }

        public void setPainterSize(int width, int height) {
            setSize(width, height);
        }

        /**
         * Swing paints the pane itself, so the layout's draw call has nothing to do.
         */
        public void draw(Graphics g) {
        }

        public void dispose() {
            // Removes it from whichever container holds it, the document panel or a scroller's
            // view.
            if (getParent() != null) getParent().remove(this);
        }

        public void onElementAttrChange(DElement element, DAttr attr) {
        }

        public void applyVisibility() {
            visible(this, box);
        }

        public void syncLocation(int sx, int sy) {
            place(this, box, sx, sy);
        }
    }

    public Container createEmbeddedContainer(EmbeddedObject element, Component component) {
        Embedded container = new Embedded(element);
        container.setLayout(new ViewportLayoutManager(element));
        container.setSize(element.getPrefWidth(), element.getPrefHeight());
        container.add(component);
        docView.docPanel.add(container);
        container.getParent().validate();
        return container;
    }

    /** Holder of an embedded viewport's component, moved with the document. */
    static class Embedded extends JPanel implements Movable {
        EmbeddedObject owner;

        Embedded(EmbeddedObject owner) {
            this.owner = owner;
        }

        public void setSize(int w, int h) {
            super.setSize(w, h);
            // Every resize validates at once, so the embedded component follows the container's
            // size without waiting for a later layout.
            validate();
        }

        public void applyVisibility() {
            visible(this, owner.getBox());
        }

        public void syncLocation(int sx, int sy) {
            place(this, owner.getBox(), sx, sy);
        }
    }

    // a Movable is shown while its box is visible
    static void visible(Component c, ObjectBox b) {
        // With no box yet, or a box replaced by a later layout, the component is hidden.
        c.setVisible(b != null && b.checkIfVisible());
    }

    // and placed at its box's document position less the scroll offset
    static void place(Component c, ObjectBox b, int sx, int sy) {
        if (b == null) return;
        Point p = new Point(0, 0);
        b.findAbsolutePosition(p);
        // Example: a box at document (200, 900) with the view scrolled to (0, 800) lands at (200,
        // 100) on the panel.
        c.setLocation(p.x - sx, p.y - sy);
    }

    // a component goes under the document panel, or the view of the scroller round its box
    protected void checkAwtTree(ObjectPainter painter, Component comp) {
        ObjectBox box = painter.getBox();
        if (box == null) return;
        ScrollBox sbox = box.getAncestorScrollBox();
        Container parent = docView.docPanel;
        if (sbox != null) {
            ObjectPainter sp = sbox.getObjectBox().getObjectPainter();
            // A scroll box whose painter is not a Scroller of this factory leaves the component
            // where it is.
            if (!(sp instanceof Scroller)) return;
            parent = ((Scroller) sp).view;
        }
        // Adding only on a change of parent avoids re-adding on every layout; Container.add also
        // takes the component out of its old parent.
        if (comp.getParent() != parent)
            parent.add(comp);
    }

    public String getMedia() {
        return "screen";
    }

    // the Swing view runs no thread of its own
    public void dispose() {
    }

    // mouse events of the panel and the controls, in document panel coordinates
    protected boolean onComponentMouseEvent(Component component, MouseEvent e) {
        // Clicks and other kinds leave id at -1 and return true, so Swing handles them as usual.
        // Drags and moves share one DOM id.
        int id = -1;
        switch (e.getID()) {
            case MouseEvent.MOUSE_DRAGGED:
            case MouseEvent.MOUSE_MOVED:
                id = 6; break;
            case MouseEvent.MOUSE_ENTERED:
                id = 5; break;
            case MouseEvent.MOUSE_EXITED:
                id = 7; break;
            case MouseEvent.MOUSE_PRESSED:
                // A press on the panel itself takes the keyboard focus; a press on a control
                // leaves the focus to the control.
                if (e.getSource() == docView.docPanel)
                    docView.docPanel.requestFocus();
                id = 3; break;
            case MouseEvent.MOUSE_RELEASED:
                id = 4; break;
        }
        if (id < 0) return true;
        int x = e.getX(), y = e.getY();
        // Adds each ancestor's offset up to the document panel. Example: a press at (5, 3) in a
        // control placed at (40, 60) on the panel gives (45, 63).
        for (Component c = e.getComponent(); c != null && c != docView.docPanel; c = c.getParent()) {
            x += c.getX();
            y += c.getY();
        }
        DOMUIEvent evt = createDomUIEvent(id);
        evt.setClientCoords(x, y, docView.docPanel.sx, docView.docPanel.sy);
        Component c = e.getComponent();
        // Screen coordinates are set only for a showing component, because getLocationOnScreen
        // throws for one that is not.
        if (c.isShowing()) {
            Point p = c.getLocationOnScreen();
            evt.setScreenCoords(p.x + e.getX(), p.y + e.getY());
        }
        uiEvent(evt, e);
        // A cancelled default consumes the AWT event and returns false, so the caller can keep the
        // event from the control.
        if (evt.isDefaultCancelled()) {
            e.consume();
            return false;
        }
        return true;
    }

    // no Swing text controls are made, so there is nothing to select
    protected void onNodeSelectCall(DNode node) {
    }

    protected void onNodeBlurEvent(DOMUIEvent e, DNode node) {
        ObjectPainter op = getNodePainter(node);
        if (op instanceof Component)
            ((Component) op).getParent().requestFocus();
    }

    protected void onNodeFocusEvent(DOMUIEvent e, DNode node) {
        ObjectPainter op = getNodePainter(node);
        if (op instanceof Component)
            ((Component) op).requestFocus();
    }
}
