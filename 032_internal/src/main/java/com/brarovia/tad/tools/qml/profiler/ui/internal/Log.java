package com.brarovia.tad.tools.qml.profiler.ui.internal;

import java.util.logging.Logger;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The simple logger.
 */
public class Log {

    /**
     * Created lazily on first request.
     */
    private static Logger logger;

    /**
     * Not synchronized, so two threads calling this at once may each create the field; both get
     * the same named logger from java.util.logging, so either result is usable.
     */
    public static Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger(Log.class.getName());
        }
        return logger;
    }

    /**
     * Log a message to the Eclipse log file using the specified severity and
     * formatting string with arguments
     *
     * @param severity The logging level (use the values specified by
     * {@link IStatus})
     * @param format The formatting string for message
     * @param args The arguments to apply to formatting string
     */
    private static void log(int severity, String format, Object... args) {
        // getDefault() is null before start() or after stop(), so calling any log method outside
        // the plugin's life cycle throws NullPointerException rather than reaching the null check
        // below.
        ILog log = ProfilerUIPlugin.getDefault().getLog();
        if (log == null) {
            // log not yet opened
            return;
        }
        // The format string is applied even with no args, so a literal '%' in a message must be
        // written as "%%" or String.format throws.
        String message = String.format(format, args);
        log.log(new Status(severity, ProfilerUIPlugin.ID_PLUGIN, message));
    }

    /**
     * Log an error message
     *
     * @param format The formatting string for message
     * @param args The arguments to apply to formatting string
     */
    public static void error(String format, Object... args) {
        log(IStatus.ERROR, format, args);
    }

    /**
     * Log an informational message
     *
     * @param format The formatting string for message
     * @param args The arguments to apply to formatting string
     */
    public static void info(String format, Object... args) {
        log(IStatus.INFO, format, args);
    }

    /**
     * Log a message to indicate the success of a previous request
     *
     * @param format The formatting string for message
     * @param args The arguments to apply to formatting string
     */
    public static void ok(String format, Object... args) {
        log(IStatus.OK, format, args);
    }

    /**
     * Log a warning message
     *
     * @param format The formatting string for message
     * @param args The arguments to apply to formatting string
     */
    public static void warning(String format, Object... args) {
        log(IStatus.WARNING, format, args);
    }
}
