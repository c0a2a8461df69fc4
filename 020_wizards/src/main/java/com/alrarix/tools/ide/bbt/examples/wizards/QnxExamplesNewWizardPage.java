/*
 * A project-creation page whose name comes from the selected template and cannot be edited,
 * extended with a build-options group and a working set group. It registers itself as a template
 * listener, and on each change init reapplies the template's title, description and name, and
 * dialogChanged revalidates. The makefile checkbox sets buildStyle and is saved in dialog
 * settings, while the configuration combo writes the initial active configuration name straight
 * into the shared descriptor. The wizard reads the project name, location and build style from
 * this page when it creates projects.
 */
package com.alrarix.tools.ide.bbt.examples.wizards;

import com.alrarix.tools.ide.bbt.examples.Activator;
import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildStyle;
import com.alrarix.tools.ide.bbt.internal.core.mbs.NewProjectDescriptor;
import com.alrarix.tools.ide.bbt.internal.core.mbs.ProjectTemplate;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * The "New" wizard page allows setting the location for the new project as well
 * as its build options. The project name comes from the selected template.
 */
public class QnxExamplesNewWizardPage extends WizardNewProjectCreationPage implements IProjectTemplateSelectionListener
{
	// Initial selection for the working set group
	private IStructuredSelection initialSelection;

	private Button createMakefileProjectCheckbox;
	/**
	 * Stays MANAGED until updateTemplate reads the checkbox.
	 */
	private BuildStyle buildStyle = BuildStyle.MANAGED;
	/**
	 * getProjectName returns this field, set from the template, not the text in the name field.
	 */
	private String projectName;
	private WizardConfiguration wizardConfiguration;
	private NewProjectDescriptor newProject;

	/**
	 * Located by findProjectNameField. It is null before createControl, or if no matching Text is
	 * found.
	 */
	private Text projectNameField;
	
	private Combo activeBuildConfigCombo;

	/**
	 * Constructor for QnxExamplesNewWizardPage.
	 *
	 * @param selection the current selection used for the working set group.
	 * @param wizardConfiguration
	 * @param newProject the descriptor of the project to create
	 */
	public QnxExamplesNewWizardPage(IStructuredSelection selection, WizardConfiguration wizardConfiguration, NewProjectDescriptor newProject)
	{
		super("wizardPage");
		this.wizardConfiguration = wizardConfiguration;
		this.initialSelection = selection;
		this.newProject = newProject;
		// Registers in the constructor, so template changes arrive even before the controls exist;
		// init copes with a null name field.
		wizardConfiguration.addListener(this);
	}

	protected IStructuredSelection getInitialSelection()
	{
		return initialSelection;
	}

	/**
	 * setInitialProjectName must run before super.createControl, so that the name field is created
	 * holding the template's name. That is the text findProjectNameField searches for.
	 */
	void init()
	{
		ProjectTemplate template = wizardConfiguration.getTemplate();

		// override the title, description
		setTitle(template.getName());
		setDescription(template.getDescription());

		// set the default project name
		setProjectName(template.getProjectName());
		setInitialProjectName(getProjectName());
		// On later template changes, the already-built field is updated directly.
		if (projectNameField != null)
		{
			projectNameField.setText(getProjectName());
		}
	}

	@Override
	public void createControl(Composite parent)
	{
		init();
		super.createControl(parent);
		Composite composite = (Composite) getControl();

		// The field is disabled, so the name can only come from the template.
		projectNameField = findProjectNameField(composite);
		if (projectNameField != null)
		{
			projectNameField.setEnabled(false);
		}

		String[] workingSetTypes = { "org.eclipse.cdt.ui.CElementWorkingSetPage", "org.eclipse.ui.resourceWorkingSetPage" };
		createBuildOptionsGroup(composite);
		createWorkingSetGroup(composite, getInitialSelection(), workingSetTypes);

		// Order matters here. The checkbox must exist before it is restored, updateTemplate then
		// derives buildStyle from it, and dialogChanged sets the initial page completeness.
		loadFromDialogSettings();
		updateTemplate();
		dialogChanged();
	}

