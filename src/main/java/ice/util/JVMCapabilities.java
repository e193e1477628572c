/*
 * Looks up public methods by reflection and returns null rather than throwing when anything fails.
 */
package ice.util;

import java.lang.reflect.Method;

public class JVMCapabilities {

	/**
	 * The public method, or null when the class or the method is absent.
	 */
	public static Method getMethod(String className, String name, Class[] params) {
		try {
			// Errors from Class.forName, such as a missing class, end in the same null.
			return getMethod(Class.forName(className), name, params);
		} catch (Throwable e) {
			return null;
		}
	}

	public static Method getMethod(Class c, String name, Class[] params) {
		try {
			return c.getMethod(name, params);
		} catch (Throwable e) {
			return null;
		}
	}
}
