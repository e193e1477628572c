/*
 * Lists the services a viewport offers the code displaying its content. These cover the viewport's
 * identity and properties, the viewport tree, and rendering or clearing content by location or
 * loader. The rest are scripting, mime-type checks, class loaders, stop requests and deferred work
 * on the event thread.
 */
package ice.storm;

import java.awt.Container;
import java.net.URL;

public interface PilotContext {
	
	String getViewportId();
	
	Object getViewportProperty(String name);
	
	void addViewportChild(Viewport v);

	Container getContainer();
	
	
	Scripter getScripter(String forLang);
	
	boolean isScriptCodeLocation(String loc);
	
	
	void renderContent(String loc, String type, String viewName);
	
	void renderContent(ContentLoader loaded, String viewName, 
		boolean isTopLevel);
	
	void clearContent(String loc, String viewName);
	
	void refresh();
	
	
	void becameActive();
	
	boolean configureViewport(Viewport v);
	
	void firePropertyChange(String name, Object oldV, Object newV);
	
	
	boolean isMimeTypeEnabled(String mime);
	
	Viewport findViewportByName(String name);
	
	ClassLoader createURLClassLoader(URL[] urls);
	
	
	boolean isStopRequested();
	
	
	void runOnEventThreadLater(Runnable run, long after);
}
