/*
 * Lets callers map URL protocols to handler class names. On the first addStreamHandler, it
 * installs itself as the JVM-wide URL factory. After that, the JDK asks createURLStreamHandler for
 * each new protocol, and it builds the named handler by reflection.
 */
package ice.util.net;

import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Hashtable;

/**
 * Installed once as the JVM's URL stream handler factory; hands each added protocol to a new
 * instance of the named handler class and leaves the others to the JDK.
 */
public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory {

	private static Hashtable handlers;

	public static synchronized void addStreamHandler(String protocol, String className) {
		if (handlers == null) {
			// The JVM accepts only one factory and throws an Error on a second call, so
			// installation is tied to the first creation of the table.
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory());
			handlers = new Hashtable();
		}
		handlers.put(protocol, className);
	}

	public URLStreamHandler createURLStreamHandler(String protocol) {
		// A protocol that was never added, or whose class cannot be built, yields null, and the
		// JDK then uses its built-in handler.
		String className = (String) handlers.get(protocol);
		if (className == null)
			return null;
		try {
			return (URLStreamHandler) Class.forName(className).newInstance();
		} catch (Exception e) {
			return null;
		}
	}
}
