/*
 * Shows a laid-out HTML document in an AWT panel with optional scrollbars, and turns mouse drags
 * into scrolling or text selection. DocView answers the layout engine's GUI requests (scroll,
 * repaint, reflow, cursor) by forwarding them to its inner DocPanel. DocPanel holds the painted
 * scroll origin (sx, sy) and the requested one (nsx, nsy). A daemon thread in DocPanel polls
 * request flags, posts reflow events that lay out at layoutWidth and resize the scrollbars, and
 * shows child components again once scrolling settles. Painting goes through an offscreen image;
 * when only one axis moved, visible pixels are shifted with copyArea and only the exposed strip is
 * repainted.
 */
package ice.pilots.html4.awt;

import com.mathworks.mwt.MWScrollLayout;
import com.mathworks.mwt.MWScrollbar;

import ice.pilots.html4.CSSLayout;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DocumentGui;
import ice.pilots.html4.ScrollHandler;
import ice.pilots.html4.ThePilot;
import ice.storm.QueueEvent;
import ice.util.Defs;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Primary viewport of the Ice browser
 */
class DocView extends Panel
	implements DocumentGui, AdjustmentListener, MouseListener, MouseMotionListener {
    TheFactory factory;
    CSSLayout cssLayout;
    DDocument doc;
    MWScrollbar vbar, hbar;
    DocPanel docPanel;
    ThePilot thePilot;
    /**
     * Width handed to each reflow event; doLayout copies the panel width here unless a drag is in
     * progress.
     */
    int layoutWidth= 1;
    // 0 = left button, 1 = right button, -1 = none
    private int selectButton;
    private int scrollButton= 1; //default to rightmouse
    /**
     * A value of -1 means no drag anchor; the first drag event sets the anchor and mouse release
     * clears it.
     */
    private int scrollMouseX= -1, scrollMouseY= -1, selectMouseX= -1, selectMouseY= -1;
    private boolean pjavaMode= false;
    private boolean cursorChange= true;
    /**
     * Pixels scrolled per auto-scroll step when a selection drag leaves the panel vertically.
     */
    private int scrollHeight;
    /**
     * Minimum milliseconds between auto-scroll steps.
     */
    private int scrollTimeout;
    /**
     * Compared by ScrollTimer to tell whether the mouse moved since the timer was scheduled.
     */
    private int lastDraggedY;
    private long scrollTimestamp;
    private ScrollHandler scrollHandler;

    /**
     * Set if Ice is to attempt focus reclamation after mouse scrolling
     * or scrollbar scrolling.
     * By default this is FALSE. If set using property:<br>
     * <code>ice.pilots.html4.awt.reclaimFocus=true</code>
     * then the browser will transfer the focus back to itself.
     */
    boolean reclaimFocusOnScroll= false;

    DocView(TheFactory factory, ThePilot thePilot, CSSLayout cssLayout, int mode) {
	this.factory= factory;
	this.thePilot= thePilot;
	this.doc= thePilot.getDocument();
	this.cssLayout= cssLayout;
	setLayout(new MWScrollLayout());
	
	docPanel= new DocPanel(this);
	docPanel.setFocusTraversalKeysEnabled(false);
	// Defaults are 14 pixels per step and 100 ms between steps.
	scrollHeight= Defs.sysPropertyInt("ice.pilots.html4.scrollHeight",14);
	scrollTimeout= Defs.sysPropertyInt("ice.pilots.html4.scrollTimeout",100);

	pjavaMode= Defs.sysPropertyBoolean("ice.browser.pjava");
	cursorChange= !Defs.sysPropertyBoolean("ice.pilots.html4.cssCursor");
	String pSelect= Defs.sysProperty("ice.pilots.html4.selectButton");
	// Unrecognised values leave the default, which is 0 (left) for selection.
	if (pSelect != null) {
	    if (pSelect.equals("left")) 
		selectButton= 0;
	    else if (pSelect.equals("right"))
		selectButton= 1;
	    else if (pSelect.equals("none"))
		selectButton= -1;
	}

	String pScroll= Defs.sysProperty("ice.pilots.html4.scrollButton");
	if (pScroll != null) {
	    if (pScroll.equals("left")) 
		scrollButton= 0;
	    else if (pScroll.equals("right"))
		scrollButton= 1;
	    else if (pScroll.equals("none"))
		scrollButton= -1;
	}

	reclaimFocusOnScroll= Defs.sysPropertyBoolean("ice.pilots.html4.awt.reclaimFocus");

	// Both bars are created together or both stay null, so the rest of the class tests only vbar.
	if (!pjavaMode && mode != 2) {
	    vbar= new MWScrollbar(0);
	    hbar= new MWScrollbar(1);
	}

	docPanel.addMouseMotionListener(this);
	docPanel.addMouseListener(this);

	add(docPanel, "Center");
	if (vbar != null) {
	    add(vbar, "Vertical");
	    add(hbar, "Horizontal");
	    vbar.addAdjustmentListener(this);
	    hbar.addAdjustmentListener(this);
	}

	// Registered last so the layout only calls back into a fully built view.
	cssLayout.setDocumentGui(this);

    }

    /**
     * Clears the thread's run flag; the polling loop ends at its next check, after at most one 100
     * ms sleep.
     */
    void dispose() {
	docPanel.reqThreadStop();
    }

    public boolean isFocusTraversable() { return false; }

    public Point getScrollPosition(Point p) {
	if (docPanel != null) {
	    p.x= docPanel.sx;
	    p.y= docPanel.sy;
	}
	return p;
    }

    public Dimension getViewDimension(Dimension d) {
	if (docPanel != null) {
	    Dimension size= docPanel.getSize();
	    d.width= size.width;
	    d.height= size.height;
	}
	return d;
    }

    public Dimension getDocumentDimension(Dimension d) {
	d.width= cssLayout.getWidth();
	d.height= cssLayout.getHeight();
	return d;
    }

    /**
     * Clamps the target to 0..(document size minus view size) on each axis and reports whether it
     * differs from the painted origin. Example: document height 1000, view 400 gives a limit of
     * 600; y=700 clamps to 600, so if sy is already 600 and x is unchanged, the answer is false.
     */
    public boolean canScroll(int x, int y) {
	int mx= cssLayout.getWidth() - docPanel.getSize().width;
	if (mx < 0) mx= 0;
	int my= cssLayout.getHeight() - docPanel.getSize().height;
	if (my < 0) my= 0;
	if (x < 0) x= 0;
	else if (x >= mx) x= mx;

	if (y < 0) y= 0;
	else if (y >= my) y= my;
	if (x == docPanel.sx && y == docPanel.sy) return false;
	return true;
    }

    /**
     * With scrollbars, the bars clamp the values to their range and the panel scrolls to what they
     * hold; without bars, the same clamping as canScroll is done here.
     */
    public void setScrollPosition(int x, int y) {
	if (!canScroll(x, y)) return;
	if (vbar != null) {
	    hbar.setValue(x);
	    vbar.setValue(y);
	    docPanel.scroll(hbar.getValue(), vbar.getValue());

	} else {
	    int mx= cssLayout.getWidth() - docPanel.getSize().width;
	    if (mx < 0) mx= 0;
	    int my= cssLayout.getHeight() - docPanel.getSize().height;
	    if (my < 0) my= 0;
	    if (x < 0) x= 0;
	    else if (x >= mx) x= mx;

	    if (y < 0) y= 0;
	    else if (y >= my) y= my;
	    docPanel.scroll(x, y);
	}
    }

    /**
     * Both edges of the view count as visible.
     */
    public boolean isVisibleOnScreen(int x, int y) {
	Point p= new Point();
	getScrollPosition(p);
	Dimension d= new Dimension();
	getViewDimension(d);
	if (x >= p.x && x <= p.x + d.width
	    && y >= p.y && y <= p.y + d.height) 
	    return true;
	return false;
    }

    /**
     * Takes a predefined AWT cursor type and sets it only when it differs from the current one.
     */
    public void setCursor(int _cursor) {
	if (!cursorChange) return;
	Cursor cursor= Cursor.getPredefinedCursor(_cursor);
	if (cursor != null) {
	    if (cursor != docPanel.getCursor())
		docPanel.setCursor(cursor);
	}
    }

    public void setCursorChangeable(boolean cursorChange) {
	this.cursorChange= cursorChange;
    }

    /**
     * Only raises a flag; the polling thread posts the actual reflow.
     */
    public void reqReflow() {
	docPanel.reflow_req= true;
    }

    public void reqRepaint() {
	docPanel.repaint();
    }

    /**
     * Queue up a partial repaint.
     */
    public void reqRepaint(int x, int y, int w, int h) {
	x-= docPanel.sx;
	y-= docPanel.sy;
	Dimension size= docPanel.getSize();
	if (x < 0) {
	    if (x + w < 0) return;
	    w+= x;
	    x= 0;
	}
	if (y < 0) {
	    if (y + h < 0) return;
	    h+= y;
	    y= 0;
	}
	if (x + w > size.width) {
	    if (x > size.width) return;
	    w= size.width - x;
	}
	if (y + h > size.height) {
	    if (y > size.height) return;
	    h= size.height - y;
	}
	if (w <= 0 || h <= 0) return;
	docPanel.repaint(x, y, w, h);
    }

    /**
     * Resets both the painted and the requested origin so the next paint does not shift old
     * pixels.
     */
    public void reqClear() {
	docPanel.removeAll();
	docPanel.sy= docPanel.sx= 0;
	docPanel.nsy= docPanel.nsx= 0;
	if (vbar != null) {
	    vbar.setValue(0);
	    hbar.setValue(0);
	}
    }

    /**
     * The first checkAutoLayout runs after two idle ticks (about 200 ms); each later check doubles
     * the interval: 4, 8, 16 ticks.
     */
    public void beginAutoLayout() {
	docPanel.max_auto_delay= 2;
	docPanel.auto_delay_counter= 2;
    }

    /**
     * A countdown already running still fires once more; after that the interval stays zero and
     * checks stop.
     */
    public void endAutoLayout() {
	docPanel.max_auto_delay= 0;
    }

    public void setAutoRepaint(boolean autoRepaint) {}
    public boolean doesAutoRepaint() { return true; }

    /**
     * Scrollbar moves only request the new origin; paint applies it.
     */
    public void adjustmentValueChanged(AdjustmentEvent e) {
	docPanel.scroll(hbar.getValue(), vbar.getValue());
    }

    public void mouseMoved(MouseEvent e) {}

    /**
     * A scroll-button drag moves the view opposite to the mouse along the dominant axis only.
     * Example: last point (100,100), now (95,80): dx=5, dy=20, so dx is dropped and the view
     * scrolls down 20. A select-button drag sets the anchor on its first event and then extends
     * the selection, auto-scrolling when the pointer is above or below the panel.
     */
    public void mouseDragged(MouseEvent e) {
	lastDraggedY= e.getY();
	if (isButtonDown(scrollButton, e)) {
	    if (scrollMouseX >= 0) {
		int dx= scrollMouseX - e.getX();
		int dy= scrollMouseY - e.getY();
		if (Math.abs(dx) > Math.abs(dy)) dy= 0; else dx= 0;
		setScrollPosition(docPanel.sx + dx, docPanel.sy + dy);
	    }
	    scrollMouseX= e.getX();
	    scrollMouseY= e.getY();
	} else if (isButtonDown(selectButton, e)) {
	    if (selectMouseX >= 0) {
		int scroll= 0;
		if (e.getY() > docPanel.getSize().height)
		    scroll= scrollHeight;
		else if (e.getY() < 0)
		    scroll= -scrollHeight;
		scrollAndSelect(scroll, e.getX(), e.getY());
	    } else {
		selectMouseX= e.getX();
		selectMouseY= e.getY();
	    }
	}
    }

    /**
     * Snapshot of one auto-scroll step, replayed later on the event thread.
     */
    private static class ScrollTimer implements Runnable {
	private final DocView owner;
	private final int dragY;
	private final int selX;
	private final int scr;
	ScrollTimer(DocView owner, int selX, int dragY, int scr) {
	    this.owner= owner;
	    this.dragY= dragY;
	    this.scr= scr;
	    this.selX= selX;
	}
	public void run() {
	    if (owner != null) 
		owner.verifyScrollTime(this);
	}
    }

    /**
     * Scrolls at most once per scrollTimeout and then schedules a timer a little later than that,
     * so scrolling continues while the pointer is held still outside the panel. The selection end
     * uses dragY + scroll, reaching just past the edge in the scrolling direction.
     */
    private void scrollAndSelect(int scroll, int selX, int dragY) {
	if (scroll != 0) {
	    long nowTimestamp= System.currentTimeMillis();
	    if (nowTimestamp - scrollTimestamp > scrollTimeout) {
		int oldY= docPanel.nsy;
		setScrollPosition(docPanel.sx, docPanel.sy + scroll);
		scrollTimestamp= nowTimestamp;
		// Moves the anchor by the amount scrolled so the selection start stays on the same
		// document point.
		selectMouseY-= docPanel.nsy - oldY;
	    }
	    ScrollTimer timer= new ScrollTimer(this, selX, dragY, scroll);
	    thePilot.runOnEventThreadLater(timer, scrollTimeout + 10);
	}
	cssLayout.setSelection(selectMouseX, selectMouseY, selX, dragY + scroll, 
			       docPanel.sx, docPanel.sy);
    }

    /**
     * Repeats the step only if a selection drag is still active and no newer drag event changed
     * the vertical position; a newer event schedules its own timer.
     */
    void verifyScrollTime(ScrollTimer timer) {
	if (selectMouseX != -1 && timer.dragY == lastDraggedY)
	    scrollAndSelect(timer.scr, timer.selX, timer.dragY);
    }

    public void mouseClicked(MouseEvent e) {}
    public void mousePressed(MouseEvent e) {
	docPanel.requestFocus();
	// Pressing the select button starts a new selection.
	if (isButtonDown(selectButton, e))
	    cssLayout.clearSelection();
    }
    /**
     * Clears both anchors so the next drag starts fresh.
     */
    public void mouseReleased(MouseEvent e) {
	docPanel.mouse_dragged= false;
	scrollMouseX= -1;
	selectMouseX= -1;
    }
    public void mouseEntered(MouseEvent e) {}
    /**
     * Only the scroll anchor is cleared; a selection drag keeps going outside the panel so
     * auto-scroll works.
     */
    public void mouseExited(MouseEvent e) {
	docPanel.mouse_dragged= false;
	scrollMouseX= -1;
    }

    /**
     * Left (0) also matches when no modifier is set; right (1) matches button 3; -1 never matches.
     */
    private boolean isButtonDown(int button, InputEvent e) {
	if (button < 0) return false;
	int mod= e.getModifiers();
	if (button == 0) {
	    if (mod == 0 || (mod & MouseEvent.BUTTON1_MASK) != 0)
		return true;
	}
	else if (button == 1) {
	    if ((mod & MouseEvent.BUTTON3_MASK) !=0) return true;
	}
	return false;
    }

    public void validateComponents() {
	docPanel.showChildren();
    }

    /**
     * Panel that paints the document through an offscreen buffer.
     * While scrolling, the child components are hidden and shown again
     * once no further scrolling happened for a short delay.
     */
    static class DocPanel extends Panel
	implements Runnable {

	private DocView docView;
	/**
	 * sx, sy is the origin last painted; nsx, nsy the requested origin, copied into sx, sy by
	 * paint.
	 */
	int sx, sy, nsx, nsy;
	private Image offscreenBuffer;
	/**
	 * Idle ticks left before hidden children are shown again.
	 */
	private int delay_counter;

	/**
	 * Runs on the event queue: lays out at the requested width and the panel height, and ignores
	 * layout exceptions so the scrollbars and repaint still happen.
	 */
	private static class ReflowQueueEvent extends QueueEvent {
	    public ReflowQueueEvent(DocPanel panel, int reqWidth) {
		this.panel= panel;
		this.reqWidth= reqWidth;
	    }

	    public void dispatch() {
		CSSLayout cssLayout= panel.docView.cssLayout;
		try {
		    cssLayout.layout(reqWidth, panel.getSize().height);
		} catch (Exception e) {}

		MWScrollbar vbar= panel.docView.vbar;
		MWScrollbar hbar= panel.docView.hbar;
		if (vbar != null && panel.isVisible()) {
		    int height= panel.getSize().height;
		    int max= cssLayout.getHeight() - height;
		    if (max < 0) max= 0;
		    // Each bar's range is the document size minus the view size; a bar is hidden when that
		    // is zero, and a visibility change asks the polling thread to validate the parent
		    // again.
		    if (vbar.getVisibleAmount() != height || 
			vbar.getMaximum() != max || vbar.getValue() != 0) {
			vbar.setValues(vbar.getValue(), height, 0, max);
			vbar.setBlockIncrement(Math.max(1, height - 1));
			vbar.setUnitIncrement(20);
			if (max == 0) {
			    if (vbar.isVisible()) {
				vbar.setVisible(false);
				panel.validate_req= true;
			    }
			} else {
			    if (!vbar.isVisible()) {
				vbar.setVisible(true);
				panel.validate_req= true;
			    }
			}
		    }

		    int width= panel.getSize().width;
		    max= cssLayout.getWidth() - width;
		    if (max < 0) max= 0;
		    if (hbar.getVisibleAmount() != width || 
			hbar.getMaximum() != max || hbar.getValue() != 0) {
			hbar.setValues(hbar.getValue(), width, 0, max);
			hbar.setBlockIncrement(Math.max(1, width - 1));
			hbar.setUnitIncrement(20);
			if (max == 0) { 
			    if (hbar.isVisible()) {
				hbar.setVisible(false);
				panel.validate_req= true;
			    }
			} else {
			    if (!hbar.isVisible()) {
				hbar.setVisible(true);
				panel.validate_req= true;
			    }
			}
		    }
		}
		cssLayout.postLayout();
		panel.showChildren();
		panel.repaint();
	    }
	    private DocPanel panel;
	    private int reqWidth;
	}

	boolean reflow_req= false;
	private boolean clear_req= false;
	boolean validate_req= false;
	/**
	 * The run loop exits once this no longer names the running thread.
	 */
	private Thread thread;
	private boolean threadActive= false;
	private boolean childrenHidden= false;
	boolean mouse_dragged= false;
	int auto_delay_counter;
	int max_auto_delay= 2;

	DocPanel(DocView docView) {
	    this.docView= docView;
	    enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK |
			 AWTEvent.MOUSE_EVENT_MASK |
			 AWTEvent.KEY_EVENT_MASK |
			 AWTEvent.FOCUS_EVENT_MASK);
	    setLayout(null);
	}

	void reqThreadStop() {
	    threadActive= false;
	    thread= null;
	}

	public boolean isFocusTraversable() { return true; }

	/**
	 * Children start hidden; showChildren positions them and decides visibility.
	 */
	public Component add(Component comp) {
	    comp.setVisible(false);
	    super.add(comp);
	    return comp;
	}

	/**
	 * Each addNotify starts a new polling thread; removeNotify stops it, and a thread that is no
	 * longer the panel's own ends.
	 */
	public void addNotify() {
	    super.addNotify();
	    thread= new Thread(this, "html4-awt");
	    thread.setDaemon(true);
	    threadActive= true; 
	    thread.start();
	}
	    
	/**
	 * Stops the polling thread and frees the offscreen image.
	 */
	public void removeNotify() {
	    reqThreadStop();
	    super.removeNotify();
	    if (offscreenBuffer != null) {
		offscreenBuffer.flush();
		offscreenBuffer= null;
	    }
	}

	/**
	 * Handles clear, then validate, then reflow; validating the parent may lay the panel out and
	 * set reflow_req again. It sleeps about 100 ms only when no request is pending, and those
	 * ticks drive both countdowns.
	 */
	public void run() {
	    while (threadActive && thread == Thread.currentThread()) {
		if (clear_req) {
		    removeAll();
		    clear_req= false;
		}
		if (validate_req) {
		    validate_req= false;
		    reflow_req= false;
		    getParent().validate();
		}
		if (reflow_req && isVisible()) {
		    reflow_req= false; 
		    QueueEvent.postQueueEvent(new ReflowQueueEvent(this, docView.layoutWidth));
		}
		if (!reflow_req && !validate_req && !clear_req) {
		    try { Thread.sleep(100); } catch (InterruptedException e) {}
		    if (delay_counter > 0) {
			--delay_counter;
			if (delay_counter == 0) {
			    showChildren();
			}
		    }
		    if (auto_delay_counter > 0) {
			--auto_delay_counter;
			if (auto_delay_counter == 0) {
			    docView.cssLayout.checkAutoLayout();
			    max_auto_delay= max_auto_delay*2;
			    auto_delay_counter= max_auto_delay;
			}
		    }
		}
	    }
	}

	/**
	 * Each call restarts the three-tick countdown, so children stay hidden until scrolling pauses
	 * for about 300 ms.
	 */
	private void hideChildren() {
	    delay_counter= 3;
	    synchronized(getTreeLock()) {
		if (!childrenHidden) {
		    childrenHidden= true;
		    int size= getComponentCount();
		    for (int ix= 0; ix < size; ix++) {
			Component c= getComponent(ix);
			if (c.isVisible()) {
			    c.setVisible(false);
			}
		    }
		}
	    }
	}

	/**
	 * Only Movable children are moved to the current origin and made visible again; other children
	 * are left as they are.
	 */
	void showChildren() {
	    Movable next;
	    synchronized(getTreeLock()) {
		childrenHidden= false;
		int size= getComponentCount();
		for (int ix= 0; ix < size; ix++) {
		    Component c= getComponent(ix);
		    if (c instanceof Movable) {
			next= (Movable)c;
			next.syncLocation(sx, sy);
			next.applyVisibility();
		    }
		}
	    }
	    if (docView.reclaimFocusOnScroll) {
		if (!(docView.cssLayout.getFocusManager().requestFocus()))
		    requestFocus();
	    }
	}

	/**
	 * Drops the offscreen image on a size change; the next paint creates one at the new size.
	 */
	public void doLayout() {
	    Dimension size= getSize();
	    int width= size.width;
	    int height= size.height;
	    if (offscreenBuffer != null) {
		if (offscreenBuffer.getWidth(null) != width ||
		    offscreenBuffer.getHeight(null) != height) {
		    offscreenBuffer.flush();
		    offscreenBuffer= null;
		}
	    }

	    if (!mouse_dragged)
		docView.layoutWidth= width;
	    docView.reqReflow();
	}

	/**
	 * Records the target origin and hides children; paint applies the shift.
	 */
	void scroll(int newX, int newY) {
	    if (docView.canScroll(newX, newY)) {
		nsx= newX;
		nsy= newY;
		hideChildren();
		repaint();
	    }
	}

	/**
	 * Paints directly without clearing the background first, since the whole clip is drawn from
	 * the offscreen image.
	 */
	public void update(Graphics g) {
	    paint(g);
	}

	/**
	 * When there are no fixed boxes, at most one axis moved and the clip covers the whole panel,
	 * old pixels are shifted on screen and the clip is cut to the exposed strip. Example: height
	 * 400, sy=100, nsy=60: rows 0..360 move down 40 and only the top 40 rows are repainted.
	 * Otherwise the origin jumps and the whole clip is repainted.
	 */
	public void paint(Graphics gg) {
	    if (gg == null) return;

	    Rectangle requestedClipRect= gg.getClipBounds();
	    Dimension size= getSize();

	    if (requestedClipRect != null) {
		if (requestedClipRect.x >= size.width) return;
		if (requestedClipRect.y >= size.height) return;
		if (requestedClipRect.x + requestedClipRect.width < 0) return;
		if (requestedClipRect.y + requestedClipRect.height < 0) return;
	    }

	    if (offscreenBuffer == null) {
		try {
		    offscreenBuffer= createImage(size.width, size.height);
		} catch (Exception e) {
		    return;
		}
	    }

	    Graphics g= offscreenBuffer.getGraphics();
	    if (g == null) {
		if (offscreenBuffer != null)
		    offscreenBuffer.flush();
		offscreenBuffer= null;
		return;
	    }

	    if (!docView.cssLayout.containsFixedBoxes()
		&& (nsx == sx || nsy == sy)) {
		if (requestedClipRect == null
		    || (requestedClipRect.width == size.width
			&& requestedClipRect.height == size.height)) {

		    if (nsy < sy) {
			if (sy - nsy < size.height) {
			    gg.copyArea(0, 0, size.width, size.height - (sy - nsy), 0, sy - nsy);
			    gg.setClip(0, 0, size.width, sy - nsy);
			}
		    } else if (nsy > sy) {
			if (sy > 0 && nsy - sy < size.height) {
			    gg.copyArea(0, nsy - sy, size.width, size.height - (nsy - sy), 0, sy - nsy);
			    gg.setClip(0, size.height - (nsy - sy), size.width, nsy - sy);
			}
		    } else if (nsx < sx) {
			if (sx - nsx < size.width) {
			    gg.copyArea(0, 0, size.width - (sx - nsx), size.height, sx - nsx, 0);
			    gg.setClip(0, 0, sx - nsx, size.height);
			}
		    } else if (nsx > sx) {
			if (nsx - sx < size.width) {
			    gg.copyArea(nsx - sx, 0, size.width - (nsx - sx), size.height, sx - nsx, 0);
			    gg.setClip(size.width - (nsx - sx), 0, nsx - sx, size.height);
			}
		    }
		    requestedClipRect= gg.getClipBounds();
		    sy= nsy;
		    sx= nsx;
		}
	    } else {
		sx= nsx;
		sy= nsy;
	    }
	    // No clip means the whole panel.
	    if (requestedClipRect == null) {
		gg.setClip(0, 0, size.width, size.height);
		requestedClipRect= gg.getClipBounds();
	    }
	    g.setClip(requestedClipRect);

	    paintInto(g, requestedClipRect);

	    g.dispose();
	    if (offscreenBuffer != null) {
		gg.drawImage(offscreenBuffer, 
			     requestedClipRect.x, requestedClipRect.y, 
			     requestedClipRect.x + requestedClipRect.width, 
			     requestedClipRect.y + requestedClipRect.height, 
			     requestedClipRect.x, requestedClipRect.y, 
			     requestedClipRect.x + requestedClipRect.width, 
			     requestedClipRect.y + requestedClipRect.height, 
			     null);

	    }
	}

	/**
	 * Document content is drawn translated by the scroll origin; fixed boxes are drawn afterwards
	 * in panel coordinates.
	 */
	private void paintInto(Graphics g, Rectangle clip) {
	    g.translate(-sx, -sy);
	    g.setClip(clip.x + sx, clip.y + sy, clip.width, clip.height);
	    docView.cssLayout.paint(g);
	    g.translate(sx, sy);
	    docView.cssLayout.paintFixed(g);
	    g.setColor(Color.blue);
	    int x= docView.layoutWidth;
	    g.drawLine(x, 0, x, getSize().height);
	}

	/**
	 * The factory sees each event first and decides whether normal AWT processing follows.
	 */
	protected void processEvent(AWTEvent event) {
	    if (docView.factory.onComponentEvent(this, event))
		super.processEvent(event);
	}
    }
}
