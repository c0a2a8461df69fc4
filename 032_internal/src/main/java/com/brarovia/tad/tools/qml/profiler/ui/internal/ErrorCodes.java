package com.brarovia.tad.tools.qml.profiler.ui.internal;

/**
 * The codes for errors.
 */
public enum ErrorCodes {

    /**
     * Error during saving a profiler session.
     */
    PROFILER_SAVE,

    /**
     * Error during load a profiler session.
     */
    PROFILER_LOAD,

    /**
     * Erro during opening a resource.
     */
    RESOURCE_OPEN;

}
