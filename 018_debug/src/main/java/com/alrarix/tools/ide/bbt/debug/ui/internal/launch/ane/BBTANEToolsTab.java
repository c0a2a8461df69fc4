/*
 * Tools tab that, after the inherited apply, puts the launch program's folder at the front of the
 * shared library path attribute, the same ordering the ANE backend applies at debug time. A
 * CoreException leaves the attribute as the superclass wrote it.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch.ane;

import com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTLaunchUtils;
import com.alrarix.tools.ide.qde.core.IQDELaunchConfigurationConstants;
import com.alrarix.tools.ide.qde.internal.ui.launch.QDEToolsTab;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class BBTANEToolsTab extends QDEToolsTab {

  @Override
  public void performApply(ILaunchConfigurationWorkingCopy config) {
    super.performApply(config);

    try {
      List<String> existingSharedLibPaths = config.getAttribute(
          IQDELaunchConfigurationConstants.ATTR_TOOLS_SOLIB_PATH, new ArrayList<String>(0));
      List<String> newSharedLibPaths = new ArrayList<String>(0);
      String programFolder = BBTLaunchUtils.getProgramFolder(config);

      // A folder already present is not added again, so repeated applies leave the list the same.
      if (programFolder != null && !existingSharedLibPaths.contains(programFolder)) {
        newSharedLibPaths.add(programFolder);
      }
      newSharedLibPaths.addAll(existingSharedLibPaths);

      config.setAttribute(IQDELaunchConfigurationConstants.ATTR_TOOLS_SOLIB_PATH,
          newSharedLibPaths);
    }
    catch (CoreException e) {
    }
  }
}
