/*
 * A checked exception with only the default constructor.
 */
package ice.util;

public class ICEException extends Exception {
}
