package com.alrarix.tools.ide.bbt.internal.ui.wizards;

import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildStyle;
import com.alrarix.tools.ide.bbt.internal.core.mbs.Language;
import com.alrarix.tools.ide.bbt.internal.core.mbs.NewProjectDescriptor;
import com.alrarix.tools.ide.bbt.internal.core.mbs.ProjectTemplate;
import com.alrarix.tools.ide.bbt.internal.core.mbs.ProjectTemplateRegistry;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * Chooses the template of the new project among those of the page's template categories (all
 * templates when none is set), and its language and build style; each choice goes to the project
 * descriptor at once. The page is complete when the template suits both the language and the
 * build style.
 */
public class ProjectBasicsWizardPage extends WizardPage {

	private final NewProjectDescriptor model;
	/**
	 * Read once by createControl, so setCategoryIDs must come before it; an empty list offers all
	 * templates.
	 */
	private List<String> categoryIDs = Collections.emptyList();
	private ListViewer templates;
	private Label description;
	private Button cpp;
	private Button makefile;

	public ProjectBasicsWizardPage(NewProjectDescriptor model) {
		super("basics"); //$NON-NLS-1$
		this.model = model;
		setTitle("Project Basics");
		setDescription("Choose the template, language and build style of the project.");
	}

	/** The ids of the template categories whose templates the page offers. */
	public void setCategoryIDs(List<String> categoryIDs) {
		this.categoryIDs = categoryIDs;
	}

	@Override
	public void createControl(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new GridLayout());
		new Label(panel, SWT.NONE).setText("Template:");
		templates = new ListViewer(panel, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		templates.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		templates.setContentProvider(ArrayContentProvider.getInstance());
		templates.setLabelProvider(LabelProvider.createTextProvider(element -> ((ProjectTemplate) element).getName()));
		templates.setInput(ProjectTemplateRegistry.INSTANCE.getTemplates(categoryIDs).toArray());
		description = new Label(panel, SWT.WRAP);
		description.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// The radios start from the descriptor's language and build style.
		cpp = choice(panel, "Language", Language.C.displayName(), Language.CPP.displayName(), model.getLanguage() == Language.CPP);
		makefile = choice(panel, "Build Style", BuildStyle.MANAGED.displayName(), BuildStyle.MAKEFILE.displayName(),
				model.getBuildStyle() == BuildStyle.MAKEFILE);
		// Added before the first template is selected, so that selection already reaches the
		// descriptor.
		templates.addSelectionChangedListener(event -> update());
		Object first = templates.getElementAt(0);
		if (first != null) {
			templates.setSelection(new StructuredSelection(first));
		}
		setControl(panel);
		// Also covers an empty template list, where no selection event fires and the page shows
		// "Select a template.".
		update();
	}

	/** Two radio buttons in a group; returns the second. */
	private Button choice(Composite parent, String title, String first, String second, boolean secondSelected) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		Button one = new Button(group, SWT.RADIO);
		one.setText(first);
		one.setSelection(!secondSelected);
		Button two = new Button(group, SWT.RADIO);
		two.setText(second);
		two.setSelection(secondSelected);
		// Only the second button listens: selecting either button of a two-button radio group
		// changes the second one's selection, and SWT notifies both buttons.
		two.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				update();
			}
		});
		return two;
	}

	private void update() {
		ProjectTemplate template = (ProjectTemplate) templates.getStructuredSelection().getFirstElement();
		Language language = cpp.getSelection() ? Language.CPP : Language.C;
		BuildStyle style = makefile.getSelection() ? BuildStyle.MAKEFILE : BuildStyle.MANAGED;
		// Language and build style reach the descriptor even when they don't suit the template;
		// the page is then incomplete.
		model.setLanguage(language);
		model.setBuildStyle(style);
		String error = null;
		// Only the first failing rule is shown: template, then language, then build style.
		if (template == null) {
			error = "Select a template.";
		} else if (!template.isCompatibleWith(language)) {
			error = NLS.bind("The template is not written in {0}.", language.displayName());
		} else if (!template.isCompatibleWith(style)) {
			error = NLS.bind("The template does not support a {0}.", style.displayName());
		}
		// A null selection leaves the descriptor's template as it was.
		if (template != null) {
			model.setTemplate(template);
			description.setText(String.valueOf(template.getDescription()));
		}
		setErrorMessage(error);
		setPageComplete(error == null);
	}
}
