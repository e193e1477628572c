/*
 * Renders pages written into a fresh temporary directory into a 400x300 Frame and checks box
 * geometry, painted pixels, scrolling, text selection by drag, zoom, fragment navigation and fixed
 * numeric ids. load appends an element with id "end" and polls until the document at that file is
 * current and "end" has a height, so later box lookups see a finished layout. An ImageCache
 * subclass installed once records every image it releases in released, so a test can count images
 * let go when a page is replaced. Mouse input is dispatched on the AWT thread to the document
 * panel, the first child of the layout's document GUI.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.ImageCache;
import ice.storm.StormBase;

import java.awt.*;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.*;

/** Layout and paint in the AWT view: pages rendered through StormBase into a Frame. */
public class LayoutTest {
	static File dir;
	static StormBase base;
	static Frame frame;
	static Vector released = new Vector();
	static int pages;

	@BeforeClass
	public static void setUp() throws Exception {
		// nanoTime gives each run its own directory for the pages and image.
		dir = new File(System.getProperty("java.io.tmpdir"), "layout" + System.nanoTime());
		dir.mkdirs();
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "i.png"));
		// The current cache is disposed before the recording one is installed, so released counts
		// only images of this test's pages.
		ImageCache.getInstance().dispose();
		ImageCache.setInstance(new ImageCache() {
			public void release(Image img) {
				released.addElement(img);
				super.release(img);
			}
		});
		frame = new Frame();
		frame.setSize(400, 300);
		frame.setVisible(true);
		base = new StormBase();
		base.setContainer(frame, "main");
	}

	@AfterClass
	public static void tearDown() {
		base.dispose();
		frame.dispose();
	}

	/** Renders the page (ending in an element with id "end") and waits until it is laid out. */
	void load(String html) throws Exception {
		// Each load gets a new file, so the URL check below tells the new page from the one still
		// shown.
		File f = new File(dir, "p" + (++pages) + ".html");
		Writer w = new FileWriter(f);
		w.write(html + "<p id=end>end");
		w.close();
		base.renderContent(f.toURI().toString(), null, "main");
		// Polls up to 200 times at 50 ms (about 10 s), then waits 300 ms more after "end" has a
		// height.
		for (int i = 0; i < 200 && (doc() == null || !f.toURI().toURL().equals(doc().location)
				|| box("end").height == 0); i++)
			Thread.sleep(50);
		Thread.sleep(300);
	}

	ThePilot pilot() {
		return (ThePilot)base.findViewportByName("main").getPilot();
	}

	DDocument doc() {
		return pilot() == null ? null : pilot().getDDocument();
	}

	CSSLayout layout() {
		return pilot().getCSSLayout();
	}

	Rectangle box(String id) {
		Rectangle r = new Rectangle();
		CSSBox b = layout().getBox(doc().getElementById(id));
		// An element without a box leaves the rectangle empty, with height 0, which load relies on
		// while waiting.
		if (b != null) b.findBoundingBox(r);
		return r;
	}

	BufferedImage paint() {
		// 1000 px tall so content below the 300-px window is painted too.
		BufferedImage img = new BufferedImage(400, 1000, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setClip(0, 0, 400, 1000);
		layout().paint(g);
		return img;
	}

	/** The scroll position once the view has painted at y. */
	Point scrolledTo(int y) throws Exception {
		// Polls up to 100 times at 50 ms and returns the last position even if it never matched,
		// so the caller's assertion shows the real value.
		for (int i = 0; i < 100 && pilot().getScrollPosition(new Point()).y != y; i++) Thread.sleep(50);
		return pilot().getScrollPosition(new Point());
	}

	Component panel() {
		return ((Container)layout().getDocumentGui()).getComponent(0);
	}

	void mouse(final int id, int x, int y, int mask) throws Exception {
		final MouseEvent e = new MouseEvent(panel(), id, 0, mask, x, y, 1, false);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				panel().dispatchEvent(e);
			}
		});
	}

	void drag(int x1, int y1, int x2, int y2, int mask) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, x1, y1, mask);
		// The first drag event is at the press point, so the drag starts where the button went
		// down.
		mouse(MouseEvent.MOUSE_DRAGGED, x1, y1, mask);
		mouse(MouseEvent.MOUSE_DRAGGED, x2, y2, mask);
		mouse(MouseEvent.MOUSE_RELEASED, x2, y2, mask);
	}

	@Test
	public void pageIsLaidOutAndRewrapped() throws Exception {
		StringBuffer words = new StringBuffer();
		for (int i = 0; i < 60; i++) words.append("word ");
		load("<body style='background-color: #ffff00; margin: 0'><h1>Head</h1><p id=p>" + words
				+ "</p><ul><li id=li>one</ul><ol><li>a<li id=li2>b</ol>"
				+ "<table><tr><td id=c1>A</td><td id=c2>B</td></tr></table>"
				+ "<div id=d style='border: 1px dotted red; height: 20px'></div><center id=ce>mid</center>"
				+ "<img id=im src=i.png><div style='position: fixed; top: 0; left: 0'>F</div>");
		// Waits for the image to load and reach its 30-px width; the 20-px height comes from the
		// PNG written in setUp.
		for (int i = 0; i < 100 && box("im").width != 30; i++) Thread.sleep(50);
		assertEquals(20, box("im").height);
		Rectangle c1 = box("c1"), c2 = box("c2");
		assertEquals(c1.y, c2.y);
		assertTrue(c2.x >= c1.x + c1.width);
		assertEquals(-1, layout().getBox(doc().getElementById("li")).marker);
		assertEquals(2, layout().getBox(doc().getElementById("li2")).marker);
		assertTrue(layout().getBox(doc().getElementById("ce")).first.x > 150);
		assertTrue(layout().containsFixedBoxes());
		Rectangle p = box("p");
		assertTrue(p.height > 40 && p.x + p.width <= 400);
		BufferedImage img = paint();
		Rectangle d = box("d");
		// The top-left pixel of the dotted red border is a dot, and the pixel beside it is a gap
		// showing the yellow body background.
		assertEquals(0xff0000, img.getRGB(d.x, d.y) & 0xffffff);
		assertEquals(0xffff00, img.getRGB(d.x + 1, d.y) & 0xffffff);
		// At 800 px the 60 words of p wrap into fewer lines, so its box gets shorter.
		frame.setSize(800, 300);
		for (int i = 0; i < 100 && box("p").height >= p.height; i++) Thread.sleep(50);
		assertTrue(box("p").height < p.height);
		frame.setSize(400, 300);
		// Replacing the page must release exactly the one image, i.png, of the previous page.
		released.removeAllElements();
		load("<p>next");
		assertEquals(1, released.size());
	}

	@Test
	public void longAndWidePageScrolls() throws Exception {
		load("<div style='width: 1500px; height: 3000px'>x</div>"
				+ "<div id=fx style='position: fixed; top: 0; left: 0; width: 60px; height: 30px'>F</div>");
		Scrollbar v = null, h = null;
		// The 1500x3000 div overflows the window both ways; the loop waits until both scroll bars
		// among the document GUI's children are visible.
		for (int i = 0; i < 100 && (v == null || !v.isVisible() || !h.isVisible()); i++) {
			Thread.sleep(50);
			Component[] c = ((Container)layout().getDocumentGui()).getComponents();
			for (int j = 0; j < c.length; j++)
				if (c[j] instanceof Scrollbar) {
					if (((Scrollbar)c[j]).getOrientation() == Scrollbar.VERTICAL) v = (Scrollbar)c[j];
					else h = (Scrollbar)c[j];
				}
		}
		assertTrue(v.isVisible() && h.isVisible());
		v.setValue(200);
		final AdjustmentEvent e = new AdjustmentEvent(v, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
				AdjustmentEvent.TRACK, 200);
		final Scrollbar bar = v;
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				bar.dispatchEvent(e);
			}
		});
		assertEquals(200, scrolledTo(200).y);
		// A right-button drag from y 200 to y 100 scrolls by the 100 px moved, from 200 to 300.
		drag(100, 200, 100, 100, InputEvent.BUTTON3_DOWN_MASK);
		Point s = scrolledTo(300);
		assertEquals(300, s.y);
		// The fixed box stays at the view's top-left, so in document coordinates it is found at
		// the scroll position plus 10 and no longer at 10,10.
		assertSame(doc().getElementById("fx"), layout().findNode(s.x + 10, s.y + 10));
		assertNotSame(doc().getElementById("fx"), layout().findNode(10, 10));
	}

	@Test
	public void dragSelectsText() throws Exception {
		load("<p id=s>Hello selected world</p><p>other");
		Rectangle r = box("s");
		// The drag ends 3 px past the paragraph's right edge so the last word is included.
		drag(r.x, r.y + r.height / 2, r.x + r.width + 3, r.y + r.height / 2, InputEvent.BUTTON1_DOWN_MASK);
		assertEquals("Hello selected world", pilot().getSelectedText());
		BufferedImage img = paint();
		layout().getBox(doc().getElementById("s")).first.findBoundingBox(r);
		int n = 0;
		for (int x = r.x; x < r.x + r.width; x++)
			if ((img.getRGB(x, r.y + 1) & 0xffffff) == CSSLayout.SELECTION.getRGB() - 0xff000000) n++;
		assertTrue(n > r.width / 2);
		// held below a view that cannot scroll: the selection still begins where the drag did
		drag(r.x + r.width / 2, r.y + r.height / 2, r.x, 400, InputEvent.BUTTON1_DOWN_MASK);
		String s = pilot().getSelectedText();
		assertTrue(s, !s.startsWith("Hello") && s.indexOf("world") >= 0);
	}

	@Test
	public void zoom512LaysOutTwiceAsLarge() throws Exception {
		load("<h1 id=h>Zoom</h1>");
		int h = box("h").height;
		base.findViewportByName("main").setZoom(512);
		// Waits until the heading is at least 1.8 times its height; zoom goes back to 256 before
		// the assertion so a failure leaves later tests at the normal zoom.
		for (int i = 0; i < 100 && box("h").height < h * 18 / 10; i++) Thread.sleep(50);
		int z = box("h").height;
		base.findViewportByName("main").setZoom(256);
		assertTrue(z >= h * 18 / 10 && z <= h * 22 / 10);
	}

	@Test
	public void noscriptShowsAfterVbscript() throws Exception {
		load("<noscript><p id=n1>hidden</p></noscript><script language=vbscript>x</script>"
				+ "<noscript><p id=n2>shown</p></noscript>");
		assertEquals(0, box("n1").height);
		assertTrue(box("n2").height > 0);
	}

	@Test
	public void captionShowsAboveTable() throws Exception {
		load("<table><caption id=cap>Caption</caption><tr><td id=c1>cell</td></tr></table>");
		Rectangle cap = box("cap");
		assertTrue(cap.height > 0);
		assertTrue(cap.y + cap.height <= box("c1").y);
	}

	@Test
	public void refGoesToEmptyAnchorAlsoOnOpening() throws Exception {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < 30; i++) s.append("<p>line");
		// The empty anchor z stands just before the heading, so following #z scrolls the heading's
		// top to the top of the view.
		load("<a id=go href=#z>z</a>" + s + "<a name=z></a><h2 id=h>Z</h2>" + s);
		String page = doc().location + "#z";
		Rectangle r = box("go");
		mouse(MouseEvent.MOUSE_PRESSED, r.x + 2, r.y + 2, InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, r.x + 2, r.y + 2, InputEvent.BUTTON1_DOWN_MASK);
		int y = box("h").y;
		assertEquals(y, scrolledTo(y).y);
		// After loading another page, opening the URL with #z directly must scroll to the same
		// spot.
		load("<p>other");
		base.renderContent(page, null, "main");
		assertEquals(y, scrolledTo(y).y);
	}

	@Test
	public void fixedIdsKeepTheirValues() {
		// Pairs event type names with the numeric ids the code uses; changing either side breaks
		// this check.
		String[] ev = { "click", "mousedown", "mouseup", "mouseover", "mousemove", "mouseout", "keypress",
				"keydown", "keyup", "focus", "blur" };
		int[] ids = { 1, 3, 4, 5, 6, 7, 8, 9, 10, 21, 22 };
		for (int i = 0; i < ev.length; i++) assertEquals(ev[i], new DOMEvent(ids[i]).getType());
		String[] v = { "5%", "2em", "3ex", "4px", "1in", "2cm", "3mm", "12pt", "1pc", "5q", "auto", "crosshair",
				"help", "hand", "dotted", "dashed" };
		// Type codes returned by CSSBuilder.value for each value text, checked in order with the
		// text as the failure message.
		int[] types = { -4, -5, -6, -7, -8, -9, -10, -11, -12, 0, 15, 23, 37, 159, 148, 149 };
		for (int i = 0; i < v.length; i++)
			assertEquals(v[i], types[i], CSSBuilder.value(0, v[i].toCharArray(), 0, v[i].length(), null).type);
		assertEquals(-16, CSSBuilder.value(CSSBuilder.CLIP, "rect(1px, 2px, 3px, 4px)".toCharArray(), 0, 24, null).type);
	}
}
