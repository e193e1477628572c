/*
 * The base class a host extends with its own engine. Every hook defaults to doing nothing, and one
 * static per-thread slot records which viewport's code is running.
 */
package ice.storm;

/**
 * A script engine, handed in by a caller's ScripterFactory. StormBase makes one per ScripterInfo.
 */
public abstract class Scripter {

	/**
	 * Shared by all scripters, but each thread sees only its own value, so code running for two
	 * viewports on two threads does not mix.
	 */
	private static final ThreadLocal context = new ThreadLocal();

	public void init(StormBase base) {
	}

	public void dispose() {
	}

	public void suspend() {
	}

	public void resume() {
	}

	/**
	 * Forget what belongs to the viewport: its document is about to change.
	 */
	public void clearViewport(Viewport v) {
	}

	/**
	 * Runs a "javascript:..." style location in the viewport.
	 */
	public void evalCodeLocation(Viewport v, String codeLocation) {
	}

	/**
	 * Runs a script body of a document shown in the viewport (ThePilot.doScriptEval hands it
	 * over); source is the document or script URL, line where the body starts.
	 */
	public void evalScript(Viewport v, String code, String source, int line) {
	}

	/**
	 * The viewport whose code runs now on this thread, else null.
	 */
	public static Viewport contextViewport() {
		// Null on any thread where no scripter has set a viewport.
		return (Viewport) context.get();
	}

	/**
	 * A scripter sets the viewport while it runs that viewport's code, and null after.
	 */
	protected static void setContextViewport(Viewport v) {
		context.set(v);
	}
}
