/*
 * Wizard page where the user picks a project, an export folder, a base name, device and simulator
 * build configurations, an AIR SDK directory and a library SWC, and each choice is stored in a
 * shared ExportANEDescriptor. createControl builds the widgets, picks an initial project and fills
 * the fields from the descriptor through updateProjectSelection. Widget changes reported through
 * the factory callback run validatePage. It copies widget values back into the descriptor, merges
 * its own checks with the descriptor's validate result, and sets the page message and completion
 * state. The updating and validating flags stop these two paths from re-entering each other while
 * fields are being filled.
 */
package com.alrarix.tools.ide.bbt.internal.ane.ui.wizards;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.alrarix.tools.ide.bbt.internal.ane.ANEProjectNature;
import com.alrarix.tools.ide.bbt.internal.ane.packaging.ExportANEDescriptor;
import com.alrarix.tools.ide.bbt.internal.core.mbs.ArtifactType;
import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildStyle;
import com.alrarix.tools.ide.bbt.internal.core.mbs.MBSUtil;
import com.alrarix.tools.ide.bbt.internal.ui.BBTUIPlugin;
import com.alrarix.tools.ide.bbt.ui.datasources.BuildConfigurationDataSource;
import com.alrarix.tools.ide.ui.resources.BrowseDialogBuilder;
import com.alrarix.tools.ide.ui.resources.ResourceDataSource;
import com.alrarix.tools.ide.utils.target.TargetCPU;
import com.alrarix.tools.utils.Reflector;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.collect.Block;
import com.alrarix.tools.utils.ui.core.StatusUtil;
import com.alrarix.tools.utils.ui.jface.IDataSource;
import com.alrarix.tools.utils.ui.jface.UIFactory;

import java.util.Arrays;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

class ExportANEGeneralPage extends WizardPage {

	/**
	 * Dialog-settings key for the last AIR SDK path. storeDefaults writes it and applyDefaults
	 * reads it back when the descriptor has no SDK yet.
	 */
	private static final String SETTINGS_AIR_SDK = "air-sdk";

	/**
	 * Accepts a resource only when its owning project carries the ANE nature; a null resource or a
	 * null project yields false.
	 */
	private final static Predicate<IResource> HAS_NATURE = new Predicate<IResource>() {

		public boolean apply(IResource input) {
			final IProject project = (input == null ? null : input.getProject());
			if (project != null && ANEProjectNature.hasNature(project)) {
				return true;
			}
			return false;
		}
	};

	/**
	 * Descriptor shared with the wizard. This page reads its initial values and writes every user
	 * choice into it.
	 */
	private final ExportANEDescriptor model;

	/**
	 * Set only at the end of createControl, so the validatePage run made during construction
	 * counts as the first pass when deciding whether to show a message.
	 */
	private boolean pageInited;

	/**
	 * True while updateProjectSelection fills widgets from the descriptor. validatePage then skips
	 * copying widget text into the model, so half-filled fields cannot overwrite descriptor
	 * values.
	 */
	private boolean updating;
	/**
	 * Guards validatePage against re-entry, because that method can call updateProjectSelection,
	 * which sets widget text.
	 */
	private boolean validating;

	private ComboViewer projectCombo;

	private Button autoBuildButton;
	private Text pathText;
	private Button browsePathButton;
	private Text baseNameText;
	private Label pathLabel;

	private Text airSDKText;
	private Button browseAIRSDKButton;
	private Text swcText;
	private Button browseSWCButton;

	private ComboViewer deviceConfigCombo;
	private ControlDecoration deviceConfigDecoration;
	private ComboViewer simulatorConfigCombo;
	private ControlDecoration simulatorConfigDecoration;

	public ExportANEGeneralPage(final ExportANEDescriptor model) {
		super("general", "AIR Native Extension", null);
		this.model = model;
		setDescription("Package an AIR Native Extension in an archive ready to be deployed in your AIR application.");
	}

