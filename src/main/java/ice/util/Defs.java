/*
 * Shared constants and system-property readers that fall back to a default instead of failing.
 */
package ice.util;

public class Defs {

	/**
	 * HashArray flag: the map does no locking of its own.
	 */
	public static final int NO_SYNCHRONIZATION = 1;

	/**
	 * null when unset or when reading it is refused.
	 */
	public static String sysProperty(String name) {
		try {
			return System.getProperty(name);
		} catch (SecurityException e) {
			return null;
		}
	}

	public static boolean sysPropertyBoolean(String name) {
		return sysPropertyBoolean(name, false);
	}

	public static boolean sysPropertyBoolean(String name, boolean def) {
		String v = sysProperty(name);
		// Only "true", in any case, counts as true; a set value such as "yes" or "1" gives false,
		// not the default.
		return v == null ? def : v.equalsIgnoreCase("true");
	}

	public static int sysPropertyInt(String name, int def) {
		String v = sysProperty(name);
		if (v != null) {
			try {
				// Surrounding spaces are allowed, so " 42 " gives 42; a non-number gives def.
				return Integer.parseInt(v.trim());
			} catch (NumberFormatException e) {
			}
		}
		return def;
	}
}
