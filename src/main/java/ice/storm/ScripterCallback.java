package ice.storm;

/**
 * A host's answers to scripters' requests (set with StormBase.setScripterCallback).
 */
public interface ScripterCallback {
}
