/*
 * Launch configuration tab that edits two settings: the deployment mode, kept under the upload
 * attribute as one of six keys, and an optional folder override for the BAR package.
 * initializeFrom copies the stored attributes into the widgets and also keeps the project name and
 * build configuration id, which the SDK, descriptor and configuration lookups depend on.
 * performApply writes the widget state back. updateLaunchConfigurationDialog runs after every edit
 * and refreshes the packaging link and warning from the project's descriptor XML for the selected
 * build configuration. createControl must run before the other methods, because they use the
 * widgets without null checks.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch;

import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.xml.ui.dialogs.AssetsDialog;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTLaunchConfigurationAttributes;
import com.alrarix.tools.ide.bbt.debug.ui.internal.BBTDebugUI;
import com.alrarix.tools.ide.qde.internal.ui.QdeUiPlugin;
import com.alrarix.tools.ide.ui.resources.BrowseDialogBuilder;
import com.alrarix.tools.utils.ui.controls.ControlFactory;
import com.alrarix.tools.utils.ui.controls.RadioButtonsArea;
import com.alrarix.tools.utils.ui.jface.UIFactory;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

public class BBTUploadTab extends AbstractLaunchConfigurationTab
{
	private Button useDefaultPackagingFolder;
	private Text packagingFolder;
	private Link packagingLink;
	private Label packagingWarnings;	
	
	/**
	 * Loaded once when the class initialises, from the shared image registry of another plugin, by
	 * key.
	 */
	private static final Image icon = QdeUiPlugin.getDefault().getImageRegistry().get( "IMAGE_UPLOAD_C" );
	private RadioButtonsArea radioButtonsArea;
	/**
	 * Project name from the last configuration read; empty when none is set, in which case every
	 * project-based lookup yields null.
	 */
	private String cproject;
	/**
	 * Build configuration id from the last configuration read; if no configuration has this id,
	 * the project's active one is used.
	 */
	private String configId;
	
	public BBTUploadTab()
	{
	}
	
    /**
     * @see ILaunchConfigurationTab#getImage()
     */
    public Image getImage() {
        return icon;
    }
    
	
	@Override
	public void createControl( Composite parent ) {
		Composite composite = ControlFactory.createComposite(parent, 1);
        setControl(composite);		
		createVerticalSpacer(composite, 1);
		
		createPackagingGroup(composite);
        
		// Each row pairs a visible label with the key stored in the launch configuration;
		// initializeFrom accepts only these six keys.
		final String options[][] = new String[][] {
			{ "Only upload files that have changed and delete old files from the target", "upload_sync" },
			{ "Install application BAR file", "upload" },
			{ "Uninstall, then install application BAR file (clean install)", "upload_clean" },
			{ "Do not install application BAR file, use application from the target",
				"not_upload" },
			{ "Package application BAR file but do not upload", "package_only" },
			{ "Install application BAR file but do not launch", "upload_only" }, };
		
		radioButtonsArea = new RadioButtonsArea(composite, "Deployment", 1, options);
		// Any change of deployment mode marks the dialog dirty so Apply becomes available.
		radioButtonsArea.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
	}
	
	protected void createPackagingGroup(Composite parent) {
		UIFactory factory = UIFactory.on(parent, UIFactory.DEFAULT_CALLBACK);
		Group packagingGroup = factory.groupBox("Packaging", 3);
		// The three UIFactory callbacks are bound by method name, so renaming useDefaultChecked,
		// updateLaunchConfigurationDialog or browseBARFolder breaks them without a compile error.
		UIFactory.spacing(UIFactory.span(2, UIFactory.hfill(packagingGroup)), 15, -1);
		useDefaultPackagingFolder = UIFactory.span(3, 
			factory.checkbox("Use default folder for BAR package", true,
				UIFactory.callback(this, "useDefaultChecked", Boolean.class)));
		UIFactory.leftIndent(factory.label("Folder:"), 15);
		packagingFolder = UIFactory.hfill(factory.text("", UIFactory.callback(this, "updateLaunchConfigurationDialog")));
		Button browse = factory.button("Browse...", UIFactory.callback(this, "browseBARFolder"));
		// The folder text and Browse button are enabled or disabled with the checkbox, which is
		// why updatePackagingFrom refreshes enablement after setting the checkbox by code.
		UIFactory.tieDisablement(useDefaultPackagingFolder, packagingFolder, browse);
		factory.pop();
		// A row spanning all three group columns, holding the warning icon and the wrapping link
		// side by side.
		Composite warningAndLink = new Composite(packagingGroup, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		warningAndLink.setLayoutData(gd);
		warningAndLink.setLayout(new GridLayout(2, false));
		packagingWarnings = new Label(warningAndLink, SWT.NONE);
		packagingWarnings.setImage(JFaceResources.getImage("dialog_messasge_warning_image"));
		packagingLink = new Link(warningAndLink, SWT.WRAP);
		packagingLink.setText("You may configure the contents of your deployed package via <a>project packaging</a>.");
		final GridData packagingLinkLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		// The wrap width starts at the parent's current width; without a hint a wrapping link
		// would request its full single-line width.
		packagingLinkLayoutData.widthHint = parent.getBounds().width;
		packagingLink.setLayoutData(packagingLinkLayoutData);
		// Note:  enablement for packaging warnings & links is handled in updateLaunchConfigurationDialog()
		packagingLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IBlackBerryTabletSDKDescriptor sdk = 
					IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(BBTNativeSDK.KIND,
															   getCProject().getProject());
				if (sdk != null) {
					AssetsDialog dlg = new AssetsDialog(
						"Configure Package Contents", packagingLink.getShell(), 
						sdk.getBlackBerryTabletXML(getCProject().getProject()).getFile(), getSelectedConfig().getName());
					if (dlg.open() == IDialogConstants.OK_ID) {
						// Refreshing after OK recomputes the missing-resource warning from the
						// edited descriptor.
						updateLaunchConfigurationDialog();
					}
				}
			}
		});
		
		// Update the link's width hint when the page is resized, since the
		// composite has no knowledge about its layout and would otherwise
		// keep its current width.
		parent.addListener(SWT.Resize, new Listener() {
            public void handleEvent(Event event) {
                Rectangle bounds = parent.getBounds();
                packagingLinkLayoutData.widthHint = bounds.width;
                packagingLink.redraw();
                packagingLink.update();
            }
        });
	}
	
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// Default deployment mode is the sync upload, matching the fallback in initializeFrom.
		configuration.setAttribute("com.alrarix.tools.ide.bbt.debug.core.upload", "upload_sync"); //$NON-NLS-1$
	}

	public void initializeFrom(ILaunchConfiguration configuration) {
		try {
			String val = configuration.getAttribute("com.alrarix.tools.ide.bbt.debug.core.upload",
					"upload_sync"); //$NON-NLS-1$
			// A stored value outside the six known keys, such as an empty string, is replaced by
			// upload_sync so exactly one radio button is selected.
			if (!("upload".equals(val)
					|| "not_upload".equals(val)
					|| "upload_clean".equals(val)
					|| "upload_sync".equals(val)
					|| "package_only".equals(val)
					|| "upload_only".equals(val))) {
				val = "upload_sync";
			}
			if (radioButtonsArea != null) {
				radioButtonsArea.setSelectValue(val);
			}
			// Both ids default to empty, so a configuration without a project makes getCProject
			// return null.
			cproject = configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "");
			configId = configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", "");
			updatePackagingFrom(configuration);
		} catch (CoreException e) {
			// Read failures leave the widgets partly initialised; the error is shown on the tab
			// and logged.
			setErrorMessage(Messages.BBTArgumentsTab_1 + e.getStatus().getMessage());
			BBTDebugUI.log(e);
		}
	}
	
	public void performApply( ILaunchConfigurationWorkingCopy configuration ) {
		configuration.setAttribute("com.alrarix.tools.ide.bbt.debug.core.upload",
				radioButtonsArea.getSelectedValue());
		// With the default folder checked the attribute is removed rather than stored, so the
		// launcher falls back to its default location; otherwise the raw text is stored even if
		// empty.
		if (useDefaultPackagingFolder.getSelection()) {
			BBTLaunchConfigurationAttributes.removeBARPackagingPath(configuration);
		} else {
			BBTLaunchConfigurationAttributes.setBARPackagingPath(configuration, packagingFolder.getText());
		}
	}
	
	@Override
	protected void updateLaunchConfigurationDialog() {
		// updateWidgetsSelection is a subclass hook that runs before the dialog refresh; it does
		// nothing here.
		updateWidgetsSelection();
		super.updateLaunchConfigurationDialog();

		boolean hasBBTXML = false;
		IBlackBerryTabletSDKDescriptor sdk = getValidSDK();
		BlackBerryTabletXML bbtXML = null;
		if (sdk != null) {
			bbtXML = sdk.getBlackBerryTabletXML(getCProject().getProject());
			// The link is enabled only when a valid SDK is found and its descriptor file exists on
			// disk.
			hasBBTXML = bbtXML != null && bbtXML.getFile() != null && bbtXML.getFile().exists();
		}
		
		packagingLink.setEnabled(hasBBTXML);

		ICConfigurationDescription selectedConfig = getSelectedConfig();
		// The descriptor holds per-build-configuration children, matched by the selected
		// configuration's name.
		IBBTConfiguration bbtConfig = bbtXML != null && selectedConfig	!= null 
			? bbtXML.getConfiguration().getChild(selectedConfig.getName()) 
			: null;
			
			// Only a validation result of ERROR severity or above shows the warning; a WARNING or
			// INFO result leaves it hidden.
			boolean showWarning = hasBBTXML && bbtConfig != null && bbtConfig.validate().getSeverity() >= IStatus.ERROR;
			packagingWarnings.setVisible(showWarning);
			
		// The warning sentence is put in front of the fixed link text, so the link markup stays
		// the same in both cases.
		StringBuffer buf = new StringBuffer(showWarning ? "One or more of the resources set for packaging do not exist. " : "");
		buf.append("You may configure the contents of your deployed package via <a>project packaging</a>.");
		packagingLink.setText(buf.toString());
	}
	
	private IBlackBerryTabletSDKDescriptor getValidSDK() {
		IBlackBerryTabletSDKDescriptor result = getSDK();
		// An SDK whose own validator reports anything other than OK is treated as absent, which
		// disables the packaging link.
		if (result != null && !result.getValidator().validate().isOK()) {
			result = null;
		}
		return result;
	}	
	
	protected ICProject getCProject() {
		String projectName = cproject;
		if ( projectName.length() < 1 ) {
			return null;
		}
		// Looked up by name in the C model every time, so the latest project state is used.
		return CoreModel.getDefault().getCModel().getCProject( projectName );
	}
	
	private ICConfigurationDescription getSelectedConfig() {
		ICConfigurationDescription result = null;
		if (getCProject() != null) {
			// Called with the project's IProject; a null description, for example for a project
			// that is not a C project, yields null.
			ICProjectDescription projectDescription = CCorePlugin.getDefault().getProjectDescription( getCProject().getProject() );
			if (projectDescription != null) {
				result = projectDescription.getConfigurationById(configId);
				if (result == null) {
					// Falls back to the active configuration when the stored id matches none of
					// the project's configurations.
					result = projectDescription.getActiveConfiguration();
				}
			}
		}
		return result;
	}
	
	private IBlackBerryTabletSDKDescriptor getSDK() {
		return getCProject() == null ? null : IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(BBTNativeSDK.KIND, getCProject().getProject());
	}	
		
	@Override
	public String getName() {
		return "Upload"; //$NON-NLS-1$
	}
	
	/**
	 * Empty extension point called at the start of each dialog update.
	 */
	protected void updateWidgetsSelection() {}
	
	private void browseBARFolder() {
		ICProject project = getCProject();
		if (project == null) {
			return;
		}
		ElementTreeSelectionDialog dlg = 
			BrowseDialogBuilder.on(getShell())		
				.title("Browse Packaging Folder")
				.prompt("Select a folder in which to create the BAR package.")
				.scope(project.getProject())
				.single().browseContainer().build();				
		if (dlg.open() == Window.OK) {
			Object folder = dlg.getFirstResult();
			if (folder instanceof IContainer) {
				// Stores a project-relative path, so choosing folder out/bar in the project writes
				// "out/bar" into the text field.
				packagingFolder.setText(((IContainer) folder).getProjectRelativePath().toString());
			}
		}
	}
	
	private void updatePackagingFrom(ILaunchConfiguration config) {
		boolean override = BBTLaunchConfigurationAttributes.hasBARPackagingPath(config);
		// An existing override path unchecks the default checkbox; no override leaves it checked.
		useDefaultPackagingFolder.setSelection(!override);
		// setSelection by code fires no selection event, so the tied widgets' enablement has to be
		// refreshed explicitly.
		UIFactory.updateEnablement(useDefaultPackagingFolder);
		// The raw path is shown even when the default is used, so an old override stays visible
		// but disabled.
		packagingFolder.setText(BBTLaunchConfigurationAttributes.getRawBARPackagingPath(config));
	}	
	
	// invoked by name through UIFactory.callback
	@SuppressWarnings("unused")
	private void useDefaultChecked(boolean useDefault) {
		// The flag is ignored; performApply and the tied enablement read the checkbox state
		// directly.
		updateLaunchConfigurationDialog();
	}
}
