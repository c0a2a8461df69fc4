/*
 * Provides the main launch-configuration tab for these C/C++ projects by reusing the CDT main tab
 * while replacing its project, binary and build-configuration widgets and adding a
 * target-selection block below them. The binary text is derived from the chosen build
 * configuration rather than typed. Edits to the project text, build-configuration combo or filter
 * checkbox flow through updateProgram and updateLaunchConfigurationDialog, which rebuilds the
 * target list's host filter before the dialog revalidates. isValid checks the configuration in a
 * fixed order and stops at the first failure, while setDefaults and performApply both migrate old
 * attributes before writing their own. Target features stay inactive until createControl builds
 * the target block, because every method that uses it first checks it for null.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch;

import com.alrarix.tools.bbt.core.BBTProjectNature;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTLaunchConfigurationAttributes;
import com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTLaunchUtils;
import com.alrarix.tools.ide.bbt.debug.ui.internal.BBTDebugUI;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetConfiguration;
import com.alrarix.tools.ide.bbt.target.ui.internal.actions.NewBBTTargetAction;
import com.alrarix.tools.ide.qde.core.IQDELaunchConfigurationConstants;
import com.alrarix.tools.ide.qde.debug.core.QDEDebugConfigUtils;
import com.alrarix.tools.ide.qde.internal.ui.Messages;
import com.alrarix.tools.ide.qde.internal.ui.launch.HostViewerFilter;
import com.alrarix.tools.ide.qde.ui.launch.TargetConfigurationTabBlock;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetElement;
import com.alrarix.tools.ide.target.core.model.SystemHelper;
import com.alrarix.tools.ide.target.ui.AbstractTargetConfigurationBlock;
import com.alrarix.tools.ide.target.ui.TargetImages;

import java.io.File;
import java.util.HashSet;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.debug.mi.core.IMILaunchConfigurationConstants;
import org.eclipse.cdt.launch.ui.CMainTab;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchDelegate;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Each validation error is reported through setErrorMessage, and the target block reaches the tab
 * only through the callbacks overridden in createTargetConfigurationBlock.
 */
public class BBTMainTab extends CMainTab {
	/**
	 * Stays null until createTargetConfigurationBlock runs, so each method that touches it tests
	 * for null first.
	 */
	protected TargetConfigurationTabBlock targetConfigurationTabBlock;

	/**
	 * Created inside the target group and checked by default; when checked, the target list shows
	 * only hosts that suit the current binary, and performApply stores its state as the
	 * target-filter attribute.
	 */
	protected Button fFilterTargetBut;
	
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {

        // migrate any old configuration attributes
        try {
        	// Migration runs before the superclass defaults, so the defaults are written over
        	// migrated attributes; a failure is only logged and the defaults still apply.
        	BBTLaunchUtils.migrateLaunchConfig(config);
        } catch (CoreException e) {
        	BBTDebugUI.log(e.getStatus());
        }

        super.setDefaults(config);

	    // The set holds only debug mode, so the DSF delegate becomes the preference for debug
	    // launches alone, and only when no delegate is already preferred.
	    HashSet<String> set = new HashSet<String>();
	    set.add(ILaunchManager.DEBUG_MODE);
	    try {
			ILaunchDelegate preferredDelegate = config.getPreferredDelegate(set);
			if (preferredDelegate == null) {
				// set dsf as default
				config.setPreferredLaunchDelegate(set, "com.alrarix.tools.ide.bbt.debug.ui.BBTDSFLaunchConfigurationDelegate");
			}
		} catch (CoreException e) {
			BBTDebugUI.log(e);
		}

        // forward to target configuration tab
        if (targetConfigurationTabBlock != null)
            targetConfigurationTabBlock.setDefaults(config);

        // set custom MI Command Factory as default
        config.setAttribute(IMILaunchConfigurationConstants.ATTR_DEBUGGER_COMMAND_FACTORY, 
                "com.alrarix.tools.ide.qde.debug.internal.core.QNXCommandFactory");
	}
	
