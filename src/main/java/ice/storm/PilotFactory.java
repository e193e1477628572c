/*
 * Chooses and creates the pilot for content, from either a loader or a type string, and lists the
 * pilots it knows.
 */
package ice.storm;

import java.util.Enumeration;

/**
 * Makes the pilot for a content type.
 */
public interface PilotFactory {

	Pilot createPilot(ContentLoader loader);

	Pilot createPilot(String contentType);

	/**
	 * The PilotInfo of each pilot this factory can make.
	 */
	Enumeration getAllPilotInfos();

	/**
	 * True when the pilot already in a viewport can show content of this type.
	 */
	boolean isContentTypeSupported(Pilot pilot, ContentLoader loader, String contentType);
}
