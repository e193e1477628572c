/*
 * The contract StormBase uses for back, forward and reload. Each new load is reported with
 * goingSomewhere, and a viewport's list is dropped with clearHistoryForViewport.
 */
package ice.storm;

import java.beans.PropertyChangeListener;

/**
 * Keeps the locations each viewport has shown. StormBase registers it as a global listener.
 */
public interface HistoryManager extends PropertyChangeListener {

	void goingSomewhere(ContentLoader loader, String viewportId);

	String getCurrentLocation(String viewportId);

	void goBack(String viewportName);

	void goForward(String viewportName);

	void reload(String viewportName);

	boolean canGoBack(String viewportName);

	boolean canGoForward(String viewportName);

	void clearHistoryForViewport(Viewport v);
}
