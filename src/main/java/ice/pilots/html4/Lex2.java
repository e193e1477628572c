/*
 * Reads characters through read, which keeps one pushed-back character in back and refills the
 * 2048-char window in from reader; text and tags are built in the growable buf. parse dispatches
 * on each character: a raw body when the callback has asked for one, a tag after '<', a reference
 * after '&', else text. A tag's names and values stay in buf at recorded offsets until
 * startElement has been called, and then buf is reused. With byte input the bytes read so far are
 * kept, so a charset named in the document can restart reading from byte 0.
 */
package ice.pilots.html4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.util.Hashtable;

/**
 * Reads HTML or XML and reports text, tags and attributes to a LexCallback. Character references
 * are decoded in text and attribute values. Given bytes (setInput) it can start again in another
 * charset (applyEncodingChange).
 */
public final class Lex2 {

	/**
	 * The i-th name stands for the character 160 + i, so nbsp is 160 and yuml, the 96th, is 255;
	 * the order must not change.
	 */
	private static final String LATIN1 = "nbsp iexcl cent pound curren yen brvbar sect uml copy "
		+ "ordf laquo not shy reg macr deg plusmn sup2 sup3 acute micro para middot cedil sup1 "
		+ "ordm raquo frac14 frac12 frac34 iquest Agrave Aacute Acirc Atilde Auml Aring AElig "
		+ "Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml ETH Ntilde Ograve Oacute "
		+ "Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig agrave "
		+ "aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute "
		+ "icirc iuml eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute "
		+ "ucirc uuml yacute thorn yuml";
	/**
	 * Pairs of a name and its decimal code.
	 */
	private static final String OTHERS = "quot 34 amp 38 apos 39 lt 60 gt 62 euro 8364 "
		+ "ndash 8211 mdash 8212 lsquo 8216 rsquo 8217 ldquo 8220 rdquo 8221 bull 8226 "
		+ "hellip 8230 trade 8482";
	private static final Hashtable entities = new Hashtable();

	static {
		String[] s = LATIN1.split(" ");
		for (int i = 0; i < s.length; i++)
			entities.put(s[i], new Character((char)(160 + i)));
		s = OTHERS.split(" ");
		for (int i = 0; i < s.length; i += 2)
			entities.put(s[i], new Character((char)Integer.parseInt(s[i + 1])));
	}

	private LexCallback cb;
	private Reader reader;
	/** Counts the bytes read and keeps them (record) while a charset change may come. */
	private ByteCounter counter;
	private String charset;
	/**
	 * charsetSettled: the charset was given rather than defaulted. restart: applyEncodingChange
	 * has replaced the reader and parse must drop its state.
	 */
	private boolean charsetSettled, restart;
	private ProgressDetail pd = new ProgressDetail();

	/** The line being read, from 1. */
	public int lineNumber = 1;

	private char[] in = new char[2048];
	/**
	 * pos and end bound the unread part of in; back is one pushed-back character or -1; numRead is
	 * the last count reported to progress.
	 */
	private int pos, end, back = -1, numRead;
	/** Scratch buffer for the text run or the tag being read. */
	private char[] buf = new char[256];
	private int len;
	/** The element whose body is read raw (STYLE, SCRIPT, XML), else null. */
	private String rawName;
	/**
	 * Lower-cased name of the last start tag; the req methods make it the raw body's name.
	 */
	private String lastName;

	public Lex2(LexCallback cb) {
		this.cb = cb;
	}

	public void setReader(Reader r) {
		reader = r;
	}

	/** Bytes in the charset (null: ISO-8859-1, which a meta charset may change). */
	public void setInput(InputStream is, String cs) {
		charsetSettled = cs != null;
		// Without a charset ISO-8859-1 is used and documentCharset is not reported, which leaves
		// room for applyEncodingChange.
		charset = cs != null ? cs : "ISO-8859-1";
		counter = new ByteCounter(is);
		try {
			reader = new InputStreamReader(counter, charset);
		} catch (IOException e) {
			// An unsupported charset name falls back to ISO-8859-1.
			reader = new InputStreamReader(counter, Charset.forName("ISO-8859-1"));
		}
	}

