/*
 * Looks up, creates and lists scripters by language name; DynamicFactory's version offers none.
 */
package ice.storm;

import java.util.Enumeration;

/**
 * Makes the scripter for a script language ("javascript", ...).
 */
public interface ScripterFactory {

	/**
	 * The info of the enabled scripter for this language, or null.
	 */
	ScripterInfo getScripterInfo(String language);

	Scripter createScripter(String language);

	Enumeration getAllScripterInfos();
}
