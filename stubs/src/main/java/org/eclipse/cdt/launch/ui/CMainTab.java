// Stand-in for Eclipse CDT's CMainTab (CDT launch UI is served by no registry): the Main tab of a
// C/C++ launch configuration: the project, its build configuration ("Use Active" or one of the
// project's configurations, whose id each combo item keeps as data under its index) and the
// program, stored in the ICDTLaunchConfigurationConstants attributes.
package org.eclipse.cdt.launch.ui;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescriptionManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public class CMainTab extends AbstractLaunchConfigurationTab {

	protected Label fProjLabel;
	protected Text fProjText;
	protected Button fProjButton;
	protected Label fProgLabel;
	protected Text fProgText;
	protected Button fSearchButton;
	protected Combo fBuildConfigCombo;
	protected Button fBuildConfigAuto;
	protected boolean fBuildConfigAutoChanged;
	protected String fPreviouslyCheckedProgram;

	/**
	 * This stub stores the flags but never reads them, so the build settings are always shown and
	 * the program always checked; CDT's tab leaves either out when its flags ask for that.
	 */
	private final int flags;

	public CMainTab(int flags) {
		this.flags = flags;
	}

	protected int getFlags() {
		return flags;
	}

	@Override
	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		setControl(comp);
		comp.setLayout(new GridLayout(1, false));
		createVerticalSpacer(comp, 1);
		createProjectGroup(comp, 1);
		createBuildOptionGroup(comp, 1);
		createVerticalSpacer(comp, 1);
		createExeFileGroup(comp, 1);
	}

	protected void createProjectGroup(Composite parent, int colSpan) {
		Composite comp = row(parent, colSpan, 2);
		fProjLabel = new Label(comp, SWT.NONE);
		fProjLabel.setText("Project:"); //$NON-NLS-1$
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		fProjLabel.setLayoutData(gd);
		fProjText = new Text(comp, SWT.SINGLE | SWT.BORDER);
		fProjText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fProjText.addModifyListener(e -> {
			updateBuildConfigCombo(""); //$NON-NLS-1$
			updateLaunchConfigurationDialog();
		});
		fProjButton = createPushButton(comp, "&Browse...", null); //$NON-NLS-1$
		fProjButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleProjectButtonSelected();
				updateLaunchConfigurationDialog();
			}
		});
	}

	protected void createBuildOptionGroup(Composite parent, int colSpan) {
		createBuildConfigCombo(parent, colSpan);
	}

	protected void createBuildConfigCombo(Composite parent, int colSpan) {
		Composite comp = row(parent, colSpan, 2);
		new Label(comp, SWT.NONE).setText("Build configuration:"); //$NON-NLS-1$
		fBuildConfigCombo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
		fBuildConfigCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fBuildConfigCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		fBuildConfigAuto = new Button(comp, SWT.CHECK);
		fBuildConfigAuto.setText("Select the configuration that builds the program automatically"); //$NON-NLS-1$
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		fBuildConfigAuto.setLayoutData(gd);
		fBuildConfigAuto.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				fBuildConfigAutoChanged = true;
				fBuildConfigCombo.setEnabled(!fBuildConfigAuto.getSelection());
				updateLaunchConfigurationDialog();
			}
		});
	}

	protected void createExeFileGroup(Composite parent, int colSpan) {
		Composite comp = row(parent, colSpan, 3);
		fProgLabel = new Label(comp, SWT.NONE);
		fProgLabel.setText("C/C++ Application:"); //$NON-NLS-1$
		GridData gd = new GridData();
		gd.horizontalSpan = 3;
		fProgLabel.setLayoutData(gd);
		fProgText = new Text(comp, SWT.SINGLE | SWT.BORDER);
		fProgText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fProgText.addModifyListener(e -> updateLaunchConfigurationDialog());
		fSearchButton = createPushButton(comp, "Searc&h Project...", null); //$NON-NLS-1$
		fSearchButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleSearchButtonSelected();
				updateLaunchConfigurationDialog();
			}
		});
		Button browse = createPushButton(comp, "B&rowse...", null); //$NON-NLS-1$
		browse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				String file = dialog.open();
				if (file != null) {
					fProgText.setText(file);
				}
			}
		});
	}

	private static Composite row(Composite parent, int colSpan, int columns) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(columns, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		comp.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = colSpan;
		comp.setLayoutData(gd);
		return comp;
	}

	/** Lists "Use Active" and the project's configurations and selects the one of that id, else "Use Active". */
	protected void updateBuildConfigCombo(String selectedConfigID) {
		if (fBuildConfigCombo == null) {
			return;
		}
		fBuildConfigCombo.removeAll();
		fBuildConfigCombo.add("Use Active"); //$NON-NLS-1$
		fBuildConfigCombo.setData("0", ""); //$NON-NLS-1$ //$NON-NLS-2$
		int selected = 0;
		ICProject cproject = getCProject();
		ICProjectDescription description = null;
		if (cproject != null) {
			try {
				description = CProjectDescriptionManager.getInstance().getProjectDescription(cproject.getProject(), false);
			} catch (RuntimeException e) {
				// no C/C++ settings: only "Use Active"
			}
		}
		if (description != null) {
			ICConfigurationDescription[] configurations = description.getConfigurations();
			for (int i = 0; i < configurations.length; i++) {
				fBuildConfigCombo.add(configurations[i].getName());
				fBuildConfigCombo.setData(Integer.toString(i + 1), configurations[i].getId());
				if (configurations[i].getId().equals(selectedConfigID)) {
					selected = i + 1;
				}
			}
		}
		fBuildConfigCombo.select(selected);
	}

	/** Lets the user pick one of the workspace's open C/C++ projects. */
	protected void handleProjectButtonSelected() {
		ICProject[] projects;
		try {
			projects = CoreModel.create(ResourcesPlugin.getWorkspace().getRoot()).getCProjects();
		} catch (CModelException e) {
			projects = new ICProject[0];
		}
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((ICProject) element).getElementName();
			}
		});
		dialog.setTitle("Project Selection"); //$NON-NLS-1$
		dialog.setMessage("Choose a project to constrain the search for a program"); //$NON-NLS-1$
		dialog.setElements(projects);
		if (dialog.open() == Window.OK && dialog.getFirstResult() != null) {
			fProjText.setText(((ICProject) dialog.getFirstResult()).getElementName());
		}
	}

	/** Lets the user pick one of the project's binaries. */
	protected void handleSearchButtonSelected() {
		ICProject cproject = getCProject();
		if (cproject == null) {
			MessageDialog.openInformation(getShell(), "Project required", //$NON-NLS-1$
					"Project must first be entered before searching for a program"); //$NON-NLS-1$
			return;
		}
		IBinary[] binaries;
		try {
			binaries = cproject.getBinaryContainer().getBinaries();
		} catch (CModelException e) {
			binaries = new IBinary[0];
		}
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), new LabelProvider() {
			@Override
			public String getText(Object element) {
				IResource resource = ((IBinary) element).getResource();
				return resource == null ? ((IBinary) element).getElementName() : resource.getProjectRelativePath().toString();
			}
		});
		dialog.setTitle("Program Selection"); //$NON-NLS-1$
		dialog.setMessage("Choose a program to run"); //$NON-NLS-1$
		dialog.setElements(binaries);
		if (dialog.open() == Window.OK && dialog.getFirstResult() != null) {
			IBinary binary = (IBinary) dialog.getFirstResult();
			IResource resource = binary.getResource();
			fProgText.setText(resource == null ? binary.getPath().toOSString() : resource.getProjectRelativePath().toString());
		}
	}

	/** @return the open C/C++ project the project field names, or null */
	protected ICProject getCProject() {
		String name = fProjText == null ? "" : fProjText.getText().trim(); //$NON-NLS-1$
		if (name.isEmpty() || !new Path("").isValidSegment(name)) { //$NON-NLS-1$
			return null;
		}
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = root.getProject(name);
		return project.isOpen() ? CoreModel.create(root).getCProject(name) : null;
	}

	@Override
	public void initializeFrom(ILaunchConfiguration config) {
		try {
			fProjText.setText(config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, "")); //$NON-NLS-1$
			updateBuildConfigCombo(config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_BUILD_CONFIG_ID, "")); //$NON-NLS-1$
			if (fBuildConfigAuto != null) {
				fBuildConfigAuto.setSelection(config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_BUILD_CONFIG_AUTO, false));
				fBuildConfigCombo.setEnabled(!fBuildConfigAuto.getSelection());
			}
			fProgText.setText(config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, "")); //$NON-NLS-1$
		} catch (CoreException e) {
			setErrorMessage(e.getStatus().getMessage());
		}
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy config) {
		config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, fProjText.getText().trim());
		config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, fProgText.getText().trim());
		if (fBuildConfigCombo != null) {
			Object id = fBuildConfigCombo.getData(Integer.toString(fBuildConfigCombo.getSelectionIndex()));
			config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_BUILD_CONFIG_ID, id == null ? "" : (String) id); //$NON-NLS-1$
		}
		if (fBuildConfigAuto != null) {
			config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_BUILD_CONFIG_AUTO, fBuildConfigAuto.getSelection());
		}
	}

	/** Starts the program (rather than attaching), in the project of the selected resource. */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_START_MODE,
				ICDTLaunchConfigurationConstants.DEBUGGER_MODE_RUN);
		IResource selected = DebugUITools.getSelectedResource();
		if (selected != null && selected.getProject() != null) {
			config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, selected.getProject().getName());
		}
	}

	/** Valid when an open project is named and the program exists (a relative one in the project). */
	@Override
	public boolean isValid(ILaunchConfiguration config) {
		setErrorMessage(null);
		setMessage(null);
		String name = fProjText.getText().trim();
		if (name.isEmpty()) {
			setErrorMessage("Project not specified"); //$NON-NLS-1$
			return false;
		}
		if (!new Path("").isValidSegment(name)) { //$NON-NLS-1$
			setErrorMessage("Project name contains illegal characters"); //$NON-NLS-1$
			return false;
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists()) {
			setErrorMessage("Project does not exist"); //$NON-NLS-1$
			return false;
		}
		if (!project.isOpen()) {
			setErrorMessage("Project must be opened"); //$NON-NLS-1$
			return false;
		}
		String program = fProgText.getText().trim();
		if (program.isEmpty()) {
			setErrorMessage("Program not specified"); //$NON-NLS-1$
			return false;
		}
		if (!program.equals(fPreviouslyCheckedProgram)) {
			IPath path = new Path(program);
			if (!path.isAbsolute() && project.getLocation() != null) {
				path = project.getLocation().append(path);
			}
			// This stub only checks that the file exists, unlike CDT's tab, which also rejects a
			// file that the project's binary parsers do not recognise as an executable.
			if (!path.toFile().isFile()) {
				setErrorMessage("Program does not exist"); //$NON-NLS-1$
				return false;
			}
			fPreviouslyCheckedProgram = program;
		}
		return true;
	}

	@Override
	public String getName() {
		return "Main"; //$NON-NLS-1$
	}
}
