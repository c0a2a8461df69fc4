/*
 * Example-project wizard that shows the template page before the project-name page and fills in
 * the project name from the chosen template. The name page finds its own text field by searching
 * its widget tree for the Text that holds the initial name from the wizard model. getNextPage
 * writes the selected template's name into that field when the wizard leaves the template page,
 * and ProjectValidator checks the name after the standard page validation.
 */
package com.brarovia.tad.tools.qml.project.internal.wizard;

import com.brarovia.tad.tools.qml.project.internal.IProjectTemplate;
import com.brarovia.tad.tools.qml.project.internal.ProjectValidator;

import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class CascadesNewExampleWizard extends QMLNewProjectWizard {

    private Text projectNameField;
    /**
     * Initial name from the model, which is also the text that findProjectNameField matches, so it
     * must be set before that search runs.
     */
    private String temporaryProjectName;

    @Override
    public void addPages() {
        this.mainPage = createMainPage();
        this.mainPage.setTitle("BlackBerry Cascades C++ Example project");
        this.mainPage.setDescription("Creates BlackBerry Cascades C++ project based on sample application.");
        this.templatePage = new QMLProjectTemplatePage(provider);
        // Pages are shown in the order they are added, so the template page comes first.
        addPage(templatePage);
        addPage(mainPage);
    }

    private WizardNewProjectCreationPage createMainPage() {

        return new WizardNewProjectCreationPage("main") {

            private Pattern whitespace = Pattern.compile("\\s");

            private Pattern projectNamePattern = Pattern.compile("[a-zA-Z][a-zA-Z0-9]*");

            @Override
            public void createControl(Composite parent) {
                // Set before super.createControl, so the created name field shows this text and
                // the search below can find it.
                temporaryProjectName = CascadesNewExampleWizard.this.getModel().getName();
                setInitialProjectName(temporaryProjectName);
                super.createControl(parent);
                PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
                        "com.brarovia.tad.tools.qml.help.new_example_wizard_page");
                Composite me = (Composite) getControl();
                projectNameField = findProjectNameField(me);
                createWorkingSetGroup(me, CascadesNewExampleWizard.this.getSelection(), new String[] {
                        "org.eclipse.cdt.ui.CElementWorkingSetPage",
                        "org.eclipse.ui.resourceWorkingSetPage" });

                Dialog.applyDialogFont(me);
            }

            @Override
            protected boolean validatePage() {
                boolean valid = super.validatePage();
                if (valid) {
                    // ProjectValidator runs only once the standard page checks have passed.
                    return ProjectValidator.validateProjectName(getProjectName(), this);
                }
                return valid;
            }

        };
    }

    private void disableProjectNameInput(Control control) {
        Composite composite = (Composite) control;
        this.projectNameField = findProjectNameField(composite);
        if (this.projectNameField != null) {
            projectNameField.setEnabled(false);
        }
    }

    @Override
    public IWizardPage getNextPage(IWizardPage page) {
        // Runs only when leaving the template page and only if the field was found. With no
        // selection, the field is cleared.
        if (page == templatePage && projectNameField != null) {
            IProjectTemplate selection = templatePage.getSelection();
            String name = selection != null ? selection.getName() : "";
            projectNameField.setText(name);
        }
        return super.getNextPage(page);
    }
    
   
    private Text findProjectNameField(Composite parent) {
        Text result = null;
        if (parent == null) {
            return null;
        }
        for (Control next : parent.getChildren()) {
            // Depth-first search: the first matching Text wins, and a match found in a nested
            // composite ends the loop.
            if (next instanceof Text && temporaryProjectName.equals(((Text) next).getText())) {
                result = (Text) next;
            } else if (next instanceof Composite) {
                result = findProjectNameField((Composite) next);
            }
            if (result != null) {
                break;
            }
        }
        return result;
    }
}
