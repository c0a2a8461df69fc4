/*
 * Tab group for ANE attach configurations. It shows the library main tab, a debugger tab, source
 * lookup and common tabs, in that order. The same four tabs are built whatever the launch mode.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch.ane;

import com.alrarix.tools.ide.bbt.debug.ui.internal.launch.BBTLaunchConfigurationAttachTabGroup;
import com.alrarix.tools.ide.bbt.debug.ui.internal.launch.BBTSourceLookupTab;
import com.alrarix.tools.ide.qde.internal.ui.launch.QNXDebuggerTab;

import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class BBTLaunchConfigurationANEAttachTabGroup extends BBTLaunchConfigurationAttachTabGroup {

  @Override
  public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
    ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] {
        new BBTANEMainTab(), 
        new QNXDebuggerTab(true),
        new BBTSourceLookupTab(),
        new CommonTab() 
      };
    setTabs(tabs);
  }

}
