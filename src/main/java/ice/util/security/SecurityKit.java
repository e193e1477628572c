/*
 * Wraps a BoxedCode in a PrivilegedAction so that it runs under AccessController.doPrivileged.
 */
package ice.util.security;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class SecurityKit {

	/**
	 * Runs the code with this library's own permissions and returns its result.
	 */
	public static Object doPrivileged(final BoxedCode code) {
		return AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return code.run();
			}
		});
	}
}
