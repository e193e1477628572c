/*
 * Pairs a class name with its types; DynamicFactory reads both.
 */
package ice.storm;

/**
 * A pilot class and the content types it shows.
 */
public class PilotInfo {

	String className;
	private String[] types;

	public PilotInfo(String className, String[] types) {
		this.className = className;
		this.types = types;
	}

	public boolean isSupportedContentType(String type) {
		for (int i = 0; i < types.length; i++) {
			// Matching is exact and case-sensitive, unlike ScripterInfo's language test.
			if (types[i].equals(type))
				return true;
		}
		return false;
	}
}
