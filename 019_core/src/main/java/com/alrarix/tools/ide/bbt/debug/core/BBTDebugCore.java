package com.alrarix.tools.ide.bbt.debug.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class BBTDebugCore extends Plugin
{

     //The plug-in ID
    public static final String PLUGIN_ID = "com.alrarix.tools.ide.bbt.debug.core"; //$NON-NLS-1$
    /**
     * Set in start and cleared in stop, so it is null whenever the plug-in is not active.
     */
    private static BundleContext context;
    private static BBTDebugCore instance;

    /**
     * Get bundle context for BBT Debug core plug-in.
     *
     * @return The bundle context for plug-in.
     */
    static public BundleContext getContext() {
        return context;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext )
     */
    public void start(BundleContext bundleContext) throws Exception
    {
        // Published before super.start so code run during bundle start can already reach the
        // context.
        BBTDebugCore.context = bundleContext;
        super.start(bundleContext);
        instance = this;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext bundleContext) throws Exception
    {
        // Cleared before super.stop, so getContext returns null while shutdown is still under way.
        BBTDebugCore.context = null;
        instance = null;
        super.stop(bundleContext);
    }

    /**
     * Get BBTDebugCore instance.
     * @return BBTDebugCore instance.
     */
    public static BBTDebugCore getInstance() {
        return instance;
    }

    /**
     * Log the given status to the log for this plugin.
     *
     * @param status
     *            status to be logged
     */
    static public void log(IStatus status) {
        Platform.getLog(Platform.getBundle(PLUGIN_ID)).log(status);
    }

    /**
     * Strings are always logged at ERROR severity, with no exception attached.
     */
    static public void log(String str) {
        log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.OK, str, null));
    }


    /**
     * The message comes from ex.getMessage(), which can be null; the exception is kept for its
     * stack trace.
     */
    static public void log(Exception ex) {
        log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.OK, ex.getMessage(), ex));
    }
}
