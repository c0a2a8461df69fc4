/*
 * Tab group for normal BBT run and debug configurations. It lists the main, arguments,
 * environment, upload, debugger, source lookup, common and tools tabs in display order. New
 * configurations are marked with the qnxbbt platform and set to append environment variables
 * before the inherited defaults run.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch;

import com.alrarix.tools.ide.qde.internal.ui.launch.QDEToolsTab;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;

public class BBTLaunchConfigurationTabGroup
        extends
            AbstractLaunchConfigurationTabGroup
            implements
                ILaunchConfigurationTabGroup {

    /* (non-Javadoc)
     * @see org.eclipse.debug.ui.ILaunchConfigurationTabGroup#createTabs(org.eclipse.debug.ui.ILaunchConfigurationDialog, java.lang.String)
     */
    public void createTabs( final ILaunchConfigurationDialog dialog, final String mode ) {
        ILaunchConfigurationTab tabs[];
          
        // The debugger tab is built with false, so it is not in attach mode.
        tabs = new ILaunchConfigurationTab[] {
            new BBTMainTab(),  
            new  BBTArgumentsTab(),  
            new BBTEnvironmentTab(),
            new  BBTUploadTab(),
            new BBTDebuggerTab( false ),   
            new BBTSourceLookupTab(),
            new CommonTab(),
            new QDEToolsTab()
        };
        setTabs( tabs );
        
    }   

    @Override
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
        // Platform and append flag are set before super.setDefaults, which hands the same working
        // copy to each tab.
        configuration.setAttribute( "org.eclipse.cdt.launch.PLATFFORM", "qnxbbt" ); //$NON-NLS-1$
        // Matches the default BBTEnvironmentTab sets, whose controls for changing it are hidden.
        configuration.setAttribute(ILaunchManager.ATTR_APPEND_ENVIRONMENT_VARIABLES, true);
        super.setDefaults(configuration);
    }

    @Override
    public void initializeFrom(ILaunchConfiguration configuration) {
        // Only delegates to the superclass; no BBT-specific loading happens here.
        super.initializeFrom( configuration );
    }
}
