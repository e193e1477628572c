/*
 * Global debugging switches, read once from system properties, and helpers that print a trace
 * line, a stack trace, or a stack trace for a failed check to standard error.
 */
package ice.debug;

import ice.util.Defs;

/**
 * Debug switches, all off unless the system properties ice.debug.trace, ice.debug.ex and
 * ice.debug.chk are "true".
 */
public class Debug {

	public static boolean trace = Defs.sysPropertyBoolean("ice.debug.trace");
	public static boolean ex = Defs.sysPropertyBoolean("ice.debug.ex");
	public static boolean chk = Defs.sysPropertyBoolean("ice.debug.chk");

	public static void trace(String s) {
		System.err.println(s);
	}

	public static void ex(Throwable t) {
		t.printStackTrace();
	}

	public static void ex(Throwable t, String s) {
		System.err.println(s);
		t.printStackTrace();
	}

	public static void chk(boolean b) {
		// Only reports the failure; execution goes on.
		if (!b)
			new Throwable("check failed").printStackTrace();
	}
}
