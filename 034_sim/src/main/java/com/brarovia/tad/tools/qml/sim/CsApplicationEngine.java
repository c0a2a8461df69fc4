package com.brarovia.tad.tools.qml.sim;

import com.alrarix.tools.bbt.core.device.IDeviceDescriptor;
import com.brarovia.tad.tools.qml.core.DeviceListAccessor;
import com.brarovia.tad.tools.qml.sim.control.Container;
import com.brarovia.tad.tools.qml.sim.control.Control;
import com.brarovia.tad.tools.qml.sim.control.NativeObject;
import com.brarovia.tad.tools.qml.sim.control.Page;
import com.brarovia.tad.tools.qml.sim.control.ToolSupport;

import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Cascades application engine (tooling mode)
 */
public class CsApplicationEngine {
    protected final static Logger logger = Logger.getLogger("simulator.integration");
    /**
     * Shared across all instances so each engine gets a distinct connection id, starting at 0 and
     * counting up per construction.
     */
    private final static AtomicInteger CONNECTION_ID_GENERATOR = new AtomicInteger(0);
    private final int connectionId;
    private final String assetsPath;
    private final String contentPath;
    private final ToolsApplicationEngineCallback callback;
	/**
	 * Zero means no native engine exists; set by nCreate and reset to 0 after nDestroy, both under
	 * the instance monitor.
	 */
	private long appEngineId; // application engine instance id
	private String qmlFileName;
	private Control label;

	public CsApplicationEngine(String assetsPath, ToolsApplicationEngineCallback callback) {
		super();
        this.callback = callback;
        this.connectionId = CONNECTION_ID_GENERATOR.getAndIncrement();
        this.assetsPath = assetsPath;
        this.contentPath = assetsPath;
	}

    /**
     * Creates and runs the application engine, blocking while it executes, and destroys it afterwards.
     *
     * @throws Exception in case engine fails to start
     */
    public void execAndDestroy() throws Exception {
		// Published under the lock so invokeOnApplicationThread, which checks for 0 under the same
		// lock, never sees a half-set id.
		synchronized (this) {
			this.appEngineId = nCreate(connectionId, assetsPath, contentPath);
		}
		try {
			// Blocks for the engine's whole run; not done under the lock, so other threads can
			// post work to the engine meanwhile.
			nExec(this.appEngineId, callback);
		}
		finally {
			// Resetting to 0 together with destroy makes later invokeOnApplicationThread calls
			// fail fast instead of using a freed native id.
			synchronized (this) {
				nDestroy(this.appEngineId);
				this.appEngineId = 0;
			}
		}
	}

	/**
	 * Sets qml file to be used as UI.
	 *
	 * @param qmlFileName file to use as the UI
	 * @throws Exception if engine giving up
	 */
	public void setQmlFile(String qmlFileName) throws Exception {
        this.qmlFileName = qmlFileName;
        // Logged before the native call, so the message appears even if the engine rejects the
        // file.
        logger.fine(String.format("Setting QML file '%s' for engine '%d' on thread '%s'%n", qmlFileName, appEngineId, Thread.currentThread()));

        nSetQmlFile(appEngineId, qmlFileName);
	}

