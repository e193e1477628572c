/*
 * Loads framesets, iframes and overflow boxes through the StormBase shared with EventsTest and
 * checks frame geometry, link targets, scroll bars, and hover, focus and clicks on links inside
 * AWT scroll boxes. Progress is seen only through EventsTest's message list, so each test clears
 * it and waitMsg blocks until the expected "end VIEWPORT URL" entries appear. Viewports are then
 * looked up by the frame or iframe name, or by the name passed to renderContent. Pages are written
 * with EventsTest.write and addressed with EventsTest.url.
 */
package ice.pilots.html4;

import static ice.pilots.html4.EventsTest.url;
import static ice.pilots.html4.EventsTest.write;
import static org.junit.Assert.*;

import ice.storm.StormBase;

import java.awt.*;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.*;

/** Frames, iframes and scroll boxes, loaded through EventsTest's StormBase into a 400x300 window. */
public class FramesTest {
	static StormBase base;
	/** "end VIEWPORTNAME URL" for each load that ended, among EventsTest's other messages. */
	static Vector msgs = EventsTest.msgs;

	@BeforeClass
	public static void setUp() throws Exception {
		// Reuses EventsTest's setup, so both classes share one StormBase and one message list.
		EventsTest.setUp();
		base = EventsTest.base;
		// Columns of 100 px, 25% and the rest; the third column splits into rows of 50 px and the
		// rest, and frame c loads inner.html, whose two rows split 1:2.
		write("top.html", "<frameset cols='100,25%,*'><frame name=a src=a.html>"
			+ "<frame name=n src=x.html scrolling=no><frameset rows='50,*'>"
			+ "<frame name=b src=x.html><frame name=c src=inner.html></frameset></frameset>");
		write("inner.html", "<frameset rows='*,2*'><frame name=d src=d.html><frame name=e src=x.html></frameset>");
		write("a.html", "<a id=l href=y.html target=b>b</a>");
		write("d.html", "<a id=up href=y.html target=_parent>up</a><a id=top href=y.html target=_top>top</a>");
		write("x.html", "<p>x");
		write("y.html", "<p>y");
		write("ifr.html", "<p>above<iframe id=f name=f src=x.html width=200 height=100></iframe>"
			+ "<div style='height:900px'></div>");
		write("box.html", "<div id=s style='overflow:auto;width:200px;height:80px'><p>1<p>2"
			+ "<input id=t><p>3<p>4<p>5</div><div id=a style='overflow:auto;height:80px'>fits</div>");
		write("ifn.html", "<iframe name=fn src=x.html scrolling=no width=200 height=100></iframe>");
		write("boxl.html", "<p>above<div id=sb style='overflow:scroll;width:200px;height:80px'><a id=in href=in.html>in</a>"
			+ "<p>1<p>2<p>3<p><a id=deep href=deep.html>deep</a><p>4</div>");
	}

	/** Waits up to 10 s for each message, then for the AWT queue. */
	static void waitMsg(String[] m) throws Exception {
		for (int j = 0; j < m.length; j++)
			EventsTest.waitMsg(m[j]);
		// The extra 300 ms lets layout after the last load settle before the AWT queue is drained.
		Thread.sleep(300);
		EventsTest.sync();
	}

	static ThePilot pilot(String view) {
		return (ThePilot)base.findViewportByName(view).getPilot();
	}

	/** A DOM click on the element, as the view sends it. */
	static void click(String view, String id) {
		DDocument d = pilot(view).getDDocument();
		// Id 1 is the event type LayoutTest pairs with "click".
		DOMEvent e = d.createDOMEvent(1);
		e.target = d.getElementById(id);
		d.processEvent(e);
	}

	static Rectangle bounds(String view) {
		return base.findViewportByName(view).getPilotComponent().getBounds();
	}

