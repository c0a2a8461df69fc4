/*
 * Tab group for ANE profile attach configurations. It has the same main, source lookup and common
 * tabs as the attach group but no debugger tab. A tools tab comes last and adds the program folder
 * to the shared library path.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch.ane;

import com.alrarix.tools.ide.bbt.debug.ui.internal.launch.BBTLaunchConfigurationAttachTabGroup;
import com.alrarix.tools.ide.bbt.debug.ui.internal.launch.BBTSourceLookupTab;

import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class BBTLaunchConfigurationANEProfileAttachTabGroup extends BBTLaunchConfigurationAttachTabGroup {

  @Override
  public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
    ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] {
        new BBTANEMainTab(), 
        new BBTSourceLookupTab(),
        new CommonTab(),
        new BBTANEToolsTab() 
      };
    setTabs(tabs);
  }

}
