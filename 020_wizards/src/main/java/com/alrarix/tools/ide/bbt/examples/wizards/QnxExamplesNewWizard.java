/*
 * A workbench new-project wizard that creates example projects from the template named in its
 * configuration. setInitializationData builds the WizardConfiguration and a single
 * NewProjectDescriptor, and addPages hands both to the template page and the settings page, so all
 * three work on the same objects. On finish, the settings page's name is split on commas and each
 * project is created inside one WorkspaceModifyOperation run through the wizard container. After
 * that the workbench is updated (perspective, editor, cheat sheet) and the SDK setup wizard opens.
 * If creation fails, a dialog is shown instead, with a link to the SDK configuration when the
 * cause is an InvalidSDKException.
 */
package com.alrarix.tools.ide.bbt.examples.wizards;

import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.sdk.InvalidSDKException;
import com.alrarix.tools.bbt.ui.AbstractMessageDialogWithLink;
import com.alrarix.tools.bbt.ui.sdk.ISDKUIProviderRegistry;
import com.alrarix.tools.bbt.ui.setupwizard.SetupWizardUtil;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.ide.bbt.examples.Activator;
import com.alrarix.tools.ide.bbt.internal.core.mbs.NewProjectDescriptor;
import com.alrarix.tools.utils.BasicSettings;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.cheatsheets.OpenCheatSheetAction;
import org.eclipse.ui.ide.IDE;

/**
 * QNX Project Creation Wizard
 *
 */
public class QnxExamplesNewWizard extends Wizard implements INewWizard, IExecutableExtension
{
	private QnxExamplesNewWizardPage projectSettingsPage;
	private QnxExamplesProjectSelectionPage projectTemplatePage;
	private IStructuredSelection selection;

	/**
	 * Supplies the template, window title, final perspective and cheat sheet id; it is null until
	 * setInitializationData runs, so that call must come before addPages and init.
	 */
	private WizardConfiguration wizardConfiguration;

	/**
	 * Shared with both pages and reused for every project. createProject overwrites its name,
	 * location, build style and template before each run.
	 */
	private NewProjectDescriptor newProject;

	/** 
	 * Default constructor
	 */
	public QnxExamplesNewWizard()
	{
		// remember to declare this wizard to progress monitor
		setNeedsProgressMonitor(true);
	}

	/* (non-Javadoc)
	 * Method declared on IExecutableExtension.
	 */
	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException
	{
		wizardConfiguration = new WizardConfiguration(config);

		// initialize the project descriptor
		newProject = new NewProjectDescriptor(ResourcesPlugin.getWorkspace(), new BasicSettings("example-project"));
	}

	/**
	 * The dialog settings are scoped to a "new-example-wizard" section, which is where the
	 * settings page persists its makefile checkbox. The template page is added first, so it comes
	 * before the settings page.
	 */
	@Override
	public void addPages()
	{
		// Forcing use the examples part of the dialog settings
		setDialogSettings(DialogSettings.getOrCreateSection(Activator.getDefault().getDialogSettings(), "new-example-wizard"));

		projectTemplatePage = new QnxExamplesProjectSelectionPage(wizardConfiguration, newProject);
		addPage(projectTemplatePage);

		// Receives the selection stored by init, which the page uses for its working set group.
		projectSettingsPage = new QnxExamplesNewWizardPage(selection, wizardConfiguration, newProject);
		addPage(projectSettingsPage);
	}

	/**
	 * Returns false only on cancellation. Every error path returns true, so the wizard closes
	 * after its dialog, and the setup wizard opens only after a successful import.
	 */
	@Override
	public boolean performFinish()
	{
		try
		{
			String projectName = getProjectName();
			performProjectImport(projectName);
		}
		catch (InterruptedException e)
		{
			// user cancelled so nothing to do
			return false;
		}
		catch (InvocationTargetException e)
		{		
			// some error occurred
			Throwable realException = e.getTargetException();
			// For an invalid SDK, the dialog's link opens the configuration UI for the registered
			// BBTNativeSDK descriptor. That descriptor is looked up first so the anonymous handler
			// can capture it.
			if (realException instanceof InvalidSDKException)
			{
				/* Invalid BBT SDK. Pop up dialog to offer
				 * setup wizard invocation.
				 */
				final Shell theShell = getShell();
				final IBlackBerryTabletSDKDescriptor theSDK =
						IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(BBTNativeSDK.KIND, null);
				new AbstractMessageDialogWithLink(
						theShell,
						"Invalid BlackBerry Native SDK",
						realException.getMessage(), 1, "Configure SDK..."
				) {
					@Override
					protected void handleLink(SelectionEvent event) {
						ISDKUIProviderRegistry.INSTANCE.
							getProvider(theSDK).openSDKConfigurationUI(
									theShell, true);
					}
				}.open();

				// Finished
				return true;
			}

			// Any other wrapped failure is shown as a plain error dialog with the cause's message.
			MessageDialog.openError(getShell(), "Error", realException.getMessage());
			return true;
		}
		
		/* The import of the project is completed
		 * at this point. Now display the setup wizard.
		 */
		final IBlackBerryTabletSDKDescriptor sdk =
				IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(BBTNativeSDK.KIND, null);
		// Opens on the active window's shell, and only once the projects are created and the
		// workbench has been updated.
		SetupWizardUtil.openSetupWizard(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				sdk,
				false,
				false);
		
		return true;
	}

	/**
	 * For example, "a, b" is split into "a" and "b", each trimmed. updateWorkbench runs only when
	 * createProjects returns without throwing.
	 */
	public void performProjectImport(String projectNames) throws InvocationTargetException, InterruptedException
	{
		// create the projects
		String[] projects = projectNames.split(",");
		for (int i = 0; i < projects.length; i++)
		{
			projects[i] = projects[i].trim();
		}

		createProjects(projects);

		// do other stuff after project is imported
		updateWorkbench();
	}

