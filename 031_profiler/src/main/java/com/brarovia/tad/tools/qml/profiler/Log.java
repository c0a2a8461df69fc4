package com.brarovia.tad.tools.qml.profiler;

import java.util.logging.Logger;

/**
 * Holder of the plugin's shared {@link java.util.logging.Logger}.
 */
public class Log {

    private static Logger logger;

    /**
     * Returns a logger or creates it if it is not yet created.
     *
     * @return an instance of {@link java.util.logging.Logger}
     */
    public static Logger getLogger() {
        // Lazy initialisation is unsynchronized; a race at worst calls Logger.getLogger twice, and
        // that call returns the same named logger.
        if (logger == null) {
            logger = Logger.getLogger(Log.class.getName());
        }

        return logger;
    }
}