	/** The body of the current element (STYLE) comes raw through cdataBody. */
	public void reqCdata() {
		// Meant to be called from the callback during startElement, so lastName is the tag just
		// reported; parse then reads its body through raw.
		rawName = lastName;
	}

	/** The SCRIPT body comes raw. */
	public void reqScriptCdata() {
		rawName = lastName;
	}

	/** The XML island's body comes raw. */
	public void reqEmbeddedXml() {
		rawName = lastName;
	}

	/**
	 * Starts reading again from the first byte in the new charset; true when it will. The callback
	 * has then to start its document again itself.
	 */
	public boolean applyEncodingChange(String cs) {
		// Only possible while the bytes are still recorded: not for Reader input, not past 65536
		// bytes, not after a first change and not after parse ends.
		if (counter == null || counter.record == null) return false;
		try {
			// A change to the same charset, compared as Charset objects so aliases match, is
			// refused; an unknown name throws and gives false.
			if (Charset.forName(cs).equals(Charset.forName(charset))) return false;
			InputStream again = new SequenceInputStream(
					new ByteArrayInputStream(counter.record.toByteArray()), counter);
			reader = new InputStreamReader(again, cs);
		} catch (Exception e) {
			return false;
		}
		// Recording stops, so a document can change its charset only once.
		counter.record = null;
		charset = cs;
		restart = true;
		return true;
	}

	public void parse() throws IOException {
		cb.startDocument();
		// A given charset is reported at once; a defaulted one is not.
		if (charsetSettled) cb.documentCharset(charset);
		int c;
		// isStopRequested is checked once per character.
		while ((c = read()) >= 0 && !cb.isStopRequested()) {
			if (rawName != null) {
				// The first body character goes back so that raw reads it.
				back = c;
				raw();
			} else if (c == '<') {
				c = read();
				// Only '/', '!', '?' or a letter start a tag; otherwise the '<' is text, as in a <
				// b.
				if (c == '/' || c == '!' || c == '?' || Character.isLetter((char)c)) {
					// Pending text is reported before the tag, so callbacks come in document
					// order.
					flushText();
					tag(c);
				} else {
					append('<');
					back = c;
				}
			} else if (c == '&') {
				entity();
			} else {
				append((char)c);
				// Long text is reported in chunks of just over 4096 characters.
				if (len > 4096) flushText();
			}
			if (restart) {
				// After a restart, buffered characters and pending text are thrown away, because
				// they were decoded in the old charset.
				restart = false;
				pos = end = len = 0;
				back = -1;
				lineNumber = 1;
				rawName = null;
			}
		}
		// Recording stops at the end, so applyEncodingChange then returns false.
		if (counter != null) counter.record = null;
		flushText();
		cb.endDocument();
	}

	private int read() throws IOException {
		if (back >= 0) {
			int c = back;
			back = -1;
			return c;
		}
		if (pos == end) {
			// The record is dropped once more than 65536 bytes have been read, which bounds its
			// memory.
			if (counter != null && counter.record != null && counter.count > 65536)
				counter.record = null; // a charset change comes early or never
			end = reader.read(in, 0, in.length);
			pos = 0;
			// Progress counts bytes through the counter, or characters when reading from a Reader;
			// it is reported only when the count has changed.
			int n = counter != null ? counter.count : numRead + Math.max(end, 0);
			if (n != numRead) {
				numRead = pd.numRead = n;
				pd.lineNumber = lineNumber;
				cb.progress(n, pd);
			}
			// end is left at 0, so the next call asks the reader again.
			if (end <= 0) {
				end = 0;
				return -1;
			}
		}
		char c = in[pos++];
		// Line numbers advance only when a newline is taken from in, so a pushed-back newline is
		// counted once.
		if (c == '\n') lineNumber++;
		return c;
	}

	private void append(char c) {
		// buf doubles when full; offsets into it stay valid, but references to the old array do
		// not.
		if (len == buf.length) {
			char[] b = new char[len * 2];
			System.arraycopy(buf, 0, b, 0, len);
			buf = b;
		}
		buf[len++] = c;
	}

	private void flushText() {
		if (len > 0) cb.textCharacters(buf, 0, len);
		len = 0;
	}

