/*
 * Makes a class loader over a list of URLs, as DefaultPilotContext asks for.
 */
package ice.storm;

import java.net.URL;

public interface URLClassLoaderFactory {

	ClassLoader createURLClassLoader(URL[] urls);
}
