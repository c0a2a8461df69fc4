package com.alrarix.tools.ide.bbt.debug.core.internal;

/**
 * BlackBerry Tablet debug launch configuration constants.
 */
public interface IBBTDebugLaunchConfigurationConstants
{
    /**
     * This is the bbtos launch delegate ID for CDI debug.
     */
    public final static String ID_LAUNCH_DELEGATE_BBTOS = "com.alrarix.tools.ide.bbt.debug.ui.BBTCDILaunchConfigurationDelegate"; //$NON-NLS-1$

    /**
     * This is the bbtos launch delegate ID for DSF debug.
     */
    public final static String ID_LAUNCH_DELEGATE_BBTOS_DSF = "com.alrarix.tools.ide.bbt.debug.ui.BBTDSFLaunchConfigurationDelegate"; //$NON-NLS-1$

    /**
     * This is the bbtos launch delegate ID for DSF attach.
     */
    public final static String ID_LAUNCH_DELEGATE_BBTOS_ANE_DSF = "com.alrarix.tools.ide.bbt.debug.ui.BBTDSFANEAttachLaunchConfigurationDelegate"; //$NON-NLS-1$

}
