package com.alrarix.tools.ide.sysinfo.log.internal.ui.launch;

import com.alrarix.tools.ide.sysinfo.log.core.SysinfoLogUtil;
import com.alrarix.tools.ide.sysinfo.log.internal.ui.SysinfoLogUIPlugin;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.IDataKeyList;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetElement;
import com.alrarix.tools.ide.target.core.model.SystemHelper;
import com.alrarix.tools.ide.target.ui.NewTargetTreeContentProvider;
import com.alrarix.tools.ide.target.ui.RefreshAction;
import com.alrarix.tools.ide.target.ui.TargetImages;
import com.alrarix.tools.utils.ui.preferences.MultiBrowseFieldEditor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Main tab for the sysinfo log launch configuration
 */
public class SysinfoLogMainTab extends AbstractLaunchConfigurationTab {

	private static final String EMPTY_STRING = ""; //$NON-NLS-1$

	private Button fLocalRadioButton;
	private Button fSharedRadioButton;
	private Text fSharedLocationText;
	private Button fSharedLocationButton;

	private TableViewer fTargetList;
	private CheckboxTableViewer fProcessList;
	private Button fRefreshTargetBut;

	private Button fSnapshotRadioButton;
	private Button fContinousRadioButton;

	private TimeControl fContinousDurationTime;
	private TimeControl fContinousIntervalTime;
	private Label fContinousIntervalLabel;
	private Label fContinousDurationLabel;

	class SharedLocationSelectionDialog extends ContainerSelectionDialog {

		private final String SETTINGS_ID= "com.alrarix.tools.ide.target.file.ui.SHARED_LAUNCH_CONFIGURATON_DIALOG"; //$NON-NLS-1$

		public SharedLocationSelectionDialog(Shell parentShell, IContainer initialRoot, boolean allowNewContainerName, String message) {
			super(parentShell, initialRoot, allowNewContainerName, message);
		}

		/**
		 * @see org.eclipse.jface.window.Window#getDialogBoundsSettings()
		 */
		protected IDialogSettings getDialogBoundsSettings() {

			// Dialog size and position are kept in a section of this plugin's settings, created on
			// first use so later opens reuse it.
			IDialogSettings settings = SysinfoLogUIPlugin.getDefault().getDialogSettings();
			IDialogSettings section = settings.getSection(SETTINGS_ID);
			if (section == null) {
				section = settings.addNewSection(SETTINGS_ID);
			}
			return section;
		}
	}

	private ModifyListener fBasicModifyListener = new ModifyListener() {
		public void modifyText(ModifyEvent evt) {
			updateLaunchConfigurationDialog();
		}

	};
	private MultiBrowseFieldEditor saveLogInFieldEditor;

	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		setControl(comp);
		// Two columns: the mode, log directory and shared groups span both, and the target and
		// process lists sit side by side.
		comp.setLayout(new GridLayout(2, false));
		comp.setFont(parent.getFont());

