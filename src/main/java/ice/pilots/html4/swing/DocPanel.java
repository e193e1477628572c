/*
 * Displays the laid-out document in a Swing panel that scrolls, and keeps embedded form components
 * positioned over it. The owning DocView supplies the CSSLayout and the scrollbars. doLayout
 * records the panel width and calls reflowImpl, which lays out the document, syncs the scrollbar
 * ranges and then repositions the children. The scroll offset sx, sy is shared with DocView, which
 * reads it to convert coordinates and changes it through scroll or resets it directly. Painting
 * shifts the graphics by that offset so the layout paints in document coordinates, and input
 * events are offered to the factory before normal Swing dispatch.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSLayout;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

class DocPanel extends JPanel {
    private TheFactory factory;
    DocView docView;

    /**
     * Current scroll offset in document pixels; each child is placed at its document position
     * minus this offset.
     */
    int sx;
    int sy;
    /**
     * Requested scroll target; scroll copies it into sx, sy, and reflowImpl does the same when it
     * clamps the offset.
     */
    int nsx, nsy;
    int auto_delay_counter;
    int max_auto_delay = 2;

    DocPanel(TheFactory factory, DocView docView) {
        super();
        this.factory = factory;
        this.docView = docView;
        // Enables focus, key and mouse events so processEvent receives them even when no listener
        // of that type is registered.
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
        // With no layout manager, children are placed by hand in scrollLightweightChildren.
        setLayout(null);
    }

    public boolean isFocusTraversable() {
        return true;
    }
    public boolean isManagingFocus() {
        return true;
    }


    /**
     * Moves each Movable child to its box's document position minus the offset and shows or hides
     * it as its box says. Any other Swing child is just made visible, and non-Swing children are
     * left alone.
     */
    void scrollLightweightChildren() {
        int n = getComponentCount();
        for (int i = 0; i < n; i++) {
            Component child = getComponent(i);
            if (child != null) {
                if (child instanceof JComponent) {
                    if (child instanceof Movable) {
                        Movable movable = (Movable) child;
                        movable.syncLocation(sx, sy);
                        movable.applyVisibility();
                    }
                    else {
                        if (!child.isVisible()) {
                            child.setVisible(true);
                        }
                    }
                }
            }
        }
    }

    public void doLayout() {
        docView.layoutWidth = getSize().width;
        reflowImpl(docView.layoutWidth);
    }

    void scroll(int nsx, int nsy) {
        // canScroll returns false when the clamped target equals the current offset, so repeated
        // calls for the same spot do no work.
        if (!docView.canScroll(nsx, nsy)) {
            return;
        }
        this.nsx = nsx;
        this.nsy = nsy;
        sx = this.nsx;
        sy = this.nsy;

        // With a heavyweight host, the children are moved and the host is painted through update
        // on a later event-queue turn; otherwise an ordinary repaint is requested.
        if (docView.heavyPanel != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    scrollLightweightChildren();
                    Graphics g = docView.heavyPanel.getGraphics();
                    try {
                        docView.heavyPanel.update(g);
                    }
                    finally {
                        g.dispose();
                    }
                }
            });
        }
        else {
            scrollLightweightChildren();
            repaint();
        }
    }

    void reflowImpl(int layoutWidth) {
        CSSLayout cssLayout = docView.cssLayout;

        // Layout must run first, because the scrollbar ranges below read the new content height
        // and width.
        cssLayout.layout(layoutWidth, getSize().height);


        JScrollBar vbar = docView.vbar;
        JScrollBar hbar = docView.hbar;

        // vbar and hbar are created together, so a non-null vbar means hbar exists too.
        if (vbar != null && isVisible()) {
            boolean needValidate = false;

            int y = vbar.getValue();

            int cssHeight = cssLayout.getHeight();

            int height = getSize().height;

            // The visible extent never exceeds the content, so a document shorter than the panel
            // gets an extent equal to its own height.
            int scrollHeight = height;
            if (scrollHeight >= cssHeight)
                scrollHeight = cssHeight;

            int maxY = cssHeight;

            // Pulls the offset back when the view would run past the end. With content 1000 tall,
            // a 400-pixel panel and value 700, y becomes 600. With content 300 tall in a 400-pixel
            // panel, the extent is 300 and y becomes 0.
            if (y + scrollHeight >= maxY) {
                y = maxY - scrollHeight;
                nsy = y;
                sy = nsy;
            }

            vbar.setValues(y, scrollHeight, 0, maxY);
            vbar.setBlockIncrement(scrollHeight);
            vbar.setUnitIncrement(20);


            int x = hbar.getValue();

            int cssWidth = cssLayout.getWidth();

            int width = getSize().width;

            int scrollWidth = width;
            if (scrollWidth >= cssWidth)
                scrollWidth = cssWidth;

            int maxX = cssWidth;

            if (x + scrollWidth >= maxX) {
                x = maxX - scrollWidth;
                nsx = x;
                sx = nsx;
            }

            hbar.setValues(x, scrollWidth, 0, maxX);
            hbar.setBlockIncrement(scrollWidth);
            hbar.setUnitIncrement(20);


            // only change scrollbar visibility (and revalidate) when it actually needs to change
            if (cssHeight <= scrollHeight) {
                if (vbar.isVisible()) {
                    vbar.setVisible(false);
                    needValidate = true;
                }
            }
            else {
                if (vbar.isVisible() == false) {
                    vbar.setVisible(true);
                    needValidate = true;
                }
            }

            if (cssWidth <= scrollWidth) {
                if (hbar.isVisible()) {
                    hbar.setVisible(false);
                    needValidate = true;
                }
            }
            else {
                if (hbar.isVisible() == false) {
                    hbar.setVisible(true);
                    needValidate = true;
                }
            }

            if (needValidate) {
                // Revalidation is deferred to a later event so it does not re-enter the layout
                // pass that is running now.
                SwingUtilities.invokeLater(
                    new Runnable() {
                    public void run () {
                        revalidate();
                    }
                }
                );
            }

        }

        cssLayout.postLayout();

        // Children are repositioned last, after postLayout, so they use the final box positions
        // and the clamped offset.
        scrollLightweightChildren();
    }

    public void paintComponent(Graphics g) {
        Rectangle r = g.getClipBounds();
        // A null clip means the whole panel is to be painted.
        if (r == null) {
            g.setClip(0, 0, getSize().width, getSize().height);
            r = g.getClipBounds();
        }

        paintInto(g, r);
    }

    private void paintInto(Graphics g, Rectangle r) {
        g.setColor(Color.white);
        g.fillRect(r.x, r.y, r.width, r.height);

        CSSLayout cssLayout = docView.cssLayout;


        g.translate(-sx, -sy);
        // After the shift, the clip moves by the same offset so it still covers the same screen
        // area, now in document coordinates.
        g.setClip(r.x + sx, r.y + sy, r.width, r.height);
        cssLayout.paint(g);


        g.translate(sx, sy);
        // Fixed content is painted after the shift is undone, so it stays in place while the
        // document scrolls.
        cssLayout.paintFixed(g);

        g.setColor(Color.blue);
        int x = docView.layoutWidth;
        int h = getSize().height;
        g.drawLine(x, 0, x, h);
    }

    protected void processEvent(AWTEvent e) {
        // The factory may swallow the event; only accepted events reach Swing's normal dispatch
        // and listeners.
        boolean acceptEvent = factory.onComponentEvent(this, e);
        if (acceptEvent) {
            super.processEvent(e);
        }
    }
}
