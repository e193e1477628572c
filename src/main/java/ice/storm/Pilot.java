/*
 * Base for the handlers that display content in one viewport. Most public methods are overridable
 * hooks whose defaults do nothing or return null, NOT_FOUND or false. The final methods are
 * helpers that delegate to the package fields base and context. Those fields must be set before
 * any helper is called, since the helpers dereference them without null checks. Rendering helpers
 * first turn a viewport name into an id found in this viewport's tree.
 */
package ice.storm;

import ice.debug.Debug;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.net.URL;

public abstract class Pilot  {
	
	public void init(String reason) {
		if (Debug.trace)
			Debug.trace(getClass().getName() + " (" + reason + ") in " + getViewportId());
	}
	
	public void dispose() {
	}
	
	/**
	 * Derived from getBaseLocation, so subclasses overriding that get this for free; null when
	 * there is no base location.
	 */
	public String getCurrentLocation() {
		URL url = getBaseLocation();
		return (url != null) ? url.toString() : null;
	}

	public URL getBaseLocation() {
		return null;
	}

	public void setZoom(int proc) {
		zoom = proc;
	}

	public int getZoom() {
		return zoom;
	}
	
	public boolean isDetached() {
		return false;
	}
	
	public void clear(String reason) {
	}
	
	public void parse(ContentLoader cs) throws IOException {
	}
	
	public void gotoRef(String ref) {
	}
	
	public boolean refExists(String ref) {
		return false;
	}
	
	
	public void stopLoading() {
	}
	
	public void modifiedByScript() {
	}
	
	public void suspend() {
	}
	
	public void resume() {
	}
	
	public void onLowMemory() {
	}
	
	
	public java.awt.Component createComponent() {
		return null;
	}
	
	
	public StormPrinter createPrinter() {
		return null;
	}
	
	
	public Object getDynamicValueOnWindow(DynamicObject win, String id, DynEnv env) {
		// NOT_FOUND is the sentinel for a name this pilot does not handle; the set counterpart
		// returns 0 by default.
		return DynamicObject.NOT_FOUND;
	}
	
	public int setDynamicValueOnWindow(DynamicObject win, 
				String id, Object value, DynEnv env) {
		return 0;
	}
	
	public Object execDynamicMethodOnWindow(DynamicObject win, 
				String met, Object args[], DynEnv env) {
		return DynamicObject.NOT_FOUND;
	}

	
	public DynamicObject getDocumentObject() {
		return null;
	}
	
	
	public Object getSnapshot() {
		return null;
	}

	public void applySnapshot(Object snap) {
	}

	public java.awt.Point getScrollPosition(java.awt.Point coord) {
		return null;
	}

	public void setScrollPosition(int x, int y) {
	}
	
	public void parsingDone() {
	}
		
	
	
	//-------
	
	StormBase base;
	DefaultPilotContext context;
	
	/**
	 * Stored as given by setZoom; starts at 256.
	 */
	protected int zoom = 256;
	
	
	public final String getViewportId() {
		return context.view.getId();
	}
	
	
	public final Viewport getPilotViewport() {
		Viewport view = context.view;
		
		// Returns null once the base no longer knows this pilot's viewport.
		if (!base.isKnownViewport(view)) {
			return null;
		}
		
		return view;
	}
	
	public final Viewport findViewportByName(String name) {
		return base.findViewportByName(name);
	}
	
	
	public final Object getViewportProperty(String name) {
		return context.view.getProperty(name);
	}
	
	
	public final void firePropertyChange(String name, Object oldV, Object newV) {
		base.sendViewportMessage(
			context.view, name, oldV, newV);
	}
	
	
	public final boolean configureViewport(Viewport newView) {
		return base.configureViewport(newView, context.view.getId());
	}
	
	
	public final void addViewportChild(Viewport newView) {
		context.view.addChild(newView);
		// Each child gets its own context bound to the same base.
		newView.setPilotContext(
			new DefaultPilotContext(base, newView));
	}
	
	
	public final void renderContent(String loc, String type, 
				String viewName) {
		viewName = mapViewportName(viewName);
		
		// Script locations are evaluated rather than loaded: in the named viewport if one exists,
		// otherwise in this pilot's own viewport.
		Scripter scr = base.getScripterForCodeLocation(loc);
		if (scr != null) {
			Viewport view = base.findViewportByName(viewName);
			
			if (view == null)
				view = context.view;
			
			scr.evalCodeLocation(view, loc);
		}
		else
			base.renderContent(loc, type, viewName);
	}
	
	
	public final void renderContent(ContentLoader cs, String viewName) {
		viewName = mapViewportName(viewName);
		base.renderContent(cs, viewName);
	}
	
	
	public final void renderContentFully(ContentLoader cs, String viewName) {
		viewName = mapViewportName(viewName);
		base.renderContentFully(cs, viewName);
	}
	
	
	private String mapViewportName(String viewName) {
		// Searches only this viewport's tree; e.g. a child named "main" is replaced by its id,
		// while an unknown name passes through unchanged for base to resolve.
		Viewport target = context.view.findViewportInTreeByName(viewName);
		if (target != null)
			viewName = target.getId();

		return viewName;
	}
	
	
	public final void clearContent(String loc, String viewName) {
		// Unlike the render helpers, the name is passed on without mapping.
		base.clearContent(loc, viewName);
	}
	
	
	public final boolean isStopRequested() {
		return context.isStopRequested();
	}
	
	
	public final void refreshViewport() {
		Component comp = context.view.getContainer();
		if (comp != null)
			comp.repaint();
	}
	
	
	public final void viewportBecameActive() {
		base.setActiveViewport(context.view);
	}
	
	
	public Container getViewportContainer() {
		return context.view.getContainer();
	}
	
	
	public final ClassLoader createURLClassLoader(URL[] urls) {
		return base.getURLClassLoaderFactory()
			.createURLClassLoader(urls);
	}
		
	
	public final void runOnEventThreadLater(Runnable run, long after) {
		base.runOnEventThreadLater(run, after);
	}


	public boolean isEventThread() {
		return base.isEventThread();
	}


	public final boolean isMimeTypeEnabled(String mimeType) {
		return base.isMimeTypeEnabled(mimeType);
	}

	
	public final Scripter getScripter(String name) {
		return base.getScripter(name);
	}
	
	
	public final Scripter getScripterForCodeLocation(String loc) {
		return base.getScripterForCodeLocation(loc);
	}
}
