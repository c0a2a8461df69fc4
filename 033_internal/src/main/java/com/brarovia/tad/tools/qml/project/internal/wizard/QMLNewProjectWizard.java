package com.brarovia.tad.tools.qml.project.internal.wizard;

import com.alrarix.tools.utils.BasicSettings;
import com.brarovia.tad.tools.qml.project.QMLProjectPlugin;
import com.brarovia.tad.tools.qml.project.internal.TemplateProvider;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

/**
 * Creates a QML application project from a template: a page for its name and location, then one
 * for its template. The templates come from the <code>location</code> elements of the wizard's
 * extension; finish has the project engine create the project, then opens its file to open.
 */
public class QMLNewProjectWizard extends Wizard implements INewWizard, IExecutableExtension {

	protected WizardNewProjectCreationPage mainPage;

	protected QMLProjectTemplatePage templatePage;

	protected final TemplateProvider provider = new TemplateProvider();

	private NewProjectDescriptor model;

	private IWorkbench workbench;

	private IStructuredSelection selection;

	private IConfigurationElement config;

	public QMLNewProjectWizard() {
		setWindowTitle("New QML Application Project"); //$NON-NLS-1$
		setNeedsProgressMonitor(true);
	}

	/**
	 * The template directory that a <code>location</code> element names: a URL, or a folder of the
	 * contributing plug-in; it ends with a separator.
	 */
	public static String convertToDirectory(IConfigurationElement location) throws Exception {
		String value = location.getValue().trim();
		// A value with no colon is a folder of the contributing plug-in. "templates/basic" from
		// plug-in x becomes "platform:/plugin/x/templates/basic/". Any value with a colon is taken
		// as a URL as it stands.
		if (!value.contains(":")) { //$NON-NLS-1$
			value = "platform:/plugin/" + location.getContributor().getName() + "/" + value; //$NON-NLS-1$ //$NON-NLS-2$
		}
		// A malformed URL or unknown protocol throws here.
		return new URL(value.endsWith("/") ? value : value + "/").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data)
			throws CoreException {
		this.config = config;
		// The provider reads the template locations from the same element.
		provider.setInitializationData(config, propertyName, data);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;
	}

	/** The description of the project to create. */
	public NewProjectDescriptor getModel() {
		if (model == null) {
			// Created on first use, which is addPages, so the initial project name comes from
			// these settings.
			model = new NewProjectDescriptor(ResourcesPlugin.getWorkspace(), new BasicSettings("empty-project")); //$NON-NLS-1$
		}
		return model;
	}

	public IStructuredSelection getSelection() {
		return selection;
	}

	@Override
	public void addPages() {
		mainPage = new WizardNewProjectCreationPage("main"); //$NON-NLS-1$
		mainPage.setTitle("QML Application Project"); //$NON-NLS-1$
		mainPage.setDescription("Creates a C++ project with a QML user interface."); //$NON-NLS-1$
		mainPage.setInitialProjectName(getModel().getName());
		templatePage = new QMLProjectTemplatePage(provider);
		addPage(mainPage);
		addPage(templatePage);
	}

	@Override
	public boolean performFinish() {
		final NewProjectDescriptor descriptor = getModel();
		descriptor.setName(mainPage.getProjectName());
		// A null location means the workspace's default location.
		descriptor.setLocation(mainPage.useDefaults() ? null : mainPage.getLocationPath());
		// Finish is enabled only when every page is complete, and the template page completes only
		// with a selection.
		descriptor.setTemplate(templatePage.getSelection());
		try {
			// Runs in the UI thread and can be cancelled. Exceptions from execute arrive as
			// InvocationTargetException, and a cancel arrives as InterruptedException.
			getContainer().run(false, true, new WorkspaceModifyOperation() {
				@Override
				protected void execute(IProgressMonitor monitor) throws CoreException {
					try {
						descriptor.createProject(monitor);
					} catch (CoreException | RuntimeException e) {
						// Any CoreException or RuntimeException reverts the descriptor before it
						// propagates, including the OperationCanceledException of a cancel. An
						// Error does not revert.
						descriptor.revert();
						throw e;
					}
				}
			});
		} catch (InvocationTargetException e) {
			// A CoreException's status is shown as it is. Any other cause is logged first by
			// QMLProjectPlugin.error.
			IStatus status = e.getCause() instanceof CoreException ? ((CoreException) e.getCause()).getStatus()
					: QMLProjectPlugin.error(String.valueOf(e.getCause()), e.getCause()).getStatus();
			ErrorDialog.openError(getShell(), getWindowTitle(), "The project could not be created.", status); //$NON-NLS-1$
			return false;
		} catch (InterruptedException e) {
			// Returning false keeps the wizard open.
			return false;
		}
		// May be null; only the editor step below depends on it.
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		workbench.getWorkingSetManager().addToWorkingSets(descriptor.getProject(), mainPage.getSelectedWorkingSets());
		// Switches the perspective as the wizard's extension element configures it.
		BasicNewProjectResourceWizard.updatePerspective(config);
		BasicNewResourceWizard.selectAndReveal(descriptor.getProject(), window);
		IFile file = descriptor.getFileToOpen();
		if (file != null && window != null && window.getActivePage() != null) {
			try {
				IDE.openEditor(window.getActivePage(), file);
			} catch (PartInitException e) {
				// The project already exists, so a file that fails to open still finishes the
				// wizard.
				ErrorDialog.openError(getShell(), getWindowTitle(), null, e.getStatus());
			}
		}
		return true;
	}
}
