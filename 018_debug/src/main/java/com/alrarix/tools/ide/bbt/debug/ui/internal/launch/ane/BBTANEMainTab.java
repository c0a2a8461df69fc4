/*
 * Main tab for ANE attach configurations, where the program field becomes a library field filled
 * by typing, project search or browsing limited to shared libraries. Edits, search and browse all
 * end in updateLaunchConfigurationDialog, which first selects the build configuration whose
 * descriptor entry point matches the library and then refreshes the dialog. setDefaults sets the
 * ANE attach delegate as the preferred debug delegate when none is set. isValid checks the project
 * nature, that the library exists and that the binary's CPU matches the selected target.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch.ane;

import com.google.common.base.Predicate;
import com.alrarix.tools.bbt.core.BBTProjectNature;
import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTLaunchUtils;
import com.alrarix.tools.ide.bbt.debug.ui.internal.BBTDebugUI;
import com.alrarix.tools.ide.bbt.debug.ui.internal.launch.BBTMainAttachTab;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.SystemHelper;
import com.alrarix.tools.ide.ui.resources.BrowseDialogBuilder;
import com.alrarix.tools.utils.StringUtil;

import java.io.File;
import java.util.HashSet;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchDelegate;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

public class BBTANEMainTab extends BBTMainAttachTab implements ILaunchConfigurationTab {

  /**
   * Check for an existing debug delegate and set the ANE attach delegate if none is set.
   */
  @Override
  public void setDefaults(ILaunchConfigurationWorkingCopy config) {
    // The preferred delegate is keyed by a set of modes, here debug alone.
    HashSet<String> set = new HashSet<String>();
    set.add(ILaunchManager.DEBUG_MODE);
    try {
      ILaunchDelegate preferredDelegate = config.getPreferredDelegate(set);
      // An existing preferred delegate is left untouched; only an unset one gets the ANE attach
      // delegate id.
      if (preferredDelegate == null) {
        config
            .setPreferredLaunchDelegate(set,
                "com.alrarix.tools.ide.bbt.debug.ui.BBTDSFANEAttachLaunchConfigurationDelegate");
      }
    }
    catch (CoreException e) {
      BBTDebugUI.log(e);
    }
    
    super.setDefaults(config);
  }

  @Override
  protected void createExeFileGroup(Composite parent, int colSpan) {
    Composite mainComp = new Composite(parent, SWT.NONE);
    GridLayout mainLayout = new GridLayout();
    // Three columns: the text field, then the Search and Browse buttons, with the label spanning
    // all three on the row above.
    mainLayout.numColumns = 3;
    mainLayout.marginHeight = 0;
    mainLayout.marginWidth = 0;
    mainComp.setLayout(mainLayout);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = colSpan;
    mainComp.setLayoutData(gd);

    // Library text
    fProgLabel = new Label(mainComp, SWT.NONE);
    fProgLabel.setText("Library:");
    gd = new GridData();
    gd.horizontalSpan = 3;
    fProgLabel.setLayoutData(gd);

    fProgText = new Text(mainComp, SWT.SINGLE | SWT.BORDER);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    fProgText.setLayoutData(gd);
    // Setting the text from inside this listener raises another modify event for the rewritten
    // absolute path, so the combo update runs again on that text.
    fProgText.addModifyListener(new ModifyListener() {

      @Override
      public void modifyText(ModifyEvent evt) {
        // QNX: convert from relative path to absolute path
        convertProgramToAbsolutePath();
        updateLaunchConfigurationDialog();
      }
    });

    fSearchButton = createPushButton(mainComp, "Searc&h Project...", null);
    fSearchButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent evt) {
        handleSearchButtonSelected();
        updateLaunchConfigurationDialog();
      }
    });

    // Held only in a local variable, unlike fSearchButton; its handler offers only shared
    // libraries from the project.
    Button fBrowseForBinaryButton = createPushButton(mainComp, "B&rowse...", null);
    fBrowseForBinaryButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent evt) {
        handleBinaryBrowseButtonSelected();
        updateLaunchConfigurationDialog();
      }
    });
  }

  protected void handleBinaryBrowseButtonSelected() {
    ICProject cproject = getCProject();
    // Browsing is scoped to the project, so without one the user is told and no dialog opens.
    if (cproject == null) {
      MessageDialog.openInformation(getShell(), "Project required",
          "Project must first be entered before browsing for a program");
      return;
    }

    BrowseDialogBuilder builder = BrowseDialogBuilder.on(getShell())
        .title("Select Library From Project").prompt("Select the library file").single()
        .scope(cproject.getProject()).browseFile();

    // Only resources that the C model reports as shared-library binaries are offered.
    builder.restrictTo(isLibraryFile(cproject), true);

    ElementTreeSelectionDialog dlg = builder.build();
    if (dlg.open() == Window.OK) {
      Object file = dlg.getFirstResult();
      if (file instanceof IFile) {
        // Stored as a project-relative path; the modify listener then rewrites it to the absolute
        // location.
        fProgText.setText(((IFile) file).getProjectRelativePath().toString());
      }
    }
  }

  private Predicate<IResource> isLibraryFile(final ICProject cproject) {
    return new Predicate<IResource>() {

      @Override
      public boolean apply(IResource input) {
        boolean result = false;
        try {
          // A resource unknown to the C model, a non-binary or a CModelException all leave result
          // false, so the resource is not offered.
          ICElement element = cproject.findElement(input.getProjectRelativePath());
          if (element != null && element.getElementType() == ICElement.C_BINARY
              && element instanceof IBinary) {
            result = ((IBinary) element).isSharedLib();
          }
        }
        catch (CModelException e) {
        }
        return result;
      }
    };
  }

  /**
   * Resolve the current program to an absolute path if it is relative. This is done when the
   * program is changed. In the case that the method does not find a valid program to resolve it
   * does nothing.
   */
  private void convertProgramToAbsolutePath() {
    String program = fProgText.getText().trim();
    if (!StringUtil.isBlank(program)) {
      File file = new File(program);
      // Resolves the text against the project when it is not an existing absolute file. The result
      // is the resource's file system location.
      if (!file.exists() || !file.isFile() || !file.isAbsolute()) {
        // With no project, no matching member or a member without a local location, the text stays
        // as typed.
        ICProject cproject = getCProject();
        IResource res = cproject == null ? null : cproject.getProject().findMember(program);
        if (res != null && res.getLocation() != null) {
          fProgText.setText(res.getLocation().toOSString());
        }
      }
    }
  }

  /**
   * Update the UI as needed.
   */
  @Override
  protected void updateLaunchConfigurationDialog() {
    // Every path from this tab into the dialog update goes through here, so the combo keeps
    // following the library text.
    updateBuildConfigFromProgram();
    super.updateLaunchConfigurationDialog();
  }

  /**
   * QNX: This function is called when the library path changes to update the build configuration
   * selected in the build configuration drop down based on the entry point of each configuration
   * in the BlackBerry tablet descriptor.
   */
  private void updateBuildConfigFromProgram() {
    String program = fProgText.getText().trim();
    ICProject cProject = getCProject();
    boolean match = false;
    if (cProject != null) {
      IProject proj = cProject.getProject();
      ICProjectDescription projectDescription = CCorePlugin.getDefault().getProjectDescription(
          proj);
      ICConfigurationDescription[] configs = projectDescription.getConfigurations();
      // Combo index i + 1 stands for configuration i, and index 0 is the entry chosen when no
      // entry point matches.
      for (int i = 0; i < configs.length; i++) {
        ICConfigurationDescription projConfig = configs[i];
        String configName = projConfig.getName();
        BBTAsset prog = null;
        IBBTConfiguration bbtConfig = null;
        if (projConfig != null) {
          BlackBerryTabletXML bbtXML = BBTLaunchUtils.getBlackBerryTabletXML(proj);
          // A missing descriptor, or no descriptor child with this configuration's name, leaves
          // prog null, so this configuration cannot match.
          bbtConfig = bbtXML == null ? null : bbtXML.getConfiguration().getChild(configName);
          if (bbtConfig != null) {
            prog = bbtConfig.getEntryPoint();
          }
        }

        // Either form of the entry point matches, the local path as written or its OS path for
        // this configuration, so both relative and absolute text select it; the first match wins.
        if (prog != null
            && (program.equals(prog.getLocalPath()) || program.equals(prog.getLocalOSPath(
                bbtConfig).toOSString()))) {
          fBuildConfigCombo.select(i + 1);
          match = true;
          break;
        }
      }
      // Nothing matched, so index 0 is selected; with no C project the combo is not touched at
      // all.
      if (!match) {
        fBuildConfigCombo.select(0);
      }
    }
  }

  @Override
  public boolean isValid(ILaunchConfiguration launchConfig) {
    // Cleared first so a passing check shows no message left from an earlier call.
    setErrorMessage(null);
    setMessage(null);
    boolean result = true;

    String projectName = ""; //$NON-NLS-1$
    try {
      projectName = launchConfig.getAttribute(
          ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
      // An empty project name fails at once, before any library or target check.
      if (projectName.isEmpty()) {
        setErrorMessage("No project or file is selected.");
        return false;
      }
      IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
      // A project without the nature also fails early; a CoreException while reading the attribute
      // is only logged, and the checks go on.
      if (!BBTProjectNature.hasNature(proj)) {
        setErrorMessage("The selected project is not a BlackBerry C/C++ project.");
        return false;
      }
    }
    catch (CoreException e) {
      BBTDebugUI.log(e.getStatus());
    }

    IBinary program = getProgram();
    // Library checks run only when the text is not empty and getProgram resolves no binary; an
    // empty field is not an error here.
    if (result && fProgText != null && program == null && fProgText.getText().length() > 0) {
      File file = new File(fProgText.getText().trim());
      if (!file.exists() || !file.isFile()) {
        setErrorMessage(NLS.bind("Libray file is not found or not a file: {0}", file));
        result = false;
      }

      // check that the program is in the project
      IResource res = getCProject().getProject().findMember(fProgText.getText().trim());
      if (res == null) {
        setErrorMessage(NLS.bind("Library file is not found in project: {0}", projectName));
        result = false;
      }

    }

    // Target checks run only if everything before them passed, and the first selected target
    // supplies the CPU.
    if (result && targetConfigurationTabBlock != null) {
      if (!targetConfigurationTabBlock.isValid(launchConfig)) {
        result = false;
      }
      else {
        ITargetDataElement system = (ITargetDataElement) targetConfigurationTabBlock
            .getTargetConfigurationBlock().getSelectedTargets().get(0);
        String platform = SystemHelper.getCPU(system);

        if (program != null && platform != null && platform.length() > 0) {
          // The target CPU must start with the binary's CPU, and the endianness derived from the
          // target string must equal the binary's; a binary CPU of arm fits a target of armle-v7
          // only when both are little-endian.
          if (!platform.startsWith(program.getCPU())
              || isLittleEndian(platform) != program.isLittleEndian()) {
            setErrorMessage(NLS.bind("Selected binary and target do not match {0}", platform));
            result = false;
          }
        }
      }
    }
    return result;
  }
}
