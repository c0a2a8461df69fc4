package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

/**
 * Keys and values stored in a launch configuration to choose how the package is handled before
 * launching.
 */
public interface IBBTLaunchConfigurationConstants {

    /**
     * Value indicating if the user wants to upload the package to the device
     * prior to launching.
     */
    public static final String ATTR_UPLOAD_MODE = "com.alrarix.tools.ide.bbt.debug.core.upload"; //$NON-NLS-1$
    
    /**
     * Values allowed under ATTR_UPLOAD_MODE; the strings are kept in launch configurations, so
     * changing them affects saved configurations.
     */
    public static final String ATTR_UPLOAD_MODE_UPLOAD = "upload"; //$NON-NLS-1$
    
    public static final String ATTR_UPLOAD_MODE_NOT_UPLOAD = "not_upload"; //$NON-NLS-1$
    
    public static final String ATTR_UPLOAD_MODE_CLEAN_UPLOAD = "upload_clean"; //$NON-NLS-1$
    
    public static final String ATTR_UPLOAD_MODE_SYNC = "upload_sync"; //$NON-NLS-1$
    
    public static final String ATTR_UPLOAD_MODE_UPLOAD_ONLY = "upload_only"; //$NON-NLS-1$
    
    public static final String ATTR_UPLOAD_MODE_PACKAGE_ONLY = "package_only"; //$NON-NLS-1$
    
}