	public void createControl(final Composite parent) {

		// Every input change reported by the factory triggers a full page validation.
		final UIFactory factory = UIFactory.on(parent, new Block<Object>() {

			public void apply(Object input) {
				validatePage();
			}

		});

		UIFactory.spacing(factory.composite(1), -1, 15);

		{
			UIFactory.hfill(factory.composite(2));

			factory.label("Project:");
			projectCombo = UIFactory.hfill(factory.combo(this.createProjectDataSource(), this.getProjectFilter(), true));
			projectCombo.setInput(ResourcesPlugin.getWorkspace().getRoot());

			factory.pop();
		}

		{
			UIFactory.hfill(factory.groupBox("Export", 3));

			factory.label("Export to folder:");

			pathText = UIFactory.hfill(factory.text(""));
			browsePathButton = factory.button("Browse...", UIFactory.callback(this, "browsePath", Button.class));

			factory.blank();
			pathLabel = UIFactory.hfill(factory.label(""));

			factory.blank();

			factory.label("Base filename:");
			baseNameText = factory.text("");

			// The checkbox writes straight into the descriptor rather than waiting for
			// validatePage.
			autoBuildButton = UIFactory.topIndent(UIFactory.span(3, factory.checkbox("Build before export", true, new UIFactory.SyncBlock<Boolean>() {

				@Override
				protected void doApply(Boolean input) {
					model.setAutoBuild(input);
				}

			})), 15);

			factory.pop();
		}

		{
			UIFactory.hfill(factory.groupBox("Configurations", 2));

			factory.label("Device:");
			// Each configuration combo lists only configurations matching its CPU variant and
			// includes a blank entry.
			deviceConfigCombo = UIFactory.hfill(factory.combo(this.createConfigDataSource(MBSUtil.DEVICE), UIFactory.NO_FILTER, true));
			// Decorations start hidden. updateConfigsCombo shows one only when the extension does
			// not declare that platform.
			deviceConfigDecoration = new ControlDecoration(deviceConfigCombo.getControl(), SWT.LEFT | SWT.BOTTOM);
			deviceConfigDecoration.hide();

			factory.label("Simulator:");
			simulatorConfigCombo = UIFactory.hfill(factory.combo(this.createConfigDataSource(MBSUtil.SIMULATOR), UIFactory.NO_FILTER, true));
			simulatorConfigDecoration = new ControlDecoration(simulatorConfigCombo.getControl(), SWT.LEFT | SWT.BOTTOM);
			simulatorConfigDecoration.hide();

			factory.pop();
		}

		{
			UIFactory.hfill(factory.groupBox("AIR Components", 3));

			factory.label("AIR SDK:");
			airSDKText = UIFactory.hfill(factory.text(""));
			browseAIRSDKButton = factory.button("Browse...", UIFactory.callback(this, "browseAIRSDK", Button.class));

			factory.label("Library SWC:");
			swcText = UIFactory.hfill(factory.text(""));
			browseSWCButton = factory.button("Browse...", UIFactory.callback(this, "browseSWC", Button.class));

			factory.pop();
		}

		setControl(factory.pop());

		// Keep the descriptor's project only if it still passes the nature and build filter;
		// otherwise fall back to the first listed project. If the combo is empty, that is null,
		// nothing is selected, and validatePage reports that no project is selected.
		IProject initialProject = model.getProject();
		if (initialProject == null || !this.getProjectFilter().apply(initialProject)) {
			initialProject = (IProject) projectCombo.getElementAt(0);
		}

		if (initialProject != null) {
			projectCombo.setSelection(new StructuredSelection(initialProject));
			updateProjectSelection(initialProject);
		}

		this.validatePage();

		// Set last so the validatePage call above is still treated as the first pass.
		this.pageInited = true;
	}

