package com.alrarix.bbt.bar;

/**
 * BlackBerry archive configuration types.
 */
public abstract class BARConfigType {
    /**
     * Selecting this type, directly or through a debug host, makes the manifest use the debug
     * configuration.
     */
    public static final String BAR_DEBUG = "bar-debug"; //$NON-NLS-1$
    public static final String BAR = "bar"; //$NON-NLS-1$
}
