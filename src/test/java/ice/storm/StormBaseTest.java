/*
 * Tests StormBase by installing a Factory whose pilots and scripter only append to one shared log,
 * then loading temp files or a local HTTP server into named viewports. Each test then compares
 * that log, the viewport state and the property-change messages. setUp must run first so the
 * factories and the listener are in place before any load. Loads run on a loader thread, so tests
 * call await, which polls the viewport state until it leaves "loading". tearDown disposes the
 * engine and stops any server a test started.
 */
package ice.storm;

import static org.junit.Assert.*;

import java.awt.*;
import java.beans.*;
import java.io.*;
import java.net.*;
import java.util.*;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.util.concurrent.locks.LockSupport;
import com.sun.net.httpserver.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class StormBaseTest {

	/** Logs what the engine asks of it. */
	static class Rec extends Pilot {
		/**
		 * Shared with the Factory that made this pilot, so every Rec and the scripter write into
		 * one list in call order.
		 */
		Vector log;
		/**
		 * Null until parse runs; parse sets it from the loader, and getBaseLocation returns it.
		 */
		URL url;
		Rec(Vector log) { this.log = log; }
		public void parse(ContentLoader l) throws IOException {
			InputStream in = l.getInputStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// Reads the whole stream to end of file (read gives -1) so the body can go into the
			// log entry.
			for (int c; (c = in.read()) >= 0;) b.write(c);
			in.close();
			url = l.getURL();
			// "wait" stands for a long load: it runs until stopped
			for (int i = 0; i < 500 && b.toString().equals("wait") && !isStopRequested(); i++)
				LockSupport.parkNanos(10000000);
			// Tests compare this exact text, e.g. "parse text/html <p>hi".
			log.addElement("parse " + l.getContentType() + " " + b);
		}
		public URL getBaseLocation() { return url; }
		/**
		 * Only the ref "x" exists, so a "#x" location can jump within the loaded document.
		 */
		public boolean refExists(String ref) { return "x".equals(ref); }
		public void gotoRef(String ref) { log.addElement("goto " + ref); }
		public void stopLoading() { log.addElement("stop"); }
		public void onLowMemory() { log.addElement("low"); }
	}

	/**
	 * Serves both pilots and the scripter from one object, so script evaluations and pilot calls
	 * land in one ordered log.
	 */
	static class Factory implements PilotFactory, ScripterFactory {
		Vector log = new Vector();
		ScripterInfo js = new ScripterInfo(new String[] {"javascript"});
		public Pilot createPilot(ContentLoader l) { return createPilot(l.getContentType()); }
		/**
		 * Only "text/" types get a Rec; any other type, such as image/png, gets null.
		 */
		public Pilot createPilot(String t) { return t.startsWith("text/") ? new Rec(log) : null; }
		public Enumeration getAllPilotInfos() {
			return new Vector(Arrays.asList(new PilotInfo("", new String[] {"text/html", "text/plain"}))).elements();
		}
		public boolean isContentTypeSupported(Pilot p, ContentLoader l, String t) { return t.startsWith("text/"); }
		/**
		 * Returns js only for languages it supports, otherwise null.
		 */
		public ScripterInfo getScripterInfo(String lang) { return js.isSupportedLanguage(lang) ? js : null; }
		public Scripter createScripter(String lang) {
			return new Scripter() {
				public void evalCodeLocation(Viewport v, String loc) { log.addElement("eval " + v.getName() + " " + loc); }
			};
		}
		public Enumeration getAllScripterInfos() { return new Vector(Arrays.asList(js)).elements(); }
	}

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JUnit builds a new instance for each test, so these fields start fresh every time.
	 */
	StormBase base = new StormBase();
	Factory f = new Factory();
	/**
	 * msgs and events are both filled by the listener, one entry each per event, so an index found
	 * in msgs points to the matching event.
	 */
	Vector msgs = new Vector();
	Vector events = new Vector();
	HttpServer server;

	@Before public void setUp() {
		base.setPilotFactory(f);
		base.setScripterFactory(f);
		base.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				events.addElement(e);
				// Stored as "name newValue", e.g. "viewport ready".
				msgs.addElement(e.getPropertyName() + " " + e.getNewValue());
			}
		}, null);
	}

	@After public void tearDown() {
		base.dispose();
		// Null unless the test called serve.
		if (server != null) server.stop(0);
	}

	/** A server on 127.0.0.1: "/dir" is moved to "/dir/", the rest is "S"; refs gets each Referer. */
	String serve(final Vector refs) throws IOException {
		// Port 0 lets the system pick a free port; the URL built at the end reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				// String.valueOf turns a missing Referer into the text "null".
				refs.addElement(String.valueOf(x.getRequestHeaders().getFirst("Referer")));
				boolean dir = x.getRequestURI().getPath().equals("/dir");
				x.getResponseHeaders().add(dir ? "Location" : "Content-Type", dir ? "/dir/" : "text/html");
				// The length 1 matches the single byte 'S' written next; "/dir" gets a 301,
				// everything else a 200.
				x.sendResponseHeaders(dir ? 301 : 200, 1);
				x.getResponseBody().write('S');
				x.close();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	String file(String name, String text) throws IOException {
		File file = new File(tmp.getRoot(), name);
		Writer w = new FileWriter(file);
		w.write(text);
		w.close();
		// Returned as a file: URL string, ready for renderContent.
		return file.toURI().toURL().toString();
	}

	void load(String loc, String view) throws Exception {
		base.renderContent(loc, null, view);
		await(view);
	}

	void await(String view) throws Exception {
		// Gives up after 500 × 10 ms = 5 s without failing; the assertions after it then catch a
		// load that never ended.
		for (int i = 0; i < 500 && "loading".equals(base.getViewportState(view)); i++) Thread.sleep(10);
	}

	/**
	 * Puts the engine in container mode, with viewport "main" shown in a fresh Panel.
	 */
	void container() { base.setContainer(new Panel(), "main"); }

	@Test public void containerModeLoadsFileIntoPilot() throws Exception {
		container();
		base.renderContent(file("a.html", "<p>hi"), null, "main");
		// "ready" is sent once the load is queued, so its place among the loader thread's is open.
		assertTrue(msgs.remove("viewport ready"));
		await("main");
		assertEquals("[parse text/html <p>hi]", f.log.toString());
		// With "ready" taken out, the rest comes from the loader thread in a fixed order.
		assertEquals("[contentLoading stop, contentLoading request, contentLoading connect, pilotLoading begin,"
			+ " pilotLoading end, contentLoading begin, contentLoading end]", msgs.toString());
		assertEquals("done", base.getViewportState("main"));
	}

	@Test public void callbackModeMakesAndDisposesContainers() throws Exception {
		final Vector calls = new Vector();
		base.setViewportCallback(new CallbackAdapter() {
			public Container createTopLevelContainer(Viewport v) { calls.addElement("create " + v.getName()); return new Panel(); }
			public void disposeTopLevelContainer(Viewport v) { calls.addElement("dispose " + v.getName()); }
		});
		String a = file("a.html", "a");
		load(a, "win");
		// "_blank" makes a new viewport, which the callback reports as "view".
		base.renderContent(a, null, "_blank");
		base.closeViewport("win");
		// Only "win" is closed, so only it is disposed here.
		assertEquals("[create win, create view, dispose win]", calls.toString());
		assertNull(base.findViewportByName("win"));
	}

	@Test public void historyBackForwardReload() throws Exception {
		container();
		String a = file("a.html", "A"), b = file("b.html", "B");
		load(a, "main");
		assertFalse(base.canGoBack("main"));
		load(b, "main");
		assertTrue(base.canGoBack("main"));
		assertFalse(base.canGoForward("main"));
		base.goBack("main");
		await("main");
		assertEquals("parse text/html A", f.log.lastElement());
		assertTrue(base.canGoForward("main"));
		base.goForward("main");
		await("main");
		assertEquals("parse text/html B", f.log.lastElement());
		assertFalse(base.canGoForward("main"));
		base.reload("main");
		await("main");
		// Removing the "parse text/html " prefixes and the "stop" entries leaves the bodies in
		// load order: A, B, back to A, forward to B, reload of B.
		assertEquals("[A, B, A, B, B]", f.log.toString().replaceAll("parse text/html |stop, ", ""));
		assertTrue(base.canGoBack("main"));
	}

	@Test public void refToLoadedDocumentJumpsWithoutParse() throws Exception {
		container();
		String a = file("a.html", "A");
		load(a, "main");
		// Same document with "#x": refExists("x") is true, so the engine calls gotoRef rather than
		// parsing again, and the jump still adds a history entry.
		load(a + "#x", "main");
		assertEquals("[parse text/html A, goto x]", f.log.toString());
		assertTrue(base.canGoBack("main"));
	}

	@Test public void stopLoadingReachesChildren() throws Exception {
		container();
		load(file("a.html", "A"), "main");
		Viewport main = base.findViewportByName("main"), kid = new Viewport("kid");
		// The child is attached through main's pilot, not directly under the engine.
		main.getPilot().addViewportChild(kid);
		assertFalse(kid.isStopRequested());
		base.stopLoading("main");
		assertTrue(main.isStopRequested() && kid.isStopRequested());
		// Rec.stopLoading logs "stop", so main's pilot was told as well.
		assertEquals("stop", f.log.lastElement());
	}

	@Test public void missingFileEndsInError() throws Exception {
		container();
		load(new File(tmp.getRoot(), "none.html").toURI().toString(), "main");
		assertEquals("error", base.getViewportState("main"));
		// "ready" may come after the loader thread's "error"
		PropertyChangeEvent last = (PropertyChangeEvent) events.elementAt(msgs.lastIndexOf("contentLoading error"));
		// The old value of the error event carries the ContentLoader, which holds the cause.
		assertTrue(((ContentLoader) last.getOldValue()).getException() instanceof FileNotFoundException);
		assertTrue(f.log.isEmpty());
	}

	@Test public void disabledTypeShowsNothingAndLoadEnds() throws Exception {
		base.setPilotFactory(new DynamicFactory());
		Panel p = new Panel();
		base.setContainer(p, "main");
		base.setMimeTypeEnabled("text/html", false);
		assertFalse(base.isMimeTypeEnabled("text/html"));
		load(file("a.html", "<p>A"), "main");
		assertEquals("done", base.getViewportState("main"));
		// With text/html off, the load still reaches "done" but nothing is added to the panel.
		assertEquals(0, p.getComponentCount());
		base.setMimeTypeEnabled("text/html", true);
		load(file("b.html", "<p>B"), "main");
		assertEquals("done", base.getViewportState("main"));
		assertEquals(1, p.getComponentCount());
	}

	@Test(timeout = 20000) public void renderContentFullyShowsPageAndStopsOnlyRunningLoad() throws Exception {
		container();
		base.renderContent(file("w.html", "wait"), null, "main");
		// Waits until the loader has begun, which means Rec is parked in its "wait" loop.
		for (int i = 0; i < 500 && !msgs.contains("contentLoading begin"); i++) Thread.sleep(10);
		base.renderContentFully(new ContentLoader(null, file("a.html", "A"), null), "main");
		// renderContentFully has parsed A by the time it returns.
		assertTrue(f.log.contains("parse text/html A"));
		await("main");
		// The "wait" load running before it ends as "stopped".
		assertEquals("stopped", base.getViewportState("main"));
		final ContentLoader b = new ContentLoader(null, file("b.html", "B"), null);
		// Called again from the AWT event thread, with no load running, it still parses B.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() { base.renderContentFully(b, "main"); }
		});
		assertEquals("parse text/html B", f.log.lastElement());
	}

	@Test public void clearContentInstallsPilotForType() throws Exception {
		container();
		Viewport main = base.findViewportByName("main");
		base.clearContent("text/html", "main");
		assertTrue(main.getPilot() instanceof Rec);
		// The factory gives no pilot for image/png, so the old pilot is removed and none is put in
		// its place.
		base.clearContent("image/png", "main");
		assertNull(main.getPilot());
	}

	@Test public void referrerIsSentAsRefererHeader() throws Exception {
		container();
		Vector refs = new Vector();
		// The second argument becomes the Referer header the server records.
		base.renderContent(serve(refs) + "/a.html", "http://example.com/ref.html", "main");
		await("main");
		assertEquals("[parse text/html S]", f.log.toString());
		assertEquals("[http://example.com/ref.html]", refs.toString());
	}

	@Test public void redirectedLoadTakesEndURL() throws Exception {
		container();
		String http = serve(new Vector());
		// The server answers "/dir" with a 301 to "/dir/", and the pilot's location must be that
		// final URL.
		load(http + "/dir", "main");
		assertEquals(http + "/dir/", base.findViewportByName("main").getPilot().getCurrentLocation());
	}

	@Test public void getCallbackGivesOnlyStormCallback() {
		base.setViewportCallback(new CallbackAdapter());
		// An adapter set through setViewportCallback is not returned here; only a StormCallback
		// set through setCallback is.
		assertNull(base.getCallback());
		StormCallback sc = new StormCallback() {
			public void processViewportMessage(Viewport v, String n, Object o, Object p) { }
			public Container createTopLevelContainer(Viewport v) { return null; }
			public void disposeTopLevelContainer(Viewport v) { }
		};
		base.setCallback(sc);
		assertSame(sc, base.getCallback());
	}

	@Test public void scripterRunsJavascriptLocation() throws Exception {
		container();
		base.renderContent("javascript:go()", null, "main");
		// Checked without await: the scripter has already logged the location when renderContent
		// returns.
		assertEquals("[eval main javascript:go()]", f.log.toString());
	}

	@Test public void guiParams() {
		ViewportGuiParams p = new ViewportGuiParams();
		p.setValue("width", "300");
		p.setValue("height", "40%");
		p.setValue("dialogTop", "3");
		p.setValue("menubar", "No");
		p.setValue("tip", "no");
		// Expected results: "300" gives 300, "40%" gives -1, "3" gives top 30, "No" clears
		// menubar, and toolbar, never set here, stays true.
		assertEquals(300, p.width);
		assertEquals(-1, p.height);
		assertEquals(30, p.top);
		assertFalse(p.menubar);
		assertTrue(p.toolbar);
	}

	static class Cell extends Viewport {
		Rectangle r;
		/**
		 * Records the bounds the layout gives this cell.
		 */
		public void viewportLayout(int x, int y, int w, int h) { r = new Rectangle(x, y, w, h); }
	}

	@Test public void framesetSplitsContainer() {
		Viewport v = new Viewport("fs");
		v.beginFrameset(new int[] {100, -10001, -25}, null, null, null);
		Cell[] c = {new Cell(), new Cell(), new Cell()};
		for (int i = 0; i < 3; i++) assertTrue(v.addFramesetChild(c[i]));
		// The frameset has three sizes, so a fourth child is refused.
		assertFalse(v.addFramesetChild(new Cell()));
		Panel p = new Panel(new ViewportLayoutManager(v));
		p.setSize(400, 300);
		p.doLayout();
		assertEquals(new Rectangle(0, 0, 100, 300), c[0].r);
		assertEquals(new Rectangle(100, 0, 200, 300), c[1].r);
		// The widths 100, 200 and 100 add up to the 400-pixel panel, and each cell gets the full
		// height of 300.
		assertEquals(new Rectangle(300, 0, 100, 300), c[2].r);
	}

	@Test public void imageCacheLoadsAndStops() throws Exception {
		BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		File a = tmp.newFile("a.png"), b = tmp.newFile("b.png");
		ImageIO.write(img, "png", a);
		ImageIO.write(img, "png", b);
		ImageCache cache = ImageCache.getInstance();
		Image ia = cache.getImage(a.toURI().toURL()), ib = cache.getImage(b.toURI().toURL());
		// Loading of ib is stopped before anything waits on it.
		cache.stopLoading(ib);
		MediaTracker t = new MediaTracker(new Panel());
		t.addImage(ia, 0);
		t.addImage(ib, 1);
		t.waitForAll(5000);
		assertEquals(3, ia.getWidth(null));
		// After up to 5 s of waiting, ia reports its width of 3, while the stopped ib still
		// reports -1 (width unknown).
		assertEquals(-1, ib.getWidth(null));
	}

	@Test public void namesResolveInTree() throws Exception {
		container();
		load(file("a.html", "A"), "main");
		Viewport main = base.findViewportByName("main"), kid = new Viewport("kid"), gk = new Viewport("gk");
		main.getPilot().addViewportChild(kid);
		kid.addChild(gk);
		// "_top", "_parent" and "_self" resolve relative to gk; plain names are searched through
		// the tree.
		assertSame(main, gk.findViewportInTreeByName("_top"));
		assertSame(kid, gk.findViewportInTreeByName("_parent"));
		assertSame(gk, gk.findViewportInTreeByName("_self"));
		assertSame(kid, gk.findViewportInTreeByName("kid"));
		assertSame(gk, base.findViewportByName("gk"));
		// frames at the same place under different parents keep apart in the history
		Viewport kid2 = new Viewport("kid2"), gk2 = new Viewport("gk2");
		main.getPilot().addViewportChild(kid2);
		kid2.addChild(gk2);
		kid.setPilot(new Rec(f.log));
		kid2.setPilot(new Rec(f.log));
		assertFalse(gk.getHistoryId().equals(gk2.getHistoryId()));
	}

	static int memoryChecks() {
		int n = 0;
		// Counts every live thread in the JVM with this name, which is why the test compares
		// against a count taken first.
		for (Iterator i = Thread.getAllStackTraces().keySet().iterator(); i.hasNext();)
			if (((Thread) i.next()).getName().equals("Memory Check")) n++;
		return n;
	}

	@Test public void disposeEndsMemoryCheck() throws Exception {
		int before = memoryChecks();
		System.setProperty("ice.browser.memoryCheck.period", "20");
		StormBase b = new StormBase();
		// Cleared right after construction so StormBase instances made later do not pick it up.
		System.clearProperty("ice.browser.memoryCheck.period");
		assertEquals(before + 1, memoryChecks());
		b.dispose();
		// The thread may end a little after dispose, so this polls for up to 100 × 10 ms.
		for (int i = 0; i < 100 && memoryChecks() > before; i++) Thread.sleep(10);
		assertEquals(before, memoryChecks());
	}

	@Test public void lowMemoryReachesPilots() throws Exception {
		container();
		load(file("a.html", "A"), "main");
		Viewport kid = new Viewport("kid");
		base.findViewportByName("main").getPilot().addViewportChild(kid);
		kid.setPilot(new Rec(f.log));
		base.onLowMemory();
		// One "low" from main's pilot and one from kid's, so the notice reaches child viewports.
		assertEquals("[parse text/html A, low, low]", f.log.toString());
	}
}
