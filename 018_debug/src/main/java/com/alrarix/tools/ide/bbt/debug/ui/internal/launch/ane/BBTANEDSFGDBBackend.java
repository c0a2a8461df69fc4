/*
 * Builds the GDB backend for ANE debug sessions. getSharedLibraryPaths takes the inherited list
 * and puts the launch program's folder in front. getProgramPath looks for an adl executable under
 * the project's target directory, in the folder for the launch binary's CPU. Both read the launch
 * configuration stored at construction, and getProgramPath returns null when no binary resolves or
 * the file is not there.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch.ane;

import com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTLaunchUtils;
import com.alrarix.tools.ide.bbt.debug.ui.internal.BBTDebugUI;
import com.alrarix.tools.ide.core.QNXIdePlugin;
import com.alrarix.tools.ide.qde.debug.core.QDELaunchUtils;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFGDBBackend;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;

public class BBTANEDSFGDBBackend extends QDEDSFGDBBackend {

  /**
   * Same configuration that is passed to the superclass; read by getSharedLibraryPaths and getAdl.
   */
  private ILaunchConfiguration fLaunchConfiguration;

  public BBTANEDSFGDBBackend(DsfSession session, ILaunchConfiguration lc,
      QDELaunchSessionType sessionType) {
    super(session, lc, sessionType);
    this.fLaunchConfiguration = lc;
  }

  @Override
  public List<String> getSharedLibraryPaths() throws CoreException {
    List<String> existingSharedLibPaths = super.getSharedLibraryPaths();
    List<String> newSharedLibPaths = new ArrayList<String>(0);
    String programFolder = BBTLaunchUtils.getProgramFolder(fLaunchConfiguration);

    // The folder goes in front only when it is not already listed, so it is never duplicated:
    // existing [a, b] with folder f gives [f, a, b], while folder a gives [a, b] unchanged.
    if (programFolder != null && !existingSharedLibPaths.contains(programFolder)) {
      newSharedLibPaths.add(programFolder);
    }
    newSharedLibPaths.addAll(existingSharedLibPaths);

    return newSharedLibPaths;
  }

  public IPath getProgramPath() {
    String adl = getAdl();
    if (adl != null) {
      File file = new File(adl);
      // A missing adl or a directory yields null rather than a path, so callers must handle null.
      if (file.exists() && file.isFile()) {
        return new Path(adl);
      }
    }
    return null;
  }

  private String getAdl() {
    String adl = null;
    IBinary program = null;
    try {
      program = QDELaunchUtils.getLaunchBinary(fLaunchConfiguration);
    } catch (CoreException e) {
      BBTDebugUI.log(e);
    }

    if (program != null) {
      String cpu = program.getCPU();
      // ARM CPU strings get le-v7 appended to form the directory name, so arm becomes armle-v7;
      // other CPU strings are used as they are.
      if (cpu.contains("arm")) {
        cpu += "le-v7";
      }
      // The separator follows the host OS name, giving <target>/<cpu>/bin/adl, or the same path
      // with backslashes on Windows.
      if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
        adl = QNXIdePlugin.getQnxTarget(program.getCProject().getProject()) + "\\" + cpu
            + "\\bin\\adl";
      }
      else {
        adl = QNXIdePlugin.getQnxTarget(program.getCProject().getProject()) + "/" + cpu
            + "/bin/adl";
      }
    }

    return adl;
  }

}