	@Override
	protected void createExeFileGroup(Composite parent, int colSpan) {
		// A one-column group with only a label and a text stands in for the CDT program group, so
		// there are no browse or search buttons; updateProgramFromConfig fills the text.
		Composite mainComp = new Composite(parent, SWT.NONE);
		GridLayout mainLayout = new GridLayout();
		mainLayout.numColumns = 1;
		mainLayout.marginHeight = 0;
		mainLayout.marginWidth = 0;
		mainComp.setLayout(mainLayout);
		GridData gd= new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = colSpan;
		mainComp.setLayoutData(gd);
		
		fProgLabel = new Label(mainComp, SWT.NONE);
		fProgLabel.setText("Binary:"); //$NON-NLS-1$
		gd = new GridData();
		gd.horizontalSpan = 1;
		fProgLabel.setLayoutData(gd);
		fProgText = new Text(mainComp, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		fProgText.setLayoutData(gd);
		fProgText.setEnabled(false); // Should not allow user to change binary name
	}
	
	@Override
	protected void createBuildConfigCombo(Composite parent, int colspan) {
		Composite comboComp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		comboComp.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = colspan;
		comboComp.setLayoutData(gd);

		Label dlabel = new Label(comboComp, SWT.NONE);
		dlabel.setText("Build configuration:"); //$NON-NLS-1$
		// The id lookups in getSelectedConfig and updateProgram read the configuration id that is
		// stored as combo data under the selection index, turned into a string.
		fBuildConfigCombo = new Combo(comboComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		fBuildConfigCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Both plain and default selection re-derive the binary from the new configuration before
		// revalidating, so the binary text always follows the combo.
		fBuildConfigCombo.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e) {
				updateProgram();
				updateLaunchConfigurationDialog();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				updateProgram();
				updateLaunchConfigurationDialog();
			}});
		
