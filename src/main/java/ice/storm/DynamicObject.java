package ice.storm;

/**
 * An object a scripter can reach (a window, a document).
 */
public interface DynamicObject {

	/**
	 * Returned for a name the object does not have.
	 */
	Object NOT_FOUND = new Object();
}
