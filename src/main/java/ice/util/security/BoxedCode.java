/*
 * The single action that SecurityKit runs inside a privileged block.
 */
package ice.util.security;

/**
 * Code handed to SecurityKit.doPrivileged.
 */
public interface BoxedCode {
	Object run();
}
