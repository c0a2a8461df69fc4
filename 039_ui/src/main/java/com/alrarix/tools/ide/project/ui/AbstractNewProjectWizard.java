package com.alrarix.tools.ide.project.ui;

import com.alrarix.tools.ide.project.ui.model.IProjectGenerator;
import com.alrarix.tools.ide.project.ui.model.IProjectTemplate;
import com.alrarix.tools.ide.project.ui.model.IProjectTemplateProvider;
import com.alrarix.tools.ide.project.ui.model.IProjectType;
import com.alrarix.tools.ide.project.ui.model.IProjectWizardPanel;
import com.alrarix.tools.ide.project.ui.model.NewProject;
import com.alrarix.tools.model.AnnotationModel;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WorkingSetGroup;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

/**
 * A new-project wizard driven by the project types registered for its id (see
 * {@link ProjectType}). The first page chooses the type, and its template when the type has
 * templates; choosing them starts a new model that the type's generators fill with defaults. The
 * second page names the project, shows the type's panels and the working sets of the types the
 * model supports. Finish creates and opens the project, has each generator create its contents,
 * adds it to the working sets, starts the model's post-creation jobs and opens its file to open.
 */
public abstract class AbstractNewProjectWizard extends Wizard implements INewWizard {

	/**
	 * Selects the registered project types whose wizard attribute equals this id.
	 */
	private final String wizardId;
	private IWorkbench workbench;
	private IStructuredSelection selection;
	/**
	 * Null until the type page first becomes complete. Every complete selection replaces it with a
	 * fresh model.
	 */
	private AnnotationModel model;
	/**
	 * Always the generators created for the current model.
	 */
	private List<IProjectGenerator> generators = Collections.emptyList();
	private ProjectPage projectPage;

	protected AbstractNewProjectWizard(String wizardId, String title) {
		this.wizardId = wizardId;
		setWindowTitle(title);
		// Lets performFinish run the creation with a progress monitor.
		setNeedsProgressMonitor(true);
	}

	/** The icon of the types that have none of their own. */
	protected abstract ImageDescriptor getDefaultIcon();

	/** A control shown above the list of project types, or <code>null</code>. */
	protected Control createProjectTypeSelectionPageHeader(Composite parent) {
		return null;
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;
	}

	@Override
	public void addPages() {
		addPage(new TypePage());
		addPage(projectPage = new ProjectPage());
	}

	/**
	 * Starts over on each complete choice: the old model and generators are dropped, and the new
	 * generators fill in defaults in registry order.
	 */
	private void select(ProjectType type, IProjectTemplate template) {
		model = new AnnotationModel();
		model.set(NewProject.PROJECT_TYPE, type);
		model.set(NewProject.PROJECT_TEMPLATE, template);
		generators = type.createGenerators();
		for (IProjectGenerator next : generators) {
			next.assignDefaults(model);
		}
	}

	@Override
	public boolean canFinish() {
		// Finishing is possible only from the project page. This ensures its panels were built for
		// the current model before applyTo runs.
		return model != null && getContainer().getCurrentPage() == projectPage && projectPage.isPageComplete();
	}

	@Override
	public boolean performFinish() {
		// The panels' values and the trimmed name must reach the model before the project name is
		// read.
		projectPage.applyTo(model);
		final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(model.get(NewProject.PROJECT_NAME));
		try {
			// Runs in the UI thread and can be cancelled. The ticks are 2 + generators.size():
			// with 3 generators there are 5 ticks, one each for create, open and every generator.
			getContainer().run(false, true, new WorkspaceModifyOperation() {
				@Override
				protected void execute(org.eclipse.core.runtime.IProgressMonitor monitor) throws CoreException {
					SubMonitor progress = SubMonitor.convert(monitor, "Creating project " + project.getName(), 2 + generators.size()); //$NON-NLS-1$
					project.create(progress.split(1));
					project.open(progress.split(1));
					for (IProjectGenerator next : generators) {
						next.createProjectContents(project, model, progress.split(1));
					}
				}
			});
		} catch (InvocationTargetException e) {
			// A cause that is not a CoreException is wrapped in an error status carrying its text.
			IStatus status = (e.getCause() instanceof CoreException) ? ((CoreException) e.getCause()).getStatus()
					: new org.eclipse.core.runtime.Status(IStatus.ERROR, "com.alrarix.tools.ide.ui", String.valueOf(e.getCause()), e.getCause()); //$NON-NLS-1$
			ErrorDialog.openError(getShell(), getWindowTitle(), "The project could not be created.", status); //$NON-NLS-1$
			// Returning false keeps the wizard open.
			return false;
		} catch (InterruptedException e) {
			return false;
		}
		// The window may be null; it is checked before an editor is opened.
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		workbench.getWorkingSetManager().addToWorkingSets(project, projectPage.workingSets.getSelectedWorkingSets());
		// Jobs are scheduled only after the project was created and added to its working sets.
		List<Job> jobs = model.get(NewProject.POST_CREATION_JOBS);
		if (jobs != null) {
			for (Job next : jobs) {
				next.schedule();
			}
		}
		BasicNewResourceWizard.selectAndReveal(project, window);
		IFile file = model.get(NewProject.FILE_TO_OPEN);
		if (file != null && window != null && window.getActivePage() != null) {
			try {
				IDE.openEditor(window.getActivePage(), file);
			} catch (PartInitException e) {
				// Finish still succeeds, because the project already exists.
				ErrorDialog.openError(getShell(), getWindowTitle(), null, e.getStatus());
			}
		}
		return true;
	}