    /**
	 * Set the current resolution and scale factor for display.
     * The method returns as soon as qml content respond to size change, so take care to avoid
     * blocking render thread
     *
     * @param width canvas width
     * @param height canvas height
     * @param zoom camera zoom factor
     * @param orientation display orientation
	 * @param currentDpiCallback callback passed to the native engine
     */
    public void setSizeAndZoom(final int width, final int height, final float zoom, final int orientation, final Runnable currentDpiCallback) {
        // Runs on the application thread; get() below waits for it, so the caller sees the new
        // size applied before returning. Failures are only printed, not rethrown.
        FutureTask task = new FutureTask(new Runnable() {
			@Override
			public void run() {
				nSetSizeAndScale(appEngineId, width, height, zoom, orientation, currentDpiCallback);
			}
		}, null);
        invokeOnApplicationThread(task);
        try {
            task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
	 * Sets properties for current display (device model, resolution and scale)
     * The method returns as soon as qml content respond to size change, so take care to avoid
     * blocking render thread
     *
     * @param dd device descriptor
     * @param deviceWidth canvas width
     * @param deviceHeight canvas height
     * @param zoomFactor camera zoom factor
     * @param orientation display orientation
     * @param orientationCallback callback passed to the native engine
     */
	public void setDeviceState(final IDeviceDescriptor dd, final int deviceWidth, final int deviceHeight, final float zoomFactor, final int orientation, final Runnable orientationCallback)
	{
		FutureTask task = new FutureTask(new Runnable() {
            @Override
            public void run()
            {
				// set device name
				getToolSupport().setProperty("device", DeviceListAccessor.get().getCascadesDeviceId(dd));

				// update scale factor and size
				nSetSizeAndScale(appEngineId, deviceWidth, deviceHeight, zoomFactor, orientation, orientationCallback);

				// trigger file set
				if(qmlFileName != null)
               	{
               		// Reloading the current file makes the QML pick up the new device name and
               		// size; skipped when no file has been set yet.
               		nSetQmlFile(appEngineId, qmlFileName);
               	}
            }
        }, null);

        invokeOnApplicationThread(task);
        try {
            task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Sets UI theme
     * The method returns as soon as qml content respond to theme change, so take care to avoid 
     * blocking render thread
	 * @param theme theme to apply
	 */
	public void setTheme(final Theme theme) {
		FutureTask<Runnable> task = new FutureTask<Runnable>(new Runnable() {
            @Override
            public void run() {
            	nSetTheme(appEngineId, theme.getTheme());
            }
        }, null);
        invokeOnApplicationThread(task);
        try {
            task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Purges Cascades assets cache
     * The method returns as soon as qml content respond to cache purge, so take care to avoid
     * blocking render thread
	 */
	public void refreshAssetsCache() {
		FutureTask<Runnable> task = new FutureTask<Runnable>(new Runnable() {
            @Override
            public void run() {
            	nRefreshAssetsCache(appEngineId);
            }
        }, null);
        invokeOnApplicationThread(task);
        try {
            task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }		
	}

	/**
	 * Builds the test scene only once: the stored label marks that it already exists. Unlike the
	 * setters, this does not wait on the task's result.
	 */
	public void createDemoScene() throws Exception {
		FutureTask<Object> task = new FutureTask<Object>(new Runnable() {
            @Override
            public void run() {
            	if (CsApplicationEngine.this.label == null) {
					Page pageCache = new Page();
					Page page1 = new Page();
					page1.delete();

					// Create content container with a dock layout
					Container cont = new Container();
					cont.setProperty("layout", new NativeObject("bb::cascades::DockLayout"));

					// Set created content as the page content
					Page page = pageCache;
					page.setContent(cont);

					// Add a label in the center of the "screen"
					NativeObject dockLayoutProperties = new NativeObject("bb::cascades::DockLayoutProperties");
					// Both alignments are passed as the raw value 2, which the inline notes map to
					// center.
					dockLayoutProperties.setProperty("verticalAlignment", 2); // 2 = center
					dockLayoutProperties.setProperty("horizontalAlignment", 2); // 2 = center

					Control background = new Control("bb::cascades::ImageView");
					background.setProperty("image", "assets://images/background");
					cont.add(background);

					Control label = new Control("bb::cascades::Label");
					label.resetProperty("text");
					label.setProperty("text", "Hello World!!!");
					label.setProperty("layoutProperties", dockLayoutProperties);
					// Toggling visibility off then on exercises both property changes on the
					// native side; the label ends up visible.
					label.setProperty("visible", false);
					label.setProperty("visible", true);
					cont.add(label);
					label.removeFromOwner();

					// The page becomes the displayed content through the ToolSupport "content"
					// property.
					getToolSupport().setProperty("content",page);
					CsApplicationEngine.this.label = label;
				}
            }
        }, null);
        invokeOnApplicationThread(task);
	}

	/**
	 * Returns a wrapper around the engine's native ToolSupport object.
	 *
	 * @return ToolSupport wrapper
	 */
	ToolSupport getToolSupport() {
		// Each call builds a new wrapper around the native handle; nothing is cached.
		return new ToolSupport(nGetToolSupport(appEngineId));
	}

	public void invokeOnApplicationThread(Runnable runnable) {
		// Holding the monitor while waiting means execAndDestroy cannot destroy the engine
		// mid-call, but it also blocks other callers of this engine for the duration.
		synchronized (this) {
			if (this.appEngineId == 0) {
				// A NullPointerException signals a missing engine, so callers catching other types
				// will not handle it.
				throw new NullPointerException("Cascades Tooling application engine not started.");
			}
            nInvokeOnApplicationThreadAndWait(this.appEngineId, runnable);
		}
	}

	@Deprecated
    public void wakeupServer() {
        synchronized (this)
		{
			if (this.appEngineId == 0)
			{
				throw new NullPointerException();
			}
            nWakeupServer(this.appEngineId);
		}
	}

	public void stop() {
        // The callback is told before the server stops, and before the engine id is checked, so it
        // fires even if the engine is not running.
        callback.onShuttingDown();
        invokeOnApplicationThread(new Runnable() {
            @Override
            public void run() {
                // The stop call takes the ToolSupport handle, not the engine id.
                nStopServer(nGetToolSupport(appEngineId));
            }
        });
	}

    private static native long nCreate(int connectionId, String assetPath, String contentPath);
	private static native void nExec(long engineId, ToolsApplicationEngineCallback callback) throws RuntimeEngineException;
	private static native void nDestroy(long engineId);
    private static native void nSetQmlFile(long engineId, String qmlFileName);
	private static native long nGetToolSupport(long engineId);
	private static native void nSetSizeAndScale(long engineId, int width, int height, float zoom, int orientation, Runnable callback);
    private static native void nSetTheme(long engineId, int theme);
    private static native String nGetVersionSHA1(long engineId);
    private static native void nInvokeOnApplicationThreadAndWait(long engineId, Runnable runnable);
    private static native void nWakeupServer(long engineId);
    private static native void nStopServer(long objectId);
    private static native void nRefreshAssetsCache(long engineId);
}
