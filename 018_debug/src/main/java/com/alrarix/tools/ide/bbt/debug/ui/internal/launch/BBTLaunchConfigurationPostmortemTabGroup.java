/*
 * Tab group for postmortem BBT configurations: a core main tab, a non-attach debugger tab, source
 * lookup and the common tab, without the upload, environment or tools tabs.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class BBTLaunchConfigurationPostmortemTabGroup
        extends
            AbstractLaunchConfigurationTabGroup {

    /* (non-Javadoc)
     * @see org.eclipse.debug.ui.ILaunchConfigurationTabGroup#createTabs(org.eclipse.debug.ui.ILaunchConfigurationDialog, java.lang.String)
     */
    public void createTabs( final ILaunchConfigurationDialog dialog, final String mode ) {
        ILaunchConfigurationTab tabs[];
          
        tabs = new ILaunchConfigurationTab[] {
            new BBTMainCoreTab(),  
            new BBTDebuggerTab( false ),   
            new BBTSourceLookupTab(),
            new CommonTab()
        };
        // Tab order in the dialog follows this array.
        setTabs( tabs );
        
    }   
}