	/** Chooses the project type and its template. */
	private class TypePage extends WizardPage {
		/**
		 * Read once, when the page is created.
		 */
		private final List<ProjectType> types = ProjectType.forWizard(wizardId);
		private TreeViewer typeViewer;
		private ListViewer templateViewer;
		private Label description;
		private ProjectType type;
		private IProjectTemplateProvider templates;

		TypePage() {
			super("projectType"); //$NON-NLS-1$
			setTitle("Project Type"); //$NON-NLS-1$
			setDescription("Select the type of project to create."); //$NON-NLS-1$
			setPageComplete(false);
		}

		@Override
		public void createControl(Composite parent) {
			Composite panel = new Composite(parent, SWT.NONE);
			panel.setLayout(new GridLayout());
			Control header = createProjectTypeSelectionPageHeader(panel);
			if (header != null) {
				header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			}
			// Images made for the tree are disposed together with the panel.
			LocalResourceManager images = new LocalResourceManager(JFaceResources.getResources(), panel);
			// Categories are merged by name, in order of first appearance. Types whose category
			// has the same name share one node, even when they carry different ICategory
			// instances.
			Map<IProjectType.ICategory, List<ProjectType>> byCategory = new LinkedHashMap<IProjectType.ICategory, List<ProjectType>>();
			for (ProjectType next : types) {
				byCategory.computeIfAbsent(findCategory(byCategory, next), key -> new ArrayList<ProjectType>()).add(next);
			}
			typeViewer = new TreeViewer(panel, SWT.BORDER | SWT.SINGLE);
			typeViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			typeViewer.setContentProvider(new ITreeContentProvider() {
				@Override
				public Object[] getElements(Object input) {
					return byCategory.keySet().toArray();
				}

				@Override
				public Object[] getChildren(Object parent) {
					// Each category shown is a key of byCategory, so the lookup finds its list.
					return (parent instanceof IProjectType.ICategory) ? byCategory.get(parent).toArray() : new Object[0];
				}

				@Override
				public Object getParent(Object element) {
					return (element instanceof ProjectType) ? ((ProjectType) element).getCategory() : null;
				}

				@Override
				public boolean hasChildren(Object element) {
					return element instanceof IProjectType.ICategory;
				}
			});
			typeViewer.setLabelProvider(new LabelProvider() {
				@Override
				public String getText(Object element) {
					return (element instanceof ProjectType) ? ((ProjectType) element).getName()
							: ((IProjectType.ICategory) element).getName();
				}

				@Override
				public Image getImage(Object element) {
					ImageDescriptor icon = (element instanceof ProjectType) ? ((ProjectType) element).getIcon() : null;
					// Only types fall back to the default icon; categories get no image.
					if (icon == null && element instanceof ProjectType) {
						icon = getDefaultIcon();
					}
					return (icon == null) ? null : images.create(icon);
				}
			});
			// The tree's roots come from byCategory; the input only starts the viewer.
			typeViewer.setInput(types);
			typeViewer.expandAll();
			// templateViewer and description are assigned further down in this method. The
			// listener runs only on selection, after they exist.
			typeViewer.addSelectionChangedListener(event -> {
				Object selected = typeViewer.getStructuredSelection().getFirstElement();
				type = (selected instanceof ProjectType) ? (ProjectType) selected : null;
				// A new template provider is created on each selection.
				templates = (type == null) ? null : type.createTemplateProvider();
				templateViewer.setInput((templates == null) ? new Object[0] : templates.getTemplates());
				// A type without a template provider can complete without a template.
				templateViewer.getControl().setEnabled(templates != null);
				description.setText((type == null) ? "" : type.getDescription()); //$NON-NLS-1$
				update();
			});
			new Label(panel, SWT.NONE).setText("Templates:"); //$NON-NLS-1$
			templateViewer = new ListViewer(panel, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
			templateViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			templateViewer.setContentProvider(ArrayContentProvider.getInstance());
			templateViewer.setLabelProvider(LabelProvider.createTextProvider(element -> ((IProjectTemplate) element).getName()));
			templateViewer.addSelectionChangedListener(event -> {
				// The template's description replaces the type's.
				IProjectTemplate template = (IProjectTemplate) templateViewer.getStructuredSelection().getFirstElement();
				if (template != null) {
					description.setText(template.getDescription());
				}
				update();
			});
			description = new Label(panel, SWT.WRAP);
			description.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			setControl(panel);
		}

		private IProjectType.ICategory findCategory(Map<IProjectType.ICategory, List<ProjectType>> byCategory, ProjectType type) {
			for (IProjectType.ICategory next : byCategory.keySet()) {
				if (next.getName().equals(type.getCategory().getName())) {
					return next;
				}
			}
			return type.getCategory();
		}

		private void update() {
			IProjectTemplate template = (IProjectTemplate) templateViewer.getStructuredSelection().getFirstElement();
			// Complete means a type is chosen, and also a template when the type offers templates.
			// Each complete update builds a new model, dropping earlier defaults.
			boolean complete = type != null && (templates == null || template != null);
			if (complete) {
				select(type, template);
			}
			setPageComplete(complete);
		}
	}

