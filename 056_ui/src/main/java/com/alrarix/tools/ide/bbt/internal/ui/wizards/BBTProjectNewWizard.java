package com.alrarix.tools.ide.bbt.internal.ui.wizards;

import com.alrarix.tools.ide.bbt.internal.core.mbs.NewProjectDescriptor;
import com.alrarix.tools.ide.bbt.internal.ui.BBTUIPlugin;
import com.alrarix.tools.utils.BasicSettings;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

/**
 * Creates a C/C++ project for the device and the simulator: the main page names the project and
 * its location, the basics page chooses the template, language and build style; finish has the
 * project descriptor create the project, then shows it and opens the template's file to open.
 * Subclasses change the pages.
 */
public class BBTProjectNewWizard extends Wizard implements INewWizard {

	/**
	 * Created with the wizard, so the basics page writes its choices into the same descriptor that
	 * finish runs.
	 */
	private final NewProjectDescriptor model = new NewProjectDescriptor(ResourcesPlugin.getWorkspace(),
			new BasicSettings("new-project")); //$NON-NLS-1$
	private WizardNewProjectCreationPage mainPage;
	private IWorkbench workbench;

	public BBTProjectNewWizard() {
		setWindowTitle("New C/C++ Project");
		setNeedsProgressMonitor(true);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
	}

	@Override
	public void addPages() {
		mainPage = createMainPage();
		addPage(mainPage);
		addPage(createBasicsPage(model, getContainer()));
	}

	protected WizardNewProjectCreationPage createMainPage() {
		WizardNewProjectCreationPage page = new WizardNewProjectCreationPage("main"); //$NON-NLS-1$
		page.setTitle("C/C++ Project");
		page.setDescription("Create a new C/C++ project targeting the device and the simulator.");
		return page;
	}

	/** The page choosing the template, language and build style of the project that model describes. */
	protected ProjectBasicsWizardPage createBasicsPage(NewProjectDescriptor model, IWizardContainer container) {
		return new ProjectBasicsWizardPage(model);
	}

	@Override
	public boolean performFinish() {
		model.setProjectName(mainPage.getProjectName());
		// A null location keeps the project in the default location.
		model.setLocation(mainPage.useDefaults() ? null : mainPage.getLocationPath());
		try {
			// Runs in the UI thread and can be canceled; the WorkspaceModifyOperation runs the
			// project's changes as one workspace operation.
			getContainer().run(false, true, new WorkspaceModifyOperation() {
				@Override
				protected void execute(IProgressMonitor monitor) throws CoreException {
					model.run(monitor);
				}
			});
		} catch (InvocationTargetException e) {
			// The cause is the CoreException from model.run; status() keeps its status as the
			// child the dialog shows.
			IStatus status = BBTUIPlugin.status(IStatus.ERROR, "The project could not be created.", e.getCause());
			BBTUIPlugin.log(status);
			ErrorDialog.openError(getShell(), getWindowTitle(), null, status);
			// False keeps the wizard open.
			return false;
		} catch (InterruptedException e) {
			// Canceled: the wizard stays open and nothing is reported.
			return false;
		}
		// workbench is null when init was not called; the project is then revealed without a
		// window and no file is opened.
		IWorkbenchWindow window = workbench == null ? null : workbench.getActiveWorkbenchWindow();
		BasicNewResourceWizard.selectAndReveal(model.getProject(), window);
		IFile file = model.getFileToOpen();
		if (file != null && window != null && window.getActivePage() != null) {
			try {
				IDE.openEditor(window.getActivePage(), file);
			} catch (PartInitException e) {
				// An editor that fails to open is only logged; the project exists, so finish still
				// succeeds.
				BBTUIPlugin.log(e.getStatus());
			}
		}
		return true;
	}
}
