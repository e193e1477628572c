/*
 * Drives the rendered page with synthetic AWT mouse and key events. It covers link hovering and
 * following, targets, image maps, history, Tab and direction focus, scrolling, access keys,
 * copying, zoom, form controls and DOM preventDefault. Each test starts from p.html loaded into
 * "main" and sends events to the document panel on the event thread. It then waits for "request"
 * or "end" messages that the viewport callback logs. The field p names the viewport that all
 * helpers act on, and each load sets it.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.CallbackAdapter;
import ice.storm.ContentLoader;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.*;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.*;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/** Links, focus and keys in the AWT view: AWT events dispatched to the document panel. */
public class EventsTest {
	static File dir;
	static StormBase base;
	/** "status TEXT", "VIEWPORTNAME URL" (a load request) and "end VIEWPORTNAME URL" messages. */
	static Vector msgs = new Vector();
	/**
	 * Name of the viewport that pilot(), box() and panel() currently address.
	 */
	String p;

	@BeforeClass
	public static void setUp() throws Exception {
		// nanoTime gives each run its own directory.
		dir = new File(System.getProperty("java.io.tmpdir"), "events" + System.nanoTime());
		dir.mkdirs();
		ImageIO.write(new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "i.png"));
		// The page links a1 in place, a2 to target "other", and a3 through an ismap image. The
		// usemap image's area covers its right half, x 40 to 80. The input has access key k, and a
		// 1500px spacer pushes the far link off screen.
		write("p.html", "<a id=a1 href=b.html>one</a> <a id=a2 href=c.html target=other>two</a>"
			+ " <a id=a3 href=m.html><img id=im src=i.png ismap width=40 height=30></a>"
			+ " <img id=um src=i.png usemap=#mp width=80 height=30><map name=mp>"
			+ "<area id=ar href=area.html shape=rect coords=40,0,80,30></map> <input id=t accesskey=k>"
			+ "<div style='height:1500px'></div><a id=far href=far.html>far</a>");
		write("b.html", "<p>b");
		write("q.html", "<base target=bt><a id=a1 href=x.html>x</a>");
		base = new StormBase();
		base.setViewportCallback(new CallbackAdapter() {
			// Each new viewport, such as one made for target=other, gets its own 400x300 frame.
			public Container createTopLevelContainer(Viewport v) {
				Frame f = new Frame();
				f.setSize(400, 300);
				f.setVisible(true);
				return f;
			}
			// Records status text, load requests with the target viewport's name, and ends with
			// the new base location.
			public void processViewportMessage(Viewport v, String n, Object o, Object nv) {
				if (n.equals("statusLine")) msgs.addElement("status " + nv);
				else if (n.equals("contentLoading") && "request".equals(nv))
					msgs.addElement(v.getName() + " " + ((ContentLoader)o).getURL());
				else if (n.equals("contentLoading") && "end".equals(nv))
					msgs.addElement("end " + v.getName() + " " + ((ThePilot)v.getPilot()).getBaseLocation());
			}
		});
	}

	static void write(String name, String s) throws IOException {
		FileWriter w = new FileWriter(new File(dir, name));
		w.write(s);
		w.close();
	}

	static String url(String name) {
		return new File(dir, name).toURI().toString();
	}

	@Before
	public void load() throws Exception {
		load("main", "p.html");
	}

	/** Renders the page into the viewport and waits until it is laid out. */
	void load(String view, String page) throws Exception {
		msgs.removeAllElements();
		base.renderContent(url(page), null, view);
		p = view;
		waitMsg("end " + view + " " + url(page));
		// Waits until a1 has a laid-out box. Every page used here, including q.html and f.html,
		// has an element with id a1.
		for (int i = 0; i < 200 && box("a1").height == 0; i++) Thread.sleep(50);
		// Drains pending AWT events before clearing, so leftovers from loading cannot show up in a
		// test.
		sync();
		msgs.removeAllElements();
	}

	ThePilot pilot() {
		return (ThePilot)base.findViewportByName(p).getPilot();
	}

	DDocument doc() {
		return pilot().getDDocument();
	}

	Rectangle box(String id) {
		Rectangle r = new Rectangle();
		CSSBox b = pilot().getCSSLayout().getBox(doc().getElementById(id));
		// An element with no box leaves the rectangle empty, all zero.
		if (b != null) b.findBoundingBox(r);
		return r;
	}

	Component panel() {
		// The first child of the document GUI is the component that the events go to.
		return ((Container)pilot().getCSSLayout().getDocumentGui()).getComponent(0);
	}

	static void sync() throws Exception {
		// invokeAndWait with an empty task returns only after every event queued before it has
		// run.
		EventQueue.invokeAndWait(new Runnable() { public void run() {} });
	}

	void send(final AWTEvent e) throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				panel().dispatchEvent(e);
			}
		});
	}

	void mouse(int id, int x, int y, int button) throws Exception {
		int mod = button == 2 ? InputEvent.BUTTON2_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
		// Moves carry no button or modifier. Other events use button 2's mask for the middle
		// button and button 1's for any other.
		send(new MouseEvent(panel(), id, 0, id == MouseEvent.MOUSE_MOVED ? 0 : mod, x, y, 1, false,
				id == MouseEvent.MOUSE_MOVED ? 0 : button));
	}

	void click(int x, int y, int button) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, x, y, button);
		mouse(MouseEvent.MOUSE_RELEASED, x, y, button);
	}

	void click(String id) throws Exception {
		Rectangle r = box(id);
		// Clicks 2px inside the box's top-left corner.
		click(r.x + 2, r.y + 2, 1);
	}

	void key(int code, int mods) throws Exception {
		send(new KeyEvent(panel(), KeyEvent.KEY_PRESSED, 0, mods, code, KeyEvent.CHAR_UNDEFINED));
	}

	/** Waits up to 10 s for the message. */
	static void waitMsg(String m) throws Exception {
		for (int i = 0; i < 200 && !msgs.contains(m); i++) Thread.sleep(50);
		assertTrue(m + " not in " + msgs, msgs.contains(m));
	}

	int scrollY(int min) throws Exception {
		// Polls for up to 100 × 20 ms, then returns the real position so callers can test it
		// exactly.
		for (int i = 0; i < 100 && pilot().getScrollPosition(new Point()).y < min; i++) Thread.sleep(20);
		return pilot().getScrollPosition(new Point()).y;
	}

	@Test
	public void hoverShowsHrefAndHand() throws Exception {
		Rectangle r = box("a1");
		mouse(MouseEvent.MOUSE_MOVED, r.x + 2, r.y + 2, 0);
		assertEquals("status " + url("b.html"), msgs.lastElement());
		assertEquals(Cursor.HAND_CURSOR, panel().getCursor().getType());
		mouse(MouseEvent.MOUSE_MOVED, r.x + 2, r.y + 200, 0);
		// Moving 200px below the link clears the status text and restores the default cursor.
		assertEquals("status ", msgs.lastElement());
		assertEquals(Cursor.DEFAULT_CURSOR, panel().getCursor().getType());
	}

	@Test
	public void clickFollowsLinks() throws Exception {
		click("a2");
		waitMsg("other " + url("c.html"));
		Rectangle r = box("a1");
		// A middle click opens the link in a viewport named "view".
		click(r.x + 2, r.y + 2, 2);
		waitMsg("view " + url("b.html"));
		Rectangle im = box("im");
		click(im.x + 5, im.y + 7, 1);
		// An ismap click appends the click point relative to the image, here 5,7.
		waitMsg("main " + url("m.html") + "?5,7");
		// Each click that starts navigation is followed by reloading p.html, so the next box
		// lookup uses the original page.
		load();
		Rectangle um = box("um");
		// x+60 falls inside the area's 40 to 80 range, so the area's href is followed.
		click(um.x + 60, um.y + 5, 1);
		waitMsg("main " + url("area.html"));
		load();
		click("a1");
		waitMsg("end main " + url("b.html"));
		msgs.removeAllElements();
		// goBack and goForward walk the history made by following a1.
		base.goBack("main");
		waitMsg("end main " + url("p.html"));
		msgs.removeAllElements();
		base.goForward("main");
		waitMsg("end main " + url("b.html"));
		load("main", "q.html");
		click("a1");
		// In q.html, the BASE target sends a plain link to the viewport "bt".
		waitMsg("bt " + url("x.html"));
	}

	@Test
	public void tabMovesFocusAndEnterFollows() throws Exception {
		FocusManager fm = pilot().getCSSLayout().getFocusManager();
		key(KeyEvent.VK_TAB, 0);
		assertEquals("a1", ((DElement)fm.getFocusedElement()).getAttribute("id"));
		// The focused element is also the one the layout outlines.
		assertSame(fm.getFocusedElement(), pilot().getCSSLayout().outline);
		key(KeyEvent.VK_TAB, 0);
		key(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK);
		assertEquals("a1", ((DElement)fm.getFocusedElement()).getAttribute("id"));
		// The usemap image itself is not in the Tab order, but its AREA is.
		String[] order = { "a2", "a3", "ar", "t", "far" };
		for (int i = 0; i < order.length; i++) {
			key(KeyEvent.VK_TAB, 0);
			assertEquals(order[i], ((DElement)fm.getFocusedElement()).getAttribute("id"));
		}
		// Focusing far, below the 1500px spacer, scrolls it into the 300px-high view.
		assertTrue(scrollY(box("far").y - 300) > 0);
		key(KeyEvent.VK_ENTER, 0);
		waitMsg("main " + url("far.html"));
	}

	@Test
	public void keysScroll() throws Exception {
		key(KeyEvent.VK_DOWN, 0);
		// One Down press scrolls exactly 20px.
		assertEquals(20, scrollY(20));
		key(KeyEvent.VK_PAGE_DOWN, 0);
		int page = scrollY(40);
		assertTrue(page > 100);
		key(KeyEvent.VK_END, 0);
		assertTrue(scrollY(page + 1) > page);
		key(KeyEvent.VK_HOME, 0);
		for (int i = 0; i < 100 && pilot().getScrollPosition(new Point()).y > 0; i++) Thread.sleep(20);
		assertEquals(0, pilot().getScrollPosition(new Point()).y);
	}

	@Test
	public void directionFocusAndSmoothScroll() throws Exception {
		// The properties are set only while the "dfm" viewport is created and loaded. The checks
		// after clearing them show that the viewport keeps the behavior.
		System.setProperty("ice.browser.directionFocus", "true");
		System.setProperty("ice.browser.scroll", "smooth");
		try {
			load("dfm", "p.html");
		} finally {
			System.clearProperty("ice.browser.directionFocus");
			System.clearProperty("ice.browser.scroll");
		}
		key(KeyEvent.VK_DOWN, 0);
		DNode f = pilot().getCSSLayout().getFocusManager().getFocusedElement();
		assertEquals("a1", ((DElement)f).getAttribute("id"));
		// With direction focus, Down moves focus to a1 instead of scrolling.
		assertEquals(0, pilot().getScrollPosition(new Point()).y);
		key(KeyEvent.VK_PAGE_DOWN, 0);
		// Smooth scrolling is still partway, under 200px, when first seen, and it keeps growing
		// afterward.
		int first = scrollY(1);
		assertTrue(first > 0 && first < 200);
		assertTrue(scrollY(first + 1) > first);
	}

	@Test
	public void altAccessKeyFocuses() throws Exception {
		// Alt plus a typed k focuses the element whose accesskey is k.
		send(new KeyEvent(panel(), KeyEvent.KEY_TYPED, 0, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_UNDEFINED, 'k'));
		assertEquals("t", ((DElement)pilot().getCSSLayout().getFocusManager().getFocusedElement()).getAttribute("id"));
		// an upper-case letter without Shift, as with Caps Lock
		pilot().getCSSLayout().getFocusManager().setFocusedBox(-1);
		// The upper-case letter still matches the lower-case accesskey.
		send(new KeyEvent(panel(), KeyEvent.KEY_TYPED, 0, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_UNDEFINED, 'K'));
		assertEquals("t", ((DElement)pilot().getCSSLayout().getFocusManager().getFocusedElement()).getAttribute("id"));
	}

	@Test
	public void ctrlCCopiesAndNumpadZooms() throws Exception {
		Rectangle r = box("a1");
		// Selects across a1's line so that there is text to copy.
		pilot().getCSSLayout().setSelection(r.x, r.y + 2, r.x + r.width, r.y + 2, 0, 0);
		String sel = pilot().getSelectedText();
		assertTrue(sel != null && sel.length() > 0);
		key(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
		Object clip = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertEquals(sel.trim(), ((String)clip).trim());
		key(KeyEvent.VK_ADD, 0);
		// Numpad plus raises the zoom from 256 to 272, and minus restores it.
		assertEquals(272, pilot().getCSSLayout().getZoom());
		key(KeyEvent.VK_SUBTRACT, 0);
		assertEquals(256, pilot().getCSSLayout().getZoom());
	}

	/** A BUTTON takes focus by click and Tab, SELECTs get the keyboard, an AREA's outline is its shape. */
	@Test
	public void buttonSelectAndAreaFocus() throws Exception {
		write("f.html", "<a id=a1 href=b.html>one</a> <button id=bt>Push</button> <select id=ch><option>x<option>y</select>"
			+ " <select id=ls size=2><option>r<option>g</select><p><img id=um src=i.png usemap=#mp width=80 height=30>"
			+ "<map name=mp><area id=ar href=area.html shape=rect coords=40,0,80,30></map>");
		load("main", "f.html");
		FocusManager fm = pilot().getCSSLayout().getFocusManager();
		// A click gives focus to the BUTTON, not only to links.
		click("bt");
		assertEquals("bt", ((DElement)fm.getFocusedElement()).getAttribute("id"));
		String[] order = { "ch", "ls" };
		for (int i = 0; i < order.length; i++) {
			key(KeyEvent.VK_TAB, 0);
			assertEquals(order[i], ((DElement)fm.getFocusedElement()).getAttribute("id"));
			Component c = (Component)doc().getElementById(order[i]).painter;
			// Both SELECTs need real AWT keyboard focus on their painter component, which may
			// arrive late, so it is polled for up to 5 s.
			for (int j = 0; j < 100 && !c.isFocusOwner(); j++) Thread.sleep(50);
			assertTrue(order[i], c.isFocusOwner());
		}
		key(KeyEvent.VK_TAB, 0);
		assertEquals("ar", ((DElement)fm.getFocusedElement()).getAttribute("id"));
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setClip(0, 0, 400, 300);
		// Paints the whole layout offscreen so the focus outline can be checked pixel by pixel.
		pilot().getCSSLayout().paint(g);
		Rectangle um = box("um");
		int in = 0, out = 0;
		// Scans the row just above the image for black pixels, which should lie only over the
		// area's part starting at x 40.
		for (int x = um.x; x < um.x + um.width; x++)
			if ((img.getRGB(x, um.y - 1) & 0xffffff) == 0) {
				if (x >= um.x + 39) in++; else out++;
			}
		assertTrue(in > 1 && out == 0);
		Rectangle bt = box("bt");
		// Pins the colors painted just above the button and just inside it.
		assertEquals(0x666666, img.getRGB(bt.x + 3, bt.y - 1) & 0xffffff);
		assertEquals(0xdddddd, img.getRGB(bt.x + 1, bt.y + 1) & 0xffffff);
	}

	@Test
	public void preventDefaultStopsLink() throws Exception {
		// The listener cancels the default action of every click on a1.
		doc().getElementById("a1").addEventListener("click", new EventListener() {
			public void handleEvent(Event e) {
				e.preventDefault();
			}
		}, false);
		click("a1");
		// a2's request coming through shows that the events were handled, so any request from a1
		// would already be logged.
		click("a2");
		waitMsg("other " + url("c.html"));
		assertFalse(msgs.contains("main " + url("b.html")));
	}
}
