/*
 * Describes a scripter: the language names it answers to and an enabled flag that starts on.
 */
package ice.storm;

/**
 * The languages a scripter runs and whether it is enabled.
 */
public class ScripterInfo {

	private String[] languages;
	private boolean enabled = true;

	public ScripterInfo(String[] languages) {
		this.languages = languages;
	}

	public boolean isSupportedLanguage(String language) {
		for (int i = 0; i < languages.length; i++) {
			// Case is ignored, so "JavaScript" matches "javascript".
			if (languages[i].equalsIgnoreCase(language))
				return true;
		}
		return false;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
