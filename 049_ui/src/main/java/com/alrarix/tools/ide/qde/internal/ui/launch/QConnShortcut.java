package com.alrarix.tools.ide.qde.internal.ui.launch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alrarix.tools.ide.qde.core.IQDELaunchConfigurationConstants;
import com.alrarix.tools.ide.qde.internal.ui.Messages;
import com.alrarix.tools.ide.qde.internal.ui.QdeUiPlugin;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.debug.mi.core.IMILaunchConfigurationConstants;
import org.eclipse.cdt.launch.AbstractCLaunchDelegate;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.ILaunchGroup;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * Launches a program on a target from a selection or an editor: finds the binaries in it (the
 * user picks one when there are several), the launch configuration of that binary (made from
 * {@link #createInitialConfiguration} when there is none, picked when there are several) and, when
 * the configuration names no known target, the target (picked among {@link #getTargets()} when
 * there are several), then launches it.
 */
public abstract class QConnShortcut implements ILaunchShortcut {

	@Override
	public void launch(ISelection selection, String mode) {
		// Selections that are not structured are ignored without a message.
		if (selection instanceof IStructuredSelection) {
			searchAndLaunch(((IStructuredSelection) selection).toArray(), mode);
		}
	}

	@Override
	public void launch(IEditorPart editor, String mode) {
		// The editor input goes through getBinaries' adaptable branch, so it must adapt to a file
		// that the C model knows as a binary.
		searchAndLaunch(new Object[] { editor.getEditorInput() }, mode);
	}

	protected void searchAndLaunch(Object[] elements, String mode) {
		List<IBinary> binaries = extractBinaries(elements);
		// The only case here that shows an error; a cancelled choice below ends silently.
		if (binaries.isEmpty()) {
			MessageDialog.openError(getShell(), getApplicationLauncherString(), Messages.getString("QConnShortcut.noBinary")); //$NON-NLS-1$
			return;
		}
		// A single binary launches without asking. Null means the user cancelled.
		IBinary binary = binaries.size() == 1 ? binaries.get(0) : chooseBinary(binaries, mode);
		if (binary != null) {
			launch(binary, mode);
		}
	}

	public void launch(IBinary binary, String mode) {
		ILaunchConfiguration config = findLaunchConfiguration(binary, mode);
		if (config != null) {
			// May return a different, saved configuration that has a target set; that one is
			// launched. Null at either step stops the launch; any error has already been shown or
			// logged.
			config = chooseTarget(config);
		}
		if (config != null) {
			DebugUITools.launch(config, mode);
		}
	}

	/** @return the binaries among the elements (see {@link #getBinaries}) */
	protected List<IBinary> extractBinaries(Object[] elements) {
		List<IBinary> result = new ArrayList<IBinary>();
		// getBinaries is raw and can be overridden, so its result is filtered to binaries again.
		for (Object o : getBinaries(elements)) {
			if (o instanceof IBinary) {
				result.add((IBinary) o);
			}
		}
		return result;
	}

	/** @return the binaries the elements are, and the executables of the projects among them */
	@SuppressWarnings("rawtypes")
	protected List getBinaries(Object[] elements) {
		// Repeats are kept. Selecting a binary together with its project lists that binary twice.
		List<IBinary> result = new ArrayList<IBinary>();
		for (Object element : elements) {
			if (element instanceof IBinary) {
				result.add((IBinary) element);
			} else if (element instanceof IAdaptable) {
				IResource resource = ((IAdaptable) element).getAdapter(IResource.class);
				// Resources outside an open project are skipped.
				if (resource == null || resource.getProject() == null || !resource.getProject().isOpen()) {
					continue;
				}
				ICProject cproject = CoreModel.create(ResourcesPlugin.getWorkspace().getRoot()).getCProject(resource.getProject().getName());
				try {
					if (resource instanceof IFile) {
						ICElement e = cproject.findElement(resource.getProjectRelativePath());
						if (e instanceof IBinary) {
							result.add((IBinary) e);
						}
					} else if (resource.getType() == IResource.PROJECT) {
						for (IBinary b : cproject.getBinaryContainer().getBinaries()) {
							if (b.isExecutable()) {
								result.add(b);
							}
						}
					}
				} catch (CModelException e) {
					// not a C/C++ element
				}
			}
		}
		return result;
	}

	protected IBinary chooseBinary(List<IBinary> binaries, String mode) {
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), new LabelProvider() {
			@Override
			public String getText(Object element) {
				IBinary b = (IBinary) element;
				// Uses the workspace path, or the element name when the binary has no resource.
				return b.getResource() == null ? b.getElementName() : b.getResource().getFullPath().toString();
			}
		});
		dialog.setElements(binaries.toArray());
		dialog.setTitle(getBinarySelectionDialogTitleString(binaries, mode));
		dialog.setMessage(Messages.getString("QConnShortcut.chooseBinary")); //$NON-NLS-1$
		// Cancel gives null.
		return dialog.open() == Window.OK ? (IBinary) dialog.getFirstResult() : null;
	}

	protected ILaunchConfiguration findLaunchConfiguration(IBinary binary, String mode) {
		return findLaunchConfiguration(binary, mode, null);
	}

	/**
	 * @return the configuration of the launch type whose program (project-relative or absolute)
	 *         and project are the binary's; a new one, from the working copy or the initial
	 *         configuration, when there is none; the one the user picks when there are several
	 */
	protected ILaunchConfiguration findLaunchConfiguration(IBinary binary, String mode, ILaunchConfigurationWorkingCopy wc) {
		List<ILaunchConfiguration> candidates = new ArrayList<ILaunchConfiguration>();
		IResource resource = binary.getResource();
		// A binary with no resource can match only by its absolute path.
		IPath relative = resource == null ? null : resource.getProjectRelativePath();
		IPath absolute = resource == null ? binary.getPath() : resource.getLocation();
		String project = binary.getCProject().getElementName();
		try {
			for (ILaunchConfiguration config : getLaunchManager().getLaunchConfigurations(getLaunchConfigurationType())) {
				IPath program = AbstractCLaunchDelegate.getProgramPath(config);
				// The program must equal one of the two paths exactly, and the project name must
				// match too.
				if (program != null && (program.equals(relative) || program.equals(absolute))
						&& project.equals(AbstractCLaunchDelegate.getProjectName(config))) {
					candidates.add(config);
				}
			}
		} catch (CoreException e) {
			// Configurations matched before the failure still count; if there are none, a new
			// configuration is made below.
			QdeUiPlugin.getDefault().getLog().log(e.getStatus());
		}
		if (candidates.isEmpty()) {
			ILaunchConfigurationWorkingCopy copy = wc;
			// A working copy passed in keeps its name. An initial configuration is named after the
			// binary, and createConfiguration then makes that name unique.
			if (copy == null) {
				copy = createInitialConfiguration(mode);
				if (copy == null) {
					return null;
				}
				copy.rename(binary.getElementName());
			}
			return createConfiguration(binary, mode, copy);
		}
		return candidates.size() == 1 ? candidates.get(0) : chooseConfiguration(candidates, mode);
	}

	protected ILaunchConfiguration chooseConfiguration(List<ILaunchConfiguration> configs, String mode) {
		// Disposed in finally, even when the dialog throws.
		IDebugModelPresentation labels = DebugUITools.newDebugModelPresentation();
		try {
			ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), labels);
			dialog.setElements(configs.toArray());
			dialog.setTitle(getApplicationLauncherString());
			dialog.setMessage(Messages.getString("QConnShortcut.chooseConfig")); //$NON-NLS-1$
			return dialog.open() == Window.OK ? (ILaunchConfiguration) dialog.getFirstResult() : null;
		} finally {
			labels.dispose();
		}
	}

	/**
	 * @return the configuration, on a target: when it names none that is known, the only target,
	 *         or the one the user picks, is set and saved; null when there is no target or none is picked
	 */
	protected ILaunchConfiguration chooseTarget(ILaunchConfiguration config) {
		try {
			// A configuration is kept as it is only when its target name exactly matches a known
			// target's name (case-sensitive). Otherwise a target is chosen and stored.
			String name = config.getAttribute(IQDELaunchConfigurationConstants.ATTR_TARGET_NAME, ""); //$NON-NLS-1$
			List<ITargetConnection> targets = Arrays.asList(getTargets());
			for (ITargetConnection target : targets) {
				if (target.getName().equals(name)) {
					return config;
				}
			}
			ITargetConnection target = null;
			if (targets.isEmpty()) {
				// No target at all shows an error, and null is returned.
				MessageDialog.openError(getShell(), getApplicationLauncherString(), Messages.getString("QConnShortcut.noTarget")); //$NON-NLS-1$
			} else if (targets.size() == 1) {
				target = targets.get(0);
			} else {
				ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), new LabelProvider() {
					@Override
					public String getText(Object element) {
						return ((ITargetConnection) element).getName();
					}
				});
				dialog.setElements(targets.toArray());
				dialog.setTitle(getApplicationLauncherString());
				dialog.setMessage(Messages.getString("QConnShortcut.chooseTarget")); //$NON-NLS-1$
				target = dialog.open() == Window.OK ? (ITargetConnection) dialog.getFirstResult() : null;
			}
			if (target == null) {
				return null;
			}
			// Saved, so that this launch and later ones from the same configuration use the chosen
			// target.
			ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
			wc.setAttribute(IQDELaunchConfigurationConstants.ATTR_TARGET_NAME, target.getName());
			return wc.doSave();
		} catch (CoreException e) {
			// The failure is logged, and the launch is abandoned.
			QdeUiPlugin.getDefault().getLog().log(e.getStatus());
			return null;
		}
	}

	/** Opens the launch configuration dialog on the configuration. */
	protected void openConfig(ILaunchConfiguration config, String mode) {
		// When the mode has no launch group, nothing opens.
		ILaunchGroup group = DebugUITools.getLaunchGroup(config, mode);
		if (group != null) {
			DebugUITools.openLaunchConfigurationDialogOnGroup(getShell(), new StructuredSelection(config), group.getIdentifier());
		}
	}

	protected ILaunchManager getLaunchManager() {
		return DebugPlugin.getDefault().getLaunchManager();
	}

	/** Adds the folders of the project's files that the binary needs as shared libraries to the debugger's search path. */
	protected void addReferencedLibraries(IBinary binary, ILaunchConfigurationWorkingCopy wc) throws CoreException {
		// Only file names are compared, so a matching file in any folder of the project adds its
		// folder.
		final List<String> needed = Arrays.asList(binary.getNeededSharedLibs());
		// A copy, so the list read from the configuration is not changed in place. Existing
		// entries stay first, and folders are not added twice.
		final List<String> folders = new ArrayList<String>(
				wc.getAttribute(IMILaunchConfigurationConstants.ATTR_DEBUGGER_SOLIB_PATH, new ArrayList<String>()));
		binary.getCProject().getProject().accept(resource -> {
			// Files whose folder has no local location are skipped.
			if (resource.getType() == IResource.FILE && needed.contains(resource.getName()) && resource.getParent().getLocation() != null) {
				String folder = resource.getParent().getLocation().toOSString();
				if (!folders.contains(folder)) {
					folders.add(folder);
				}
			}
			// True so that the whole project tree is visited.
			return true;
		});
		// Not saved here; the caller saves the working copy.
		wc.setAttribute(IMILaunchConfigurationConstants.ATTR_DEBUGGER_SOLIB_PATH, folders);
	}

	/** @return the targets a launch may go to */
	protected ITargetConnection[] getTargets() {
		return TargetCorePlugin.getDefault().getTargetRegistry().getTargets();
	}

	/** @return a new, unsaved configuration of the launch type */
	protected ILaunchConfigurationWorkingCopy createInitialConfiguration(String mode) {
		try {
			// A null container makes a configuration that is not stored in any project. The
			// generated name is replaced by findLaunchConfiguration.
			return getLaunchConfigurationType().newInstance(null, getLaunchManager().generateLaunchConfigurationName("launch")); //$NON-NLS-1$
		} catch (CoreException e) {
			QdeUiPlugin.getDefault().getLog().log(e.getStatus());
			return null;
		}
	}

	/** Sets the binary as the configuration's program and saves it under a unique name; null when that fails. */
	protected ILaunchConfiguration createConfiguration(IBinary binary, String mode, ILaunchConfigurationWorkingCopy wc) {
		try {
			IResource resource = binary.getResource();
			wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME,
					resource == null ? binary.getPath().toOSString() : resource.getProjectRelativePath().toString());
			wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, binary.getCProject().getElementName());
			// A name no other configuration has yet, so saving does not clash.
			wc.rename(getLaunchManager().generateLaunchConfigurationName(wc.getName()));
			return wc.doSave();
		} catch (CoreException e) {
			QdeUiPlugin.getDefault().getLog().log(e.getStatus());
			return null;
		}
	}

	protected abstract ILaunchConfigurationType getLaunchConfigurationType();

	protected Shell getShell() {
		// Null when there is no active workbench window; the dialogs then open without a parent.
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null ? null
				: PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	protected String getApplicationLauncherString() {
		return "C/C++ Application Launcher"; //$NON-NLS-1$
	}

	@SuppressWarnings("rawtypes")
	protected String getBinarySelectionDialogTitleString(List binList, String mode) {
		return "C/C++ Application"; //$NON-NLS-1$
	}
}
