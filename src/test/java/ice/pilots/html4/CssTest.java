/*
 * Checks cascade, media filtering, presentational attributes, units, zoom and cursors in the
 * computed style. Each test writes pages into a temporary directory and renders them into one
 * shared viewport. It then waits for the "contentLoading end" property event, forces a 400x300
 * layout on the AWT thread, and reads CSSAttribs from elements by id.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.*;

/** Style sheets and computed style, on pages loaded through StormBase.renderContent. */
public class CssTest {
	/**
	 * Shared by all tests and created once in setUp, so the tests load pages one after another
	 * into the same "main" viewport.
	 */
	static StormBase base;
	static File dir;
	/**
	 * Receives "propertyName newValue" strings from the listener. load clears it and then waits
	 * for the end entry.
	 */
	static final Vector msgs = new Vector();

	@BeforeClass
	public static void setUp() throws Exception {
		// The temp file gives a unique name, which is then deleted and recreated as a directory
		// that holds every test page.
		dir = File.createTempFile("css", "");
		dir.delete();
		dir.mkdirs();
		Frame f = new Frame();
		f.setSize(400, 300);
		f.setVisible(true);
		base = new StormBase();
		base.setContainer(f, "main");
		// Every property change is logged as a string, and load polls for "contentLoading end"
		// among these strings.
		base.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				msgs.addElement(e.getPropertyName() + " " + e.getNewValue());
			}
		}, null);
	}

	static void write(String name, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/** Loads the page, waits for its end and lays it out, which computes the styles. */
	static DDocument load(String name, String text) throws Exception {
		write(name, text);
		// The list is cleared before rendering so that an end message from the previous page
		// cannot end the wait early.
		msgs.removeAllElements();
		base.renderContent(new File(dir, name).toURI().toString(), null, "main");
		// Polls for at most 200 × 25 ms, which is 5 s.
		for (int i = 0; i < 200 && !msgs.contains("contentLoading end"); i++) Thread.sleep(25);
		assertTrue(msgs.contains("contentLoading end"));
		final ThePilot p = (ThePilot)base.findViewportByName("main").getPilot();
		// Layout runs on the event thread at the frame's size; styles are read only after it
		// returns.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() { p.getCSSLayout().layout(400, 300); }
		});
		return p.getDDocument();
	}

	static CSSAttribs style(DDocument doc, String id) {
		return doc.getElementById(id).style;
	}

	/** STYLE, a linked sheet, an xml-stylesheet and the style attribute, by specificity then order. */
	@Test
	public void cascade() throws Exception {
		// Both x.css, referenced by the xml-stylesheet instruction, and l.css conflict with the
		// STYLE block below.
		write("x.css", "p { background-color: silver; margin-left: 9px; padding-top: 7px }");
		write("l.css", "p { color: olive; font-weight: bold } #i { border-style: dotted; border-width: 4px }");
		DDocument doc = load("c.html", "<?xml-stylesheet href=\"x.css\" type=\"text/css\"?>"
				+ "<html><head><link rel=stylesheet href=l.css><style>.c { color: blue } p { color: green;"
				+ " background: #ff0 } #i { font-size: 20px } div p { margin: 5px }</style></head><body>"
				+ "<div><p id=i class=c style='border: 2px dashed red'>t<span id=s>u</span></p></div>"
				+ "<b id=v style='background-image: url( \"i.png\" )'>v</b>");
		CSSAttribs a = style(doc, "i");
		// Blue wins because the class selector .c outranks the type selector p that gives olive in
		// l.css and green in STYLE.
		assertEquals(Color.blue, a.color);
		// x.css and STYLE both set the background with selector p, so the later STYLE sheet beats
		// silver.
		assertEquals(Color.yellow, a.background_color);
		// Bold and the 7px top padding come from one sheet each and face no rival.
		assertTrue(a.font_bold);
		assertEquals(20, a.font_size);
		// "div p" has two type selectors and so beats the single p of x.css, giving 5 rather than
		// 9.
		assertEquals(5, a.margin_left);
		assertEquals(7, a.padding_top);
		assertEquals(149, a.border_top_style);
		// The style attribute's "2px dashed red" overrides #i's 4px dotted border.
		assertEquals(2, a.border_left_width);
		assertEquals(Color.red, a.border_bottom_color);
		// The span inherits color and font size from its p but not background, margin or border.
		CSSAttribs s = style(doc, "s");
		assertEquals(Color.blue, s.color);
		assertEquals(20, s.font_size);
		assertNull(s.background_color);
		assertEquals(0, s.margin_left);
		assertEquals(0, s.border_top_width);
		// The url() value, with its inner spaces and quotes, resolves against the page's
		// directory.
		assertEquals(new File(dir, "i.png").toURI().toURL(), style(doc, "v").background_image);
	}

	@Test
	public void printMedia() throws Exception {
		// Only screen rules may apply, so every print-only sheet here must be ignored.
		write("p.css", "p { color: red }");
		CSSAttribs a = style(load("m.html", "<link rel=stylesheet media=print href=p.css>"
				+ "<style media=print>p { font-weight: bold }</style><style media='screen, print'>p { margin-top: 3px }"
				+ "</style><style>@media print { p { padding-top: 4px } } @media screen { p { padding-left: 6px } }"
				+ "</style><p id=p>p"), "p");

		// The olive sheet is linked with media=print, so the color stays at the default black.
		assertEquals(Color.black, a.color);
		assertFalse(a.font_bold);
		// The media list "screen, print" includes screen, so this margin applies.
		assertEquals(3, a.margin_top);
		// @media print gives no padding-top, while @media screen supplies the padding-left of 6.
		assertEquals(0, a.padding_top);
		assertEquals(6, a.padding_left);
	}

	/**
	 * Compares only the fields that the presentational attributes in this test can set.
	 */
	static void same(CSSAttribs a, CSSAttribs b) {
		assertEquals(a.color, b.color);
		assertEquals(a.background_color, b.background_color);
		assertEquals(a.font_size, b.font_size);
		assertEquals(a.font_family, b.font_family);
		assertEquals(a.text_align, b.text_align);
		assertEquals(a.width, b.width);
		assertEquals(a.height, b.height);
	}

	@Test
	public void presentational() throws Exception {
		// Each HTML presentational attribute sits beside a CSS equivalent, and the two must
		// compute the same style.
		DDocument doc = load("h.html", "<body bgcolor='#ffeecc' text=green link=red><a id=a href=x>l</a>"
				+ "<font id=f color=blue size=5 face=monospace>f</font>"
				+ "<span id=g style='color:blue;font-size:x-large;font-family:monospace'>g</span>"
				+ "<center id=c>c</center><div id=d style='text-align:center'>d</div>"
				+ "<p id=p align=right>p</p><p id=q style='text-align:right'>q</p>"
				+ "<img id=i width=30 height=20><img id=j style='width:30px;height:20px'>");
		CSSAttribs body = doc.getDBody().style, a = style(doc, "a");
		assertEquals(new Color(0xffeecc), body.background_color);
		// font size=5 must match x-large, and face must match font-family.
		same(style(doc, "f"), style(doc, "g"));
		same(style(doc, "c"), style(doc, "d"));
		same(style(doc, "p"), style(doc, "q"));
		same(style(doc, "i"), style(doc, "j"));
		assertEquals(30, style(doc, "i").width);
		// The second page gives the body and link colors through a style sheet instead of body
		// attributes. It is checked against the styles kept from the first page.
		doc = load("h2.html", "<style>body { background-color: #ffeecc; color: green } a:link { color: red }</style>"
				+ "<body><a id=a href=x>l</a>");
		same(body, doc.getDBody().style);
		same(a, style(doc, "a"));
	}

	static int px(String v, CSSAttribs a, int frac) {
		// The length is parsed into a blank declaration and converted by the engine's own routine.
		// This lets the tests compare pt, in and ex without hard-coding conversion factors.
		CSSDecl d = new CSSDecl(0, 0, null);
		CSSUtil.parseLength(d, v.toCharArray(), 0, v.length());
		return CSSUtil.cssLengthToPixels(d, a, frac);
	}

	@Test
	public void units() throws Exception {
		String page = "<div style='font-size:10px'><p id=p style='margin:2em 12pt 1in 3ex; padding-left:7px; width:50%'>p";
		CSSAttribs a = style(load("u.html", page), "p");
		assertEquals(10, a.font_size);
		// 2em at a font size of 10px gives 20.
		assertEquals(20, a.margin_top);
		assertEquals(px("12pt", a, 256), a.margin_right);
		assertEquals(px("1in", a, 256), a.margin_bottom);
		assertEquals(px("3ex", a, 256), a.margin_left);
		assertEquals(7, a.padding_left);
		// A percentage width stays a percentage and is not turned into pixels.
		assertEquals(50, a.width_pct);
		Viewport v = base.findViewportByName("main");
		// At zoom 512, the font, the em margin and the px padding all double compared with zoom
		// 256, as the asserts show.
		v.setZoom(512);
		try {
			DDocument doc = load("u.html", page);
			a = style(doc, "p");
			assertEquals(20, a.font_size);
			assertEquals(40, a.margin_top);
			assertEquals(px("12pt", a, 512), a.margin_right);
			assertEquals(px("1in", a, 512), a.margin_bottom);
			assertEquals(14, a.padding_left);
		} finally {
			// The default zoom is restored even if an assert fails, so later tests still get
			// unscaled sizes.
			v.setZoom(256);
		}
	}

	@Test
	public void cursor() throws Exception {
		DDocument doc = load("k.html", "<style>a { cursor: pointer } #h { cursor: hand } #w { cursor: wait }</style>"
				+ "<a id=a href=x>a</a><span id=h>h</span><p id=w><span id=i>i</span><span id=n style='cursor:auto'>");
		// Both pointer and the older hand keyword map to the AWT hand cursor.
		assertEquals(Cursor.HAND_CURSOR, CSSUtil.cssCursorToAWT(style(doc, "a").cursor));
		assertEquals(Cursor.HAND_CURSOR, CSSUtil.cssCursorToAWT(style(doc, "h").cursor));
		// Span i has no cursor rule of its own and inherits wait from its p.
		assertEquals(Cursor.WAIT_CURSOR, CSSUtil.cssCursorToAWT(style(doc, "i").cursor));
		// auto has no AWT cursor and gives -1.
		assertEquals(-1, CSSUtil.cssCursorToAWT(style(doc, "n").cursor));
	}
}
