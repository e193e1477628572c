/*
 * Serializes the source tree and the stylesheet to XML text, runs the JDK transformer on the two
 * strings and lexes the resulting text into the output document. Each stage is a complete String,
 * so nothing is streamed between them.
 */
package ice.pilots.html4;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Runs an XSLT sheet over a tree with the JDK's transformer: both are written out as XML, and the
 * result is read into the output document by a builder with its pilot (so its TITLE reaches the host).
 */
public class Transformer {

	public void transform(DNode src, DDocument xslt, DDocument out) throws Exception {
		javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance()
				.newTransformer(new StreamSource(new StringReader(toXML(xslt))));
		t.setOutputProperty(OutputKeys.METHOD, "xml"); // no META added to an HTML head
		StringWriter w = new StringWriter();
		t.transform(new StreamSource(new StringReader(toXML(src))), new StreamResult(w));
		Lex2 lex = new Lex2(new DOMBuilder(out, out.pilot));
		lex.setReader(new StringReader(w.toString()));
		lex.parse();
	}

	static String toXML(DNode n) {
		StringBuffer sb = new StringBuffer();
		write(n, sb);
		return sb.toString();
	}

	private static void write(DNode n, StringBuffer sb) {
		if (n instanceof DTextNode) {
			escape(((DTextNode)n).getNodeValue(), sb);
			return;
		}
		// A node that is neither text nor element writes only its children, so a document node
		// gives just its content's markup.
		DElement e = n instanceof DElement ? (DElement)n : null;
		if (e != null) {
			sb.append('<').append(e.getTagName());
			// Attribute names come from the shared name table by id, and values are escaped.
			// Example: a p with title a"b and text x<y writes <p title="a&quot;b">x&lt;y</p>.
			for (int i = 0; i < e.numAttrs; i++) {
				sb.append(' ').append(DDocument.names.getAttrName(e.attrIds[i])).append("=\"");
				escape(e.attrValues[i], sb);
				sb.append('"');
			}
			sb.append('>');
		}
		for (DNode c = n.firstChild; c != null; c = c.nextSibling)
			write(c, sb);
		if (e != null) sb.append("</").append(e.getTagName()).append('>');
	}

	private static void escape(String s, StringBuffer sb) {
		// '>' is left as is, since it is legal both in text and in quoted attribute values.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '<') sb.append("&lt;");
			else if (c == '&') sb.append("&amp;");
			else if (c == '"') sb.append("&quot;");
			else sb.append(c);
		}
	}
}