	/** Names the project and shows the type's panels and working sets. */
	private class ProjectPage extends WizardPage implements IProjectWizardPanel.IWizardFeedback {
		private Composite panel;
		private Text name;
		private Composite typeArea;
		private WorkingSetGroup workingSets;
		/**
		 * The model whose panels are shown, compared by identity with the wizard's model.
		 */
		private AnnotationModel shown;
		private List<IProjectWizardPanel> panels = Collections.emptyList();
		/**
		 * The name the previous model proposed. The field follows a new default only while the
		 * user has left that name unchanged.
		 */
		private String defaultName;

		ProjectPage() {
			super("project"); //$NON-NLS-1$
			setTitle("Project"); //$NON-NLS-1$
			setDescription("Enter the name of the project."); //$NON-NLS-1$
			setPageComplete(false);
		}

		@Override
		public void createControl(Composite parent) {
			panel = new Composite(parent, SWT.NONE);
			panel.setLayout(new GridLayout(2, false));
			new Label(panel, SWT.NONE).setText("Project name:"); //$NON-NLS-1$
			name = new Text(panel, SWT.BORDER | SWT.SINGLE);
			name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			name.addModifyListener(event -> validate());
			setControl(panel);
		}

		@Override
		public void setVisible(boolean visible) {
			// Panels are rebuilt only after a new selection, so going back and forth keeps what
			// was entered.
			if (visible && shown != model) {
				showModel();
			}
			super.setVisible(visible);
		}

		/** Builds the panels and working sets of the model's type and fills them from the model. */
		private void showModel() {
			shown = model;
			// The old panels release their controls before the area holding them is disposed.
			for (IProjectWizardPanel next : panels) {
				next.disposeControl();
			}
			if (typeArea != null) {
				typeArea.dispose();
			}
			typeArea = new Composite(panel, SWT.NONE);
			typeArea.setLayout(new GridLayout());
			typeArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
			// Only select() sets the type, always to a ProjectType.
			panels = ((ProjectType) model.get(NewProject.PROJECT_TYPE)).createPanels();
			for (IProjectWizardPanel next : panels) {
				next.createControl(typeArea, this);
				next.getControl().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
				next.initFrom(model);
			}
			List<String> types = model.get(NewProject.SUPPORTED_WORKING_SET_TYPES);
			// With no supported types, the group offers no working sets.
			workingSets = new WorkingSetGroup(typeArea, selection, (types == null) ? new String[0] : types.toArray(new String[0]));
			String initial = model.get(NewProject.PROJECT_NAME);
			// With the default "app1" still in the field, a new default "lib1" replaces it. A
			// typed name such as "mine" is kept.
			if (initial != null && (name.getText().isEmpty() || name.getText().equals(defaultName))) {
				name.setText(initial);
			}
			defaultName = initial;
			panel.layout(true, true);
			validate();
		}

		private void validate() {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			String text = name.getText().trim();
			IStatus status = workspace.validateName(text, IResource.PROJECT);
			String error = null;
			if (text.isEmpty()) {
				error = "Enter a project name."; //$NON-NLS-1$
			} else if (!status.isOK()) {
				error = status.getMessage();
			} else if (workspace.getRoot().getProject(text).exists()) {
				error = "A project with this name already exists."; //$NON-NLS-1$
			}
			// Cleared before the panels validate. The name's error, set afterwards, replaces any
			// message the panels left. The page completes only with no message at all.
			setErrorMessage(null);
			for (IProjectWizardPanel next : panels) {
				next.validate(this);
			}
			if (error != null) {
				setErrorMessage(error);
			}
			setPageComplete(getErrorMessage() == null);
		}

		void applyTo(AnnotationModel model) {
			// Trimmed, like the name that validate() checked.
			model.set(NewProject.PROJECT_NAME, name.getText().trim());
			for (IProjectWizardPanel next : panels) {
				next.applyTo(model);
			}
		}
	}
}
