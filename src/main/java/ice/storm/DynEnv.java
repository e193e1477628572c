package ice.storm;

/**
 * The scripter's environment passed with a dynamic call.
 */
public interface DynEnv {
}
