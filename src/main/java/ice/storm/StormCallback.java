/*
 * The same three calls as ViewportCallback without init, so OldCallbackWrap forwards each one
 * directly.
 */
package ice.storm;

import java.awt.Container;

/**
 * The older host callback, adapted by CallbackAdapter.OldCallbackWrap.
 */
public interface StormCallback {

	void processViewportMessage(Viewport v, String name, Object oldValue, Object newValue);

	Container createTopLevelContainer(Viewport v);

	void disposeTopLevelContainer(Viewport v);
}
