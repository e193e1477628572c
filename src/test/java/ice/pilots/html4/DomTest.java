/*
 * Checks how pages are parsed into DDocument trees. The cases are implied elements, whitespace,
 * base, charset reloads, cookies, scripts, forms, XML islands, XSLT, progress, stopping and fixed
 * name ids. Each test writes files into a temporary directory, renders one through the shared
 * "main" viewport and waits for "contentLoading end". It then inspects the tree, usually through
 * tree(). A stub scripter logs every script it is handed, and property events are logged as
 * strings, so tests can assert on what the engine reported.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.Scripter;
import ice.storm.ScripterFactory;
import ice.storm.ScripterInfo;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.net.CookieHandler;
import java.net.URI;
import java.util.*;

import org.junit.*;

/** HTML into a DOM: pages loaded through StormBase.renderContent and the pilot it picks. */
public class DomTest {
	static StormBase base;
	static File dir;
	/**
	 * msgs holds "name value" property events from "main". scripts holds "code|file|line" entries
	 * from the stub scripter. load clears both.
	 */
	static final Vector msgs = new Vector(), scripts = new Vector();

	@BeforeClass
	public static void setUp() throws Exception {
		dir = File.createTempFile("dom", "");
		dir.delete();
		// The "sub" directory is the target of the base-href test.
		new File(dir, "sub").mkdirs();
		Frame f = new Frame();
		f.setSize(400, 300);
		f.setVisible(true);
		base = new StormBase();
		base.setContainer(f, "main");
		base.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// Events from any other viewport are dropped so that they cannot satisfy or
				// confuse a wait.
				if (((Viewport)e.getSource()).getName().equals("main"))
					msgs.addElement(e.getPropertyName() + " " + e.getNewValue());
			}
		}, null);
		// Only ECMAScript and JavaScript get an info, and other languages get null. The test
		// relies on language=JavaScript being accepted.
		final ScripterInfo info = new ScripterInfo(new String[] { "ECMAScript", "JavaScript" });
		base.setScripterFactory(new ScripterFactory() {
			public ScripterInfo getScripterInfo(String lang) { return info.isSupportedLanguage(lang) ? info : null; }
			public Enumeration getAllScripterInfos() { return new Vector().elements(); }
			public Scripter createScripter(String lang) {
				return new Scripter() {
					public void evalScript(Viewport v, String code, String src, int line) {
						// Only the file name of the source URL is kept, so the expected strings do
						// not depend on the temp directory.
						scripts.addElement(code + "|" + src.substring(src.lastIndexOf('/') + 1) + "|" + line);
						// A script whose whole text is stop() aborts loading mid-parse, which
						// stopLoadingStopsTheParse depends on.
						if (code.equals("stop()")) base.stopLoading("main");
					}
				};
			}
		});
	}

	static void write(String name, String text, String cs) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(text.getBytes(cs));
		out.close();
	}

	/** Loads the page (written first when text is given) and waits for its end. */
	static DDocument load(String name, String text) throws Exception {
		// Passing null text reloads whatever is already on disk, as the charset test does with a
		// file it wrote itself.
		if (text != null) write(name, text, "UTF-8");
		msgs.removeAllElements();
		scripts.removeAllElements();
		base.renderContent(new File(dir, name).toURI().toString(), null, "main");
		for (int i = 0; i < 200 && !msgs.contains("contentLoading end"); i++) Thread.sleep(25);
		// The message log is shown on failure to help diagnose a load that never ended.
		assertTrue(msgs.toString(), msgs.contains("contentLoading end"));
		return ((ThePilot)base.findViewportByName("main").getPilot()).getDDocument();
	}

	/** The tree in brackets; * marks synthetic elements, text as it is. */
	static String tree(DNode n) {
		StringBuffer sb = new StringBuffer();
		for (DNode c = n.firstChild; c != null; c = c.nextSibling) {
			if (c instanceof DTextNode) sb.append(((DTextNode)c).text);
			else sb.append(((DElement)c).getLocalName()).append(((DElement)c).getSynthetic() ? "*" : "")
				.append('(').append(tree(c)).append(')');
		}
		return sb.toString();
	}

	@Test
	public void impliedElementsAndOneTitle() throws Exception {
		DDocument d = load("implied.html", "<title>T</title></title><p>one<p>two<ul><li>a<li>b</ul><title>X</title>");
		// The stray </title> is dropped, and the second TITLE ends up as plain text X in the body.
		assertEquals("html*(head*(title(T))body*(p(one)p(two)ul(li(a)li(b))X))", tree(d));
		int titles = 0;
		// The title property is reported exactly once, for the first title.
		for (int i = 0; i < msgs.size(); i++) if (msgs.elementAt(i).equals("title T")) titles++;
		assertEquals(1, titles);
		assertFalse(msgs.contains("title X"));
	}

	@Test
	public void preAndTextareaKeepLineBreaks() throws Exception {
		DDocument d = load("pre.html", "<pre>\n a  b\r\n c</pre><p>  x \n\t y  </p><textarea id=t>\nl1\n l2</textarea>");
		// A newline right after <pre> or <textarea> is dropped, and \r\n becomes \n. In the p, "
		// x \n\t y  " collapses to "x y ", with the leading run removed and the trailing run
		// reduced to one space.
		assertEquals("pre( a  b\n c)p(x y )textarea(l1\n l2)", tree(d.getDBody()));
	}

	@Test
	public void baseChangesLaterUrlsAndTarget() throws Exception {
		write("s.js", "one()", "UTF-8");
		write("sub/s.js", "two()", "UTF-8");
		DDocument d = load("base.html", "<script src=s.js></script><base href=sub/ target=tf><script src=s.js></script>");
		assertEquals("[one()|s.js|0, two()|s.js|0]", scripts.toString());
		// BASE also changes how later relative URLs resolve and sets the default link target.
		assertEquals(new File(dir, "sub/x").toURI().toURL(), d.resolveURL("x"));
		assertEquals("tf", d.getBaseTarget());
	}

	@Test
	public void charsetDirectiveReadsPageAgain() throws Exception {
		// The meta charset comes after content has already been decoded, so the page is read again
		// as UTF-8 and both the é and the € survive.
		DDocument d = load("cs1.html", "<p>caf\u00e9</p><meta charset=utf-8><p>\u20ac");
		assertEquals("p(caf\u00e9)meta()p(\u20ac)", tree(d.getDBody()));
		d = load("cs2.html", "<title>caf\u00e9</title><meta http-equiv=content-type content='text/html; charset=UTF-8'>");
		assertEquals("caf\u00e9", d.getTitle());
		write("cs3.html", "<p>caf\u00e9</p>", "UTF-8");
		// With no charset directive, the page is not decoded as UTF-8, and the two UTF-8 bytes of
		// é come out as two characters.
		assertEquals("caf\u00c3\u00a9", load("cs3.html", null).getDBody().getText());
	}

	@Test
	public void setCookieReachesCookieHandler() throws Exception {
		final Vector got = new Vector();
		CookieHandler.setDefault(new CookieHandler() {
			public Map get(URI u, Map h) { return new HashMap(); }
			// put receives the header map, so got records the value list of Set-Cookie.
			public void put(URI u, Map h) { got.addElement(h.get("Set-Cookie")); }
		});
		try {
			load("cookie.html", "<meta http-equiv=Set-Cookie content='k=v; path=/'>");
		} finally {
			// The JVM-wide default is reset even on failure so that other tests are not affected.
			CookieHandler.setDefault(null);
		}
		assertEquals("[[k=v; path=/]]", got.toString());
	}

	@Test
	public void scriptsReachScripter() throws Exception {
		write("e.js", "ext()", "UTF-8");
		DDocument d = load("script.html", "<p>x\n<script>in1()</script><script language=JavaScript src=e.js></script>"
			+ "<script for=b1 event=onclick>go()</script><noscript><script>no1()</script></noscript>"
			+ "<noframes><script>no2()</script></noframes><iframe><script>no3()</script></iframe>"
			+ "<button id=b1>B</button>");
		assertEquals("[in1()|script.html|2, ext()|e.js|0]", scripts.toString());
		// A script with for and event is not run; it becomes the onclick attribute of its target
		// element.
		assertEquals("go()", d.getElementById("b1").getAttribute("onclick"));
	}

	@Test
	public void formClosedEarlyOwnsLaterInputs() throws Exception {
		DDocument d = load("form.html", "<table><form id=f><tr><td><input id=i1></td></tr></table><input id=i2></form>");
		DElement f = d.getElementById("f");
		// The FORM opened inside TABLE gets no children. Both inputs, the one inside the table and
		// the one after it, still belong to it until </form>.
		assertNull(f.firstChild);
		assertSame(f, ((DInputElement)d.getElementById("i1")).getDForm());
		assertSame(f, ((DInputElement)d.getElementById("i2")).getDForm());
	}

	@Test
	public void xmlIslandsGetTheirDocuments() throws Exception {
		write("d.xml", "<data><v>1</v></data>", "UTF-8");
		DDocument d = load("island.html", "<xml id=x1 src=d.xml></xml><xml id=x2><r><i a='b'>v</i></r></xml><xml id=x3 src=d.xml/>");
		// The island loaded from src, the inline one and the self-closing one with src each get
		// their own generated document.
		assertEquals("data(v(1))", tree(((DXmlElement)d.getElementById("x1")).getGeneratedDocument()));
		assertEquals("r(i(v))", tree(((DXmlElement)d.getElementById("x2")).getGeneratedDocument()));
		assertEquals("data(v(1))", tree(((DXmlElement)d.getElementById("x3")).getGeneratedDocument()));
	}

	@Test
	public void xmlStylesheetAndXhtmlPrefixes() throws Exception {
		write("t.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
			+ "<xsl:template match='/'><html><body><xsl:for-each select='list/item'><p><xsl:value-of select='.'/>"
			+ "</p></xsl:for-each></body></html></xsl:template></xsl:stylesheet>", "UTF-8");
		DDocument d = load("doc.xml", "<?xml version='1.0'?><?xml-stylesheet type='text/xsl' href='t.xsl'?>"
			+ "<list><item>A</item><item>B</item></list>");
		// The XSLT output replaces the XML source, so the body holds one p per item.
		assertEquals("p(A)p(B)", tree(d.getDBody()));
		// a transform that fails leaves the document as parsed
		write("bad.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
			+ "<xsl:template match='/'><xsl:message terminate='yes'>stop</xsl:message></xsl:template></xsl:stylesheet>", "UTF-8");
		d = load("bad.xml", "<?xml-stylesheet type='text/xsl' href='bad.xsl'?><list><item>A</item></list>");
		// terminate='yes' makes the transform fail, and the original list tree remains.
		assertEquals("list(item(A))", tree(d));
		d = load("x.xml", "<h:html xmlns:h='http://www.w3.org/1999/xhtml'><h:body><h:p id='p1'>x</h:p></h:body></h:html>");
		DElement p = d.getElementById("p1");
		// A prefixed XHTML element is recognized as an HTML element, while getTagName keeps the
		// prefix as written.
		assertEquals(64, p.tagId);
		assertEquals("h:p", p.getTagName());
	}

	@Test
	public void xsltOutputTitleReachesHost() throws Exception {
		write("tt.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
			+ "<xsl:template match='/'><html><head><title><xsl:value-of select='doc/@t'/></title></head>"
			+ "<body>x</body></html></xsl:template></xsl:stylesheet>", "UTF-8");
		load("tt.xml", "<?xml-stylesheet type='text/xsl' href='tt.xsl'?><doc t='XT'/>");
		// A title produced by the transform is reported to the host like one from an HTML page.
		assertTrue(msgs.toString(), msgs.contains("title XT"));
	}

	@Test
	public void progressCarriesPathBytesLength() throws Exception {
		StringBuffer sb = new StringBuffer();
		// 3000 repeats of an 11-character string make 33000 bytes.
		for (int i = 0; i < 3000; i++) sb.append("<p>line</p>");
		load("long.html", sb.toString());
		Vector p = new Vector();
		for (int i = 0; i < msgs.size(); i++)
			if (((String)msgs.elementAt(i)).startsWith("contentLoadingProgress ")) p.addElement(msgs.elementAt(i));
		// Progress is reported more than once for a page of this size. The last report reads "path
		// bytesRead length", both 33000.
		assertTrue(p.size() > 1);
		String path = new File(dir, "long.html").toURI().toURL().getFile();
		assertEquals("contentLoadingProgress " + path + " 33000 33000", p.lastElement());
	}

	@Test
	public void stopLoadingStopsTheParse() throws Exception {
		StringBuffer sb = new StringBuffer("<p>a</p><script>stop()</script>");
		for (int i = 0; i < 3000; i++) sb.append("<p>line</p>");
		// The stop() script near the start halts the parse before the trailing p is reached.
		DDocument d = load("stop.html", sb.append("<p id=last>").toString());
		// load still waits for "contentLoading end", so the log contains both stop and end.
		assertTrue(msgs.contains("contentLoading stop"));
		assertNull(d.getElementById("last"));
	}

	@Test
	public void fixedIds() {
		Names n = DDocument.names;
		String[] tags = { "a", "applet", "area", "base", "body", "br", "button", "form", "frameset", "html",
			"iframe", "embed", "img", "input", "link", "meta", "noframes", "noscript", "pre", "script",
			"select", "style", "table", "td", "textarea", "title", "var", "xml" };
		// These numeric ids are pinned. Reordering the name tables breaks these asserts, and
		// iframe and embed share one id.
		int[] ids = { 1, 5, 6, 8, 13, 14, 15, 32, 34, 43, 45, 45, 46, 47, 54, 57, 58, 59, 66, 70, 71, 76,
			79, 81, 82, 86, 91, 94 };
		for (int i = 0; i < tags.length; i++)
			assertEquals(tags[i], ids[i], n.getTagId(Names.HTML, tags[i].toUpperCase().toCharArray(), 0, tags[i].length()));
		assertEquals(-1, n.getTagId(3, "blink".toCharArray(), 0, 5));
		String[] attrs = { "abbr", "accept-charset", "accept", "content", "for", "href", "http-equiv",
			"language", "media", "rel", "src", "target", "title", "type", "width", "event" };
		int[] aids = { 1, 2, 3, 31, 41, 46, 49, 54, 60, 90, 102, 108, 110, 111, 119, 120 };
		for (int i = 0; i < attrs.length; i++) assertEquals(attrs[i], aids[i], n.getAttrId(Names.HTML, attrs[i]));
		// Namespace URIs map to fixed numbers, and unknown URIs give -1.
		assertEquals(2, n.getNamespace("http://www.w3.org/2000/xmlns/"));
		assertEquals(3, n.getNamespace("http://www.w3.org/1999/xhtml"));
		assertEquals(-1, n.getNamespace("urn:x"));
	}
}
