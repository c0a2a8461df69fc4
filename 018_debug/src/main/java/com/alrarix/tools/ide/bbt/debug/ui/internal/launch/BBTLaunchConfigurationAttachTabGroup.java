/*
 * Tab group for attaching the debugger to a BBT process: it supplies an attach-mode main and
 * debugger tab, source lookup, common and tools tabs, and marks new configurations with the qnxbbt
 * platform and attach start mode.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch;

import com.alrarix.tools.ide.qde.internal.ui.launch.QDEToolsTab;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class BBTLaunchConfigurationAttachTabGroup
        extends
            AbstractLaunchConfigurationTabGroup {

    /* (non-Javadoc)
     * @see org.eclipse.debug.ui.ILaunchConfigurationTabGroup#createTabs(org.eclipse.debug.ui.ILaunchConfigurationDialog, java.lang.String)
     */
    public void createTabs( final ILaunchConfigurationDialog dialog, final String mode ) {
        ILaunchConfigurationTab tabs[];
          
        // The true flag puts the debugger tab in attach mode, matching the start mode set in
        // setDefaults.
        tabs = new ILaunchConfigurationTab[] {

            new BBTMainAttachTab(),         
            new BBTDebuggerTab( true ),   
            new BBTSourceLookupTab(),
            new CommonTab(),
            new QDEToolsTab()
        };
        // Tab order in the dialog follows this array.
        setTabs( tabs );
        
    }  

    @Override
    public void setDefaults( final ILaunchConfigurationWorkingCopy configuration )
    {
        // Both attributes are set before super.setDefaults, which passes the same working copy on
        // to each tab.
        configuration.setAttribute( "org.eclipse.cdt.launch.PLATFFORM", "qnxbbt" ); //$NON-NLS-1$
        configuration.setAttribute( "org.eclipse.cdt.launch.DEBUGGER_START_MODE", "attach" );
        
        super.setDefaults(configuration);
    }
}
