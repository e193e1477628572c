/*
 * Hosts a DocPanel with optional scrollbars and acts as the layout engine's DocumentGui, turning
 * scroll, repaint and cursor requests from CSSLayout into changes on the panel. Scrolling comes
 * from three sources: the scrollbars through adjustmentValueChanged, callers of setScrollPosition,
 * and mouse drags. All three end in DocPanel.scroll, whose offset sx, sy is the one record of the
 * scroll position. Dragging with the scroll button pans the document. Dragging with the select
 * button extends a selection, and past the top or bottom edge it auto-scrolls on a timer through
 * DelayedScroll. The buttons, scroll step, timer interval and cursor changes come from system
 * properties read in the constructor.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSLayout;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DocumentGui;
import ice.pilots.html4.ScrollHandler;
import ice.pilots.html4.ThePilot;
import ice.util.Defs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

public class DocView extends JPanel implements DocumentGui,
                                               AdjustmentListener,
                                               MouseListener,
                                               MouseMotionListener {

    DDocument doc;
    CSSLayout cssLayout;
    JScrollBar vbar;
    JScrollBar hbar;
    DocPanel  docPanel;
    ThePilot  thePilot;
    Panel     heavyPanel; // heavyweight container for docPanel, used when "ice.pilots.html4.swing.heavy" is set
    int layoutWidth = 1;

    // scrolling and cursor control
    private int selectButton;   // -1==none, left==0, right==1
    /**
     * Defaults to 1, the right button; selectButton keeps its default of 0, the left button,
     * unless a property overrides it.
     */
    private int scrollButton = 1;   // -1==none, left==0, right==1
    /**
     * Last drag position for panning; -1 in the x field means no pan drag is in progress.
     */
    private int scrollMouseX = -1;
    private int scrollMouseY = -1;
    /**
     * Anchor of the current selection in view coordinates; -1 in the x field means no selection
     * drag is active.
     */
    private int selectMouseX = -1;
    private int selectMouseY = -1;
    private ScrollHandler scrollHandler;
    private boolean cursorChange = true;    // initially we allow cursor change
    private int scrollHeight = 14;          // pixels to scroll at a time
    private int scrollTimeout = 100;        // milli-sec between scrolling when selecting past document bounds
    /**
     * Last y seen by mouseDragged; a pending DelayedScroll compares against it to tell whether the
     * mouse has moved since it was scheduled.
     */
    private int lastDraggedY;
    /**
     * Time of the last auto-scroll step, used to keep steps at least scrollTimeout ms apart.
     */
    private long scrollTimestamp;

    DocView(TheFactory factory, ThePilot thePilot, CSSLayout cssLayout, int options) {
        this.thePilot = thePilot;
        this.doc = thePilot.getDocument();
        this.cssLayout = cssLayout;

        setLayout(new BorderLayout());
        setOpaque(true);

        docPanel = new DocPanel(factory, this);
        // When options equals 2 no scrollbars are made, and setScrollPosition clamps the target
        // itself.
        if (options != 2) {
            vbar = new JScrollBar(JScrollBar.VERTICAL);
            hbar = new JScrollBar(JScrollBar.HORIZONTAL);
        }

        docPanel.addMouseMotionListener(this);
        docPanel.addMouseListener(this);


        // In heavyweight mode the panel sits inside an AWT Panel, and repaint requests go to that
        // host instead of the DocPanel.
        if (Defs.sysPropertyBoolean("ice.pilots.html4.swing.heavy")) {
            heavyPanel = new HeavyPanel();
            heavyPanel.setLayout(new BorderLayout());
            add(heavyPanel, BorderLayout.CENTER);
            heavyPanel.add(docPanel);
        }
        else {
            add(docPanel, BorderLayout.CENTER);
        }

        if (vbar != null) {
            add(vbar, BorderLayout.EAST);
            add(hbar, BorderLayout.SOUTH);
            vbar.addAdjustmentListener(this);
            hbar.addAdjustmentListener(this);
        }
        // Registers this view so the layout can send it reflow, repaint and scroll requests.
        cssLayout.setDocumentGui(this);

        // grab scrolling params
        scrollHeight = Defs.sysPropertyInt("ice.pilots.html4.scrollHeight", scrollHeight);
        scrollTimeout = Defs.sysPropertyInt("ice.pilots.html4.scrollTimeout", scrollTimeout);
        cursorChange = Defs.sysPropertyBoolean("ice.pilots.html4.cssCursor", cursorChange);
        selectButton = getLeftRightProperty("ice.pilots.html4.selectButton", selectButton);
        scrollButton = getLeftRightProperty("ice.pilots.html4.scrollButton", scrollButton);
    }

    /**
     * Maps "left" to 0, "right" to 1 and "none" to -1; a missing or unknown value keeps def.
     */
    private static int getLeftRightProperty(String pname, int def) {
        String buttonName = Defs.sysProperty(pname);
        if (buttonName != null) {
            if (buttonName.equals("left"))
                return 0;
            else if (buttonName.equals("right"))
                return 1;
            else if (buttonName.equals("none"))
                return -1;
        }
        return def;
    }

    /**
     * Only reapplies box visibility; positions are left unchanged.
     */
    public void validateComponents() {
        int n = docPanel.getComponentCount();
        for (int i = 0; i < n; i++) {
            Component child = docPanel.getComponent(i);
            if (child != null && child instanceof JComponent && child instanceof Movable) {
                ((Movable) child).applyVisibility();
            }
        }
    }

    public boolean canScroll(int nsx, int nsy) {
            // Clamps local copies of the target to the range from 0 to content size minus view
            // size, then reports whether the result differs from the current offset. For content
            // 1200 wide in an 800-wide panel, nsx 500 clamps to 400; if sx is already 400 and nsy
            // is unchanged, the result is false.
            int maxX = cssLayout.getWidth() - docPanel.getSize().width;  // total max scroll width - viewing pane
            if (maxX < 0)
                maxX = 0;
            int maxY = cssLayout.getHeight() - docPanel.getSize().height;  // total max scroll height - viewing pane
            if (maxY < 0)
                maxY = 0;

            if (nsx < 0)
                nsx = 0;
            else if (nsx >= maxX)
                nsx = maxX;

            if (nsy < 0)
                nsy = 0;
            else if (nsy >= maxY)
                nsy = maxY;


            if (nsx == docPanel.sx && nsy == docPanel.sy) {
                // we are trying to scroll to the same place
                return false;
            }
            return true;
    }

    public void setScrollPosition(int nsx, int nsy) {
        if (vbar != null) {
            // The scrollbar model clamps setValue to its range, so scrolling uses the values it
            // kept. setValue may already have scrolled through adjustmentValueChanged, and in that
            // case canScroll makes this call a no-op.
            hbar.setValue(nsx);
            vbar.setValue(nsy);
            docPanel.scroll(hbar.getValue(), vbar.getValue());
        }
        else {
            // Without scrollbars, the same clamping as in canScroll is applied here before
            // scrolling.
            int maxX = cssLayout.getWidth() - docPanel.getSize().width;  // total max scroll width - viewing pane
            if (maxX < 0)
                maxX = 0;
            int maxY = cssLayout.getHeight() - docPanel.getSize().height;  // total max scroll height - viewing pane
            if (maxY < 0)
                maxY = 0;

            if (nsx < 0)
                nsx = 0;
            else if (nsx >= maxX)
                nsx = maxX;

            if (nsy < 0)
                nsy = 0;
            else if (nsy >= maxY)
                nsy = maxY;

            docPanel.scroll(nsx, nsy);
        }
    }

    public Point getScrollPosition(Point scrollPos) {
        scrollPos.x = docPanel.sx;
        scrollPos.y = docPanel.sy;

        return scrollPos;
    }

    public Dimension getViewDimension(Dimension viewDim) {
        Dimension size = docPanel.getSize();

        viewDim.width  = size.width;
        viewDim.height = size.height;

        return viewDim;
    }

    public Dimension getDocumentDimension(Dimension docDim) {
        docDim.width  = cssLayout.getWidth();
        docDim.height = cssLayout.getHeight();

        return docDim;
    }

    public boolean isVisibleOnScreen(int docX, int docY) {
        Point scrollPos = new Point();
        getScrollPosition(scrollPos);

        Dimension viewSize = new Dimension();
        getViewDimension(viewSize);

        // Bounds are inclusive, so a point exactly on the right or bottom edge of the view counts
        // as visible.
        if (docX >= scrollPos.x && docX <= scrollPos.x + viewSize.width &&
            docY >= scrollPos.y && docY <= scrollPos.y + viewSize.height) {
            return true;
        }

        return false;
    }

    public void setCursor(int cursorType) {
        // Changes the cursor only when cursor changes are allowed and the predefined cursor is not
        // already set.
        if (cursorChange) {
            Cursor cursor = Cursor.getPredefinedCursor(cursorType);
            if (cursor != null && cursor != docPanel.getCursor()) {
                docPanel.setCursor(cursor);
            }
        }
    }

    public void setCursorChangeable(boolean ok) {
        cursorChange = ok;
    }

    public void reqReflow() {
        // Revalidating the panel leads to its doLayout and so to a full reflow; nothing happens
        // while this view is hidden.
        if (isVisible()) {
            docPanel.revalidate();
            reqRepaint();
        }
    }

    public void reqRepaint() {
        if (heavyPanel != null) {
            heavyPanel.repaint();
        }
        else {
            docPanel.repaint();
        }
    }

    public void reqRepaint(int x, int y, int w, int h) {
        // convert from document coordinates to view coordinates
        x = x - docPanel.sx;
        // Rectangles arrive in document coordinates and are clipped to the view. With sy 100, y 80
        // and h 50, y becomes -20, so h shrinks to 30 and y to 0.
        y = y - docPanel.sy;

        Dimension size = docPanel.getSize();


        if (x < 0) {
            if (x + w < 0)
                return; // painting is to the left of the visible scroll plane
            w = w + x;
            x = 0;
        }

        if (y < 0) {
            if (y + h < 0)
                return; // painting is above the visible scroll plane
            h = h + y;
            y = 0;
        }

        if (x + w > size.width) {
            if (x > size.width)
                return; // painting is to the right of the visible scroll plane
            w = size.width - x;
        }
        if (y + h > size.height) {
            if (y > size.height)
                return; // painting is below the visible scroll plane
            h = size.height - y;
        }

        // A rectangle left with zero or negative size after clipping requests no repaint.
        if (w > 0 && h > 0) {
            if (heavyPanel != null) {
                heavyPanel.repaint(x, y, w, h);
            }
            else {
                docPanel.repaint(x, y, w, h);
            }
        }
    }

    public void reqClear() {
        // Drops all embedded components and resets the offset and the scrollbars to the origin for
        // a new document.
        docPanel.removeAll();
        docPanel.sy = 0;
        docPanel.sx = 0;
        docPanel.nsy = 0;
        docPanel.nsx = 0;
        if (vbar != null) {
            vbar.setValue(0);
            hbar.setValue(0);
        }
    }

    public void beginAutoLayout() {
        docPanel.max_auto_delay = 2;
        docPanel.auto_delay_counter = 2;
    }

    public void endAutoLayout() {
        docPanel.max_auto_delay = 0;
    }

    public void setAutoRepaint(boolean b) {
    }

    public boolean doesAutoRepaint() {
        return true;
    }

    public void adjustmentValueChanged(AdjustmentEvent ae) {
        // A change on either scrollbar scrolls to the current values of both bars.
        docPanel.scroll(hbar.getValue(), vbar.getValue());
    }

    public void mouseMoved(MouseEvent e) { }

    public void mouseDragged(MouseEvent e) {
        // y is recorded before the button checks so a pending DelayedScroll can see that the mouse
        // moved.
        lastDraggedY = e.getY();
        if (isButtonDown(scrollButton, e)) {
            // The first drag event only stores the position; later events pan by the distance
            // moved since the previous one.
            if (scrollMouseX >= 0) {
                int deltaX = scrollMouseX - e.getX();
                int deltaY = scrollMouseY - e.getY();
                // Only the axis with the larger movement scrolls. Going from (100,100) to (103,90)
                // gives deltaX -3 and deltaY 10, so only a 10-pixel vertical scroll happens and
                // the content moves with the mouse.
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    deltaY = 0;
                }
                else {
                    deltaX = 0;
                }
                setScrollPosition(docPanel.sx + deltaX, docPanel.sy + deltaY);
            }

            scrollMouseX = e.getX();
            scrollMouseY = e.getY();
        }
        else if (isButtonDown(selectButton, e)) {
            // The first select drag only sets the anchor. Later events extend the selection, with
            // a one-step scroll when the pointer is below or above the panel.
            if (selectMouseX >= 0) {
                int delta = 0;
                if (e.getY() > docPanel.getSize().height)
                    delta = scrollHeight;
                else if (e.getY() < 0)
                    delta = -scrollHeight;
                scrollAndSelect(delta, e.getX(), e.getY());
            }
            else {
                selectMouseX = e.getX();
                selectMouseY = e.getY();
            }
        }
    }

    // Used to "delay" auto scroll page when the select point goes beyond the top or bottom
    static class DelayedScroll implements Runnable {
        private final DocView owner;
        /**
         * dragY is the pointer y at scheduling time; it is compared with lastDraggedY when the
         * task runs.
         */
        private final int dragY;
        private final int selX;
        private final int delta;

        DelayedScroll(DocView owner, int selX, int dragY, int delta) {
            this.owner = owner;
            this.dragY = dragY;
            this.delta = delta;
            this.selX = selX;
        }

        public void run() {
            if (owner != null)
                owner.verifyScrollTime(this);
        }
    }

    // scroll up/down by delta if the timeout has passed, schedule a re-check, and update the selection
    private void scrollAndSelect(int delta, int x, int y) {
        // A non-zero delta means the pointer is outside the panel vertically.
        if (delta != 0) {
            long currentTimestamp = System.currentTimeMillis();
            // Steps are rate-limited: with the default 100 ms timeout, drag events arriving 30 ms
            // apart scroll at most once per 100 ms.
            if (currentTimestamp - scrollTimestamp > scrollTimeout) {
                int oldY = docPanel.sy;
                setScrollPosition(docPanel.sx, docPanel.sy + delta);
                scrollTimestamp = currentTimestamp;
                // The anchor is in view coordinates, so scrolling down 14 pixels moves it 14
                // pixels up to keep it on the same document content.
                selectMouseY -= docPanel.sy - oldY;     // shift the selection anchor by the scrolled amount
            }
            // A check is scheduled even when this step was skipped. Holding the pointer still
            // outside the panel therefore keeps scrolling until it moves or the button is
            // released.
            DelayedScroll updater = new DelayedScroll(this, x, y, delta);
            thePilot.runOnEventThreadLater(updater, scrollTimeout+10);
        }
        // The end point is offset by delta, so it lies one step beyond the edge in the scroll
        // direction.
        cssLayout.setSelection(selectMouseX, selectMouseY, x, y+delta, docPanel.sx, docPanel.sy);
    }

    private void verifyScrollTime(DelayedScroll update) {
        // Acts only while the selection drag is active (mouseReleased sets selectMouseX to -1) and
        // the mouse has not been dragged to a new y since scheduling.
        if (selectMouseX != -1 && update.dragY == lastDraggedY)
            scrollAndSelect(update.delta, update.selX, update.dragY);
    }

    public void mouseClicked(MouseEvent e) { }

    public void mousePressed(MouseEvent e) {
        // Takes focus on every press, before the button is checked.
        requestFocus();
        if (isButtonDown(selectButton, e))
            cssLayout.clearSelection();
    }

    public void mouseReleased(MouseEvent e) {
        scrollMouseX = -1;
        // Only the x fields mark the drags as ended; the y fields are overwritten when the next
        // drag starts.
        selectMouseX = -1;
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
        // Only panning stops on exit; a selection drag continues outside the panel so it can
        // auto-scroll.
        scrollMouseX = -1;
    }

    // left button (0) also matches when no modifiers are reported
    private boolean isButtonDown(int buttonNum, InputEvent event) {
        // -1 ("none") never matches, which turns that mouse action off.
        if (buttonNum < 0) return false;

        int modifiers = event.getModifiers();
        if (buttonNum == 0 && (modifiers == 0 || (modifiers & InputEvent.BUTTON1_MASK) != 0))
            return true;
        // Button 1 means the right button, tested with BUTTON3_MASK.
        if (buttonNum == 1 && (modifiers & InputEvent.BUTTON3_MASK) != 0)
            return true;

        return false;
    }
}