		createLogfileNameConfigComponet(comp, 2);
		createModeConfigComponet(comp, 2);
		createTargetListConfigComponent(comp, 1);
		createProcessListConfigComponent(comp, 1);
		createSharedConfigComponent(comp, 2);

	}

	/**
	 * Create a group for choosing the directory the log file is saved in
	 * 
	 * @param parent
	 *            Composite to create group in
	 * @param span
	 *            number of column that this group spans
	 */
	private void createLogfileNameConfigComponet(Composite parent, int span) {
		Group group = createGroup(parent, "Save Log in", 4, span, GridData.FILL_HORIZONTAL); //$NON-NLS-1$

		// The empty label and the private in-memory preference store mean the value lives only in
		// the field editor; the launch configuration is where it is saved.
		saveLogInFieldEditor = new MultiBrowseFieldEditor("logDir","",true,group);

		saveLogInFieldEditor.setPreferenceStore(new PreferenceStore());
		Text textControl = saveLogInFieldEditor.getTextControl(group);
		textControl.addModifyListener(fBasicModifyListener);

	}

	/**
	 * Create a group for dsiplaying the target list
	 * 
	 * @param parent
	 *            Composite to create group in
	 * @param span
	 *            number of column that this group spans
	 */
	private void createTargetListConfigComponent(Composite parent, int span) {
		Group targetGroup = createGroup(parent, "Target Selection", 1, span, GridData.FILL_VERTICAL); //$NON-NLS-1$
		FillLayout fl = new FillLayout();
		fl.marginHeight = 5;
		fl.marginWidth = 5;
		targetGroup.setLayout(fl);

		fTargetList = new TableViewer(targetGroup, SWT.BORDER);
		fTargetList.setLabelProvider(new DecoratingLabelProvider(new WorkbenchLabelProvider(), SysinfoLogUIPlugin
				.getDefault().getWorkbench().getDecoratorManager().getLabelDecorator()));
		fTargetList.setContentProvider(new NewTargetTreeContentProvider(1));
		fTargetList.setInput(TargetCorePlugin.getDefault().getTargetRegistry());

		fTargetList.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent ev) {

				// Set the input for the process list
				IStructuredSelection sel = (IStructuredSelection) ev.getSelection();

				// The process list is created after the target list, so it can still be null if a
				// selection event arrives before it exists.
				if (fProcessList != null) {
					try {
						// The process list's content provider reads the selected target's
						// children; an empty selection sets a null input and clears the list.
						fProcessList.setInput(sel.getFirstElement());
					} catch (Exception e) {
					}
					// Refresh only makes sense with a target selected.
					fRefreshTargetBut.setEnabled(!sel.isEmpty());
				}
				updateLaunchConfigurationDialog();
			}
		});

	}

	/**
	 * Create a group for the objects that make up the sysinfo mode
	 * 
	 * @param parent
	 *            Composite to create group in
	 * @param span
	 *            number of column that this group spans
	 */
	private void createModeConfigComponet(Composite parent, int span) {
		Group group = createGroup(parent, "Logging Mode", 4, span, GridData.FILL_HORIZONTAL); //$NON-NLS-1$

		fSnapshotRadioButton = createRadioButton(group, "Snapshot"); //$NON-NLS-1$

		GridData gd = new GridData();
		// Each radio button spans two rows so the interval and duration rows fit beside them in
		// the four-column group.
		gd.verticalSpan = 2;
		fSnapshotRadioButton.setLayoutData(gd);

		fContinousRadioButton = createRadioButton(group, "Continuous");
		gd = new GridData();
		gd.verticalSpan = 2;
		fContinousRadioButton.setLayoutData(gd);

		// Only the continuous button has a listener; selecting snapshot also deselects continuous,
		// which fires this listener as well.
		fContinousRadioButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleModeRadioButtonSelected();
			}
		});

		fContinousIntervalLabel = new Label(group, SWT.NONE);
		fContinousIntervalLabel.setFont(parent.getFont());
		fContinousIntervalLabel.setText("Interval:"); //$NON-NLS-1$
		fContinousIntervalTime = new TimeControl(group);
		fContinousIntervalTime.setFont(parent.getFont());
		
		fContinousIntervalTime.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)fContinousIntervalTime.getLayoutData()).grabExcessHorizontalSpace = true;
		
		fContinousIntervalTime.addModifyListener(fBasicModifyListener);

		fContinousDurationLabel = new Label(group, SWT.NONE);
		fContinousDurationLabel.setFont(parent.getFont());
		fContinousDurationLabel.setText("Duration:"); //$NON-NLS-1$
		fContinousDurationTime = new TimeControl(group);
		fContinousDurationTime.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)fContinousDurationTime.getLayoutData()).grabExcessHorizontalSpace = true;
		fContinousDurationTime.addModifyListener(fBasicModifyListener);

		// Snapshot is the initial mode, so the timing controls start disabled.
		fSnapshotRadioButton.setSelection(true);
		setContinousEnabled(false);
	}

	private void handleModeRadioButtonSelected() {
		setContinousEnabled(fContinousRadioButton.getSelection());
		updateLaunchConfigurationDialog();
	}

	/**
	 * Enables the interval and duration controls only while continuous is selected.
	 */
	private void setContinousEnabled(boolean enabled) {
		fContinousDurationTime.setEnabled(enabled);
		fContinousIntervalTime.setEnabled(enabled);
		fContinousDurationLabel.setEnabled(enabled);
		fContinousIntervalLabel.setEnabled(enabled);
	}

	/**
	 * Create a group for displaying the processes that can be added to the
	 * sysinfo configuration
	 * 
	 * @param parent
	 *            Composite to create group in
	 * @param span
	 *            number of column that this group spans
	 */
	private void createProcessListConfigComponent(Composite parent, int span) {
		Group processGroup = createGroup(parent, "Process Selection", 2, span, GridData.FILL_BOTH); //$NON-NLS-1$

		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 5;
		gl.marginWidth = 5;

		fProcessList = CheckboxTableViewer.newCheckList(processGroup, SWT.BORDER);
		fProcessList.setLabelProvider(new WorkbenchLabelProvider());
		fProcessList.setContentProvider(new NewTargetTreeContentProvider(2));
		fProcessList.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));

		fProcessList.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent ev) {
				updateLaunchConfigurationDialog();
			}
		});

		Composite buttonComp = new Composite(processGroup, SWT.NONE);
		buttonComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		buttonComp.setLayout(new GridLayout());

		Button selectAll = new Button(buttonComp, SWT.NONE);
		selectAll.setText("Select All"); //$NON-NLS-1$
		selectAll.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		selectAll.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent ev) {
				fProcessList.setAllChecked(true);
				updateLaunchConfigurationDialog();
			}
		});

		Button deSelectAll = new Button(buttonComp, SWT.NONE);
		deSelectAll.setText("Deselect All"); //$NON-NLS-1$
		deSelectAll.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		deSelectAll.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent ev) {
				fProcessList.setAllChecked(false);
				updateLaunchConfigurationDialog();
			}
		});

		fRefreshTargetBut = new Button(buttonComp, SWT.NONE);
		fRefreshTargetBut.setText("Refresh"); //$NON-NLS-1$
		fRefreshTargetBut.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fRefreshTargetBut.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent ev) {
				IStructuredSelection sel = (IStructuredSelection) fTargetList.getSelection();
				Iterator it = sel.iterator();
				while (it.hasNext()) {
					// Refresh requests only the process data of each selected target's system.
					Action action = new RefreshAction(((ITargetElement) it.next()).getTargetModel().getSystem(),
							new DataKey[] { IDataKeyList.sysProcesses });
					action.run();
				}
			}
		});
		// Sets the initial state, since the selection listener only updates it on later changes.
		fRefreshTargetBut.setEnabled(!fTargetList.getSelection().isEmpty());

	}

	/**
	 * Create a group for choosing whether the launch configuration is saved
	 * locally or shared
	 * 
	 * @param parent
	 *            Composite to create group in
	 * @param span
	 *            number of column that this group spans
	 */
	private void createSharedConfigComponent(Composite parent, int span) {
		Group group = createGroup(parent, "Save Log Configuration as", 3, span, GridData.FILL_HORIZONTAL); //$NON-NLS-1$

		fLocalRadioButton = createRadioButton(group, "L&ocal"); //$NON-NLS-1$
		GridData gd = new GridData();
		gd.horizontalSpan = 3;
		fLocalRadioButton.setLayoutData(gd);

		fSharedRadioButton = createRadioButton(group, "Sh&ared"); //$NON-NLS-1$
		// Only the shared button has a listener; it also fires when shared is deselected by
		// choosing local.
		fSharedRadioButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleSharedRadioButtonSelected();
			}
		});

		fSharedLocationText = createSingleText(group, 1);
		fSharedLocationText.addModifyListener(fBasicModifyListener);

		fSharedLocationButton = createPushButton(group, "&Browse", null); //$NON-NLS-1$
		fSharedLocationButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleSharedLocationButtonSelected();
			}
		});

		// Default values
		fLocalRadioButton.setSelection(true);
		// Local is the initial choice, so the location text and browse button start disabled.
		setSharedEnabled(false);
	}

	/**
	 * Utility widget creation
	 * 
	 * @param parent
	 *            Composite to create the widget in
	 * @param hspan
	 *            number of column the widget spans
	 * @return Text
	 */
	public static Text createSingleText(Composite parent, int hspan) {
		Text t = new Text(parent, SWT.SINGLE | SWT.BORDER);
		t.setFont(parent.getFont());
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = hspan;
		t.setLayoutData(gd);
		return t;
	}

	/**
	 * Utility widget creation
	 * 
	 * @param parent
	 *            Composite to create the widget in
	 * @param hspan
	 *            number of column the widget spans
	 * @return Group
	 */
	public static Group createGroup(Composite parent, String text, int columns, int hspan, int fill) {
		Group g = new Group(parent, SWT.NONE);
		g.setLayout(new GridLayout(columns, false));
		g.setText(text);
		g.setFont(parent.getFont());
		GridData gd = new GridData(fill);
		gd.horizontalSpan = hspan;
		g.setLayoutData(gd);
		return g;
	}

	/**
	 * Utility widget creation
	 * 
	 * @param parent
	 *            Composite to create the widget in
	 * @param text
	 *            label text
	 * @param hspan
	 *            number of column the widget spans
	 * @return Label
	 */
	public static Label createLabel(Composite parent, String text, int hspan) {
		Label l = new Label(parent, SWT.NONE);
		l.setFont(parent.getFont());
		l.setText(text);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = hspan;
		l.setLayoutData(gd);
		return l;
	}

	private void handleSharedRadioButtonSelected() {
		setSharedEnabled(isShared());
		updateLaunchConfigurationDialog();
	}

	/**
	 * Enables the location text and browse button only while shared is selected.
	 */
	private void setSharedEnabled(boolean enable) {
		fSharedLocationText.setEnabled(enable);
		fSharedLocationButton.setEnabled(enable);
	}

	/**
	 * Returns the path of the first accessible project among the resources
	 * mapped to the given configuration.
	 * 
	 * @param config launch configuration
	 * @return the project path, or an empty string if there is none
	 */
	private String getDefaultSharedConfigLocation(ILaunchConfiguration config) {
		String path = EMPTY_STRING;
		try {
			IResource[] res = config.getMappedResources();
			if (res == null) {
				// A configuration with no mapped resources gets no suggested location.
				return path;
			}
			for (int i = 0; i < res.length; i++) {
				IProject proj = res[i].getProject();
				if (proj.isAccessible()) {
					IPath location = proj.getFullPath();
					// Gives a workspace-relative path such as /proj, not a file-system location.
					return location.toOSString();
				}
			}
		} catch (CoreException e) {
			SysinfoLogUIPlugin.log(e);
		}
		return path;
	}

	private boolean isShared() {
		return fSharedRadioButton.getSelection();
	}

	private void handleSharedLocationButtonSelected() {
		String currentContainerString = fSharedLocationText.getText();
		IContainer currentContainer = getContainer(currentContainerString);

		// Create the dialog
		SharedLocationSelectionDialog dialog = new SharedLocationSelectionDialog(getShell(), currentContainer, false,
				"Select a location for the launch configurations"); //$NON-NLS-1$
		dialog.showClosedProjects(false);
		dialog.open();

		Object[] results = dialog.getResult();
		// The result is empty or null when the dialog is cancelled, and then the text is left
		// unchanged.
		if ((results != null) && (results.length > 0) && (results[0] instanceof IPath)) {
			IPath path = (IPath) results[0];
			String containerName = path.toOSString();
			fSharedLocationText.setText(containerName);
		}
	}

	private IContainer getContainer(String path) {
		Path containerPath = new Path(path);
		// Returns null when nothing exists at the path or when the member found is not a folder,
		// project or the root.
		IResource member = getWorkspaceRoot().findMember(containerPath);
		return (member instanceof IContainer) ? (IContainer) member : null;
	}

	public String getName() {
		return "Main"; //$NON-NLS-1$
	}

	private IWorkspaceRoot getWorkspaceRoot() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	public boolean isValid(ILaunchConfiguration config) {
		// Messages are cleared first so an error from an earlier validation does not remain once
		// the inputs are valid.
		setMessage(null);
		setErrorMessage(null);
		// Checks run in this order and stop at the first failure, so only the first error message
		// is shown.
		if (!(validateLogFile() && validateLocalShared() && validTarget() && validProcessList())) {
			return false;
		}
		return true;
	}

	public Image getImage() {
		return TargetImages.getImage("IMAGE_TARGET"); //$NON-NLS-1$
	}

	/**
	 * Initialize the layout of this objects using info pulled from the
	 * configuration
	 * 
	 * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTab#initializeFrom(org.eclipse.debug.core.ILaunchConfiguration)
	 */
	public void initializeFrom(ILaunchConfiguration configuration) {
		// Set the shared radion button based on the configuration that is
		// passed in
		boolean isShared = !configuration.isLocal();
		fSharedRadioButton.setSelection(isShared);
		fLocalRadioButton.setSelection(!isShared);
		setSharedEnabled(isShared);
		// Fills in the first accessible mapped project as a suggestion even for local
		// configurations, so switching to shared already offers a location.
		fSharedLocationText.setText(getDefaultSharedConfigLocation(configuration));
		// For a configuration that is already shared, the folder it is actually stored in replaces
		// that suggestion.
		if (isShared) {
			// Update the shared location
			String containerName = EMPTY_STRING;
			IFile file = configuration.getFile();
			if (file != null) {
				IContainer parent = file.getParent();
				if (parent != null) {
					containerName = parent.getFullPath().toOSString();
				}
			}
			fSharedLocationText.setText(containerName);
		}

		try {
			// Set the path to the log file
			String logFile = configuration.getAttribute("ATTR_FILE_PATH", EMPTY_STRING); //$NON-NLS-1$
			// The field editor reads only from its preference store, so the value is put into the
			// private store and then loaded into the text field.
			saveLogInFieldEditor.getPreferenceStore().setValue(saveLogInFieldEditor.getPreferenceName(),logFile);
			saveLogInFieldEditor.load();

			// Set the target and process for the sysinfo target and list
			String targetName = configuration.getAttribute("ATTR_TARGET_NAME", EMPTY_STRING); //$NON-NLS-1$
			// The default is the empty string, so this is not null in practice; an empty or
			// unknown name makes toSystemElement give no system and the target list keeps its
			// selection.
			if (targetName != null) {
				ITargetDataElement system = SysinfoLogUtil.toSystemElement(targetName);
				if (system != null) {
					// Selecting the target fires the target list listener, which sets the process
					// list input; this must come before the checked elements are set, otherwise
					// they would not be in the list.
					fTargetList.setSelection(new StructuredSelection(system));
					List processList = configuration.getAttribute("ATTR_PROCESS_LIST", (List) null); //$NON-NLS-1$
					if (processList != null) {
						ITargetDataElement processes[] = SysinfoLogUtil.toProcessElements(system, processList);
						fProcessList.setCheckedElements(processes);
					}
				}
			}

			// Set the logging mode and the timing info
			String mode = configuration.getAttribute("ATTR_LOG_MODE", //$NON-NLS-1$
					"snapshot"); //$NON-NLS-1$
			// Interval and duration default to 1 when absent.
			int interval = configuration.getAttribute("ATTR_LOG_INTERVAL", 1); //$NON-NLS-1$
			int duration = configuration.getAttribute("ATTR_LOG_DURATION", 1); //$NON-NLS-1$
			// Any value other than the two known modes leaves the radio buttons as they are.
			if (mode.equals("snapshot")) { //$NON-NLS-1$
				fSnapshotRadioButton.setSelection(true);
				fContinousRadioButton.setSelection(false);
			} else if (mode.equals("continous")) { //$NON-NLS-1$
				fContinousRadioButton.setSelection(true);
				fSnapshotRadioButton.setSelection(false);
			}
			// Enablement follows the radio button rather than the stored mode, so an unknown mode
			// string still leaves the controls consistent.
			setContinousEnabled(fContinousRadioButton.getSelection());
			fContinousIntervalTime.setTime(interval);
			fContinousDurationTime.setTime(duration);
		} catch (CoreException e) {
			SysinfoLogUIPlugin.log(e);
		}
	}

	/**
	 * Check that a target/system has been selecten before we launch the dialog box
	 */
	private boolean validTarget() {
		IStructuredSelection sel = (IStructuredSelection) fTargetList.getSelection();
		if (sel.isEmpty()) {
			setErrorMessage("Must select a target to log from");
			return false;
		}
		return true;

	}

	/**
	 * Check that the directory for the log file exists
	 */
	private boolean validateLogFile() {
		String file = saveLogInFieldEditor.getStringValue().trim();
		try {
			// Variable expressions such as the one written by initializeLogFile are expanded
			// before the existence check, so a stored workspace_loc expression validates against
			// the real folder.
			Path path = new Path(VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(file));
			// Both files and directories pass this check, and an empty value becomes a relative
			// path checked against the process's working directory.
			if (path.toFile().exists()) {
				return true;
			}
			setErrorMessage("Directory for log file does not exist");
			return false;
		} catch (CoreException e) {
			setErrorMessage(e.getLocalizedMessage());
		}
		return false;
	}

	private boolean validateLocalShared() {
		if (isShared()) {
			String path = fSharedLocationText.getText().trim();
			IContainer container = getContainer(path);
			// The workspace root itself is rejected because a shared configuration must be saved
			// inside a project folder.
			if (container == null || container.equals(ResourcesPlugin.getWorkspace().getRoot())) {
				setErrorMessage("Invalid shared configuration location"); //$NON-NLS-1$
				return false;
			}
			// Reached only when the container is a project or folder, so getProject is not null
			// here.
			if (!container.getProject().isOpen()) {
				setErrorMessage("Cannot save launch configuration in a closed project."); //$NON-NLS-1$
				return false;
			}
		}
		return true;
	}

	private boolean validProcessList() {
		return true;
	}
	
	private void updateConfigFromLogFile(ILaunchConfigurationWorkingCopy config) {
		String path = saveLogInFieldEditor.getStringValue();
		config.setAttribute("ATTR_FILE_PATH", path); //$NON-NLS-1$
	}

	/**
	 * Store the sysinfo mode and timing info
	 * @param configuration
	 */
	private void updateConfigFromLogMode(ILaunchConfigurationWorkingCopy configuration) {
		if (fSnapshotRadioButton.getSelection()) {
			configuration.setAttribute("ATTR_LOG_MODE", "snapshot"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (fContinousRadioButton.getSelection()) {
			configuration.setAttribute("ATTR_LOG_MODE", "continous"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Duration and interval are stored in both modes, so switching back to continuous restores
		// the last values.
		configuration.setAttribute("ATTR_LOG_DURATION", fContinousDurationTime.getTime()); //$NON-NLS-1$
		configuration.setAttribute("ATTR_LOG_INTERVAL", fContinousIntervalTime.getTime()); //$NON-NLS-1$
	}

	/**
	 * Check if this launch configuration needs to be shared or kept local
	 * @param config
	 */
	private void updateConfigFromLocalShared(ILaunchConfigurationWorkingCopy config) {
		if (isShared()) {
			String containerPathString = fSharedLocationText.getText();
			// A null container from an unknown path leaves the configuration local.
			IContainer container = getContainer(containerPathString);
			config.setContainer(container);
		} else {
			// A null container stores the configuration in the local metadata area.
			config.setContainer(null);
		}

	}

	/**
	 * Set the attribute in the config for the target selected
	 * @param config
	 */
	private void updateConfigFromTarget(ILaunchConfigurationWorkingCopy config) {
		IStructuredSelection sel = (IStructuredSelection) fTargetList.getSelection();
		if (sel.isEmpty()) {
			// A null value removes the attribute, so a later read falls back to its default.
			config.setAttribute("ATTR_TARGET_NAME", (String) null); //$NON-NLS-1$
		} else {
			ITargetDataElement system = (ITargetDataElement) sel.getFirstElement();
			config.setAttribute("ATTR_TARGET_NAME", system.getName()); //$NON-NLS-1$
		}
	}

	private void updateConfigFromProcesses(ILaunchConfigurationWorkingCopy config) {
		Object processes[] = fProcessList.getCheckedElements();
		// No checked processes removes the attribute rather than storing an empty list;
		// initializeFrom then checks nothing.
		if (processes.length != 0) {
			ArrayList result = new ArrayList(processes.length);
			for (int i = 0; i < processes.length; i++) {
				result.add(((ITargetDataElement) processes[i]).getName());
			}
			config.setAttribute("ATTR_PROCESS_LIST", result); //$NON-NLS-1$
		} else {
			config.setAttribute("ATTR_PROCESS_LIST", (List) null); //$NON-NLS-1$
		}
	}

	/**
	 * Used to restore all intial values for this tab
	 * 
	 * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTab#setDefaults(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		// Defaults always start as a local configuration.
		config.setContainer(null);
		
		ITargetDataElement[] elements = getContext(config);
		// Without a target context no attributes are written and the initializeFrom defaults
		// apply.
		if (elements.length > 0) {
			initializeLogFile(elements, config);
			initializeTarget(elements, config);
			initializeProcesses(elements, config);
			
			initializeLogMode(config);
		}
	}

	private void initializeLogMode(ILaunchConfigurationWorkingCopy config) {
		config.setAttribute("ATTR_LOG_MODE", "snapshot"); //$NON-NLS-1$ //$NON-NLS-2$
		
	}

	private void initializeLogFile(ITargetElement[] elements, ILaunchConfigurationWorkingCopy config) {
		// All initializers take the system from the first element; getContext puts the system, or
		// the first selected target element, at index 0.
		ITargetDataElement system = SystemHelper.getSystem(elements[0]);
		ITargetConfiguration targetConfig = system.getTargetModel().getConnection().getTargetConfiguration();
		IPath configPath = targetConfig.getLocation();
		// Drops the last segment of the target configuration's location, so the log directory
		// defaults to the folder that holds that configuration.
		IPath filePath = configPath.removeLastSegments(1);
		
		
		IPath workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation();
		IPath fileLoc;
		if (workspace.isPrefixOf(filePath)) {
			// Workspace-relative paths are rewritten as a workspace_loc variable expression so the
			// stored value follows the workspace if it moves; the device is cleared first so the
			// portable string has no drive letter. For example, a workspace at /ws and a folder at
			// /ws/proj/targets store the expression for proj/targets.
			filePath = filePath
					.removeFirstSegments(workspace.segmentCount()).setDevice(""); //$NON-NLS-1$
			fileLoc = new Path(VariablesPlugin.getDefault()
					.getStringVariableManager().generateVariableExpression(
							"workspace_loc", filePath.toPortableString())); //$NON-NLS-1$
		} else {
			// A location outside the workspace is stored as an absolute path.
			fileLoc = filePath;
		}

		config.setAttribute("ATTR_FILE_PATH", fileLoc.toOSString()); //$NON-NLS-1$
		
	}

	private void initializeProcesses(ITargetDataElement[] elements, ILaunchConfigurationWorkingCopy config) {
		ITargetDataElement system = SystemHelper.getSystem(elements[0]);
		ArrayList list = new ArrayList();
		
		// Index 0 may hold the system itself or a process, so the loop starts at 0 and keeps only
		// processes whose parent is that system, dropping processes of other targets.
		for(int i = 0; i < elements.length; i++) {
			if(elements[i].getType() == ITargetElement.TYPE_PROC && elements[i].getParent().equals(system)) {
				list.add(elements[i].getName());
			}
		}
		
		config.setAttribute("ATTR_PROCESS_LIST", list); //$NON-NLS-1$
		
	}

	private void initializeTarget(ITargetDataElement[] elements, ILaunchConfigurationWorkingCopy config) {
		ITargetDataElement system = SystemHelper.getSystem(elements[0]);
		
		config.setAttribute("ATTR_TARGET_NAME", system.getName()); //$NON-NLS-1$
		
	}

	/**
	 * Update the configuration with the current selections in the GUI
	 * 
	 * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTab#performApply(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		updateConfigFromLogFile(configuration);
		updateConfigFromLogMode(configuration);
		updateConfigFromLocalShared(configuration);
		updateConfigFromTarget(configuration);
		updateConfigFromProcesses(configuration);
	}
	
	/**
	 * Returns the current target context from the perspective.
	 * 
	 * @return target selection in the active page, or an empty array
	 */
	protected ITargetDataElement[] getContext(ILaunchConfiguration config){
		ArrayList list = new ArrayList();
		String targetName = null;
		List processList = null;
		
		// Assumes an active workbench window exists when defaults are set.
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		Object obj = null;
		try {
			targetName = config.getAttribute("ATTR_TARGET_NAME", (String)null); //$NON-NLS-1$
			processList = config.getAttribute("ATTR_PROCESS_LIST", (List)null); //$NON-NLS-1$
		} catch (CoreException e) {
		}
		
		// A target name already stored in the configuration takes priority over the workbench
		// selection.
		if (targetName != null && !targetName.equals("")) {
			ITargetConnection connection = TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName(targetName);
			// The connection is assumed to exist for a stored name.
			ITargetDataElement element = connection.getTargetModel().getSystem();
			list.add(element);
			if(processList != null)
				list.addAll(processList);
			
		} else if (page != null){
			ISelection selection = page.getSelection();
			if (selection instanceof IStructuredSelection) {
				IStructuredSelection ss = (IStructuredSelection) selection;
				// Returns early because the do-while below calls next before checking hasNext and
				// would fail on an empty selection.
				if(ss.isEmpty()) return new ITargetDataElement[0];
				
				Iterator iter = ss.iterator();
				do{
					obj = iter.next();
					// Non-target objects in the selection are skipped, so the result can be empty
					// even when the selection is not.
					if (obj instanceof ITargetDataElement){
						list.add(obj);
					}
				} while(iter.hasNext());
				return (ITargetDataElement[])list.toArray(new ITargetDataElement[list.size()]);
			}
		}
		return new ITargetDataElement[0];
	}
	
}
