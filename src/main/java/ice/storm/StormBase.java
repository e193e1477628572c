package ice.storm;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.JVMCapabilities;
import ice.util.alg.HashArray;
import ice.util.awt.TimedAWTExecutor;
import ice.util.memory.MemoryManager;
import ice.util.security.SecurityKit;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class StormBase {

    // ==========================================================================
    public static final String VERSION = "v5_1_2";
    public static final String DATE    = "19th February 2001";
    // ==========================================================================

    static {
        // The banner is printed unless the property is set to false; it defaults to on.
        if (Defs.sysPropertyBoolean("ice.browser.verbose", true)) {
            System.out.println("ICEbrowser " + VERSION);
            System.out.println("(c) Example Software Corp.");
        }
        try {
            Properties systemProperties = System.getProperties();
            // An explicit ice.browser.http.agent wins. Otherwise the agent is "ICE Browser/" +
            // VERSION + " (Java <java.version>; <os.name> <os.version> <os.arch>)".
            String prop = systemProperties.getProperty("ice.browser.http.agent");
            if (prop == null) {
                prop = new StringBuffer()
                .append("ICE Browser/").append(VERSION)
                .append(" (Java ")
                .append(systemProperties.getProperty("java.version"))
                .append("; ")
                .append(systemProperties.getProperty("os.name"))
                .append(" ")
                .append(systemProperties.getProperty("os.version"))
                .append(" ")
                .append(systemProperties.getProperty("os.arch"))
                .append(")")
                .toString();
            }
            // http.agent is the standard system property that java.net HTTP connections send as
            // User-Agent. A RuntimeException here, such as a refused property access, is only
            // logged.
            systemProperties.put("http.agent", prop);
        } catch (RuntimeException e) {
            if (Debug.ex) {
                Debug.ex(e);
            }
        }
    }

    /**
     * Guards the static instance counter and the unload registry.
     */
    private static final Object staticDataLock = new Object();
    private static int refCounter = 0;

    /**
     * The 'unload' methods of all registered Pilot classes.
     */
    private static HashArray unloadMethodsHash = null;

    // ---
    private final Object viewportTreeLock = new Object();
    private HistoryManager historyManager;
    private PilotFactory pilotFactory;
    private ScripterFactory scripterFactory;
    private URLClassLoaderFactory classLoaderFactory;
    private String componentToolkitName = "awt";
    private Container container;
    private ViewportCallback viewportCallback;
    private ScripterCallback scripterCallback;
    /**
     * One scripter instance per ScripterInfo.
     */
    private Hashtable scripters = new Hashtable();
    private Vector viewports = new Vector();
    private Viewport activeViewport; // < Guarded by viewportTreeLock
    private Object[] globalListeners; // < Guarded by viewportTreeLock
    private Hashtable disabledMimeTypes = new Hashtable();
    private volatile TimedAWTExecutor timedAWTExecutor;
    /**
     * 0 means no repeated location has been seen yet.
     */
    private Long recursiveTimestamp = new Long(0);
    private Method clearAllMethod;
    // ---

    private MemoryCheck memoryCheck;

    /**
     * Periodically checks for low memory and notifies the pilots.
     */
    class MemoryCheck implements Runnable {

        /**
         * Guards the loop in run().
         */
        volatile boolean shouldStop;
        MemoryManager memory_manager;
        long check_interval;

        MemoryCheck(long check_interval) {
            this.memory_manager = MemoryManager.getInstance();
            this.check_interval = check_interval;
            // The thread is a daemon, so it never keeps the JVM alive.
            Thread memory_thread = new Thread(this, "Memory Check");
            memory_thread.setDaemon(true);
            // Runs one step below the creating thread's priority, unless that is already the
            // minimum. A refused setPriority is only logged.
            int p = memory_thread.getPriority();
            if (p > Thread.MIN_PRIORITY) {
                try {
                    memory_thread.setPriority(p - 1);
                } catch(RuntimeException e) {
                    if (Debug.ex) {
                        Debug.ex(e);
                    }
                }
            }
            memory_thread.start();
        }

        public void run() {
            while (!shouldStop) {
                try {
                    // An interrupt only cuts the sleep short; the loop continues with a check.
                    Thread.sleep(check_interval);
                } catch(InterruptedException e) {
                    if (Debug.ex) {
                        Debug.ex(e);
                    }
                }
                checkMemory();
            }
        }

        private void checkMemory() {
            if (memory_manager.isLowMemory()) {
                onLowMemory();
            }
        }
    } // MemoryCheck

    /**
     * Constructor.
     */
    public StormBase() {
        // Counts live instances so that dispose() knows when the last one goes and the unload
        // methods may run.
        synchronized(staticDataLock) {
            refCounter++;
        }

        setupMemoryCheck();

        /*
         * Setup default Scripter and Pilot factories.
         */
        DynamicFactory dynamicFactory = new DynamicFactory();
        // One DynamicFactory fills all three roles. Replacing one through its setter leaves the
        // other two unchanged.
        pilotFactory = dynamicFactory;
        scripterFactory = dynamicFactory;
        classLoaderFactory = dynamicFactory;

        // Set up history manager
        setHistoryManager(new PseudoHistoryManager(this));
        // The history manager listens globally, so it sees every viewport's messages.
        addPropertyChangeListener(getHistoryManager(), null);

        // Looked up by name through reflection; the method stays null when not found, and
        // stopLoading then skips it.
        clearAllMethod = JVMCapabilities.getMethod(
                "ice.net.ConnectionManager", "clearAll", null);
    } // StormBase()

    private void setupMemoryCheck() {
        String memory_check_period = Defs.sysProperty("ice.browser.memoryCheck.period");
        if (memory_check_period != null) {
            // An unparsable value leaves 0. Example: "5000" checks every 5 s, while "0", "-1" or
            // "abc" start no thread.
            long period = 0;
            try {
                period = Long.parseLong(memory_check_period);
            } catch(RuntimeException e) {
                if (Debug.ex) {
                    Debug.ex(e);
                }
            }
            if (period > 0) {
                this.memoryCheck = new MemoryCheck(period);
            }
        }
    }

    void onLowMemory() {
        Vector viewports = (Vector) this.viewports.clone();
        // Top-level viewports are visited from last to first.
        for (int i = viewports.size(); i-- != 0;) {
            onLowMemory_r((Viewport) viewports.elementAt(i));
        }
    }

    private void onLowMemory_r(Viewport v) {
        // Children are notified before their parent's own pilot.
        for (Viewport c = v.getFirstChild(); c != null; c = c.getNextSibling()) {
            onLowMemory_r(c);
        }
        Pilot p = v.getPilot();
        if (p != null) {
            p.onLowMemory();
        }
    }

    // ==========================================================================

    /**
     * Set the instance of <CODE>HistoryManager</CODE> that is used in
     * navigation of viewport-history.
     * @param historyManager The history manager.
     */
    public final void setHistoryManager(HistoryManager historyManager) {
        this.historyManager = historyManager;
    }

    /**
     * Get the instance of <CODE>HistoryManager</CODE> that manages
     * viewport-navigation.
     * @return The history manager.
     */
    public final HistoryManager getHistoryManager() {
        return this.historyManager;
    }

    /**
     * Set the <CODE>PilotFactory</CODE> that is used to create
     * <CODE>Pilot</CODE> implementations that can parse documents.
     * @param pilotFactory The PilotFactory to use.
     */
    public final void setPilotFactory(PilotFactory pilotFactory) {
        this.pilotFactory = pilotFactory;
    }

    /**
     * Get the <CODE>PilotFactory</CODE> that is used to create
     * <CODE>Pilot</CODE> implementations that can parse documents.
     * @return The pilot factory.
     */
    public final PilotFactory getPilotFactory() {
        return this.pilotFactory;
    }

    /**
     * Set the factory that is used to create <CODE>Scripter</CODE>s.
     * @param scripterFactory The factory to use.
     * @see Scripter
     */
    public final void setScripterFactory(ScripterFactory scripterFactory) {
        this.scripterFactory = scripterFactory;
    }

    /**
     * Get the factory that is used to create <CODE>Scripter</CODE>s.
     * @return the current scripter factory.
     * @see Scripter
     */
    public final ScripterFactory getScripterFactory() {
        return this.scripterFactory;
    }

    /**
     * Set the factory that is used to create the
     * <CODE>URLClassLoader</CODE>, Pilot OR Scripter,
     * that is provided to user code.
     * @param classLoaderFactory The URLClassLoaderFactory to use for
     *        creating URLClassLoaders when needed.
     */
    public final void setURLClassLoaderFactory(URLClassLoaderFactory classLoaderFactory) {
        this.classLoaderFactory = classLoaderFactory;
    }

    /**
     * Get the factory that is used to create the
     * <CODE>URLClassLoader</CODE>, Pilot OR Scripter,
     * that is provided to user code.
     * @return The current URLClassLoader factory
     */
    public final URLClassLoaderFactory getURLClassLoaderFactory() {
        return this.classLoaderFactory;
    }

    /**
     * Set the string used to load the component toolkit for the component
     * toolkit-dependent classes in the Storm engine.
     * @param toolkitName The name of the component toolkit.
     */
    public final void setComponentToolkitName(String toolkitName) {
        componentToolkitName = toolkitName;
    }
    /**
     * Get the component toolkit-string used to load component toolkit-dependent
     * classes.
     * @return the current component toolkit-string used to load
     * component toolkit-dependent classes.
     */
    public final String getComponentToolkitName() {
        return componentToolkitName;
    }

    /**
     * Set the Container into which the top-level viewport is placed
     * when no ViewportCallback is set. Ignored if a ViewportCallback
     * or a container has already been set.
     * @param container The AWT container to place the top-level viewport in.
     * @param initialViewportName The name of the top-level viewport.
     */
    public final void setContainer(Container container, String initialViewportName) {
        // Callback mode and container mode exclude each other. The first one set wins, and a
        // second container is ignored.
        if (viewportCallback != null || this.container != null) return;
        this.container = container;
        Viewport v = new Viewport(initialViewportName);
        configureViewport(v, null);
    }

    /**
     * Return the top-level container used when no ViewportCallback is
     * defined represented by the parent of all top-level viewports.
     * @return the top-level container used when no ViewportCallback is
     * defined represented by the parent of all top-level viewports.
     * @see ViewportCallback
     */
    public final Container getContainer(Container c) {
        return container;
    }

    /**
     * Add a <CODE>StormCallback</CODE> that will be called when the engine
     * determines that an action should take place.
     * @param callback The callback to be set.
     */
    public final void setCallback(StormCallback callback) {
        CallbackAdapter.OldCallbackWrap wrap =
            new CallbackAdapter.OldCallbackWrap(callback);
        wrap.registerWith(this);
    }

    /**
     * Get the <CODE>StormCallback</CODE> set with the <CODE>setCallback</CODE>
     * method. Returns null for a viewport callback set otherwise.
     * @return The currently set callback
     * @see StormCallback
     */
    public final StormCallback getCallback() {
        if (viewportCallback instanceof CallbackAdapter.OldCallbackWrap) {
            return ((CallbackAdapter.OldCallbackWrap) viewportCallback).oldCallback;
        }
        else return null;
    }

    // ==========================================================================

    /**
     * Get the <CODE>ViewportCallback</CODE> that manages user
     * interaction in an typically AWT / Swing environment.
     * @return The current viewport callback
     */
    public final ViewportCallback getViewportCallback() {
        return viewportCallback;
    }

    /**
     * Set the <CODE>ViewportCallback</CODE> that manages user
     * interaction in an typically AWT / Swing environment.
     * Ignored if a container has been set.
     * @param callback The callback to set
     */
    public final void setViewportCallback(ViewportCallback callback) {
        if (container != null) return;
        viewportCallback = callback;
        // callback must be non-null because init is called on it, and it runs on every set.
        viewportCallback.init(this);
    }

    /**
     * Get the <CODE>ScripterCallback</CODE> that manages user
     * interaction on behalf of <CODE>Scripter</CODE>s.
     * @return The current scripter callback
     */
    public final ScripterCallback getScripterCallback() {
        return scripterCallback;
    }

    /**
     * Set the <CODE>ScripterCallback</CODE> that manages user
     * interaction requests from <CODE>Scripter</CODE>s.
     * @param callback The scripter callback to set
     */
    public final void setScripterCallback(ScripterCallback callback) {
        scripterCallback = callback;
    }

    /**
     * Set the active <CODE>Viewport</CODE>.
     * @param view The viewport to make active.
     */
    public void setActiveViewport(Viewport view) {
        activeViewport = view;
    }

    /**
     * Get the currently active viewport.
     * @return The active viewport.
     */
    public Viewport getActiveViewport() {
        return activeViewport;
    }

    // ==========================================================================

    /**
     * Adds a PropertyChangeListener to the named viewport, or a global
     * listener if the name is null.
     */
    public void addPropertyChangeListener(PropertyChangeListener l, String viewportName) {
        // A null name adds a global listener, which hears messages from every viewport. An unknown
        // name is silently ignored.
        if (viewportName == null) {
            synchronized (viewportTreeLock) {
                globalListeners = ListenerKit.add(globalListeners, l);
            }
        } else {
            Viewport view = findViewportByName(viewportName);
            if (null != view) {
                view.addPropertyChangeListener(l);
            }
        }
    }

    /**
     * Removes a PropertyChangeListener from the named viewport, or a global
     * listener if the name is null.
     */
    public void removePropertyChangeListener(PropertyChangeListener l, String viewportName) {
        if (viewportName == null) {
            synchronized (viewportTreeLock) {
                globalListeners = ListenerKit.remove(globalListeners, l);
            }
        } else {
            Viewport view = findViewportByName(viewportName);
            if (null != view) {
                view.removePropertyChangeListener(l);
            }
        }
    }

    /**
     * Sends a view message up the viewport-heirachy and finally to the
     * global listeners.
     * @param v The viewport that the message should be sent from, or null.
     * @param name The name of the message.
     * @param o1 The old value.
     * @param o2 The new value.
     * @return false if a callback or listener failed, true otherwise.
     */
    boolean sendViewportMessage(Viewport v, String name, Object o1, Object o2) {
        if (Debug.chk) Debug.chk(v != null);
        // The callback runs before any listener. If it fails, false is returned and no listener
        // hears the message.
        if (viewportCallback != null) {
            try {
                viewportCallback.processViewportMessage(v, name, o1, o2);
            } catch(OutOfMemoryError e) {
                if (Debug.ex) {
                    Debug.ex(e);
                }
                return false;
            } catch (RuntimeException e) {
                if (Debug.ex) {
                    Debug.ex(e);
                }
                return false;
            }
        }

        boolean result = true;
        PropertyChangeEvent pce = null;

        // Walks from the viewport up through each parent, then one extra round with vp == null to
        // reach the global listeners, then stops. All levels share one event, built only when some
        // level has listeners, and its source is always the originating viewport. The result is
        // the AND of all levels.
        for (Viewport vp = v; ; vp = vp.getParent()) {
            Object[] listeners;
            if (vp == null) {
                listeners = globalListeners;
            } else {
                listeners = vp.getPropertyListeners();
            }
            if (listeners != null) {
                if (pce == null) {
                    pce = new PropertyChangeEvent(v, name, o1, o2);
                }
                result &= firePropertyChangeEvent(listeners, pce);
            }
            if (vp == null) break;
        }

        return result;
    }

    /**
     * Fires a PropertyChange event.
     */
    private static boolean firePropertyChangeEvent(Object[] listeners, PropertyChangeEvent pce) {
        boolean result = true;

        // Entries that are not PropertyChangeListeners are skipped. A RuntimeException from one
        // listener still lets the rest run but makes the result false. OutOfMemoryError stops
        // delivery at once.
        for (int i = 0, length = listeners.length; i != length; i++) {
            Object obj = listeners[i];
            if (obj instanceof PropertyChangeListener) {
                PropertyChangeListener listener = (PropertyChangeListener) obj;
                try {
                    listener.propertyChange(pce);
                } catch(OutOfMemoryError e) {
                    if (Debug.ex) {
                        Debug.ex(e);
                    }
                    return false;
                } catch(RuntimeException e) {
                    if (Debug.ex) {
                        Debug.ex(e);
                    }
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Returns true if content of specified MIME type can be displayed.
     * @param mimeType
     * @return true if a pilot that handles the specified MIME type is available.
     */
    public boolean isMimeTypeEnabled(final String mimeType) {
        // A disabled type is never enabled. Otherwise some pilot info must support the type, and a
        // null factory or null enumeration gives false.
        if (!disabledMimeTypes.containsKey(mimeType)) {
            PilotFactory pilotFactory = getPilotFactory();
            if (pilotFactory != null) {
                for(Enumeration e = pilotFactory.getAllPilotInfos();
                    e != null && e.hasMoreElements(); ) {
                    if ( ((PilotInfo) e.nextElement()).isSupportedContentType(mimeType)) return true;
                }
                return false;
            }
        }
        return false;
    }

    public void setMimeTypeEnabled(String mimeType, boolean value) {
        // The disabled table maps each type to itself. It changes only when the state actually
        // flips, and Hashtable rejects a null mimeType.
        Object obj = disabledMimeTypes.get(mimeType);
        if (obj != null && value) {
            disabledMimeTypes.remove(mimeType);
        } else if (obj == null && !value) {
            disabledMimeTypes.put(mimeType, mimeType);
        }
    }

    /**
     * Renders the content at the given location in the named viewport.
     */
    public void renderContent(String codeLocation, String referrer, String viewportName) {

        Viewport v = prepare_viewport(viewportName);
        if (v == null) {
            if (Debug.trace) Debug.trace("Failed: no view for " + viewportName);
            return;
        }

        if (Debug.trace) Debug.trace(codeLocation + " in " + v);

        /*
         * Check if a Scripter handles this content-location (code:).
         */
        Scripter scripter = getScripterForCodeLocation(codeLocation);
        if (scripter != null) {
            scripter.evalCodeLocation(v, codeLocation);
            return;
        }

        // The tree lock is held across the anchor check, the stop and the queueing.
        synchronized (viewportTreeLock) {
            ContentLoader loader = null;
            try {
                URL baseLocation = null;
                Pilot pilot = v.getPilot();
                if (pilot != null) {
                    baseLocation = pilot.getBaseLocation();
                }
                loader = new ContentLoader(baseLocation, codeLocation, referrer);
                if (pilot != null) {
                    // Set the referer if possible
                    loader.setReferer(pilot.getCurrentLocation());
                }
            } catch (Exception e) {
                if (Debug.ex) {
                    Debug.ex(e, "Could not open " + codeLocation + " in " + v.getName());
                }
                return;
            }

            // Anchor jumps do not generate any viewport events
            // Note: If a POST request is made, always send to server, i.e., disregard anchors!!
            if (checkForAnchors(loader, v) && loader.getPostData() == null) {
                return;
            }

            // Called with viewportTreeLock held; monitors are reentrant, so stopLoading's own
            // locking does not block here. It also stops loads in the child viewports.
            stopLoading(viewportName);

            // Queue the rendering on the viewport's pilot context.
            v.pilotContext.queueRenderContent(loader);
        }

        // "ready" is sent after the lock is released, so listeners run without the tree lock.
        sendViewportMessage(v, "viewport", null, "ready");
    }

    /**
     * Returns true only when the jump was done in place, with history told first, which means no
     * reload is needed. It is false when there is no URL or anchor, no pilot, a different
     * document, or a failing jump.
     */
    private boolean checkForAnchors(ContentLoader loader, Viewport v) {
        URL loadURL = loader.getURL();
        if (loadURL == null) {
            return false;
        }

        String ref = loadURL.getRef();
        if (ref != null) {
            // URL with anchor: check if new URL is in reality only an old one with anchor
            Pilot pilot = v.getPilot();
            URL currentURL = null;
            if (pilot != null) {
                currentURL = pilot.getBaseLocation();
                if (null != currentURL && sameFile(loadURL, currentURL)) {
                    // Check if anchor exists
                    if (pilot.refExists(ref)) {
                        try {
                            getHistoryManager().goingSomewhere(loader, v.getId());
                            pilot.gotoRef(ref);
                            return true;
                        } catch (RuntimeException e) {
                            if (Debug.ex) {
                                Debug.ex(e);
                            }
                        }
                    } else {
                        // Remove invalid anchor
                        try {
                            loader.setURL(new URL(loadURL.getProtocol(), loadURL.getHost(), loadURL.getPort(), loadURL.getFile()));
                        } catch (Exception e) { }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Compares protocol, host, port and file and ignores the anchor. Null hosts or files match
     * only when both are null.
     */
    private boolean sameFile(URL a, URL b) {

        if (!a.getProtocol().equals(b.getProtocol())) {
            return false;
        }
        String aString = a.getHost();
        String bString = b.getHost();
        if (aString != null && bString != null) {
            if (!aString.equals(bString)) {
                return false;
            }
        } else if (aString != bString) {
            return false;
        }
        if (a.getPort() != b.getPort()) {
            return false;
        }
        aString = a.getFile();
        bString = b.getFile();
        if (aString != null && bString != null) {
            if (!aString.equals(bString)) {
                return false;
            }
        } else if (aString != bString) {
            return false;
        }
        return true;
    }

    /**
     * renderContent from a ContentLoader
     *
     */
    public void renderContent(ContentLoader loader, String viewportName) {

        Viewport v = prepare_viewport(viewportName);
        if (v == null) {
            if (Debug.trace) Debug.trace("Failed: no view for " + viewportName);
            return;
        }

        if (Debug.trace) Debug.trace("loader=" + loader + " view=" + v);

        synchronized (viewportTreeLock) {
            // Note: If a POST request is made, always send to server, i.e., disregard anchors!!
            if (checkForAnchors(loader, v) && loader.getPostData() == null) {
                return;
            }

            stopLoading(viewportName);

            // Queue the rendering on the viewport's pilot context.
            v.pilotContext.queueRenderContent(loader);
        }

        sendViewportMessage(v, "viewport", null, "ready");
    }

    /**
     * renderContentFully from a ContentLoader
     * Waits for the Rendering to complete before this thread returns.
     *
     */
    public void renderContentFully(ContentLoader loader, String viewportName) {

        Viewport v = prepare_viewport(viewportName);
        if (v == null) {
            if (Debug.trace) Debug.trace("Failed: no view for " + viewportName + " to render " + loader);
            return;
        }

        if (Debug.trace) Debug.trace("loader=" + loader + " view=" + v);

        synchronized (viewportTreeLock) {
            // Note: If a POST request is made, always send to server, i.e., disregard anchors!!
            if (checkForAnchors(loader, v) && loader.getPostData() == null) {
                return;
            }

            stopLoading(viewportName);
        }

        // Render synchronously on the calling thread, without the tree lock: the event thread
        // takes it in do_clear_content while this thread waits. The stop above is not this load's.
        v.pilotContext.beginWork(null);
        do_render_content(loader, v);

        sendViewportMessage(v, "viewport", null, "ready");
    }

    /**
     * Clears the named viewport for the given content type.
     */
    public void clearContent(String contentType, String viewportName) {
        if (Debug.trace) Debug.trace("contentType=" + contentType +
                " viewport=" + viewportName);

        // Stops any load before the viewport is looked up. A viewport that does not exist yet has
        // nothing to stop.
        stopLoading(viewportName);

        Viewport v = prepare_viewport(viewportName);
        if (v == null)
            return;

        v.pilotContext.beginWork(null);
        QueueEvent.postAndWait(new ClearContentQueueEvent(this, null, contentType, v));

        sendViewportMessage(v, "viewport", null, "ready");
    }

    // ============= prepare_viewport ===========================================

    // Returns the viewport for the viewportName, creating and configuring
    // a new one if none is found; null if it couldn't be configured.
    private Viewport prepare_viewport(String viewportName) {

        // The first viewport requested while none exist sets Viewport.initialViewportName.
        if (viewports.size() == 0) {
            Viewport.initialViewportName = viewportName;
        }

        Viewport v = null;

        synchronized (viewportTreeLock) {

            // If the viewportName is supplied, try to establish
            // the viewport.
            if (viewportName != null) {

                // Try to find a known view
                v = findViewportByName(viewportName);

            } else if (container != null) {
                /** container mode **/

                if (viewports.size() == 1) {
                    v = (Viewport) viewports.elementAt(0);
                }

            }
        }

        if (v == null) {
            String id = viewportName;
            // "_blank" never matches an existing viewport. It always produces a new viewport with
            // a null id passed in.
            if ("_blank".equals(viewportName))
                id = null;
            v = new Viewport(id);
            // A viewport that cannot be configured is not returned, so callers get null.
            if (!configureViewport(v, v.getId())) return null;
        }

        return v;
    }

    // ======== internal methods to do rendering ===============================

    void do_clear_content(ContentLoader loader, String contentType, Viewport v) {

        // Whether the type is disabled is decided from the requested type, before the loader's own
        // type may replace it.
        boolean disabled = disabledMimeTypes.containsKey(contentType);

        // Dispose the child viewports
        synchronized (viewportTreeLock) {
            v.disposeChildren();
        }

        // If set up, try to clear the pilot.
        Pilot pilot = v.getPilot();
        if (pilot != null) {
            if (!getPilotFactory().isContentTypeSupported(pilot, loader, contentType)) {
                // On stop, the old pilot stays in place and the scripters are not told to clear.
                if (v.isStopRequested()) {
                    return;
                }
                v.removePilot();
                pilot = null;
            } else {
                if (loader != null) {
                    // A reused pilot is cleared with the loader's content type when there is a
                    // loader.
                    contentType = loader.getContentType();
                }
                pilot.clear(contentType);
            }
        }

        synchronized (viewportTreeLock) {
            reqClearViewport(v);
        }

        if (pilot == null) {
            // Instantiate a pilot for this contentType
            sendViewportMessage(v, "pilotLoading", null, "begin");

            if (disabled) {
                // Disabled types get the pilot for "application/disabled" instead of one for their
                // real type.
                pilot = getPilotFactory().createPilot("application/disabled");
            } else {
                if (loader != null) {
                    pilot = getPilotFactory().createPilot(loader);
                    contentType = loader.getContentType();
                } else {
                    pilot = getPilotFactory().createPilot(contentType);
                }
            }

            if (pilot == null) {
                sendViewportMessage(v, "pilotLoading", null, "error");
                return;
            } else {
                // Each new pilot class is registered so that its static 'unload' method runs at
                // final dispose or unload().
                registerUnloadable(pilot.getClass());
            }

            if (v.isStopRequested()) {
                return;
            }

            // base and context are wired before init, and setPilot comes before clear; a stop
            // request seen above leaves the pilot unattached.
            pilot.base = this;
            pilot.context = v.pilotContext;
            pilot.init(componentToolkitName);
            v.setPilot(pilot);
            pilot.clear(contentType);

            sendViewportMessage(v, "pilotLoading", null, "end");
        }
    }

    // Loads the loader's content into the viewport's pilot.
    void do_render_content(ContentLoader loader, Viewport v) {

        // Message order is request, connect, then begin and end around the parse, with error last
        // if anything failed.

        // If any callback or listener fails on "request", the load is abandoned before connecting.
        if (!sendViewportMessage(v, "contentLoading", loader, "request")) {
            return;
        }

        sendViewportMessage(v, "contentLoading", null, "connect");

        // External content ends after "connect"; no pilot is set up or cleared.
        if (loader.getContentType().equals("application/external")) {
            return;
        }

        // Stop requests are checked between steps so a stopped load exits before the next stage.
        // The clear below blocks until the queue thread has run it.
        if (v.isStopRequested()) {
            return;
        }

        // See if the Pilot can handle the content type.
        QueueEvent.postAndWait(new ClearContentQueueEvent(this, loader, loader.getContentType(), v));

        if (v.isStopRequested()) {
            return;
        }

        Pilot pilot = v.getPilot();

        // Some kind of re-load?  Tell image-cache.
        String currentLocation = getHistoryManager().getCurrentLocation(v.getId());
        String loaderLocation = loader.getLocation();
        // A reload is when the loader's location equals the history's current location for this
        // viewport. The same string means the same page.
        boolean isReload = currentLocation != null && loaderLocation != null && currentLocation.equals(loaderLocation);
        ImageCache.getInstance().setReload(isReload);

        if (v.isStopRequested()) {
            return;
        }

        // Parse the document
        Exception error = loader.getException();
        if (error != null) {
            // Exception occured during connect or encode
            if (Debug.ex) {
                Debug.ex(error);
            }
        } else {
            // Inform the HistoryManager if we have just loaded something anew.
            getHistoryManager().goingSomewhere(loader, v.getId());

            try {

                sendViewportMessage(v, "contentLoading", null, "begin");

                // A location repeated in the ancestors is not parsed, yet "end" and parsingDone()
                // still follow.
                if (!isRecursiveLoading(v, loader)) {
                    pilot.parse(loader);
                }

                sendViewportMessage(v, "contentLoading", null, "end");
                pilot.parsingDone();

            } catch (Exception e) {
                if (Debug.ex) {
                    Debug.ex(e);
                }
                error = e;
                // An exception already on the loader is kept unless the new one is an
                // ICEException, which always replaces it.
                if (loader.getException() == null || e instanceof ICEException) {
                    // Keep an exception already set on the loader, but
                    // never leave out an ICEException
                    loader.setException(error);
                }
            }
        }

        if (error != null) {
            sendViewportMessage(v, "contentLoading", loader, "error");
        }
    }

    /**
     * Returns true only when a location shows up a second time among the viewport's ancestors (not
     * counting the viewport itself) and the previous such find was under 2000 ms ago. Example:
     * loading A into a frame whose parent and grandparent both show A finds two matches. The first
     * such find stamps the time and returns false; another within 2 s returns true and the parse
     * is skipped.
     */
    private final boolean isRecursiveLoading(Viewport v, ContentLoader cl) {
        int matchCount = 0;
        String loadingLocation = cl.getLocation();
        if (loadingLocation == null) {
            return false;
        }
        for (Viewport p = v.getParent(); p != null; p = p.getParent()) {
            Pilot pilot = p.getPilot();
            if (pilot != null) {
                String currentLocation = pilot.getCurrentLocation();
                if (currentLocation != null) {
                    if (loadingLocation.equals(currentLocation)) {
                        matchCount++;
                        if (matchCount > 1) {
                            // Found two
                            synchronized (this) {
                                // A stamp of 0 means no repeated location has been seen yet, so
                                // the first find is let through.
                                if (recursiveTimestamp.intValue() == 0) {
                                    recursiveTimestamp = new Long(System.currentTimeMillis());
                                    return false;
                                } else {
                                    // Every find restamps the time, so finds arriving less than 2
                                    // s apart keep suppressing the parse until a gap of more than
                                    // 2 s occurs.
                                    if (System.currentTimeMillis() - recursiveTimestamp > 2000) {
                                        recursiveTimestamp = new Long(System.currentTimeMillis());
                                        return false;
                                    } else {
                                        recursiveTimestamp = new Long(System.currentTimeMillis());
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public void reload(String viewportName) {
        getHistoryManager().reload(viewportName);
    }

    public void goBack(String viewportName) {
        getHistoryManager().goBack(viewportName);
    }

    public boolean canGoBack(String viewportName) {
        return getHistoryManager().canGoBack(viewportName);
    }

    public void goForward(String viewportName) {
        getHistoryManager().goForward(viewportName);
    }

    public boolean canGoForward(String viewportName) {
        return getHistoryManager().canGoForward(viewportName);
    }

    // ============ Viewport Management and Configuration =======================

    /**
     * Push a viewport into the StormGUI, creates parent child relationships
     * as well as containers.
     * @param view The viewport to be configured.
     * @param configureCallbackViewportName The viewport name needed by the callback
     * (frame for AWT) so an existing one can be reconfigured.
     * @return true if configuring went ok.
     */
    public boolean configureViewport(Viewport view, String configureCallbackViewportName) {

        // Every configuration clears the active viewport. Only a viewport whose name matches the
        // callback name is reused.
        Viewport other = null;
        synchronized (viewportTreeLock) {
            activeViewport = null;
            if (configureCallbackViewportName != null) {
                other = findViewportByName(configureCallbackViewportName);
            }
        }

        if (other != null) {

            // Reuse path: the existing viewport drops its children and takes over the new view's
            // frameset and children. Only those children get fresh pilot contexts; the new view
            // itself is not registered.
            other.disposeChildren();

            synchronized (viewportTreeLock) {
                Enumeration e = view.getChildren();
                if (e != null) {
                    other.copyFramesetAndChildrenFrom(view);

                    while (e.hasMoreElements()) {
                        process_new_viewport((Viewport) e.nextElement());
                    }
                }
            }

        } else {

            if (viewportCallback != null) {

                synchronized (viewportTreeLock) {
                    // Registered before the container is created. The registration is undone below
                    // if no container comes back.
                    viewports.addElement(view);
                }

                //Create a new window frame/applet context etc.
                Container c = (Container) SecurityKit.doPrivileged(CallbackAdapter.box_createTopLevelContainer(viewportCallback, view));
                if (c == null) {
                    if (Debug.trace) Debug.trace("Failed to create AWT container for " + view);
                    synchronized (viewportTreeLock) {
                        viewports.removeElement(view);
                    }
                    return false;
                }
                // This is a trace-only check and nothing is changed. A container shared with
                // another top-level viewport is only reported.
                if (Debug.trace) {
                    Viewport found = null;
                    synchronized (viewportTreeLock) {
                        for (int i = viewports.size(); i-- != 0; ) {
                            Viewport v = (Viewport) viewports.elementAt(i);
                            if (view != v && v.getContainer() == c) {
                                // got same container
                                found = v;
                                break;
                            }
                        }
                    }
                    if (found != null) {
                        Debug.trace("ERROR: got same AWT container for " + found + " and " + view);
                    }
                }
                view.setContainer(c);
                c.setLayout(new ViewportLayoutManager(view));

                synchronized (viewportTreeLock) {
                    process_new_viewport(view);
                }
            } else if (container != null) {
                /** container mode **/
                // make sure there is only one top-level viewport
                if (viewports.size() > 0) {
                    // Container mode allows a single top-level viewport, and a second one is
                    // refused.
                    return false;
                }
                view.setContainer(container);
                container.setLayout(new ViewportLayoutManager(view));
                synchronized (viewportTreeLock) {
                    viewports.addElement(view);
                    process_new_viewport(view);
                }
            }
        }

        return true;
    }

    /**
     * Find a viewport given a name.
     * @param name The viewport name.
     * @return The viewport, or null.
     */
    public Viewport findViewportByName(String name) {
        synchronized(viewportTreeLock) {
            Viewport found = null;
            // Top-level viewports are searched in order, and the first match wins.
            for (int i = 0; i < viewports.size() && found == null; i++) {
                Viewport v = (Viewport) viewports.elementAt(i);
                found = v.findViewportByName(name);
            }
            return found;
        }
    }

    /**
     * Returns true if this is a top-level viewport.
     */
    private boolean isTopLevelViewport(Viewport view) {
        synchronized(viewportTreeLock) {
            for (int i = 0, size = viewports.size(); i != size; i++) {
                if (view == viewports.elementAt(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if this viewport belongs to this browser.
     */
    boolean isKnownViewport(Viewport view) {
        // A viewport belongs here only when its topmost parent is in this instance's top-level
        // list.
        return isTopLevelViewport(view.getTopParent());
    }

    /**
     * Find a viewport given a history id.
     * @param historyId The history id of a target viewport.
     * @return The viewport, or null.
     */
    Viewport findViewportByHistoryId(String historyId) {
        synchronized(viewportTreeLock) {
            Viewport found = null;
            for (int i = 0; i < viewports.size() && found == null; i++) {
                Viewport v = (Viewport) viewports.elementAt(i);
                found = v.findViewportByHistoryId(historyId);
            }
            return found;
        }
    }

    /**
     * Adds all viewports, including children, to the given vector.
     */
    public void getAllViewports(Vector all) {
        synchronized (viewportTreeLock) {
            for (int i = 0, size = viewports.size(); i != size; i++) {
                Viewport v = (Viewport) viewports.elementAt(i);
                v.getViewAndAllChildren(all);
            }
        }
    }

    /**
     * Closes the top-level viewport with the given id or name.
     */
    public void closeViewport(String viewportName) {
        Viewport v = null;
        synchronized(viewportTreeLock) {
            activeViewport = null;
            // Look for topLevel views only here.
            for (int i = 0; i < viewports.size(); i++) {
                Viewport candidate = (Viewport) viewports.elementAt(i);
                // Only top-level viewports are searched, matching either id or name.
                if (candidate.getId().equals(viewportName) || candidate.getName().equals(viewportName)) {
                    v = candidate;
                    break;
                }
            }
            if (v == null) {
                return;
            }
            viewports.removeElement(v);
        }

        // Disposal and container teardown happen outside the tree lock, after the viewport has
        // left the list.
        v.dispose();

        // Only callback mode has a top-level container to dispose.
        if (viewportCallback != null) {
            viewportCallback.disposeTopLevelContainer(v);
        }
    }

    // =============== viewport state ===========================================

    /**
     * Get loading state string.
     */
    public String getViewportState(String viewportName) {
        Viewport v = findViewportByName(viewportName);
        if (v == null)
            return null;

        DefaultPilotContext ctx = v.pilotContext;
        if (ctx == null)
            return null;

        return ctx.state;
    }

    // ==========================================================================

    /**
     * Stops loading in the named viewport and its children.
     */
    public void stopLoading(String viewportName) {
        Viewport v = findViewportByName(viewportName);

        if (v != null) {
            sendViewportMessage(v, "contentLoading", null, "stop");
            synchronized (viewportTreeLock) {
                process_stop_loading(v);
            }

            // The connection-manager hook runs after every stop. Anything it throws is only
            // logged.
            if (clearAllMethod != null) {
                try {
                    clearAllMethod.invoke(null, new Object[0]);
                } catch (Throwable e) {
                    if (Debug.ex) {
                        Debug.ex(e);
                    }
                }
            }
        }
    }

    // Must be called with viewportTreeLock held.
    void process_stop_loading(Viewport v) {
        DefaultPilotContext ctx = v.pilotContext;
        // A viewport without a context ends the walk there; its children are not visited.
        if (ctx == null) return;
        ctx.stopLoading();

        for (Viewport c = v.getFirstChild(); c != null; c = c.getNextSibling()) {
            process_stop_loading(c);
        }
    }

    // =================== resource cleanup methods =============================

    /**
     * Disposes all scripters and viewports. When the last instance is
     * disposed, the registered 'unload' methods are invoked.
     */
    public void dispose() {
        if (memoryCheck != null) {
            memoryCheck.shouldStop = true;
        }
        // Dispose all scripters
        Enumeration e = scripters.elements();
        // Scripters are disposed before the viewports.
        while (e.hasMoreElements()) {
            ((Scripter) e.nextElement()).dispose();
        }
        scripters.clear();

        // Destroy all viewports
        synchronized (viewportTreeLock) {
            activeViewport = null;
            e = viewports.elements();
            while (e.hasMoreElements()) {
                ((Viewport) e.nextElement()).dispose();
            }
            viewports.removeAllElements();
        }

        // Only the last live instance to be disposed runs the unload methods. The array is taken
        // under the lock but invoked after it is released, so unload code never runs while holding
        // staticDataLock.
        Method[] methodArray = null;
        synchronized (staticDataLock) {
            refCounter--;
            if (refCounter == 0) {
                methodArray = forgetUnloadMethods();
            }
        }
        if (methodArray != null) {
            invokeUnloadMethods(methodArray);
        }
    } // dispose()

    /**
     * unload
     */
    public static void unload() {
        // Calls all 'unload' methods that have been registered

        Method[] methodArray = null;
        synchronized (staticDataLock) {
            methodArray = forgetUnloadMethods();
        }

        if (methodArray != null) {
            invokeUnloadMethods(methodArray);
        }

    } // unload()

    /**
     * Registers a pilot or a scripter class for later unload
     */
    private static void registerUnloadable(Class klass) {
        // Classes without a no-argument 'unload' method are not registered.
        Method unloadMethod = JVMCapabilities.getMethod(klass, "unload", null);
        if (unloadMethod != null) {
            synchronized (staticDataLock) {
                // The registry is built without its own synchronization and relies on
                // staticDataLock, which every access holds.
                if (unloadMethodsHash == null) {
                    unloadMethodsHash = new HashArray(Defs.NO_SYNCHRONIZATION);
                }
                unloadMethodsHash.put(unloadMethod, Boolean.TRUE);
            }
        }
    } // registerUnloadable(Class)

    /**
     * Forgets all 'unload' methods
     */
    private static Method[] forgetUnloadMethods() {
        // Must be called holding staticDataLock. Returns null when nothing was registered, and
        // empties the registry so each collected method is invoked once.
        Method[] methodArray = null;
        if (unloadMethodsHash != null) {
            methodArray = new Method[unloadMethodsHash.size()];
            unloadMethodsHash.getKeys(methodArray, 0);
            unloadMethodsHash = null;
        }
        return (methodArray);
    } // forgetUnloadMethods()

    /**
     * Invokes unload methods
     */
    private static void invokeUnloadMethods(Method[] methodArray) {
        // Methods are invoked as static with no arguments, walking the array from the end. Only
        // InvocationTargetException and IllegalAccessException are caught; any other throwable
        // ends the loop.
        for (int i = methodArray.length; i-- != 0; ) {
            try {
                methodArray[i].invoke(null, new Object[0]);
            } catch (InvocationTargetException e) {
                if (Debug.ex) {
                    Debug.ex(e);
                }
            } catch (IllegalAccessException e) {
                if (Debug.ex) {
                    Debug.ex(e);
                }
            }
        }
    } // invokeUnloadMethods()

    // =================== suspend / resume =====================================

    public void suspend() {
        // Send suspend to all scripters
        Enumeration e = scripters.elements();
        // Scripters first, then only the pilots of top-level viewports; child viewports are not
        // visited.
        while (e.hasMoreElements()) {
            ((Scripter) e.nextElement()).suspend();
        }

        // This walk does not take viewportTreeLock.
        e = viewports.elements();
        while (e.hasMoreElements()) {
            Viewport v = (Viewport) e.nextElement();
            Pilot p = v.getPilot();
            if (p != null) p.suspend();
        }
    }

    public void resume() {
        // Send resume to all scripters
        Enumeration e = scripters.elements();
        while (e.hasMoreElements()) {
            ((Scripter) e.nextElement()).resume();
        }

        e = viewports.elements();
        while (e.hasMoreElements()) {
            Viewport v = (Viewport) e.nextElement();
            Pilot p = v.getPilot();
            if (p != null) p.resume();
        }
    }

    // ============== ScripterFactory methods ===================================

    /**
     * Return the Scripter needed to execute script for the
     * code: protocol, or null if there is none.
     */
    public Scripter getScripterForCodeLocation(String code) {
        // The scripter type is the text before the first colon, for example "javascript" from
        // "javascript:x()". No colon, or a colon at index 0, gives null. code must not be null.
        int cp = code.indexOf(':');
        if (cp > 0) {
            return getScripter(code.substring(0, cp));
        }
        return null;
    }

    /**
     * Get a scripter, creating and initializing it on first use.
     */
    public Scripter getScripter(String scriptType) {
        synchronized (viewportTreeLock) {
            ScripterInfo info = getScripterFactory().getScripterInfo(scriptType);
            if (info != null) {
                Scripter previous = (Scripter) scripters.get(info);
                if (previous != null) {
                    return previous;
                }

                Scripter s = getScripterFactory().createScripter(scriptType);
                if (s == null) {
                    return null;
                }

                // Stored before init, so a nested getScripter for the same type on this thread
                // during init returns this same instance. The lock is reentrant.
                scripters.put(info, s);
                s.init(this);
                return s;
            }
        }
        return null;
    }

    /**
     * Disables and disposes all scripters.
     */
    public void unloadAllScripters() {
        // Infos are disabled first, then the cached instances are disposed, then every viewport
        // tree loses its dynamic wrapper.
        synchronized(viewportTreeLock) {
            // Disable all
            Enumeration e = getScripterFactory().getAllScripterInfos();
            while (e.hasMoreElements()) {
                ((ScripterInfo) e.nextElement()).setEnabled(false);
            }

            // Dispose their instances
            e = scripters.elements();
            while (e.hasMoreElements()) {
                ((Scripter) e.nextElement()).dispose();
            }
            scripters.clear();

            // Remove the dynamic wrappers
            for (int i = viewports.size(); i-- != 0; ) {
                Viewport v = (Viewport) viewports.elementAt(i);
                remove_viewport_dynwrapper_r(v);
            }
        }
    }

    // must be call with viewportTreeLock;
    private void remove_viewport_dynwrapper_r(Viewport v) {
        v.setDynamicWrapper(null);
        for (Viewport c = v.getFirstChild(); c != null; c = c.getNextSibling()) {
            remove_viewport_dynwrapper_r(c);
        }
    }

    // ==========================================================================

    private void process_new_viewport(Viewport view) {
        // Every viewport in the subtree gets a new pilot context, replacing any older one.
        view.setPilotContext(new DefaultPilotContext(this, view));
        // -- Configure child viewports
        Enumeration children = view.getChildren();
        while (children != null && children.hasMoreElements()) {
            process_new_viewport((Viewport) children.nextElement());
        }
    } // process_new_viewport()

    // ==========================================================================

    void unregisterViewport(Viewport viewport) {
        getHistoryManager().clearHistoryForViewport(viewport);
        viewport.removeAllPropertyChangeListeners();
        // Remove the viewport's dynamic wrapper
        viewport.setDynamicWrapper(null);
    }

    // Called with viewportTreeLock held.
    private void reqClearViewport(Viewport viewport) {
        // Let all scripters clear their data for this viewport.
        Enumeration e = scripters.elements();
        while (e.hasMoreElements()) {
            ((Scripter) e.nextElement()).clearViewport(viewport);
        }
    }

    // Lazy getter
    private TimedAWTExecutor getTimedAWTExecutor() {
        // Reads the field once into a local and rechecks under the instance lock, so at most one
        // executor is created even when two threads race on first use.
        TimedAWTExecutor executor = timedAWTExecutor;
        if (executor == null) {
            synchronized (this) {
                executor = timedAWTExecutor;
                if (executor == null) {
                    executor = new TimedAWTExecutor();
                    timedAWTExecutor = executor;
                }
            }
        }
        return executor;
    }

    /**
     * Execute processing using the timered AWT threads.
     * @param r  the processing to execute.
     * @param waitTime  how long to wait before processing.
     */
    public void runOnEventThreadLater(Runnable r, long waitTime) {
        getTimedAWTExecutor().invokeLater(r, waitTime);
    }

    /**
     * Is current thread an AWT event dispatch thread.
     */
    public boolean isEventThread() {
        return getTimedAWTExecutor().isEventThread();
    }

    // =========================================================================
    // CLEAR CONTENT QUEUE EVENT

    private static class ClearContentQueueEvent extends QueueEvent {

        private StormBase base;
        private ContentLoader fLoader;
        private String fContentType;
        private Viewport fView;
        private Integer fMark;

        public ClearContentQueueEvent(StormBase base,
                                      ContentLoader loader,
                                      final String contentType,
                                      Viewport view) {
            super();
            this.base = base;
            fLoader = loader;
            fContentType = contentType;
            fView = view;
            fMark = view.pilotContext.workMark();
        }

        /**
         * Runs on the queue thread while the caller waits in postAndWait, as part of the caller's
         * work: a load stopped meanwhile leaves the viewport as it is.
         */
        public void dispatch() {
            fView.pilotContext.beginWork(fMark);
            if (!fView.isStopRequested())
                base.do_clear_content(fLoader, fContentType, fView);
        }
    }

}
