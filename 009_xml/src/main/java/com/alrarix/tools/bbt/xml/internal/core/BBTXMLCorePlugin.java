/*
 * Bundle activator for the XML core plugin. It keeps the running instance in a static field and
 * reads two trace switches from the platform debug options at start. Static helpers print trace
 * text to standard output when the matching switch is on, and build or log error statuses. The
 * logging helpers, and the statuses that use the bundle's symbolic name, go through the running
 * instance, so they need the plugin started.
 */
package com.alrarix.tools.bbt.xml.internal.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;

/**
 * Class that controls the bundle's lifecycle.
 */
public class BBTXMLCorePlugin extends Plugin {

    public static final String PLUGIN_ID = "com.alrarix.tools.bbt.xml.core"; //$NON-NLS-1$

    private static final String TRACE = PLUGIN_ID + "/debug"; //$NON-NLS-1$

    // trace contexts
    public static final Object CTX_BBTXML = "bbtxml"; //$NON-NLS-1$

    // trace context tokens
    private final static String TRACE_BBTXML = TRACE + "/" + CTX_BBTXML; //$NON-NLS-1$

    private static BBTXMLCorePlugin plugin;
    /**
     * Starts as true, and stop sets it back to true, so the context-free trace methods print
     * whenever the plugin is not started.
     */
    private static boolean tracing = true;
    private static boolean tracingBBTXML = false;

    public static boolean isTracing() {
        return tracing;
    }

    /**
     * Compares by reference, so callers must pass the CTX_BBTXML constant itself; any other
     * context yields false.
     */
    private static boolean isTracing(Object context) {
        if (context == CTX_BBTXML) {
            return tracingBBTXML;
        }
        return false;
    }

    public static void trace(Object trace) {
        if (tracing) {
            System.out.println(trace);
        }
    }

    public static void tracef(String traceFormat, Object... arg) {
        if (tracing) {
            System.out.println(String.format(traceFormat, arg));
        }
    }

    public static void trace(Object context, String trace) {
        if (isTracing(context)) {
            System.out.println(trace);
        }
    }

    public static void tracef(Object context, String traceFormat,
            Object... arg) {
        if (isTracing(context)) {
            System.out.println(String.format(traceFormat, arg));
        }
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
        // General tracing needs the bundle in debug mode and the PLUGIN_ID/debug option set to
        // "true"; Boolean.valueOf gives false for a missing option.
        tracing =
            isDebugging()
                    && Boolean.valueOf(Platform.getDebugOption(TRACE))
                    .booleanValue();
        // The context switch can be on only when general tracing is also on.
        tracingBBTXML =
            tracing
                    && Boolean.valueOf(Platform.getDebugOption(TRACE_BBTXML))
                            .booleanValue();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        tracing = true;
        tracingBBTXML = false;
        plugin = null;
        super.stop(context);
    }

    public static BBTXMLCorePlugin getDefault() {
        return plugin;
    }

    public IEclipsePreferences getPreferenceStore() {
        return InstanceScope.INSTANCE.getNode(getBundle().getSymbolicName());
    }

    public static CoreException createCoreException(String message, Throwable e) {
        // Uses getDefault, so this throws NullPointerException if called before start or after
        // stop; createError avoids that by using PLUGIN_ID.
        return new CoreException(new Status(IStatus.ERROR, getDefault()
                .getBundle().getSymbolicName(), 1, message, e));
    }

    public static IStatus createStatus(String string) {
        return new Status(IStatus.ERROR, getDefault().getBundle()
                .getSymbolicName(), string);
    }

    public static IStatus createError(String message, Object... arguments) {
        return new Status(IStatus.ERROR, PLUGIN_ID, 0, NLS.bind(message,
                arguments), null);
    }

    public static void log(IStatus status) {
        // Depends on the running instance, so every error helper below logs only while the plugin
        // is started.
        getDefault().getLog().log(status);
    }

    public static void error(String message) {
        log(new Status(IStatus.ERROR, PLUGIN_ID, 0, message, null));
    }

    public static void error(Exception e) {
        log(new Status(IStatus.ERROR, PLUGIN_ID, 0, e.getMessage(), e));
    }

    public static void error(String message, Throwable t) {
        log(new Status(IStatus.ERROR, PLUGIN_ID, 0, message, t));
    }

}