	/** After '&': a character reference, or the characters as they are. */
	private void entity() throws IOException {
		// start is where '&' goes in buf, so a failed reference leaves its characters in place as
		// text.
		int start = len, c;
		append('&');
		// At most nine characters after '&' are taken.
		while ((c = read()) >= 0 && (Character.isLetterOrDigit((char)c) || c == '#')
				&& len - start < 10)
			append((char)c);
		String name = new String(buf, start + 1, len - start - 1);
		Character ch = (Character)entities.get(name);
		// Only a reference ending in ';' is replaced: &amp; gives '&' (38) and &#x41; gives 'A',
		// while &copy without ';' and a bad number such as &#; stay as written.
		if (c == ';' && (ch != null || name.startsWith("#"))) {
			try {
				int code = ch != null ? ch.charValue() : name.startsWith("#x") || name.startsWith("#X")
						? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
				// The reference's characters in buf are replaced by the one decoded character.
				len = start;
				append((char)code);
				return;
			} catch (NumberFormatException e) {
			}
		}
		// The character that ended the name is read again, so a ';' after an unknown name stays as
		// text.
		back = c;
	}

	/** A raw body up to the end tag of rawName, then that end tag. */
	private void raw() throws IOException {
		// rawName is lower case and each input character is lowered, so the end tag matches in any
		// case.
		String endTag = "</" + rawName;
		int c = 0, m = 0;
		while (m < endTag.length() && (c = read()) >= 0) {
			char lc = Character.toLowerCase((char)c);
			// m counts matched characters of the end tag; a mismatch restarts at 1 on '<' and at 0
			// otherwise, so "</sty</style" still matches.
			m = lc == endTag.charAt(m) ? m + 1 : lc == '<' ? 1 : 0;
			append((char)c);
		}
		// The matched end tag is taken off the body; at end of input the whole tail stays in the
		// body and no endElement follows.
		if (c >= 0) len -= m;
		if (len > 0) cb.cdataBody(buf, 0, len);
		len = 0;
		if (c >= 0) {
			while (c >= 0 && c != '>') c = read();
			// buf now holds only the element's name, the end tag without "</", which goes to
			// endElement with no prefix.
			for (int i = 2; i < endTag.length(); i++) append(endTag.charAt(i));
			cb.endElement(this, buf, 0, len, 0);
		}
		rawName = null;
		len = 0;
	}

	/** After '<', with its first character c. */
	private void tag(int c) throws IOException {
		len = 0;
		// Comments, CDATA and declarations go to declaration instead of the callback's tag
		// methods.
		if (c == '!') {
			declaration();
			return;
		}
		boolean endTag = c == '/';
		if (endTag) c = read();
		else if (c == '?') {
			// A processing instruction keeps '?' as the first name character, which name and the
			// attribute loop test for.
			append('?');
			c = read();
		}
		c = name(c);
		int nameLen = len, prefix = prefix(0, nameLen);
		if (endTag) {
			while (c >= 0 && c != '>') c = read();
			if (nameLen > 0) cb.endElement(this, buf, 0, nameLen, prefix);
			len = 0;
			return;
		}
		lastName = new String(buf, 0, nameLen).toLowerCase();
		int[] attrs = new int[20]; // name offset, name length, prefix length, value offset, length
		int n = 0;
		boolean empty = false;
		while (true) {
			while (c >= 0 && Character.isWhitespace((char)c)) c = read();
			if (c < 0 || c == '>') break;
			// A '/', or an instruction's '?', directly before '>' marks an empty tag; one
			// elsewhere is skipped.
			if (c == '/' || c == '?' && buf[0] == '?') {
				c = read();
				empty = c == '>';
				if (empty) break;
				continue;
			}
			int nameOff = len;
			c = name(c);
			if (len == nameOff) { // a stray '='
				c = read();
				continue;
			}
			if (n == attrs.length) {
				int[] a = new int[n * 2];
				System.arraycopy(attrs, 0, a, 0, n);
				attrs = a;
			}
			// Without '=', the value range equals the name range, so a bare attribute's value is
			// its name.
			attrs[n] = attrs[n + 3] = nameOff;
			attrs[n + 1] = attrs[n + 4] = len - nameOff;
			attrs[n + 2] = prefix(nameOff, len - nameOff);
			while (c >= 0 && Character.isWhitespace((char)c)) c = read();
			if (c == '=') {
				c = read();
				while (c >= 0 && Character.isWhitespace((char)c)) c = read();
				// Value offsets point past the name in buf; buf may grow while reading, so offsets
				// are kept rather than arrays.
				attrs[n + 3] = len;
				c = value(c);
				attrs[n + 4] = len - attrs[n + 3];
			}
			n += 5;
		}
		// Attributes are reported only after the whole tag is read, passing the final buf, since
		// append may have replaced the array.
		for (int i = 0; i < n; i += 5)
			cb.elementAttribute(buf, attrs[i], attrs[i + 1], attrs[i + 2], attrs[i + 3], attrs[i + 4]);
		// A processing instruction is always reported as empty.
		cb.startElement(this, buf, 0, nameLen, prefix, empty || buf[0] == '?');
		// Resetting len lets the next text overwrite the tag in buf, so a callback has to copy
		// what it keeps.
		len = 0;
	}

