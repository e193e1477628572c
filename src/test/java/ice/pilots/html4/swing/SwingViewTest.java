/*
 * Renders one page into a Frame with the "swing" toolkit and checks painting, scroll bars of the
 * document and of a scroll box, drag scrolling, text selection, form controls tied to their
 * elements, submit, links, keys and the heavyweight host panel. Each test builds its own Frame and
 * StormBase in open and disposes the Frame afterwards; open waits until the submit button's Swing
 * control is showing. A loopback HttpServer records only the request URI in the volatile field
 * got, which link clicks and submits are checked against. Controls are found by scanning the
 * DocView's docPanel for ObjectPainter children whose box belongs to the element.
 */
package ice.pilots.html4.swing;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import ice.pilots.html4.*;
import ice.storm.StormBase;

import java.awt.*;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;

import javax.swing.*;

import org.junit.*;

/** The Swing view: paint, bars, drag, selection, controls, submit, links, keys, heavy host. */
public class SwingViewTest {
	static HttpServer server;
	static volatile String got;
	static File page;
	StormBase base;
	Frame f;
	DocView view;

	@BeforeClass
	public static void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				// The URI is recorded before answering with an empty 200 response.
				got = x.getRequestURI().toString();
				x.sendResponseHeaders(200, 0);
				x.close();
			}
		});
		server.start();
		String act = "http://127.0.0.1:" + server.getAddress().getPort();
		page = File.createTempFile("swing", ".html");
		Writer w = new FileWriter(page);
		// The last div, 900x1500, forces both document scroll bars; the overflow:scroll div
		// becomes the scroller that is the last child of docPanel.
		w.write("<p id=t>Some text to select <a id=a href=" + act + "/link>link</a><form action=" + act
			+ "/act><input id=cb type=checkbox name=cb value=y><input id=r1 type=radio name=r value=1 checked>"
			+ "<input id=r2 type=radio name=r value=2><input id=go type=submit name=go value=Go></form>"
			+ "<form><input id=r3 type=radio name=r checked></form>"
			+ "<div style='overflow:scroll;height:40px'>x<br>x<br>x<br><a id=in href=" + act + "/in>in</a><input type=checkbox></div>"
			+ "<div style='width:900px;height:1500px'>wide</div>");
		w.close();
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
		page.delete();
	}

	@After
	public void close() {
		f.dispose();
	}

	void open() throws Exception {
		f = new Frame();
		f.setSize(400, 300);
		f.setVisible(true);
		base = new StormBase();
		base.setComponentToolkitName("swing");
		base.setContainer(f, "main");
		base.renderContent(page.toURI().toString(), null, "main");
		// ctl returns null until the pilot and the element exist, so the loop keeps polling up to
		// about 10 s.
		for (int i = 0; i < 200 && (ctl("go") == null || !ctl("go").isShowing()); i++) Thread.sleep(50);
		sync();
		got = null;
	}

	ThePilot pilot() {
		return (ThePilot)base.findViewportByName("main").getPilot();
	}

	DElement el(String id) {
		return pilot().getDDocument().getElementById(id);
	}

	/** The Swing control whose box is the element's. */
	JComponent ctl(String id) throws Exception {
		if (pilot() == null || el(id) == null) return null;
		// As a side effect view is set here, and tests use it after open.
		view = (DocView)pilot().getCSSLayout().getDocumentGui();
		Component[] cs = view.docPanel.getComponents();
		for (int i = 0; i < cs.length; i++)
			if (cs[i] instanceof ObjectPainter && ((ObjectPainter)cs[i]).getBox() != null && ((ObjectPainter)cs[i]).getBox().getNode() == el(id))
				return (JComponent)cs[i];
		return null;
	}

	static void sync() throws Exception {
		EventQueue.invokeAndWait(new Runnable() { public void run() {} });
	}

	void send(final Component c, int id, int x, int y, int mods) throws Exception {
		// The button number follows the mask: 3 for the right button, 1 otherwise.
		final MouseEvent e = new MouseEvent(c, id, 0, mods, x, y, 1, false,
			mods == InputEvent.BUTTON3_DOWN_MASK ? 3 : 1);
		EventQueue.invokeAndWait(new Runnable() { public void run() { c.dispatchEvent(e); } });
	}

	void click(Component c, int x, int y) throws Exception {
		send(c, MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK);
		send(c, MouseEvent.MOUSE_RELEASED, x, y, InputEvent.BUTTON1_DOWN_MASK);
	}

	String waitGot() throws Exception {
		for (int i = 0; i < 200 && got == null; i++) Thread.sleep(50);
		return got;
	}

	/** Dark pixels painted in the view's top left corner. */
	int ink() throws Exception {
		final BufferedImage im = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				Graphics g = im.getGraphics();
				view.docPanel.paint(g);
				g.dispose();
			}
		});
		int n = 0;
		for (int x = 0; x < 120; x++)
			for (int y = 0; y < 40; y++)
				if ((im.getRGB(x, y) & 0xff) < 100) n++;
		return n;
	}

	@Test
	public void pageShowsWithBarsDragAndSelection() throws Exception {
		open();
		assertTrue(ink() > 20);
		assertTrue(view.vbar.isVisible() && view.hbar.isVisible());
		assertTrue(view.vbar.getMaximum() > 1500);
		Component[] cs = view.docPanel.getComponents();
		// The scroll box's Scroller is the last child of docPanel, and its view holds the box's
		// checkbox.
		TheFactory.Scroller sc = (TheFactory.Scroller)cs[cs.length - 1];
		assertTrue(sc.isVisible() && sc.view.getComponent(0) instanceof JCheckBox);
		assertTrue(sc.getVerticalScrollBar().getMaximum() > 40);
		int mods = InputEvent.BUTTON3_DOWN_MASK;
		// A right-button drag from y 350 to 50 scrolls down by the 300 px moved; the top-left
		// corner then shows blank page and no ink.
		send(view.docPanel, MouseEvent.MOUSE_DRAGGED, 100, 350, mods);
		send(view.docPanel, MouseEvent.MOUSE_DRAGGED, 100, 50, mods);
		assertEquals(300, pilot().getScrollPosition(new Point()).y);
		assertEquals(300, view.vbar.getValue());
		assertEquals(0, ink());
		view.vbar.setValue(0);
		// The release ends the scroll drag before the left-button drag that selects text.
		send(view.docPanel, MouseEvent.MOUSE_RELEASED, 0, 0, mods);
		Rectangle r = new Rectangle();
		pilot().getCSSLayout().getBox(el("t")).findBoundingBox(r);
		mods = InputEvent.BUTTON1_DOWN_MASK;
		// A left drag along the first line of t selects text starting with "Some".
		send(view.docPanel, MouseEvent.MOUSE_DRAGGED, r.x, r.y + 3, mods);
		send(view.docPanel, MouseEvent.MOUSE_DRAGGED, r.x + 60, r.y + 3, mods);
		assertTrue(pilot().getSelectedText().startsWith("Some"));
		// held above a view that cannot scroll up: the selection still ends where the drag began
		send(view.docPanel, MouseEvent.MOUSE_RELEASED, 0, 0, mods);
		send(view.docPanel, MouseEvent.MOUSE_DRAGGED, r.x + 60, r.y + r.height - 4, mods);
		send(view.docPanel, MouseEvent.MOUSE_DRAGGED, r.x + 60, -20, mods);
		String s = pilot().getSelectedText();
		assertTrue(s, s.startsWith("Some") && s.indexOf("link") < 0);
	}

	@Test
	public void controlsTiedBothWaysAndSubmit() throws Exception {
		open();
		JCheckBox cb = (JCheckBox)ctl("cb"), r1 = (JCheckBox)ctl("r1"), r2 = (JCheckBox)ctl("r2");
		assertTrue(r1.isSelected() && !r2.isSelected() && !cb.isSelected());
		click(cb, 3, 3);
		assertTrue(cb.isSelected() && ((DInputElement)el("cb")).getChecked());
		click(r2, 3, 3);
		// a radio of the same name in another form is in a group of its own
		assertTrue(r2.isSelected() && !r1.isSelected() && ((JCheckBox)ctl("r3")).isSelected());
		assertFalse(((DInputElement)el("r1")).getChecked());
		((DInputElement)el("cb")).setChecked(false);
		((DInputElement)el("r1")).setChecked(true);
		assertFalse(cb.isSelected());
		assertTrue(r1.isSelected() && !r2.isSelected());
		JButton go = (JButton)ctl("go");
		assertEquals("Go", go.getText());
		click(go, 3, 3);
		// Only the checked radio r=1 and the clicked submit are sent; cb was unchecked again, so
		// it is absent.
		assertEquals("/act?r=1&go=Go", waitGot());
	}

	@Test
	public void linksAndKeysActAsInAwt() throws Exception {
		open();
		// PAGE_DOWN must scroll the page by more than 100 px.
		final KeyEvent k = new KeyEvent(view.docPanel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PAGE_DOWN,
			KeyEvent.CHAR_UNDEFINED);
		EventQueue.invokeAndWait(new Runnable() { public void run() { view.docPanel.dispatchEvent(k); } });
		for (int i = 0; i < 100 && pilot().getScrollPosition(new Point()).y == 0; i++) Thread.sleep(20);
		assertTrue(pilot().getScrollPosition(new Point()).y > 100);
		// Back at the top, the link's box coordinates equal docPanel coordinates.
		pilot().setScrollPosition(0, 0);
		Rectangle r = new Rectangle();
		pilot().getCSSLayout().getBox(el("a")).findBoundingBox(r);
		click(view.docPanel, r.x + 2, r.y + 2);
		assertEquals("/link", waitGot());
	}

	@Test
	public void scrollBoxLinkHoversAndClicksWhenScrolled() throws Exception {
		open();
		Component[] cs = view.docPanel.getComponents();
		final TheFactory.Scroller sc = (TheFactory.Scroller)cs[cs.length - 1];
		final Rectangle r = new Rectangle();
		pilot().getCSSLayout().getBox(el("in")).findBoundingBox(r);
		// The box is scrolled so the link is in sight; events below are sent to sc.view in the
		// same coordinates as the link's bounding box.
		EventQueue.invokeAndWait(new Runnable() { public void run() { sc.getViewport().setViewPosition(new Point(0, r.y)); } });
		send(sc.view, MouseEvent.MOUSE_MOVED, r.x + 2, r.y + 2, 0);
		assertEquals(Cursor.HAND_CURSOR, sc.view.getCursor().getType());
		click(sc.view, r.x + 2, r.y + 2);
		assertEquals("/in", waitGot());
	}

	@Test
	public void heavyHostPaintsAndScrolls() throws Exception {
		// The property is read while open builds the view; it is cleared in finally so later tests
		// get the default host.
		System.setProperty("ice.pilots.html4.swing.heavy", "true");
		try {
			open();
		} finally {
			System.clearProperty("ice.pilots.html4.swing.heavy");
		}
		assertTrue(view.heavyPanel instanceof HeavyPanel);
		assertSame(view.heavyPanel, view.docPanel.getParent());
		assertTrue(ink() > 20);
		// Setting the scroll position must also move the vertical bar, once the AWT queue is
		// drained.
		pilot().setScrollPosition(0, 300);
		sync();
		assertEquals(300, view.vbar.getValue());
		assertEquals(0, ink());
	}
}
