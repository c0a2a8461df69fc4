package com.brarovia.tad.tools.qml.profiler;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * class controlling the plugin life cycle
 */
public class Activator extends AbstractUIPlugin {

    // The plug-in ID
    public static final String PLUGIN_ID = "com.brarovia.tad.tools.qml.profiler"; //$NON-NLS-1$

    // Controlls if cs profiler plugin is enabled
    public static final boolean CSPROFILER_ENABLE = Boolean.parseBoolean(System.getProperty("csprofiler.enable", "true")); //$NON-NLS-1$ //$NON-NLS-2$

    // The shared instance
    private static Activator plugin;

    /**
     * Constructor
     */
    public Activator() {
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext
     * )
     */
    @Override
    public void start(BundleContext context) throws Exception {
        // The superclass is started before the shared instance is published, so getDefault() never
        // hands out a half-started plugin.
        super.start(context);
        plugin = this;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // The shared instance is cleared before the superclass stops; after this, getDefault()
        // returns null and error() would fail on it.
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static Activator getDefault() {
        return plugin;
    }

    public static RuntimeException error(String errorMessage) {
        return error(errorMessage, null);
    }

    public static RuntimeException error(Throwable throwable) {
        return error(null, throwable);
    }

    /**
     * Logs the error and then always throws, so the declared return value is never produced;
     * callers may write "throw error(...)" to satisfy the compiler.
     */
    public static RuntimeException error(String errorMessage, Throwable throwable) {

        /* normalize */

        if (errorMessage == null && throwable != null) {
            // With no message given, the cause's message is used, which may itself be null.
            errorMessage = throwable.getMessage();
        }

        /* log */

        getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, errorMessage, throwable));

        /* generate exception */

        throw new RuntimeException(errorMessage, throwable);
    }
}