	private void createBuildOptionsGroup(Composite parent)
	{
		Group buildOptionGroup = new Group(parent, SWT.NONE);
		buildOptionGroup.setFont(parent.getFont());
		buildOptionGroup.setText("Build Options");
		buildOptionGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		buildOptionGroup.setLayout(new GridLayout(2, false));

		final int numColumn = 2;

		createMakefileProjectCheckbox = new Button(buildOptionGroup, SWT.CHECK);
		createMakefileProjectCheckbox.setText("Create a makefile-based project");
		createMakefileProjectCheckbox.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// A toggle recomputes the build style, saves it, and refills the configuration
				// combo.
				updateTemplate();
				updateActiveBuildConfig();
			}
		});
		GridData makefileProjectData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		makefileProjectData.horizontalSpan = numColumn;
		createMakefileProjectCheckbox.setLayoutData(makefileProjectData);
		
		Label activeBuildConfigLabel = new Label(buildOptionGroup, SWT.NONE);
		activeBuildConfigLabel.setText("Active configuration:");
		
		activeBuildConfigCombo = new Combo(buildOptionGroup, SWT.READ_ONLY | SWT.BORDER);
		GridData comboData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		comboData.horizontalSpan = numColumn - 1;
		comboData.horizontalIndent = 0;
		activeBuildConfigCombo.setLayoutData(comboData);
		// The combo is filled before the listener below is attached, so this initial fill cannot
		// reach it.
		updateActiveBuildConfig();
		activeBuildConfigCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Each change is written into the shared descriptor that the wizard later runs.
				newProject.setInitialActiveConfigurationName(activeBuildConfigCombo.getText());
			}
		});
	}
	
	/**
	 * Retrieves the names of build configurations for the current selections of templates.
	 * @return Ordered array with the names that can be used in the combo selection.
	 */
	private String[] getActiveBuildConfigNames() {
		// The list is empty, and so is the combo, unless the descriptor has a template with an
		// artifact type.
		final List<String> result = new ArrayList<String>();
		if (newProject.getTemplate() != null &&
			newProject.getTemplate().getArtifactType() != null) {
			result.addAll(NewProjectDescriptor.getCommonBuildConfigurationNames());
		}
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * @return Current selection in the active config combo box.
	 */
	private int getActiveBuildConfigSelectionIndex() {
		// Returns the position of the descriptor's current name in the list, for example 1 for a
		// list of X and Y with Y active. It falls back to 0 when there is no match.
		final String[] buildConfigs = getActiveBuildConfigNames();
		final String activeBuildConfigName = newProject.getInitialActiveConfigurationName();
		for (int i = 0; i < buildConfigs.length; i++) {
			if (activeBuildConfigName.equals(buildConfigs[i])) return i;
		}
		return 0;
	}
	
	/**
	 * Updates the options presented in the combo box for selection of the initial active
	 * build configuration.
	 */
	private void updateActiveBuildConfig() {
		// setItems replaces all entries before the selection is reapplied.
		activeBuildConfigCombo.setItems(getActiveBuildConfigNames());
		activeBuildConfigCombo.select(getActiveBuildConfigSelectionIndex());
	}

	/**
	 * Searches depth-first for the first Text whose content equals the current project name,
	 * stopping as soon as any branch returns a match.
	 */
	private Text findProjectNameField(Composite parent)
	{
		Text result = null;
		for (Control next : parent.getChildren())
		{
			if ((next instanceof Text) && (getProjectName().equals(((Text) next).getText())))
			{
				result = (Text) next;
			}
			else if (next instanceof Composite)
			{
				result = findProjectNameField((Composite) next);
			}
			if (result != null)
				break;
		}
		return result;
	}

	/**
	 * Validates the project name.
	 */
	void dialogChanged()
	{
		// Checks run in order (empty, invalid segment, existing project), and the first failure
		// sets its message key and stops.
		String name = getProjectName();

		if (name.length() == 0)
		{
			validatorError("error.emptyProjectName");
			return;
		}

		// isValidSegment tests the name as a single path segment, so a name such as "a/b" is
		// rejected.
		IPath nameP = new Path("/");
		if (!nameP.isValidSegment(name))
		{
			validatorError("error.invalidProjectName");
			return;
		}

		// ensure that the project does not already exist
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// getProject always returns a handle; exists() is what checks the workspace.
		IProject project = root.getProject(name);
		if (project.exists())
		{
			validatorError("error.alreadyExistsProjectName");
			return;
		}

		// ok
		updateStatus(null);
	}

	private void validatorError(String id)
	{
		// The message text is looked up by key through Activator.getMessage.
		String message = Activator.getMessage(id);
		updateStatus(message);
	}

	private void updateStatus(String message)
	{
		// A null message clears the error and marks the page complete; any message marks it
		// incomplete.
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	public BuildStyle getBuildStyle()
	{
		return buildStyle;
	}

	private void loadFromDialogSettings()
	{
		IDialogSettings settings = getDialogSettings();
		if (settings == null)
			return;

		// An absent key reads as false, which leaves the checkbox unchecked.
		createMakefileProjectCheckbox.setSelection(settings.getBoolean("makefile-build"));
	}

	private void saveToDialogSettings()
	{
		IDialogSettings settings = getDialogSettings();
		if (settings == null)
			return;
		settings.put("makefile-build", createMakefileProjectCheckbox.getSelection());
	}

	private void updateTemplate()
	{
		// Despite its name, this only derives the build style from the checkbox and persists that
		// choice.
		buildStyle = createMakefileProjectCheckbox.getSelection() ? BuildStyle.MAKEFILE : BuildStyle.MANAGED;
		saveToDialogSettings();
	}

	public String getProjectName()
	{
		return projectName;
	}

	/**
	 * Stores the name only; the text field is not updated here.
	 */
	public void setProjectName(String projectName)
	{
		this.projectName = projectName;
	}

	/**
	 * Called through WizardConfiguration's listener list. It reapplies the template data and then
	 * revalidates the page.
	 */
	@Override
	public void projectTemplateSelectionChanged()
	{
		init();
		dialogChanged();
	}
}
