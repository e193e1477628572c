/*
 * init receives the StormBase. The other three take a viewport: one carries its messages, and two
 * make and dispose its top-level container.
 */
package ice.storm;

import java.awt.Container;

/**
 * The host's side in callback mode: it gets every viewport message and makes (and disposes) the
 * container of each top-level viewport.
 */
public interface ViewportCallback {

	void init(StormBase base);

	void processViewportMessage(Viewport v, String name, Object oldValue, Object newValue);

	Container createTopLevelContainer(Viewport v);

	void disposeTopLevelContainer(Viewport v);
}
