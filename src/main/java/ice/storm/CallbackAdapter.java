/*
 * Gives ViewportCallback empty methods so a host overrides only what it needs. OldCallbackWrap
 * adapts an older StormCallback by forwarding each message and container request to it, and
 * registerWith installs the wrapper through StormBase.setViewportCallback.
 */
package ice.storm;

import ice.util.security.BoxedCode;

import java.awt.Container;

/**
 * A ViewportCallback that does nothing, to extend.
 */
public class CallbackAdapter implements ViewportCallback {

	public void init(StormBase base) {
	}

	public void processViewportMessage(Viewport v, String name, Object oldValue, Object newValue) {
	}

	public Container createTopLevelContainer(Viewport v) {
		return null;
	}

	public void disposeTopLevelContainer(Viewport v) {
	}

	/**
	 * The callback runs only when run is called, on whichever thread calls it, and run returns the
	 * callback's container, which may be null.
	 */
	static BoxedCode box_createTopLevelContainer(final ViewportCallback cb, final Viewport v) {
		return new BoxedCode() {
			public Object run() {
				return cb.createTopLevelContainer(v);
			}
		};
	}

	static class OldCallbackWrap extends CallbackAdapter {

		StormCallback oldCallback;

		OldCallbackWrap(StormCallback callback) {
			oldCallback = callback;
		}

		void registerWith(StormBase base) {
			base.setViewportCallback(this);
		}

		public void processViewportMessage(Viewport v, String name, Object oldValue, Object newValue) {
			oldCallback.processViewportMessage(v, name, oldValue, newValue);
		}

		public Container createTopLevelContainer(Viewport v) {
			return oldCallback.createTopLevelContainer(v);
		}

		public void disposeTopLevelContainer(Viewport v) {
			oldCallback.disposeTopLevelContainer(v);
		}
	}
}