	// create handler for the example projects
	public boolean createProjects(final String[] selected) throws InterruptedException, InvocationTargetException
	{
		// Wrapping the work in a WorkspaceModifyOperation lets the runnable context run all the
		// project creations as one workspace change.
		WorkspaceModifyOperation op = new WorkspaceModifyOperation()
		{
			@Override
			protected void execute(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
			{
				try
				{
					// There is one unit of work per project, and each createProject call gets a
					// one-unit SubProgressMonitor.
					monitor.beginTask("", selected.length); //$NON-NLS-1$
					// Cancellation is checked once, before the loop, and not between projects.
					if (monitor.isCanceled())
						throw new OperationCanceledException();
					for (int i = 0; i < selected.length; i++)
					{
						String projectName = selected[i];
						try
						{
							createProject(projectName, new SubProgressMonitor(monitor, 1));
						}
						catch (CoreException e)
						{
							// Wrapping the CoreException lets it reach performFinish as an
							// InvocationTargetException, whose target is what the error dialog
							// reports.
							throw new InvocationTargetException(e);
						}
					}
				}
				finally
				{
					// Runs even when a creation throws, so the monitor is always closed.
					monitor.done();
				}
			}
		};
		try
		{
			// fork=false runs the operation in the calling UI thread, and cancelable=true lets the
			// user stop it from the wizard's progress area.
			getRunnableContext().run(false, true, op);
		}
		catch (InterruptedException e)
		{
			throw e;
		}
		catch (InvocationTargetException e)
		{
			throw e;
		}

		// Failures arrive only as exceptions, so a normal return always yields true.
		return true;
	}

	protected IRunnableContext getRunnableContext()
	{
		return getContainer();
	}

	protected String getProjectName()
	{
		return projectSettingsPage.getProjectName();
	}

	/**
	 * Location and build style are read from the settings page for every call, so all projects in
	 * a comma-separated list share them. workspace.run then executes the descriptor as the
	 * workspace runnable with the given monitor.
	 */
	protected void createProject(String projectName, IProgressMonitor pmon) throws CoreException
	{
		// create the project
		newProject.setProjectName(projectName);
		newProject.setLocation(projectSettingsPage.getLocationPath());
		newProject.setBuildStyle(projectSettingsPage.getBuildStyle());
		newProject.setTemplate(wizardConfiguration.getTemplate());
		ResourcesPlugin.getWorkspace().run(newProject, pmon);
	}
	
	/**
	 * Opens the perspective defined in this wizard's configuration.
	 */
	private void switchPerspective()
	{
		// A null or empty id means the perspective is left unchanged.
		String id = this.wizardConfiguration.getFinalPerspective();
		if ((id == null) || (id.length() == 0))
			return;

		IPerspectiveRegistry reg = PlatformUI.getWorkbench().getPerspectiveRegistry();

		IPerspectiveDescriptor persDesc = reg.findPerspectiveWithId(id);
		if (persDesc == null)
		{
			// An unknown id is logged, and the current perspective stays.
			Activator.error("Unable to find perspective: " + id);
			return;
		}

		replaceCurrentPerspective(persDesc);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection sel)
	{
		this.selection = sel;
		// The title comes from wizardConfiguration, so setInitializationData must already have
		// run.
		setWindowTitle(wizardConfiguration.getName());
	}

	/**
	 * Does nothing when there is no active window or page.
	 */
	private static void replaceCurrentPerspective(IPerspectiveDescriptor persp)
	{
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null)
			return;
		IWorkbenchPage page = window.getActivePage();
		if (page == null)
			return;
		page.setPerspective(persp);
	}

	/**
	 * The perspective is switched first, so the editor opens in the page as it is after the
	 * switch.
	 */
	private void updateWorkbench()
	{
		// switch to the preferred perspective
		switchPerspective();

		// if available, open the project's file to open
		openEditor();

		// open the cheat sheet if one was specified
		openCheatSheet();
	}

	private void openCheatSheet()
	{
		try
		{
			final String cheatSheetId = wizardConfiguration.getOpenCheatsheet();
			// An empty id means no cheat sheet. Any exception in this block is logged and does not
			// affect the finished wizard.
			if (cheatSheetId.length() > 0)
			{
				IWorkbench workbench = PlatformUI.getWorkbench();
				IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
				IWorkbenchPage vPage = window.getActivePage();
				// Check if the cheat sheet view is already open.
				IViewPart view = vPage.findView("org.eclipse.ui.cheatsheets.views.CheatSheetView");
				// The cheat sheet is opened only when its view is not already in the page.
				// asyncExec defers the open until the UI thread finishes its current work.
				if (view == null)
				{
					Display.getDefault().asyncExec(new Runnable()
					{
						@Override
						public void run()
						{
							OpenCheatSheetAction open = new OpenCheatSheetAction(cheatSheetId);
							open.run();
						}
					});
				}
			}
		}
		catch (Exception e)
		{
			Activator.error(e);
		}
	}

	/**
	 * Tries to open the file the created project names for opening.
	 */
	private void openEditor()
	{
		try
		{
			// The file is read from the shared descriptor after the last project was created.
			IFile openFile = (newProject == null) ? null : newProject.getFileToOpen();
			if (openFile == null)
				return;

			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			// With no active window, no editor is opened.
			if (window != null)
				IDE.openEditor(window.getActivePage(), openFile);
		}
		catch (PartInitException e)
		{
			Activator.error(e);
		}
		catch (Exception e)
		{
			Activator.error(e);
		}
	}

}
