/*
 * Launch delegate for ANE attach sessions. Before running the inherited launch, it installs a
 * filter so that remote process selection offers only elements named adl. It also supplies the ANE
 * service factory, so DSF builds the ANE backend.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch.ane;

import com.google.common.base.Predicate;
import com.alrarix.tools.ide.bbt.debug.ui.internal.launch.BBTDSFLaunchConfigurationDelegate;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;

import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Eclipse launch delegate that performs all the logic required to start QNX Debugging. Actual
 * Debugging is addressed in the Debugger-specific launch classes.
 * 
 */
public class BBTANEDSFLaunchConfigurationDelegate extends BBTDSFLaunchConfigurationDelegate {

  @Override
  protected IDsfDebugServicesFactory createQNXServiceFactory(String version, IQDELaunch launch) {
    return new BBTANEDSFGdbDebugServiceFactory(version, launch, getSessionType());
  }

  @Override
  public void launch(final ILaunchConfiguration config, String mode, ILaunch launch,
      IProgressMonitor monitor) throws CoreException {

    ((IQDELaunch) launch).setRemoteProcessSelectionFilter(new com.google.common.base.Predicate<Object>() {

      @Override
      public boolean apply(Object element) {
        if (element instanceof ITargetDataElement) {
          String name = ((ITargetDataElement) element).getName();
          // Compares only the last path segment, so /usr/bin/adl and adl pass while adl2 or a null
          // name do not; with no slash, lastIndexOf gives -1 and the whole name is compared.
          if (name != null && name.substring(name.lastIndexOf("/") + 1).equals("adl")) {
            return true;
          }
        }
        return false;
      }

    });

    super.launch(config, mode, launch, monitor);
  }

}
