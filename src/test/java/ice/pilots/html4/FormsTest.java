/*
 * Renders one HTML page with three forms into an AWT Frame through StormBase and checks that each
 * form element gets a matching AWT control, that edits flow both ways between controls and DOM
 * elements, and what submit and reset send or restore. A local HttpServer on a free loopback port
 * is the form action; its handler packs method, URI, Content-Type and body into the shared field
 * got, which waitGot polls. Before each test the page is reloaded and its last control is waited
 * for, so every test starts from the initial values. sync drains the AWT event queue so that
 * updates posted there have run before a test asserts.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import ice.storm.StormBase;

import java.awt.*;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.*;
import java.net.InetSocketAddress;

import org.junit.*;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/** Forms in the AWT view: controls, both-way binding, submit (GET, POST, multipart) and reset. */
public class FormsTest {
	static HttpServer server;
	/**
	 * Volatile because the server's handler thread writes it and the test thread reads it; null
	 * means no request has arrived since the last load.
	 */
	static volatile String got;
	static StormBase base;
	static File page;
	DDocument doc;

	@BeforeClass
	public static void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the action
		// URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				InputStream in = x.getRequestBody();
				// The whole body is read before answering, so urlencoded and multipart bodies can
				// be compared as text.
				for (int c; (c = in.read()) >= 0; ) b.write(c);
				byte[] r = "<p>done".getBytes();
				x.getResponseHeaders().set("Content-Type", "text/html");
				x.sendResponseHeaders(200, r.length);
				x.getResponseBody().write(r);
				x.close();
				// Set only after the exchange is closed, so a test that sees a value also knows
				// the response has been sent.
				got = x.getRequestMethod() + " " + x.getRequestURI() + "\n"
					+ x.getRequestHeaders().getFirst("Content-Type") + "\n" + b.toString("UTF-8");
			}
		});
		server.start();
		String act = "http://127.0.0.1:" + server.getAddress().getPort() + "/act";
		page = File.createTempFile("form", ".html");
		Writer w = new OutputStreamWriter(new FileOutputStream(page), "UTF-8");
		// Every control has an id, so c() and in() can reach its painter and its element; "msub"
		// in the third form is the control load waits for.
		w.write("<form id=f action=" + act + ">"
			+ "<input id=t name=t value=hello maxlength=8 size=10>"
			+ "<input id=pw type=password name=pw value=s><input id=ro name=ro value=r readonly>"
			+ "<input id=dis name=dis value=d disabled><input type=hidden name=h value=hv>"
			+ "<input id=cb type=checkbox name=cb value=yes checked>"
			+ "<input id=r1 type=radio name=r value=1 checked><input id=r2 type=radio name=r value=2>"
			+ "<textarea id=ta name=ta rows=3 cols=30>\nline1\nline2</textarea>"
			+ "<select id=s name=s><option>a<option value=bv selected>b</select>"
			+ "<select id=m name=m size=3 multiple><option selected>x<option>y<option selected>z</select>"
			+ "<input id=fi type=file name=fi><input id=sub type=submit name=go value=Go>"
			+ "<input id=rst type=reset><input type=button name=bu value=B><button id=bt name=bt>Bt</button></form>"
			+ "<form id=p method=post action=" + act + "><input id=q name=q value='a b&amp;c'></form>"
			+ "<form method=post enctype=multipart/form-data action=" + act + ">"
			+ "<input id=up type=file name=up><input id=msub type=submit name=ms value=M>"
			+ "<input id=nv name=nv><input id=mrst type=reset></form>"
			+ "<input id=col style='color: #ff0000; background-color: #ffff00'>");
		w.close();
		// The Frame must be visible, or no control would ever report isShowing and load would wait
		// out its full timeout.
		Frame f = new Frame();
		f.setSize(700, 700);
		f.setVisible(true);
		base = new StormBase();
		base.setContainer(f, "main");
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
		page.delete();
	}

	@Before
	public void load() throws Exception {
		// The current document is kept so that the loop below can tell the fresh load apart from
		// the old document that is still attached.
		DDocument old = doc();
		base.renderContent(page.toURI().toString(), null, "main");
		// Polls up to 200 times at 50 ms (about 10 s) until a new document exists and the control
		// of its last submit button is showing, which means the whole page has been laid out.
		for (int i = 0; i < 200; i++) {
			doc = doc();
			if (doc != old && doc != null && doc.getElementById("msub") != null
					&& doc.getElementById("msub").painter != null
					&& ((Component)doc.getElementById("msub").painter).isShowing()) break;
			Thread.sleep(50);
		}
		sync();
		// Cleared after loading, so only requests caused by the test itself are seen.
		got = null;
	}

	DDocument doc() {
		return pilot() == null ? null : pilot().getDDocument();
	}

	ThePilot pilot() {
		return (ThePilot)base.findViewportByName("main").getPilot();
	}

	static void sync() throws Exception {
		EventQueue.invokeAndWait(new Runnable() { public void run() {} });
	}

	/**
	 * In this view the painter of a form element is its AWT control; each test casts it to the
	 * class it expects.
	 */
	Object c(String id) {
		return doc.getElementById(id).painter;
	}

	DInputElement in(String id) {
		return (DInputElement)doc.getElementById(id);
	}

	void click(String id) {
		// Event id 1 is the one LayoutTest.fixedIdsKeepTheirValues pairs with "click"; processing
		// it on the document runs the same default actions as a user's click.
		DOMUIEvent e = pilot().getCSSLayout().factory.createDomUIEvent(1);
		e.target = doc.getElementById(id);
		doc.processEvent(e);
	}

	/** A temporary file holding the text, to upload. */
	static File tempFile(String prefix, String text) throws Exception {
		File f = File.createTempFile(prefix, ".txt");
		FileOutputStream o = new FileOutputStream(f);
		o.write(text.getBytes());
		o.close();
		return f;
	}

	/**
	 * Returns null if nothing arrives within about 10 s, which then fails the test's equality
	 * check.
	 */
	String waitGot() throws Exception {
		for (int i = 0; i < 200 && got == null; i++) Thread.sleep(50);
		return got;
	}

	@Test
	public void controlsShowElementValues() throws Exception {
		TextField t = (TextField)c("t");
		assertEquals("hello", t.getText());
		assertEquals(10, t.getColumns());
		assertTrue(t.isShowing());
		assertEquals('*', ((TextField)c("pw")).getEchoChar());
		assertFalse(((TextField)c("ro")).isEditable());
		assertFalse(((Component)c("dis")).isEnabled());
		assertTrue(((Checkbox)c("cb")).getState());
		Checkbox r1 = (Checkbox)c("r1"), r2 = (Checkbox)c("r2");
		assertTrue(r1.getState() && !r2.getState());
		assertSame(r1.getCheckboxGroup(), r2.getCheckboxGroup());
		assertTrue(r2.getX() > r1.getX());
		TextArea ta = (TextArea)c("ta");
		// The newline right after the textarea start tag is not part of the value, so the text
		// starts with "line1".
		assertEquals("line1\nline2", ta.getText());
		assertEquals(4, ta.getRows());
		assertEquals("b", ((Choice)c("s")).getSelectedItem());
		java.awt.List m = (java.awt.List)c("m");
		assertTrue(m.isMultipleMode());
		// Both options marked selected stay selected in the multiple list: indexes 0 and 2.
		assertArrayEquals(new int[] {0, 2}, m.getSelectedIndexes());
		assertEquals("Go", ((Button)c("sub")).getLabel());
		// A file input becomes a Panel; typedPathWithoutMaxlengthIsUploaded reaches its text field
		// as component 0.
		assertTrue(c("fi") instanceof Panel);
		// The button element is checked only for having a layout box, not for a particular AWT
		// class.
		assertNotNull(pilot().getCSSLayout().getBox(doc.getElementById("bt")));
		// The 12 typed characters are cut to maxlength=8, giving "01234567" in both the element
		// and the control.
		t.setText("0123456789ab");
		sync();
		assertEquals("01234567", in("t").getValue());
		assertEquals("01234567", t.getText());
	}

	@Test
	public void editsReachElementAndDispatchChange() throws Exception {
		final StringBuffer changes = new StringBuffer();
		// The listener sits on the form and collects change events coming from its controls; the
		// expected "cb r2 s " shows that the programmatic setText on field t adds no entry.
		doc.getElementById("f").addEventListener("change", new EventListener() {
			public void handleEvent(Event e) {
				changes.append(((DElement)e.getTarget()).getAttribute("id")).append(' ');
			}
		}, false);
		((TextField)c("t")).setText("typed");
		sync();
		assertEquals("typed", in("t").getValue());
		click("cb");
		assertFalse(in("cb").getChecked());
		assertFalse(((Checkbox)c("cb")).getState());
		click("r2");
		assertTrue(in("r2").getChecked());
		assertFalse(in("r1").getChecked());
		Choice s = (Choice)c("s");
		s.select(0);
		// Choice.select fires no ItemEvent by itself, so one is dispatched by hand to drive the
		// control-to-element path.
		s.dispatchEvent(new ItemEvent(s, ItemEvent.ITEM_STATE_CHANGED, "a", ItemEvent.SELECTED));
		assertEquals(0, ((DSelectElement)doc.getElementById("s")).getSelectedIndex());
		assertEquals("cb r2 s ", changes.toString());
	}

	@Test
	public void elementChangesReachControls() throws Exception {
		in("t").setValue("set");
		in("cb").setChecked(false);
		DSelectElement s = (DSelectElement)doc.getElementById("s");
		s.firstDOption().setSelected(true);
		sync();
		assertEquals("set", ((TextField)c("t")).getText());
		in("ro").removeAttribute("readonly");
		in("t").setAttribute("disabled", "disabled");
		sync();
		assertFalse(((Checkbox)c("cb")).getState());
		assertTrue(((TextField)c("ro")).isEditable());
		assertFalse(((TextField)c("t")).isEnabled());
		assertEquals(0, ((Choice)c("s")).getSelectedIndex());
		// a new label on a selected option keeps it selected in the control
		s.firstDOption().setAttribute("label", "A");
		DSelectElement m = (DSelectElement)doc.getElementById("m");
		// The third option of list m, "z", which starts out selected.
		m.nextDOption(m.nextDOption(m.firstDOption())).setAttribute("label", "Z");
		sync();
		assertEquals("A", ((Choice)c("s")).getSelectedItem());
		assertArrayEquals(new int[] {0, 2}, ((java.awt.List)c("m")).getSelectedIndexes());
		assertEquals("Z", ((java.awt.List)c("m")).getItem(2));
	}

	@Test
	public void submitButtonSendsQuery() throws Exception {
		click("sub");
		// Disabled "dis", unchecked radio r2, the reset and plain buttons and button "bt" send
		// nothing; the textarea newline becomes %0A, the empty file input sends "fi=", and only
		// the clicked submit adds "go=Go". A GET carries no Content-Type, so that line reads null.
		assertEquals("GET /act?t=hello&pw=s&ro=r&h=hv&cb=yes&r=1&ta=line1%0Aline2&s=bv&m=x&m=z&fi=&go=Go\n"
			+ "null\n", waitGot());
	}

	@Test
	public void enterInTextFieldPostsForm() throws Exception {
		TextField q = (TextField)c("q");
		// Form p is a POST form; focusing q first makes the Enter key act as pressed in that field
		// and submit its form.
		pilot().getCSSLayout().getFocusManager().setFocusedBox(doc.getElementById("q"));
		q.dispatchEvent(new KeyEvent(q, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		// The value 'a b&amp;c' is decoded to "a b&c" and then encoded with the space as + and the
		// ampersand as %26.
		assertEquals("POST /act\napplication/x-www-form-urlencoded\nq=a+b%26c", waitGot());
	}

	@Test
	public void multipartPostCarriesFile() throws Exception {
		File f = tempFile("upload", "FILEBYTES");
		// Giving the file input a path makes the submit read that file's bytes into its part.
		in("up").setValue(f.getPath());
		click("msub");
		String r = waitGot();
		f.delete();
		// The boundary is generated, so only the header prefix is compared.
		assertTrue(r, r.startsWith("POST /act\nmultipart/form-data; boundary="));
		assertTrue(r, r.contains("name=\"up\"; filename=\"" + f.getName() + "\"\r\n"
			+ "Content-Type: application/octet-stream\r\n\r\nFILEBYTES\r\n"));
		assertTrue(r, r.contains("name=\"ms\"\r\n\r\nM\r\n"));
	}

	@Test
	public void typedPathWithoutMaxlengthIsUploaded() throws Exception {
		File f = tempFile("typed", "TYPED");
		((TextField)((Panel)c("up")).getComponent(0)).setText(f.getPath());
		sync();
		// The typed path reaches the element through the AWT queue, hence the sync before this
		// check.
		assertEquals(f.getPath(), in("up").getValue());
		click("msub");
		String r = waitGot();
		f.delete();
		assertTrue(r, r.contains("filename=\"" + f.getName() + "\"\r\n"
			+ "Content-Type: application/octet-stream\r\n\r\nTYPED\r\n"));
	}

	@Test
	public void resetClearsFieldWithoutValue() throws Exception {
		((TextField)c("nv")).setText("typed");
		sync();
		click("mrst");
		sync();
		assertEquals("", ((TextField)c("nv")).getText());
		assertEquals("", in("nv").getValue());
	}

	@Test
	public void cssColoursReachControls() throws Exception {
		Component col = (Component)c("col"), t = (Component)c("t");
		assertEquals(Color.red, col.getForeground());
		assertEquals(Color.yellow, col.getBackground());
		assertTrue(t.getForeground() instanceof SystemColor); // the toolkit's
		assertEquals(Color.white, t.getBackground());
	}

	@Test
	public void resetRestoresInitialValues() throws Exception {
		((TextField)c("t")).setText("x");
		sync();
		// These changes are made on the elements, not the controls; reset must undo them too.
		in("r2").setChecked(true);
		((DSelectElement)doc.getElementById("m")).firstDOption().setSelected(false);
		((DTextAreaElement)doc.getElementById("ta")).setValue("new");
		click("rst");
		sync();
		assertEquals("hello", ((TextField)c("t")).getText());
		assertTrue(((Checkbox)c("r1")).getState());
		assertFalse(in("r2").getChecked());
		assertArrayEquals(new int[] {0, 2}, ((java.awt.List)c("m")).getSelectedIndexes());
		assertEquals("line1\nline2", ((TextArea)c("ta")).getText());
	}
}