	/**
	 * Pushes a newly chosen project into the descriptor, then refreshes every field from it. The
	 * descriptor's project must be set before applyDefaults, which reads it to find
	 * configurations.
	 */
	private void updateProjectSelection(final IProject project) {
		if (this.updating) {
			return;
		}

		this.updating = true;
		try {
			if (project != null) {
				model.setProject(project);

				applyDefaults(model);

				pathLabel.setText(NLS.bind("(in {0})", project.getFullPath()));

				autoBuildButton.setSelection(model.isAutoBuild());
				// Enabled only when the descriptor says project auto-build is off, so the user
				// cannot toggle a build that the project already triggers.
				autoBuildButton.setEnabled(!model.isProjectAutoBuildEnabled());

				pathText.setText(model.getContainerPath().toString());
				baseNameText.setText(model.getBaseName());

				airSDKText.setText(model.getAIRSDK().toOSString());
				swcText.setText(model.getSWC().toOSString());

				this.updateConfigsCombo(deviceConfigDecoration, deviceConfigCombo, model.getExtensionDescriptor().hasDevicePlatform());
				this.updateConfigsCombo(simulatorConfigDecoration, simulatorConfigCombo, model.getExtensionDescriptor().hasSimulatorPlatform());
			} else {
				// With no project, the other fields keep whatever they held; validatePage disables
				// them.
				pathLabel.setText("(no project selected)");
			}

		} finally {
			// Reset in finally so a failure while filling fields cannot leave validatePage
			// permanently skipping model updates.
			this.updating = false;
		}
	}

