/*
 * One object serves as all three factories. Pilot lookup walks a fixed PilotInfo list in order and
 * instantiates the first matching class through its no-argument constructor.
 * isContentTypeSupported checks whether a given pilot's own class is registered for the type.
 * Class loaders are plain URLClassLoaders over the given URLs.
 */
package ice.storm;

import ice.debug.Debug;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The default pilot, scripter and class loader factory. Pilots are named by class and loaded by
 * reflection when first wanted; a class that cannot be loaded gives no pilot. No scripting engine
 * ships, so there are no scripters until a caller hands in its own ScripterFactory.
 */
public class DynamicFactory implements PilotFactory, ScripterFactory, URLClassLoaderFactory {

	private Vector pilots = new Vector();

	public DynamicFactory() {
		// Types are compared exactly, so they must be the lower-case, parameter-free form that
		// ContentLoader.getContentType produces.
		pilots.addElement(new PilotInfo("ice.pilots.html4.ThePilot", new String[] {
			"text/html", "text/xml", "application/xml", "application/xhtml+xml" }));
		pilots.addElement(new PilotInfo("ice.storm.DisabledPilot", new String[] {
			"application/disabled" }));
	}

	public Pilot createPilot(ContentLoader loader) {
		return createPilot(loader.getContentType());
	}

	public Pilot createPilot(String contentType) {
		for (int i = 0; i < pilots.size(); i++) {
			PilotInfo info = (PilotInfo) pilots.elementAt(i);
			if (info.isSupportedContentType(contentType)) {
				try {
					// Makes a new instance on every call; nothing is cached.
					return (Pilot) Class.forName(info.className).newInstance();
				} catch (Throwable e) {
					if (Debug.ex)
						Debug.ex(e);
					return null;
				}
			}
		}
		return null;
	}

	public Enumeration getAllPilotInfos() {
		return pilots.elements();
	}

	public boolean isContentTypeSupported(Pilot pilot, ContentLoader loader, String contentType) {
		for (int i = 0; i < pilots.size(); i++) {
			PilotInfo info = (PilotInfo) pilots.elementAt(i);
			// Matches by class name, so a subclass of a registered pilot does not count as
			// supporting the type.
			if (info.className.equals(pilot.getClass().getName()) && info.isSupportedContentType(contentType))
				return true;
		}
		return false;
	}

	public ScripterInfo getScripterInfo(String language) {
		return null;
	}

	public Scripter createScripter(String language) {
		return null;
	}

	public Enumeration getAllScripterInfos() {
		// An empty enumeration rather than null, so callers can loop without a null check.
		return new Vector().elements();
	}

	public ClassLoader createURLClassLoader(URL[] urls) {
		return new URLClassLoader(urls);
	}
}
