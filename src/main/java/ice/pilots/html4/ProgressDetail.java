/*
 * Plain holder of two public counters, with no behaviour of its own.
 */
package ice.pilots.html4;

/**
 * What a "contentLoadingProgress" message carries besides its text: the count read so far and the
 * line the lexer is on.
 */
public class ProgressDetail {

	public int numRead;
	public int lineNumber;
}
