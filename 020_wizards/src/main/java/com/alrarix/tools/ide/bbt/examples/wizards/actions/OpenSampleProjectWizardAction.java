/*
 * Opens a sample-project wizard from an intro page link, a cheat sheet step or a plain action run.
 * Intro and cheat sheet calls carry a sample id, which is matched against the "wizard" elements of
 * one registry extension to configure a QnxExamplesNewWizard that opens in a dialog. With no id,
 * the workbench's new-wizard drop-down action runs instead. Cheat sheet callers get the outcome
 * through notifyResult.
 */
package com.alrarix.tools.ide.bbt.examples.wizards.actions;

import com.alrarix.tools.ide.bbt.examples.Activator;
import com.alrarix.tools.ide.bbt.examples.wizards.QnxExamplesNewWizard;

import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.NewWizardDropDownAction;
import org.eclipse.ui.cheatsheets.ICheatSheetAction;
import org.eclipse.ui.cheatsheets.ICheatSheetManager;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

public class OpenSampleProjectWizardAction extends Action implements
        ICheatSheetAction, IIntroAction {
    public OpenSampleProjectWizardAction() {
        super("OpenQNXSampleProjectWizard");
    }

    public void run(IIntroSite site, Properties params) {
        // The "id" property wins over "param1". If both are absent, the null id matches no
        // element, so findWizardConfig throws IllegalArgumentException.
        String id = params.getProperty("id");
        if (id == null)
            id = params.getProperty("param1");
        runOpenWizard(id);
    }

    public void run() {
        runDefault();
    }

    private void runDefault() {
        NewWizardDropDownAction action = new NewWizardDropDownAction(
                PlatformUI.getWorkbench().getActiveWorkbenchWindow());
        action.run();
    }

    /**
     * Only the first parameter is used. An empty array runs the generic new-wizard action and
     * reports success whatever the user does there.
     */
    public void run(String[] params, ICheatSheetManager manager) {
        String param1 = ""; //$NON-NLS-1$
        if (params.length > 0) {
            param1 = params[0];
            boolean succ = runOpenWizard(param1);
            notifyResult(succ);
        } else {
            runDefault();
            notifyResult(true);
        }
    }

    /**
     * Returns true only when the dialog closes with OK, so a cancelled wizard yields false.
     */
    private boolean runOpenWizard(String sampleId) {
        QnxExamplesNewWizard wizard = new QnxExamplesNewWizard();
        try {
            wizard.setInitializationData(findWizardConfig(sampleId), null, null);
        } catch (CoreException e) {
            Activator.error("Unable initialize wizard: " + sampleId);
            notifyResult(false);
            return false;
        }
        wizard.init(PlatformUI.getWorkbench(), new StructuredSelection());
        WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow().getShell(), wizard);
        // The dialog's shell exists only after create(), so the title must be set between create
        // and open.
        dialog.create();
        dialog.getShell().setText(wizard.getWindowTitle());
        int result = dialog.open();
        return result == Window.OK;
    }

    /**
     * Scans the extension's elements in order and returns the first "wizard" element whose id
     * attribute equals the given id. If none matches, it throws IllegalArgumentException rather
     * than returning null.
     */
    static IConfigurationElement findWizardConfig(String id) {
        IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
        IExtension extension = extensionRegistry.getExtension("com.alrarix.tools.ide.bbt.examples.ext");
        IConfigurationElement[] configurationElements = extension
                .getConfigurationElements();
        IConfigurationElement found = null;
        for (IConfigurationElement el : configurationElements) {
            if (el.getName().equals("wizard")) {
                if (el.getAttribute("id").equals(id)) {
                    found = el;
                    break;
                }
            }
        }
        if (found == null)
            throw new IllegalArgumentException(
                    "Cannot find configuration for wizard id='" + id + "'");
        return found;
    }
}