	/**
	 * Enables the combo when the extension declares the platform and restores the stored
	 * configuration name. Otherwise it empties the combo, clears that configuration in the
	 * descriptor and shows an information decoration explaining why.
	 */
	private void updateConfigsCombo(final ControlDecoration decoration, final ComboViewer configsCombo, final boolean enable) {
		configsCombo.getControl().setEnabled(enable);

		if (enable) {
			decoration.hide();

			configsCombo.setInput(model.getProject());

			// The same method serves both combos, so identity picks which stored configuration to
			// restore.
			final String configToSelect = (configsCombo == deviceConfigCombo ? model.getDeviceConfiguration() : model.getSimulatorConfiguration());
			this.selectConfigByName(configsCombo, configToSelect);
		} else {
			configsCombo.setInput(null);

			if (configsCombo == deviceConfigCombo) {
				model.setDeviceConfiguration(null);
			} else {
				model.setSimulatorConfiguration(null);
			}

			final FieldDecorationRegistry decorationRegistry = FieldDecorationRegistry.getDefault();
			final FieldDecoration field = decorationRegistry.getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION);

			decoration.setImage(field.getImage());
			decoration.setDescriptionText("This platform is not declared in the extension.xml file.");
			decoration.show();
		}

	}

	/**
	 * Fills descriptor values that are still empty. The AIR SDK comes from the saved dialog
	 * setting; device and simulator configurations come from the project's first matching
	 * configuration found by MBSUtil, and only for platforms the extension declares.
	 */
	private void applyDefaults(final ExportANEDescriptor model) {
		final IDialogSettings localSettings = this.getDialogSettings();

		if (localSettings != null && model.getAIRSDK().isEmpty()) {
			final String defaultValue = localSettings.get(SETTINGS_AIR_SDK);
			if (!StringUtil.isBlank(defaultValue)) {
				model.setAIRSDK(defaultValue);
			}
		}

		if (model.getExtensionDescriptor().hasDevicePlatform() && StringUtil.isBlank(model.getDeviceConfiguration())) {
			final IConfiguration config = MBSUtil.findConfiguration(CCorePlugin.getDefault().getProjectDescription(model.getProject(), false), MBSUtil.DEVICE, true);
			if (config != null) {
				model.setDeviceConfiguration(config.getName());
			}
		}

		if (model.getExtensionDescriptor().hasSimulatorPlatform() && StringUtil.isBlank(model.getSimulatorConfiguration())) {
			final IConfiguration config = MBSUtil.findConfiguration(CCorePlugin.getDefault().getProjectDescription(model.getProject(), false), MBSUtil.SIMULATOR, true);
			if (config != null) {
				model.setSimulatorConfiguration(config.getName());
			}
		}
	}

	/**
	 * Saves a non-empty AIR SDK path so later exports can prefill it through applyDefaults.
	 */
	private void storeDefaults(final ExportANEDescriptor model) {
		final IDialogSettings localSettings = this.getDialogSettings();

		if (localSettings != null && !model.getAIRSDK().isEmpty()) {
			localSettings.put(SETTINGS_AIR_SDK, model.getAIRSDK().toOSString());
		}
	}

	private IDataSource<IProject> createProjectDataSource() {
		return ResourceDataSource.of(IProject.class);
	}

	private IDataSource<String> createConfigDataSource(final TargetCPU.Variant cpuVariant) {
		return new BuildConfigurationDataSource().filter(cpuVariant).includeBlank(true);
	}

	private Predicate<IProject> getProjectFilter() {
		// Accepts projects that have the ANE nature and are either makefile-built or produce a
		// shared library.
		return Predicates.and(HAS_NATURE, Predicates.or(BuildStyle.MAKEFILE.matchesProject(), ArtifactType.SHLIB.matchesProject()));
	}

	/**
	 * Invoked by name through UIFactory.callback, so the method name and signature must stay as
	 * is. The folder is written as a path relative to the project, which matches how validatePage
	 * resolves it with project.findMember.
	 */
	void browsePath(final Button button) {
		final ElementTreeSelectionDialog dlg = BrowseDialogBuilder.on(this.getShell()) //
				.title("Select Export Folder") //
				.prompt("Select destination folder for the ANE archive.") //
				.single() //
				.scope(model.getProject()) //
				.browseContainer().build();

		if (dlg.open() == Window.OK) {
			final Object folder = dlg.getFirstResult();

			// A selection that is not a container is ignored, leaving the text unchanged.
			if (folder instanceof IContainer) {
				pathText.setText(((IContainer) folder).getProjectRelativePath().toString());
			}
		}
	}

	/**
	 * Starts the directory dialog at the current SDK when one is set. On cancel, open returns null
	 * and the field is left as it was.
	 */
	void browseAIRSDK(final Button button) {
		final DirectoryDialog dlg = new DirectoryDialog(this.getShell());
		dlg.setText("Select AIR SDK");
		dlg.setMessage("Select the directory containing the AIR SDK.");

		if (!model.getAIRSDK().isEmpty()) {
			dlg.setFilterPath(model.getAIRSDK().toOSString());
		}

		final String selected = dlg.open();
		if (selected != null) {
			airSDKText.setText(selected);
		}
	}

	void browseSWC(final Button button) {
		final FileDialog dlg = new FileDialog(this.getShell(), SWT.OPEN);
		dlg.setText("Select Library SWC");
		// The second filter lets the user pick any file; the wildcard is "*.*" on Windows and "*"
		// on other systems.
		dlg.setFilterExtensions(new String[] { "*.swc", "win32".equals(Platform.getOS()) ? "*.*" : "*" });

		if (!model.getSWC().isEmpty()) {
			dlg.setFileName(model.getSWC().toOSString());
		}

		final String selected = dlg.open();
		if (selected != null) {
			swcText.setText(selected);
		}
	}

	/**
	 * Selects the given name only if the combo's content provider currently lists it. Otherwise it
	 * selects "", which matches the blank entry added by includeBlank; a null name also falls back
	 * to blank.
	 */
	void selectConfigByName(final ComboViewer configsCombo, final String configName) {
		String toSelect = "";

		if (configName != null) {
			final Object[] elements = ((IStructuredContentProvider) configsCombo.getContentProvider()).getElements(configsCombo.getInput());
			if (Arrays.asList(elements).contains(configName)) {
				toSelect = configName;
			}
		}

		configsCombo.setSelection(new StructuredSelection(toSelect));
	}

	/**
	 * Returns "" when nothing is selected or the selection is not structured, so callers only need
	 * a blank check.
	 */
	private String getSelectedConfigName(final ComboViewer configsCombo) {
		String result = "";

		final IStructuredSelection sel = Reflector.tryCast(configsCombo.getSelection(), IStructuredSelection.class);
		if (sel != null && !sel.isEmpty()) {
			result = (String) sel.getFirstElement();
		}

		return result;
	}

	/**
	 * At least one control is required by the signature; the rest are optional.
	 */
	private void setEnabled(final boolean enabled, final Control first, final Control... rest) {
		first.setEnabled(enabled);
		for (final Control next : rest) {
			next.setEnabled(enabled);
		}
	}

	/**
	 * Validation checks run in order, and a later finding replaces an earlier status. For example,
	 * a warning for a missing destination folder is replaced by the overwrite warning if the
	 * output ANE file already exists.
	 */
	private void validatePage() {
		if (validating) {
			return;
		}

		this.validating = true;
		try {
			IStatus status = Status.OK_STATUS;

			final IStructuredSelection sel = (IStructuredSelection) projectCombo.getSelection();
			final IProject project = sel.isEmpty() ? null : (IProject) sel.getFirstElement();

			this.setEnabled(project != null, pathText, browsePathButton, airSDKText, browseAIRSDKButton, swcText, browseSWCButton);

			if (project == null) {
				status = BBTUIPlugin.status(IStatus.ERROR, "No project is selected.", null);
				this.setEnabled(false, deviceConfigCombo.getControl(), simulatorConfigCombo.getControl());
			} else {
				// A different project picked in the combo reloads every field from the descriptor
				// before the checks below read them.
				if (!project.equals(model.getProject())) {
					this.updateProjectSelection(project);
				}

				if (StringUtil.isBlank(baseNameText.getText())) {
					status = BBTUIPlugin.status(IStatus.ERROR, "The base filename is required.", null);
				} else {
					if (!updating) {
						model.setBaseName(baseNameText.getText());
					}

					IPath path = new Path(pathText.getText());
					if (!path.isEmpty()) {
						IResource existing = project.findMember(path);
						if (existing == null) {
							status = BBTUIPlugin.status(IStatus.WARNING, "The destination folder does not exist. It will be created.", null);
						} else if (existing.getType() == IResource.FILE) {
							status = BBTUIPlugin.status(IStatus.ERROR, "The export destination is not a folder.", null);
						}
					}

					path = model.getOutputANEPath();
					if (!path.isEmpty()) {
						final IResource existing = project.findMember(path);
						if (existing != null) {
							if (existing.getType() == IResource.FILE) {
								status = BBTUIPlugin.status(IStatus.WARNING, NLS.bind("The file \"{0}\" exists. It will be overwritten.", path), null);
							} else {
								status = BBTUIPlugin.status(IStatus.ERROR, NLS.bind("The path \"{0}\" exists but is not a file.", path), null);
							}
						}
					}
				}

				// Copies widget values into the descriptor only outside updateProjectSelection. A
				// blank configuration name becomes null, so "no configuration" has one form in the
				// model.
				if (!updating) {
					model.setContainerPath(pathText.getText());

					model.setAIRSDK(airSDKText.getText());
					model.setSWC(swcText.getText());

					String configName = getSelectedConfigName(deviceConfigCombo);
					model.setDeviceConfiguration(StringUtil.isBlank(configName) ? null : configName);

					configName = getSelectedConfigName(simulatorConfigCombo);
					model.setSimulatorConfiguration(StringUtil.isBlank(configName) ? null : configName);

					this.storeDefaults(model);
				}
			}

			// validate the export descriptor per se
			final IStatus validationStatus = model.validate();
			// Keeps whichever status is more severe. Eclipse orders severities OK 0, INFO 1,
			// WARNING 2, ERROR 4, so a WARNING from this page loses to an ERROR from the
			// descriptor.
			if (validationStatus.getSeverity() > status.getSeverity()) {
				status = validationStatus;
			}

			// ignore status on first page pass
			final boolean inputComplete = (model.getProject() != null && //
					(!StringUtil.isBlank(getSelectedConfigName(deviceConfigCombo)) || !StringUtil.isBlank(getSelectedConfigName(simulatorConfigCombo))) && //
					!airSDKText.getText().isEmpty() && !swcText.getText().isEmpty());

			// During the first pass an error caused by incomplete input is not shown as a message.
			// Input counts as complete with a project, at least one chosen configuration, and
			// non-empty SDK and SWC fields. Page completion below still follows the status.
			if (pageInited || status.getSeverity() < IStatus.ERROR || inputComplete) {
				if (status.isOK()) {
					this.setMessage(null, getMessageType());
				} else {
					this.setMessage(status.getMessage(), StatusUtil.toMessageProviderSeverity(status.getSeverity()));
				}
			} else if (validationStatus.getSeverity() > status.getSeverity()) {
				status = validationStatus;
			}

			// The page can finish with warnings or information but not with an error.
			this.setPageComplete(status.getSeverity() < IStatus.ERROR);
		} finally {
			this.validating = false;
		}

	}
}
