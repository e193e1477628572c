/*
 * Offers one shared factory for documents and style sheets, plus parsing of XML text into a fresh
 * document. Parsing connects a new XML DDocument to a DOMBuilder with no pilot, gives a Lex2 the
 * reader and returns the filled document. getTransformerFactory builds a new TransformerFactory on
 * every call.
 */
package ice.pilots.html4;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Makes documents and style sheets, parses XML islands, and gives the XSLT transformer.
 */
public final class DOM {

	private static final DOM instance = new DOM();

	public static DOM getInstance() {
		return instance;
	}

	/** A new empty document: HTML when html is true, else XML. */
	public DDocument createDDocument(boolean html) {
		return new DDocument(html);
	}

	/** A new empty sheet owned by the node (STYLE, LINK, or the document). */
	public DStyleSheet createDStyleSheet(int namespace, DNode owner, String href, String title) {
		return new DStyleSheet(namespace, owner, href, title);
	}

	public DDocument parseEmbeddedDocumentFromString(String s) {
		try {
			return parseEmbeddedDocumentFromReader(new StringReader(s));
		} catch (IOException e) {
			// An IOException from parsing gives null instead of propagating.
			return null;
		}
	}

	/** An XML document read by a builder with no pilot: no scripts run, no events fire. */
	public DDocument parseEmbeddedDocumentFromReader(Reader r) throws IOException {
		DDocument d = createDDocument(false);
		Lex2 lex = new Lex2(new DOMBuilder(d, null));
		lex.setReader(r);
		lex.parse();
		return d;
	}

	/** The XSLT of the JDK (javax.xml.transform). */
	public static TransformerFactory getTransformerFactory() {
		return new TransformerFactory();
	}
}