	/** Reads a name into buf; returns the character after it. */
	private int name(int c) throws IOException {
		while (c >= 0 && !Character.isWhitespace((char)c) && c != '>' && c != '/' && c != '='
				&& !(c == '?' && len > 0 && buf[0] == '?')) {
			append((char)c);
			c = read();
		}
		return c;
	}

	/** The length of the name's prefix with its colon, 0 without one. */
	private int prefix(int off, int n) {
		for (int i = off; i < off + n; i++)
			if (buf[i] == ':') return i - off + 1;
		return 0;
	}

	/** A quoted or bare attribute value into buf; returns the character after it. */
	private int value(int c) throws IOException {
		// q is the quote character, or -1 for a bare value.
		int q = c == '"' || c == '\'' ? c : -1;
		if (q >= 0) c = read();
		while (c >= 0 && (q >= 0 ? c != q : !Character.isWhitespace((char)c) && c != '>')) {
			if (q < 0 && c == '/') { // "/>" ends the tag, not the value
				back = read();
				// '/' is returned with '>' left in back, so the tag loop reads it and marks the
				// tag empty; otherwise the '/' becomes part of the value.
				if (back == '>') return c;
			}
			// References are decoded inside values as in text.
			if (c == '&') entity();
			else append((char)c);
			c = read();
		}
		// The closing quote is consumed.
		return q >= 0 ? read() : c;
	}

	/** After "<!": a comment, a CDATA section (its text) or a declaration, skipped. */
	private void declaration() throws IOException {
		int c = read();
		if (c == '-') {
			// The second character of "<!--" is skipped unread.
			read();
			int dashes = 0;
			// Ends at '>' after two or more dashes, so "-->" and "--->" close the comment but "->"
			// does not.
			while ((c = read()) >= 0 && !(c == '>' && dashes >= 2))
				dashes = c == '-' ? dashes + 1 : 0;
		} else if (c == '[') {
			String start = "CDATA[";
			int i = 0;
			while (i < start.length() && (c = read()) == start.charAt(i)) i++;
			int br = 0;
			while ((c = read()) >= 0 && !(c == '>' && br >= 2)) {
				append((char)c);
				br = c == ']' ? br + 1 : 0;
			}
			// The two ']' before '>' are taken off, and the rest goes out as ordinary text.
			len = Math.max(0, len - 2);
			flushText();
		} else {
			while (c >= 0 && c != '>') c = read();
		}
	}

	/** The input stream, counting its bytes and keeping them in record. */
	static class ByteCounter extends FilterInputStream {
		int count;
		ByteArrayOutputStream record = new ByteArrayOutputStream();

		ByteCounter(InputStream in) {
			super(in);
		}

		public int read() throws IOException {
			byte[] b = new byte[1];
			// Masks the byte to 0..255 so that a byte 255 is not read as end of stream; going
			// through the array read keeps every byte counted and recorded once.
			return read(b, 0, 1) < 0 ? -1 : b[0] & 255;
		}

		public int read(byte[] b, int off, int n) throws IOException {
			n = in.read(b, off, n);
			if (n > 0) {
				count += n;
				// Everything the reader pulls is recorded, including bytes it buffers ahead, so a
				// replay starts at the true first byte.
				if (record != null) record.write(b, off, n);
			}
			return n;
		}
	}
}
