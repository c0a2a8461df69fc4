package com.alrarix.tools.ide.bbt.target.core.internal;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;

/**
 * This class is the Eclipse plugin class configured to provide OSGi Eclipse life-cycle 
 * and provide convenience methods for the BBT Target Core plugin.
 */
public class BBTTargetCore extends Plugin {

    public static final String PLUGIN_ID = "com.alrarix.tools.ide.bbt.target.core"; //$NON-NLS-1$

    public static final String BBT_TARGET_NATURE_ID = PLUGIN_ID + ".nature"; //$NON-NLS-1$

    // The shared instance.
    private static BBTTargetCore plugin;

    /**
     * Default constructor for Eclipse life-cycle.
     */
    public BBTTargetCore() {
    }

    /**
     * Initializes the plug-in.
     * @param context the plug-in context.
     * @throws Exception if there is a problem while initializing the plugin.
     */
    @Override
    public void start(final BundleContext context) throws Exception {
        super.start(context);
        // The shared instance exists only between start and stop; static helpers called outside
        // that time hit a null plugin.
        plugin = this;
    }

    /**
     * Shuts down the plug-in
     * @throws Exception if there is a problem shutting down the plug-in.
     */
    @Override
    public void stop(final BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    /**
     * Return the shared plug-in instance.
     * @return the the shared plug-in instance.
     */
    public static BBTTargetCore getDefault() {
        return plugin;
    }

    /**
     * Returns this plug-in's instance scope preference node.
     * @return IEclipsePreferences instance
     */
    public IEclipsePreferences getPreferenceStore() {
        // A new instance-scope node for this bundle's symbolic name on every call; writes reach
        // disk only when flushed.
        return new InstanceScope().getNode(getBundle().getSymbolicName());
    }

    /**
     * Utility method to create a core exception.
     * @param string the message to contain
     * @param ex the source exception 
     * @return a core exception
     */
    public static CoreException createCoreException(final String string, final Throwable ex) {
        // Uses status code 1, while the other helpers use IStatus.OK as the code.
        return new CoreException(new Status(IStatus.ERROR, getDefault().getBundle().getSymbolicName(), 1, string, ex));
    }

    /**
     * Utility method to create an error status.
     * @param string the message to contain
     * @return an error status
     */
    public static IStatus createStatus(final String string) {
        return new Status(IStatus.ERROR, getDefault().getBundle().getSymbolicName(), string);
    }

    /**
     * Helper method to create an error status using the passed in format message and arguments respecting the 
     * Eclipse NLS interpolation for {0} {1} etc. substitution.
     * @param string message format
     * @param arguments arguments
     * @return error status 
     */
    public static IStatus createError(final String string, final Object... arguments) {
        // Arguments fill {0}, {1} and so on through NLS.bind.
        return new Status(IStatus.ERROR, BBTTargetCore.PLUGIN_ID, IStatus.OK, NLS.bind(string, arguments), null);
    }

    /**
     * Log the status to the plugin's log.
     * @param status to log.
     */
    public static void log(final IStatus status) {
        getDefault().getLog().log(status);
    }

    /**
     * Creates an error status with the given message and logs it to
     * the ErrorLog.
     * @param s the text to display as the error message.
     */
    public static void error(final String s) {
        BBTTargetCore.log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.OK, s, null));
    }

    /**
     * Creates an error status with the given exception and logs it to
     * the ErrorLog.
     * @param t Throwable to use in the status
     */
    public static void error(final Throwable t) {
        // The throwable's message may be null; the throwable itself is still attached.
        BBTTargetCore.log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.OK, t.getMessage(), t));
    }

    /**
     * Creates an error status with the given message and exception and logs it to
     * the ErrorLog.
     * @param s the text to display as the error message.
     * @param t Throwable to use in the status
     */
    public static void error(final String s, final Throwable t) {
        BBTTargetCore.log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.OK, s, t));
    }

}
