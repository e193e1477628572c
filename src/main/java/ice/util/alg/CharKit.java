/*
 * ASCII-only helpers for digits and letter case that avoid locale rules.
 */
package ice.util.alg;

public class CharKit {

	/**
	 * The decimal value of s from 'from' to 'to', or -1 when that range is empty or holds
	 * anything but digits: "300" gives 300, "40%" gives -1.
	 */
	public static long parseInt(String s, int from, int to) {
		if (from >= to)
			return -1;
		long v = 0;
		for (int i = from; i < to; i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9')
				return -1;
			// Digits accumulate left to right: "300" goes 3, 30, then 300.
			v = v * 10 + (c - '0');
		}
		return v;
	}

	/**
	 * ASCII lower case; the same instance when nothing changes.
	 */
	public static String toLowerCase(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= 'A' && c <= 'Z') {
				// Copies only once an upper-case letter is found and lowers from there on.
				// Characters outside A to Z, including non-ASCII letters, stay as they are.
				char[] a = s.toCharArray();
				asciiToLowerCase(a, i, a.length);
				return new String(a);
			}
		}
		return s;
	}

	public static void asciiToLowerCase(char[] a, int from, int to) {
		for (int i = from; i < to; i++) {
			char c = a[i];
			if (c >= 'A' && c <= 'Z')
				a[i] = (char) (c + ('a' - 'A'));
		}
	}
}
