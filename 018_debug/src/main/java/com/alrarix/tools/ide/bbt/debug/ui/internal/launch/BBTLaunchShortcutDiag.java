/*
 * Launch shortcut entry points for editors, selections and a given binary: each resolves a launch
 * configuration and hands it to openConfig. searchLaunch takes only the first binary from the
 * selection; findLaunchConfiguration reuses saved configurations of the tablet launch type whose
 * program path and project match that binary. With no match a new configuration is created through
 * the inherited createInitialConfiguration and createConfiguration, and with several the user
 * chooses one.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch;

import com.alrarix.tools.ide.bbt.debug.ui.internal.BBTDebugUI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.launch.AbstractCLaunchDelegate;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;

public class BBTLaunchShortcutDiag extends BBTLaunchShortcut implements ILaunchShortcut {

	public void launch(IEditorPart editor, String mode) {
		// Launch the active editor if it is a binary
		ILaunchConfiguration wc = searchLaunch(new Object[] { editor
				.getEditorInput() }, mode);

		if (wc != null) {
			openConfig(wc, mode);
		}
	}

	/**
	 * The selection must be a structured selection, otherwise the cast fails.
	 */
	public void launch(ISelection selection, String mode) {
		// Launch the selected elements
		ILaunchConfiguration wc = searchLaunch(
				((IStructuredSelection) selection).toArray(), mode);

		if (wc != null) {
			openConfig(wc, mode);
		}
	}

	public void launch(IBinary bin, String mode, ILaunchConfigurationWorkingCopy wc) {
		ILaunchConfiguration config = findLaunchConfiguration(bin, mode, wc);
		
		if (config != null) {
			openConfig(config, mode);
		}
	}

	/**
	 * Shows an error and returns null when no binary is found; later binaries in the selection are
	 * ignored.
	 */
	public ILaunchConfiguration searchLaunch(Object[] elements, String mode) {
		List<IBinary> bins = extractBinaries(elements);
		if (bins.size() == 0) {
			MessageDialog.openError(getShell(), "BlackBerry C/C++ Application Launcher",
					"Launch failed no binaries");
			return null;
		}

		IBinary bin = bins.get(0);
		ILaunchConfiguration conf = findLaunchConfiguration(bin, mode); 
		
		return conf;
	}
	
	/**
	 * Returns null if the new configuration fails to save or the user cancels the choice among
	 * several candidates.
	 */
	protected ILaunchConfiguration findLaunchConfiguration(IBinary bin, String mode) {
		ILaunchConfiguration configuration = null;
		ILaunchConfigurationType configType = getLaunchConfigurationType();
		List<ILaunchConfiguration> candidateConfigs = Collections
				.emptyList();
		IPath path = bin.getResource().getProjectRelativePath();
		// search configs using the full path as well
		IPath fullPath = bin.getResource().getLocation();
		String name = bin.getCProject().getProject().getName();
		try {
			ILaunchConfiguration[] configs = DebugPlugin.getDefault()
					.getLaunchManager().getLaunchConfigurations(configType);
			candidateConfigs = new ArrayList<ILaunchConfiguration>(
					configs.length);
			for (int i = 0; i < configs.length; i++) {
				ILaunchConfiguration config = configs[i];
				IPath programPath = AbstractCLaunchDelegate.getProgramPath(config);
				String projectName = AbstractCLaunchDelegate.getProjectName(config);
				if (programPath != null
						&& (programPath.equals(path) || programPath.equals(fullPath)) 
						&& projectName != null
						&& projectName.equals(name)) {
					candidateConfigs.add(config);
				}
			}
		} catch (CoreException e) {
			// If listing configurations fails, the candidate list stays empty and a new
			// configuration is created.
			BBTDebugUI.log(e);	
		}
		int candidateCount = candidateConfigs.size();
		if (candidateCount < 1) {
			ILaunchConfigurationWorkingCopy wc = createInitialConfiguration(mode);
			// The binary's name replaces the placeholder name before createConfiguration makes it
			// unique.
			wc.rename(bin.getElementName());
			configuration = createConfiguration(bin, mode, wc);
		} else {
			if (candidateCount == 1) {
				configuration = (ILaunchConfiguration) candidateConfigs.get(0);
			} else {
				configuration = chooseConfiguration(candidateConfigs, mode);
			}
		}

		return configuration;
	}

}