		// hidden, disabled checkbox
		fBuildConfigAuto = new Button(comboComp, SWT.CHECK);
		// The field is still assigned so that code reading fBuildConfigAuto finds a widget, and
		// the zero height hint keeps it from taking space; initializeFrom also clears its
		// selection.
		fBuildConfigAuto.setVisible(false);
		fBuildConfigAuto.setEnabled(false);
		gd = new GridData();
		gd.heightHint = 0;
		fBuildConfigAuto.setLayoutData(gd);
	}
	
	@Override
	protected void createProjectGroup(Composite parent, int colSpan) {
		Composite projComp = new Composite(parent, SWT.NONE);
		GridLayout projLayout = new GridLayout();
		projLayout.numColumns = 2;
		projLayout.marginHeight = 0;
		projLayout.marginWidth = 0;
		projComp.setLayout(projLayout);
		GridData gd= new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = colSpan;
		projComp.setLayoutData(gd);
		
		fProjLabel = new Label(projComp, SWT.NONE);
		fProjLabel.setText("Project:"); //$NON-NLS-1$
		
		gd = new GridData();
		gd.horizontalSpan = 2;
		fProjLabel.setLayoutData(gd);
		fProjText = new Text(projComp, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		fProjText.setLayoutData(gd);
		// A project edit drops the previously checked program, refills the combo with no
		// preselected id, then recomputes the binary and revalidates, in that order, because the
		// binary depends on the combo.
		fProjText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				fPreviouslyCheckedProgram = null;
				updateBuildConfigCombo(""); //$NON-NLS-1$
				updateProgram();
				updateLaunchConfigurationDialog();
			}
		});
		fProjButton = createPushButton(projComp, "&Browse...", null); //$NON-NLS-1$
		fProjButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleProjectButtonSelected();
				updateLaunchConfigurationDialog();
			}
		});
	}
	
	/**
	 * Returns null when no C project is selected; otherwise it returns whatever the registry holds
	 * for this SDK kind and project, which may also be null.
	 */
	private IBlackBerryTabletSDKDescriptor getSDK() {
		return getCProject() == null ? null : 
			IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(BBTNativeSDK.KIND, getCProject().getProject());
	}
	
	/**
	 * Also returns null when the SDK's validator reports a status that is not OK, so updateProgram
	 * leaves the binary text alone for a missing or broken SDK.
	 */
	private IBlackBerryTabletSDKDescriptor getValidSDK() {
		IBlackBerryTabletSDKDescriptor result = getSDK();
		if (result != null && ! result.getValidator().validate().isOK()) {
			result = null;
		}
		return result;
	}
	
	/**
	 * Before the normal dialog update, the target filter is rebuilt: a host filter is installed
	 * only when the checkbox is set and the binary text resolves to an IBinary in the project, and
	 * otherwise it is removed. Any exception in this step, including when no project is selected,
	 * is ignored so the superclass update still runs.
	 */
	protected void updateLaunchConfigurationDialog() {
		if (targetConfigurationTabBlock != null) {
			ICProject project = getCProject();
			try {
				AbstractTargetConfigurationBlock targetList = targetConfigurationTabBlock.getTargetConfigurationBlock();
				ICElement ele = project.findElement(new Path(fProgText.getText().trim()));
				if (fFilterTargetBut.getSelection() && ele != null && ele instanceof IBinary) {
					targetList.setViewerFilter(createHostViewerFilter((IBinary) ele));
				} else {
					targetList.setViewerFilter(null); // remove filter
				}
				targetList.updateTargets();
			} catch (Exception e) {
			}
		}
		super.updateLaunchConfigurationDialog();
	}
	
	/**
	 * Takes the configuration whose id is stored under the combo's selected index and falls back
	 * to the project's active configuration when that lookup gives none; it returns null only when
	 * there is no project or project description.
	 */
	private ICConfigurationDescription getSelectedConfig(){
		ICConfigurationDescription result = null;
		if(getCProject() != null){
			ICProjectDescription projectDescription = CCorePlugin.getDefault().getProjectDescription(getCProject().getProject());
			if(projectDescription != null)
			{
				result = projectDescription.getConfigurationById((String) fBuildConfigCombo.getData(Integer.toString(fBuildConfigCombo.getSelectionIndex())));
				if(result == null)
					result = projectDescription.getActiveConfiguration();
			}
		}
		return result;
	}
	
	/**
	 * Runs only with a project, a valid SDK and a built combo, and otherwise leaves the binary
	 * text unchanged. An empty or missing id in the combo falls back to the active configuration's
	 * id.
	 */
	protected void updateProgram() {
		ICProject cProject = getCProject();
		if (cProject != null) {
			IProject proj = cProject.getProject();
			if (proj != null && getValidSDK() != null && fBuildConfigCombo != null) {
				String config = (String) fBuildConfigCombo.getData(Integer.toString(fBuildConfigCombo.getSelectionIndex()));
				if (config == null || config.length() == 0) {
					ICProjectDescription projectDescription = CCorePlugin.getDefault().getProjectDescription(proj);
					ICConfigurationDescription activeConfiguration = projectDescription.getActiveConfiguration();
					config = activeConfiguration.getId();
				}
				updateProgramFromConfig(config, proj);
			}
		}
	}
	
	/**
	 * A null name means no entry point is defined: the error is shown and the text cleared, and
	 * the program-text listener ignores empty text, so clearing it does not trigger a refresh.
	 */
	protected void updateProgramFromConfig(String packageConfigId, IProject project) {
		String binPath = BBTLaunchUtils.getPackagedLaunchProgramName(packageConfigId, project);
		if (binPath != null) {
			fProgText.setText(binPath);
		} else {
			setErrorMessage("Entry Point is not defined for this configuration");
			fProgText.setText(""); //$NON-NLS-1$
		}
	}

	/**
	 * Passes zero flags to the CDT main tab.
	 */
	public BBTMainTab() {
		this(0);
	}
	

	/**
	 * Hook used by the target block, which falls back to its own action when this returns null.
	 */
	protected Action createNewTargetAction(Shell shell) {
		return new NewBBTTargetAction(shell, "Add New Target...");
	}

	protected HostViewerFilter createHostViewerFilter(IBinary binary) {
		return new BBTHostViewerFilter(binary);
	}
    
    /**
     * Narrows the base host filter: an element passes only if the base filter accepts it and it is
     * a target element whose connection's target configuration is a BBTTargetConfiguration; all
     * other elements are rejected.
     */
    class BBTHostViewerFilter extends HostViewerFilter {
    	public BBTHostViewerFilter(IBinary exefile) {
    		super(exefile);
    	}
    	
    	@Override
    	public boolean select(Viewer viewer, Object parentElement, Object element) {
    		if (super.select(viewer, parentElement, element)) {
    			if (element instanceof ITargetElement) {
    				ITargetConfiguration targetConfiguration = ((ITargetElement) element)
    				.getTargetModel().getConnection().getTargetConfiguration();
    				if (targetConfiguration instanceof BBTTargetConfiguration) {
    					return true;
    				}
    			}
    		}
    		return false;
    	}
    }
    
	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		// Messages are cleared first so an error from an earlier run does not outlive a now-valid
		// configuration.
		setErrorMessage(null);
		setMessage(null);
		boolean result = true;
		
        try {
        	// An empty project name or a project without the nature returns false at once. A
        	// CoreException from either lookup is only logged, and validation goes on with result
        	// still true.
        	String projectName = launchConfig.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
			if (projectName.isEmpty()) {
	        	setErrorMessage("No project or file is selected.");
	        	return false;
	        }
        	
            IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
            if (!BBTProjectNature.hasNature(proj)) {
	        	setErrorMessage("The selected project is not a BlackBerry C/C++ project.");
	        	return false;
	        }
        } catch (CoreException e) {
			BBTDebugUI.log(e.getStatus());
		}
		
        // check for selected SDK
		if (result) {
			IBlackBerryTabletSDKDescriptor sdk = getSDK();
			if (sdk == null) {
				result = false;
				setErrorMessage("No SDK is configured for the selected project.");
			} else {
				IStatus status = sdk.getValidator().validate();
				if (!status.isOK()) {
					result = false;
					setErrorMessage(status.getMessage());
				}
			}
		}
		
		// check for required files 
		if (result && ! BBTLaunchConfigurationAttributes.hasBlackBerryTabletXMLFile(launchConfig)) {
			setErrorMessage(NLS.bind("A {0} file is required for packaging and deploying the application.", 
										"bar-descriptor.xml"));
			result = false;
		}

		if (result) {
			// The superclass is asked only after this tab's own checks pass, so its messages never
			// replace the more specific ones set above.
			result = super.isValid(launchConfig);
		}
		
		if (result && BBTLaunchConfigurationAttributes.hasBARPackagingPath(launchConfig)) {
			// Two or more segments, such as "proj/out", are resolved as a folder under the
			// workspace root, which is the project's parent. One segment, such as "proj", is taken
			// as a project name. An empty path is not checked.
			IPath packagingPath = BBTLaunchConfigurationAttributes.getBARPackagingPath(launchConfig, getSelectedConfig());
			if (packagingPath.segmentCount() >= 2) {
				// folder
				IFolder folder = getCProject().getProject().getParent().getFolder(packagingPath);
				if (folder == null || !folder.exists()) {
					setErrorMessage(NLS.bind("BAR packaging folder does not exist: {0}", packagingPath));
					result = false;
				}
			} else if (packagingPath.segmentCount() == 1) {
				// assume it is a project
				IProject project = getCProject().getProject().getWorkspace().getRoot().getProject(packagingPath.lastSegment());
				if (project == null || !project.exists()) {
					setErrorMessage(NLS.bind("BAR packaging project does not exist: {0}", packagingPath));
					result = false;
				}
			}
		}
		
		// Looked up even when an earlier check failed, because the CPU comparison below also needs
		// it.
		IBinary program = getProgram();
		// A binary that the C model does not know about is accepted if the text names an existing
		// plain file on disk, a relative name taken in the project's folder; an empty text skips
		// this check.
		if (result && fProgText != null && program == null && fProgText.getText().length() > 0) {
			IPath name = new Path(fProgText.getText());
			// A relative name is joined to the project location, so "build/app" in a project at
			// /ws/p is checked as /ws/p/build/app.
			File file = (name.isAbsolute() ? name : getCProject().getProject().getLocation().append(name)).toFile();
			if (!file.exists() || !file.isFile()) {
				setErrorMessage(NLS.bind("Binary is not found or not a file: {0}", file));
				result = false;
			}
		}
		
		if (result && targetConfigurationTabBlock != null) {
			if (!targetConfigurationTabBlock.isValid(launchConfig)) {
				result = false;
			} else {
				List<ITargetElement> selection = targetConfigurationTabBlock.getTargetConfigurationBlock().getSelectedTargets();
				// The block's isValid has just rejected an empty selection, so there is a first
				// target here, and only that one is compared.
				ITargetDataElement system = (ITargetDataElement) selection.get(0);
				String platform = SystemHelper.getCPU(system);
				if (program != null && platform != null && platform.length() > 0) {
					// For example, platform "armle" with a little-endian binary whose CPU is "arm"
					// passes, since the prefix matches and "armle" ends in "le". A big-endian
					// binary against the same platform fails.
					if (!platform.startsWith(program.getCPU()) || isLittleEndian(platform) != program.isLittleEndian()) {
						setErrorMessage(NLS.bind("Selected binary and target do not match {0}", platform));
						result = false;
					}
				}
			}
		} 
		return result;
	}
	
	/**
	 * Strings shorter than two characters count as little-endian, "x86" counts in any letter case,
	 * and otherwise a case-insensitive "le" suffix decides, so "ARMLE" gives true and "armbe"
	 * gives false.
	 */
	protected boolean isLittleEndian(String platform) {
		if (platform.length() < 2) return true;
		platform = platform.toLowerCase();
		if ("x86".equals(platform)) {
			return true;
		}
		return platform.endsWith("le");
	}
	
	public BBTMainTab(int flags) {
		super(flags);
	}
	
	public void createControl(Composite parent) {
		super.createControl(parent);
		Composite comp = (Composite) getControl();
		// The target block is added to the same composite after the superclass controls, and
		// pack(true) then resizes the whole tab to fit it.
		createTargetConfigurationBlock(comp);

		comp.pack(true);
	}
	
	public void createTargetConfigurationBlock(Composite comp) {
		// Adds the filter checkbox above the inherited target group, routes the new-target action
		// through this tab, accepts any non-empty target selection, and sends the block's dialog
		// updates to this tab so the filter is rebuilt each time.
		targetConfigurationTabBlock = new TargetConfigurationTabBlock() {
			protected void createTargetGroup(Composite targetGroup) {
				Composite composite = new Composite(targetGroup, SWT.NONE);
				composite.setLayout(new GridLayout());
				composite.setLayoutData(new GridData(GridData.FILL_BOTH));

				fFilterTargetBut = new Button(composite, SWT.CHECK);
				fFilterTargetBut.setText(Messages.getString("QNXMainTab.filter")); //$NON-NLS-1$
				fFilterTargetBut.setSelection(true);
				fFilterTargetBut.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent ev) {
						updateLaunchConfigurationDialog();
					}
				});
				
				super.createTargetGroup(composite);
			}
			
			protected Action createNewTargetAction(Shell shell) {
				Action action = BBTMainTab.this.createNewTargetAction(shell);
				if (action == null) action = super.createNewTargetAction(shell);
				return action;
			}
			public boolean isValid(ILaunchConfiguration launchConfig) {
				List<ITargetElement> selection = getTargetConfigurationBlock().getSelectedTargets();
				if (selection.isEmpty()) {
					setErrMsg(Messages.getString("QNXMainTab.errTargetNotSel")); //$NON-NLS-1$
					return false;
				}
				return true;
			}
			
			protected void updateLaunchConfigurationDialog() {
				BBTMainTab.this.updateLaunchConfigurationDialog();
			}
		};
		
		targetConfigurationTabBlock.createControl(comp);
		
		// Registered here because fProgText already exists and the target block now does too.
		// Empty text is ignored, and so is any exception thrown while refreshing.
		fProgText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				try {
					String programName = fProgText.getText().trim();
					if (programName.length() < 1) return;

					updateLaunchConfigurationDialog();
				} catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Updates the target selection from the given launch configuration.
	 * 
	 * @param config the launch configuration
	 * @param dofilter whether to also restore the target filter setting
	 */
	protected void updateTargetFromConfig(ILaunchConfiguration config, boolean dofilter) {
		// With dofilter, the checkbox is restored from the stored attribute, which defaults to
		// true, and the filter is rebuilt before the block loads its targets. A CoreException
		// skips only that restore.
		if (targetConfigurationTabBlock != null) {
			if (dofilter) {
				try {
					boolean filter = config.getAttribute(IQDELaunchConfigurationConstants.ATTR_TARGET_FILTER, true);
					fFilterTargetBut.setSelection(filter);
					updateLaunchConfigurationDialog();
				} catch (CoreException e) {
				}
			}
			targetConfigurationTabBlock.initializeFrom(config);
		}
	}

	@Override
	public void initializeFrom(ILaunchConfiguration config) {
		// The order matters: the superclass loads the fields, the filter is rebuilt for the loaded
		// binary, the targets are loaded without restoring the checkbox, and the binary is
		// re-derived from the build configuration. The automatic build option is then forced off
		// and the combo enabled.
		super.initializeFrom(config);
		updateLaunchConfigurationDialog();
		updateTargetFromConfig(config, false);
		updateProgram();
		if(fBuildConfigAuto != null)
			fBuildConfigAuto.setSelection(false);
		if(fBuildConfigCombo != null)
			fBuildConfigCombo.setEnabled(true);
		fBuildConfigAutoChanged = false;
    }
    
    @Override
	public void performApply(ILaunchConfigurationWorkingCopy config) {
    	// Migration comes first, as in setDefaults; a failure is logged and applying continues.
    	try {
    		BBTLaunchUtils.migrateLaunchConfig(config);
    	} catch (CoreException e) {
    		BBTDebugUI.log(e.getStatus());
    	}
		super.performApply(config);
		if (fFilterTargetBut != null) {
			config.setAttribute(IQDELaunchConfigurationConstants.ATTR_TARGET_FILTER, fFilterTargetBut.getSelection());
		}
		
		if (targetConfigurationTabBlock != null) {
			targetConfigurationTabBlock.performApply(config);

			List<ITargetElement> selectedTargets = targetConfigurationTabBlock.getTargetConfigurationBlock().getSelectedTargets();
			// The first selected target decides the command factory; with no selection, null is
			// passed.
			ITargetDataElement targetSystemData = selectedTargets.isEmpty() ? null : (ITargetDataElement) selectedTargets.get(0);
			try {
				boolean changed = false;
				// update the ID of the corresponding debugging command factory 
				String miCmdFactory = QDEDebugConfigUtils.getPreferredMICommandFactoryID(targetSystemData);
				// The factory is written only when it differs from the stored one, and only then
				// is the tab marked dirty. A CoreException while reading skips this step.
				if (!miCmdFactory.equals(
						config.getAttribute(IMILaunchConfigurationConstants.ATTR_DEBUGGER_COMMAND_FACTORY, ""))) {
					changed = true;
					config.setAttribute(IMILaunchConfigurationConstants.ATTR_DEBUGGER_COMMAND_FACTORY,
							miCmdFactory);
				}
				if(changed){
					setDirty(true);
				}
			} catch (CoreException ex) {
			}
		}
	}
	
	public String getName() {
		return Messages.getString("QNXMainTab.name"); //$NON-NLS-1$
	}
	
	/**
	 * Public pass-through to setErrorMessage that the target block's validation uses.
	 */
	public void setErrMsg(String errMsg) {
		setErrorMessage(errMsg);
	}
	
	public Image getImage() {
		return TargetImages.getImage("IMAGE_TARGET"); //$NON-NLS-1$
	}
	
	/**
	 * Resolves the binary text as a path in the C model and returns only elements of binary type;
	 * anything else, and a missing project, gives null.
	 */
	protected IBinary getProgram() {
		IBinary result = null;
		ICProject cProject = getCProject();
		String progName = fProgText.getText();
		if (cProject != null) {
			try {
				ICElement element = cProject.findElement(new Path(progName));
				if (element != null && element.getElementType() == ICElement.C_BINARY) {
					result = (IBinary) element;
				} 
			} catch (CModelException e) {
				// status code 979 is not an interesting case - do not log it
				if (e.getStatus() == null || e.getStatus().getCode() != 979) {
					BBTDebugUI.log(e);
				}
			}
		}
		return result;
	}

	@Override
	public void setLaunchConfigurationDialog(ILaunchConfigurationDialog dialog) {
		super.setLaunchConfigurationDialog(dialog);
		// The block may still be null if the dialog is set before createControl runs.
		if (targetConfigurationTabBlock != null)
			targetConfigurationTabBlock.setLaunchConfigurationDialog(dialog);
	}

}
