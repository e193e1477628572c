/*
 * Hands out a new Transformer on each call; nothing is shared or cached.
 */
package ice.pilots.html4;

/**
 * Makes Transformers (XSLT through the JDK's javax.xml.transform).
 */
public class TransformerFactory {

	public Transformer createTransformer() {
		return new Transformer();
	}
}