	@Test
	public void framesetShowsFramesAndFollowsTargets() throws Exception {
		msgs.removeAllElements();
		base.renderContent(url("top.html"), null, "fs");
		waitMsg(new String[] { "end a " + url("a.html"), "end n " + url("x.html"),
			"end b " + url("x.html"), "end d " + url("d.html"), "end e " + url("x.html") });
		Container c = base.findViewportByName("fs").getContainer();
		Insets i = c.getInsets();
		// Width and height inside the frame's insets, which the frameset shares out.
		int w = c.getWidth() - i.left - i.right, h = c.getHeight() - i.top - i.bottom;
		assertEquals(new Rectangle(i.left, i.top, 100, h), bounds("a"));
		assertEquals(new Rectangle(i.left + 100, i.top, w / 4, h), bounds("n"));
		int x = i.left + 100 + w / 4;
		// The last column takes what is left: with w = 380 and i.left = 10, x = 10 + 100 + 95 =
		// 205 and the width is 380 - 205 + 10 = 185, so 100 + 95 + 185 fills all 380.
		assertEquals(new Rectangle(x, i.top, w - x + i.left, 50), bounds("b"));
		// The inner rows are *,2*, so d gets a third of the height left under b's 50 px, and e
		// starts right below it.
		assertEquals(new Rectangle(x, i.top + 50, w - x + i.left, (h - 50) / 3), bounds("d"));
		assertEquals(i.top + 50 + (h - 50) / 3, bounds("e").y);
		// scrolling=no: the view holds its document panel and no scroll bars
		assertEquals(1, ((Container)base.findViewportByName("n").getPilotComponent()).getComponentCount());
		// A frame that may scroll holds its document panel and two scroll bars: three components.
		assertEquals(3, ((Container)base.findViewportByName("b").getPilotComponent()).getComponentCount());

		// The link in frame a has target=b, so the load ends in viewport b.
		click("a", "l");
		waitMsg(new String[] { "end b " + url("y.html") });
		// target=_parent replaces inner.html in frame c, so viewport d disappears while a stays.
		click("d", "up");
		waitMsg(new String[] { "end c " + url("y.html") });
		assertNull(base.findViewportByName("d"));
		assertNotNull(base.findViewportByName("a"));
		msgs.removeAllElements();
		// inner.html is loaded into c again to bring frame d back for the _top link.
		base.renderContent(url("inner.html"), null, "c");
		waitMsg(new String[] { "end d " + url("d.html") });
		// target=_top replaces the whole frameset in viewport "fs", so frame a disappears.
		click("d", "top");
		waitMsg(new String[] { "end fs " + url("y.html") });
		assertNull(base.findViewportByName("a"));
	}

	@Test
	public void iframeShowsSrcScrollsAndReloads() throws Exception {
		msgs.removeAllElements();
		base.renderContent(url("ifr.html"), null, "if");
		waitMsg(new String[] { "end f " + url("x.html") });
		ThePilot p = pilot("if");
		DElement f = p.getDDocument().getElementById("f");
		EmbeddedObject eo = (EmbeddedObject)f.painter;
		// The parent of the iframe's pilot component is the container placed in the page; its size
		// follows width=200 and height=100.
		Component c = eo.getPilotComponent().getParent();
		assertEquals(new Dimension(200, 100), c.getSize());
		Point at = new Point();
		// The box's absolute position is where the container must sit while the page is not
		// scrolled.
		eo.getBox().findAbsolutePosition(at);
		assertEquals(at, c.getLocation());
		// Scrolling the page by 40 must move the iframe container up by the same 40.
		p.setScrollPosition(0, 40);
		waitMsg(new String[0]);
		assertEquals(at.y - 40, c.getLocation().y);
		// Setting attribute 102 to "y.html" makes frame f load y.html, which the awaited message
		// confirms.
		f.setDAttr(102, "y.html", true);
		waitMsg(new String[] { "end f " + url("y.html") });
	}

	@Test
	public void iframeScrollingNoHasNoBars() throws Exception {
		msgs.removeAllElements();
		base.renderContent(url("ifn.html"), null, "ifn");
		waitMsg(new String[] { "end fn " + url("x.html") });
		assertEquals(1, ((Container)base.findViewportByName("fn").getPilotComponent()).getComponentCount());
	}

