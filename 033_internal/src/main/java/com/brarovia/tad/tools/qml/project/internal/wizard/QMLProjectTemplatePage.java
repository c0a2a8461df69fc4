package com.brarovia.tad.tools.qml.project.internal.wizard;

import com.brarovia.tad.tools.qml.project.internal.IProjectTemplate;
import com.brarovia.tad.tools.qml.project.internal.TemplateProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/** Lists the templates of a provider, with the description of the selected one. */
public class QMLProjectTemplatePage extends WizardPage {

	private final TemplateProvider provider;

	private TableViewer viewer;

	public QMLProjectTemplatePage(TemplateProvider provider) {
		super("template"); //$NON-NLS-1$
		this.provider = provider;
		setTitle("Project Template"); //$NON-NLS-1$
		setDescription("Select the template of the new project."); //$NON-NLS-1$
		// Stays incomplete until a template is selected, which keeps finish disabled.
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new GridLayout());
		// Images made here are disposed with the panel.
		LocalResourceManager images = new LocalResourceManager(JFaceResources.getResources(), panel);
		viewer = new TableViewer(panel, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((IProjectTemplate) element).getName();
			}

			@Override
			public Image getImage(Object element) {
				ImageDescriptor icon = ((IProjectTemplate) element).getImageDescriptor();
				return icon == null ? null : images.create(icon);
			}
		});
		Label description = new Label(panel, SWT.WRAP);
		description.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Added before the input and the first selection, so the first template already shows its
		// description and completes the page.
		viewer.addSelectionChangedListener(event -> {
			IProjectTemplate template = getSelection();
			description.setText(template == null || template.getDescription() == null ? "" : template.getDescription()); //$NON-NLS-1$
			panel.layout();
			setPageComplete(template != null);
		});
		viewer.setInput(provider.getTemplates());
		// Null when the provider has no templates, and then the page never completes.
		Object first = viewer.getElementAt(0);
		if (first != null) {
			viewer.setSelection(new StructuredSelection(first));
		}
		setControl(panel);
	}

	/** The selected template, or <code>null</code>. */
	public IProjectTemplate getSelection() {
		// Null before the control is created and when nothing is selected.
		return viewer == null ? null : (IProjectTemplate) viewer.getStructuredSelection().getFirstElement();
	}
}
