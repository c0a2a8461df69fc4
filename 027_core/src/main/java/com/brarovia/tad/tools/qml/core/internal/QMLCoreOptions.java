package com.brarovia.tad.tools.qml.core.internal;

/**
 * Switches and timings read once from system properties when the class loads; changing a property
 * later has no effect in the running session.
 */
public class QMLCoreOptions {

    // Log internal errors that are not visible by default.
    public static final boolean OPTION_LOG_INTERNAL_ERRORS = !"0".equals(System.getProperty("QNX_INTERNAL_DEV", "0"));

    // Log messages.
    public static final boolean OPTION_LOG_MESSAGES = true;

    // disable fatal error dialog
    public static final boolean OPTION_SHOW_FATAL_ERROR_DIALOG = !Boolean
            .getBoolean("disable.fatal.error.dialog");

    // Log semantic model changes.
    public static final boolean OPTION_LOG_SEMANTIC_MODEL_CHANGES = Boolean
            .getBoolean("log.semantic.model.changes");

    // Do not schedule an update for a change that is made in write access.
    public static final boolean OPTION_DO_NOT_SCHEDULE_UPDATE_FOR_CHANGE_MADE_IN_WRITE_ACCESS = true;

    // Do not perform an update when no change in text is recognized.
    public static final boolean OPTION_DO_NOT_PERFORM_UPDATE_WHEN_NO_CHANGE_IN_TEXT_IS_RECOGNIZED = true;

    // debug the outline view
    public static final boolean DEBUG_SYNTAX_OUTLINE_VIEW_MODE = Boolean
            .getBoolean("debug.syntax.outline.view.mode");

    public static final boolean DEBUG_SEMANTIC_OUTLINE_VIEW_MODE = Boolean
            .getBoolean("debug.semantic.outline.view.mode");

    // debug model access
    public static final boolean DEBUG_MODEL_ACCESS = Boolean
            .getBoolean("debug.model.access");

    public static final boolean DEBUG_MODEL_ACCESS_THREAD = Boolean
            .getBoolean("debug.model.access.thread");

    // Support for custom Model Info XML file.
    public static final String OPTION_MODEL_INFO_LOADER_CUSTOM_MODEL_XML = System
            .getProperty("custom.model.xml.file", null);

    public static final boolean OPTION_SHOW_PROPERTIES_VIEW_IN_QML_PERSPECTIVE = true;

    /**
     * parseBoolean gives true only for "true" in any letter case; an unset property gives false.
     */
    public static final boolean OPTION_INTEGRITY_CHECK = Boolean.parseBoolean(System.getProperty("minfo.check"));

    // Log indexing activity if enabled.
    public static final boolean OPTION_INDEXER_LOG_ENABLED = Boolean
            .parseBoolean(System.getProperty("indexer.log.enable"));

    // Log marker updater activity if enabled.
    public static final boolean OPTION_MARKER_UPDATER_LOG_ENABLED = Boolean
            .parseBoolean(System.getProperty("markerUpdater.log.enable"));

    // Pause before indexing, in milliseconds.
    public static final int DELAY_INDEXER = 1000;

    // Pause before validating, in milliseconds.
    public static final long DELAY_VALIDATE = 200;

    // Pause before processing damages, in milliseconds.
    public static final long DELAY_PROCESSING_DAMAGE = 500;

    // Pause before processing a text snapshot, in milliseconds.
    public static final long DELAY_PROCESSING_SNAPSHOT = 2000;

}
