/*
 * Preference page for editing QML code templates, bound in its constructor to the same preference
 * store, template store and context type registry that the templates view and content assist read.
 * The formatter option is hidden, and restoring defaults writes them back at once.
 */
package com.brarovia.tad.tools.qml.core.internal.codetemplates;

import com.brarovia.tad.tools.qml.core.codetemplates.QMLCodeTemplateRegistry;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.templates.TemplatePreferencePage;

/**
 * This class defines a code template preference page.
 */
public class QMLCodeTemplatePreferencePage extends TemplatePreferencePage
        implements IWorkbenchPreferencePage {

    /**
     * Create a new QML code template preference page.
     */
    public QMLCodeTemplatePreferencePage() {
        // Set in the constructor so they are in place before createControl builds the page.
        setPreferenceStore(QMLCodeTemplateRegistry.getPreferenceStore());
        setTemplateStore(QMLCodeTemplateRegistry.getTemplateStore());
        setContextTypeRegistry(QMLCodeTemplateRegistry.getContextTypeRegistry());
    }

    @Override
    public void createControl(Composite parent) {
        super.createControl(parent);
        PlatformUI.getWorkbench().getHelpSystem()
                .setHelp(parent, "com.brarovia.tad.tools.qml.help.qml_code_template_preference_page");
    }

    @Override
    protected boolean isShowFormatterSetting() {
        return false;
    }

    @Override
    protected void performDefaults() {
        super.performDefaults();
        // Applying right after restoring defaults stores them immediately rather than waiting for
        // OK or Apply.
        super.performApply();
    }
}
