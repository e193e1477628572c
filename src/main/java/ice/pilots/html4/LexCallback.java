/*
 * Lex2 calls these in document order: startDocument; documentCharset when the charset was given;
 * then text, raw bodies, attributes followed by their start tag, and end tags, with progress as
 * input is read; and endDocument last. Buffer ranges are valid only during the call, since the
 * lexer reuses its buffer.
 */
package ice.pilots.html4;

/**
 * What Lex2 reports while it reads a document. Names and values are given as ranges of the
 * lexer's buffer; prefixLen counts the prefix with its colon (0 without one).
 */
public interface LexCallback {

	void startDocument();

	void endDocument();

	/** The charset the input is read in, once it is settled. */
	void documentCharset(String charset);

	void textCharacters(char[] cbuf, int off, int len);

	/** Raw text of a body asked for with reqCdata, reqScriptCdata or reqEmbeddedXml. */
	void cdataBody(char[] cbuf, int off, int len);

	/** An attribute of the next startElement; a bare name comes with valOff == nameOff. */
	void elementAttribute(char[] cbuf, int nameOff, int nameLen, int prefixLen, int valOff,
			int valLen);

	/** A start tag; names starting with '!' are comments and declarations, '?' instructions. */
	void startElement(Lex2 lex, char[] nameCbuf, int nameOff, int nameLen, int prefixLen,
			boolean emptyTag);

	void endElement(Lex2 lex, char[] nameCbuf, int nameOff, int nameLen, int prefixLen);

	/** numRead: bytes read so far (characters when the lexer was given a Reader). */
	void progress(int numRead, ProgressDetail pd);

	/**
	 * Checked before each character; true ends parsing, and endDocument still follows.
	 */
	boolean isStopRequested();
}
