/*
 * Closes the content stream unread, so a disabled type shows nothing and the load still ends.
 */
package ice.storm;

import java.io.IOException;

/**
 * The pilot for "application/disabled", which StormBase asks for a disabled content type: it
 * shows nothing and lets the load end.
 */
class DisabledPilot extends Pilot {

	public void parse(ContentLoader cl) throws IOException {
		cl.getInputStream().close();
	}
}