	/** Hover, cursor, focus outline and click on links inside an AWT scroll box, before and after it scrolls. */
	@Test
	public void linksInScrollBoxAct() throws Exception {
		msgs.removeAllElements();
		base.renderContent(url("boxl.html"), null, "bl");
		waitMsg(new String[] { "end bl " + url("boxl.html") });
		ThePilot p = pilot("bl");
		DDocument d = p.getDDocument();
		// The overflow box's first child is an ObjectBox whose painter is the AWT scroller
		// container.
		Container scroller = (Container)((ObjectBox)p.getCSSLayout().getBox(d.getElementById("sb")).getFirstChild()).getObjectPainter();
		Component view = null;
		Scrollbar vbar = null;
		// Among the scroller's children, the one that is not a Scrollbar is the content view; of
		// the bars only the vertical one is kept.
		for (int i = 0; i < scroller.getComponentCount(); i++) {
			Component k = scroller.getComponent(i);
			if (!(k instanceof Scrollbar)) view = k;
			else if (((Scrollbar)k).getOrientation() == Scrollbar.VERTICAL) vbar = (Scrollbar)k;
		}
		Rectangle in = new Rectangle(), deep = new Rectangle();
		p.getCSSLayout().getBox(d.getElementById("in")).findBoundingBox(in);
		p.getCSSLayout().getBox(d.getElementById("deep")).findBoundingBox(deep);
		// Hovering over link "in" must put its URL in the status message and show the hand cursor.
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_MOVED, 0, 0, in.x + 2, in.y + 2, 0, false));
		assertEquals("status " + url("in.html"), msgs.lastElement());
		assertEquals(Cursor.HAND_CURSOR, view.getCursor().getType());
		p.getCSSLayout().getFocusManager().setFocusedBox(d.getElementById("in"));
		BufferedImage img = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setClip(0, 0, img.getWidth(), img.getHeight());
		view.paint(g);
		int n = 0;
		// With focus on the link, painting draws its outline; black pixels are counted in the row
		// just below the link's box.
		for (int x = in.x; x < in.x + in.width; x++)
			if ((img.getRGB(x, in.y + in.height) & 0xffffff) == 0) n++;
		assertTrue(n > 1);
		// After scrolling to deep's top, subtracting the bar's value turns the document y of the
		// link into view coordinates.
		vbar.setValue(deep.y);
		vbar.dispatchEvent(new AdjustmentEvent(vbar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, deep.y));
		int y = deep.y - vbar.getValue() + 2;
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, deep.x + 2, y, 1, false, 1));
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_DOWN_MASK, deep.x + 2, y, 1, false, 1));
		// The click shows up as a message naming viewport bl and the target URL.
		waitMsg(new String[] { "bl " + url("deep.html") });
	}

	@Test
	public void overflowBoxScrollsItsContent() throws Exception {
		msgs.removeAllElements();
		base.renderContent(url("box.html"), null, "box");
		waitMsg(new String[] { "end box " + url("box.html") });
		CSSLayout l = pilot("box").getCSSLayout();
		DDocument d = pilot("box").getDDocument();
		// Div "a" has overflow:auto but its content fits, so it gets no scroller ObjectBox, unlike
		// "s".
		assertFalse(l.getBox(d.getElementById("a")).getFirstChild() instanceof ObjectBox);
		ObjectBox ob = (ObjectBox)l.getBox(d.getElementById("s")).getFirstChild();
		Container scroller = (Container)ob.getObjectPainter();
		assertTrue(scroller.isVisible());
		Scrollbar vbar = null;
		for (int i = 0; i < scroller.getComponentCount(); i++) {
			Component k = scroller.getComponent(i);
			if (k instanceof Scrollbar && ((Scrollbar)k).getOrientation() == Scrollbar.VERTICAL) vbar = (Scrollbar)k;
		}
		assertTrue(vbar.getMaximum() > 80);
		Component field = (Component)d.getElementById("t").painter;
		// The field sits in the scrolled view, two levels inside the scroller.
		assertTrue(field.getParent().getParent() == scroller);
		int y = field.getY();
		vbar.setValue(30);
		vbar.dispatchEvent(new AdjustmentEvent(vbar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 30));
		// Scrolling by 30 must move the field up by 30.
		assertEquals(y - 30, field.getY());
		// a new layout keeps the position
		final Container sc = scroller;
		// Invalidate and validate run on the AWT thread to force a new layout of the scroller.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				sc.invalidate();
				sc.validate();
			}
		});
		assertEquals(30, vbar.getValue());
		assertEquals(y - 30, field.getY());
	}
}
