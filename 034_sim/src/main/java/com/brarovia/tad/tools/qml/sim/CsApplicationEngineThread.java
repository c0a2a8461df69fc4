package com.brarovia.tad.tools.qml.sim;

import com.alrarix.tools.bbt.core.device.IDeviceDescriptor;
import com.brarovia.tad.tools.qml.sim.control.ToolSupport;

/**
 * Wrapper for application engine wrapping it to thread 
 */
public class CsApplicationEngineThread extends Thread {
    private final CsApplicationEngine applicationEngine;
    private final Object startupLock = new Object();
	private final RenderThreadExceptionCallback rcc;

	private Throwable exceptionDuringStartup;
    /**
     * Set either by the native startup hook or, if exec ends first, in run's finally block, so
     * ensureStarted never waits forever.
     */
    private boolean startupPassed;
    private volatile Thread applicationThread;

    public CsApplicationEngineThread(ToolsApplicationEngineCallback callback, String assetsPath, RenderThreadExceptionCallback rcc) {
        super("GL canvas server thread");
		this.rcc = rcc;
        applicationEngine = new CsApplicationEngine(assetsPath, callback);
    }

    /**
     * @throws Throwable if exception was caught on engine start
     */
    public void ensureStarted() throws Throwable {
        synchronized (startupLock) {
            while (!startupPassed) {
                // Loops to tolerate spurious wakeups.
                startupLock.wait();
            }
            if (exceptionDuringStartup != null) {
                throw exceptionDuringStartup;
            }
        }

		// Captures the application thread once so later thread checks can compare against it;
		// concurrent first callers may both set it, to the same thread.
		if(this.applicationThread == null)
        	applicationEngine.invokeOnApplicationThread(new Runnable() {
				@Override
				public void run() {
					applicationThread = Thread.currentThread();
				}
			});
    }

    @Override
    public void run()
    {
        try {
            applicationEngine.execAndDestroy();
        } catch (Throwable e) {
            // Errors before startup are kept for ensureStarted to throw; errors afterwards go to
            // the render thread exception callback.
            boolean rethrow;
            synchronized (startupLock) {
                if(!startupPassed) {
                    rethrow = false;
                    exceptionDuringStartup = e;
                }else{
                    rethrow = true;
				}
            }
            if (rethrow) {
                // if there was a problem after everything started, go through rendering thread callback
                rcc.onException(e);
            }
        }

        finally {
            synchronized (startupLock) {
                // Also releases waiters when exec ends without ever reaching the startup hook, for
                // example after a failure.
                startupPassed = true;
                startupLock.notifyAll();
            }
        }
    }

    // invoked by native side
    private static void serverThreadStartupPassed() {
        // Called on this engine thread by the native side, so the cast to this class holds.
        CsApplicationEngineThread currentThread = (CsApplicationEngineThread)Thread.currentThread();
        synchronized (currentThread.startupLock) {
            currentThread.startupPassed = true;
            currentThread.startupLock.notifyAll();
        }
    }

    /**
     * Executes task on the application thread
     * @param task task to execute
     */
    public void execute(Runnable task) {
        applicationEngine.invokeOnApplicationThread(task);
    }

    /**
     * Returns ToolSupport object from qml context
     * 
     * @return {@link com.brarovia.tad.tools.qml.sim.control.ToolSupport}
     */
	public ToolSupport getToolSupport() {
		verifyApplicationThread();
		return applicationEngine.getToolSupport();
	}

    /**
     * Stops application engine and this thread
     */
	public void waitForQuit() {
		applicationEngine.stop();
		// The interrupt comes after the stop request; join then waits for execAndDestroy to return
		// and release the native engine.
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the exception so the caller can still see it.
            Thread.currentThread().interrupt();
			e.printStackTrace();
		}
	}

    /**
     * Sets qml for the content of the page 
     * 
     * @param qmlFileName
     * @throws Exception
     */
	public void setQmlFile(String qmlFileName) throws Exception {
        // Unlike verifyApplicationThread, this throws a RuntimeException; it also fails while
        // applicationThread is still null, before ensureStarted has run.
        if (Thread.currentThread() != applicationThread) {
            throw new RuntimeException("Illegal thread access");
		}
		applicationEngine.setQmlFile(qmlFileName);
	}

    /**
	 * Set the current resolution and scale factor for display.
     * The method returns as soon as qml content respond to size change, so take care to avoid 
     * blocking render thread 
     * 
     * @param width canvas width
     * @param height canvas height
     * @param zoom camera zoom factor
     */
   	public void setSizeAndZoom(int width, int height, float zoom, int orientation, Runnable callback) {
		applicationEngine.setSizeAndZoom(width, height, zoom, orientation, callback);
	}

   	/**
	 * Set theme to the root of qml render.
	 * @param theme  
	 */
	public void setTheme(final Theme theme) {
		applicationEngine.setTheme(theme);
	}

	/**
	 * Check that current thread is application thread and throws IllegalStateException if it is not 
	 */
	private void verifyApplicationThread() {
		if (Thread.currentThread() != applicationThread) {
			throw new IllegalStateException("Method must be invoked from application thread");
		}
	}

	/**
	 * Sets properties for current display (device model, resolution and scale)
     * The method returns as soon as qml content respond to size change, so take care to avoid
     * blocking render thread
     *
     * @param device device descriptor
     * @param deviceWidth canvas width
     * @param deviceHeight canvas height
     * @param zoomFactor camera zoom factor
     */
	public void setDeviceState(final IDeviceDescriptor device, final int deviceWidth, final int deviceHeight, final float zoomFactor, final int orientation, final Runnable orientationCallback)
	{
		applicationEngine.setDeviceState(device, deviceWidth, deviceHeight, zoomFactor, orientation, orientationCallback);
	}

    /**
     * Purge Assets Cache
     */
	public void purgeAssetCache() {
		applicationEngine.refreshAssetsCache();
	}
}
