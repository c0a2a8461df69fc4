/*
 * Exports a project as an AIR Native Extension. The wizard keeps an ExportANEDescriptor model,
 * seeds its project from the workbench selection, and edits it on one general page. On finish it
 * runs ExportANEOperation in the wizard container. Any failure except cancellation becomes a
 * status that is logged and shown in a blocking dialog.
 */
package com.alrarix.tools.ide.bbt.internal.ane.ui.wizards;

import com.alrarix.tools.ide.bbt.internal.ane.packaging.ExportANEDescriptor;
import com.alrarix.tools.ide.bbt.internal.ane.packaging.ExportANEOperation;
import com.alrarix.tools.ide.bbt.internal.ane.ui.ANEUIPlugin;
import com.alrarix.tools.ide.bbt.internal.ui.BBTUIPlugin;
import com.alrarix.tools.utils.collect.Iterators2;
import com.alrarix.tools.utils.ui.core.StatusUtil;
import com.alrarix.tools.utils.ui.jface.DialogSettingsAdapter;
import com.alrarix.tools.utils.ui.jface.OperationAdapter;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public class ExportAIRNativeExtensionWizard extends Wizard implements IExportWizard {

    private final ExportANEDescriptor model;

    private ExportANEGeneralPage generalPage;
    private IWorkbenchWindow window;

    public ExportAIRNativeExtensionWizard() {
        model = new ExportANEDescriptor();
        model.setSettingsFactory(new DialogSettingsAdapter.Factory());
        // The wizard's settings live in a section of the ANE UI plugin's dialog settings, so this
        // constructor needs the plugin to be started.
        setDialogSettings(DialogSettings.getOrCreateSection(
                ANEUIPlugin.getInstance().getDialogSettings(),
                "exportANE-wizard" //$NON-NLS-1$
                ));
    }
    
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		window = workbench.getActiveWorkbenchWindow();
		// Falls back to the first workbench window when no window is active.
		if (window == null) {
			window = workbench.getWorkbenchWindows()[0];
		}
		
		// Only a selected IResource sets the project, and its enclosing project is used, so
		// selecting a file picks the project that contains it.
		IResource selectedResource = Iterators2.any(selection.iterator(), IResource.class);
		if (selectedResource != null) {
			model.setProject(selectedResource.getProject());
		}

		setNeedsProgressMonitor(true);
	}
	
	@Override
	public void addPages() {
		super.addPages();
		generalPage = new ExportANEGeneralPage(model);
		addPage(generalPage);
	}
	
	@Override
	public boolean performFinish() {
		IStatus status = Status.OK_STATUS;
		ExportANEOperation op = new ExportANEOperation(model);
		try {
			// The export runs forked and is not cancelable; the adapter is passed as the
			// container's runnable.
			getContainer().run(true, false, new OperationAdapter(op));
			if (op.getANEFile() != null) {
				BasicNewResourceWizard.selectAndReveal(op.getANEFile(), window);
			}
		} catch (InvocationTargetException e) {
			// A CoreException cause keeps its own status; any other cause is wrapped as an error
			// with a generic message.
			if (e.getCause() instanceof CoreException) {
				status = ((CoreException)e.getCause()).getStatus();
			} else {
				status = BBTUIPlugin.status(IStatus.ERROR, "Export failed.", e);
			}
		} catch (InterruptedException e) {
			status = Status.CANCEL_STATUS;
		} catch (Exception e) {
    		status = BBTUIPlugin.status(IStatus.ERROR, "Export failed.", e.getCause());
		}
		
		// Cancellation is neither logged nor shown.
		if (!status.isOK() && status.getSeverity() != IStatus.CANCEL) {
			BBTUIPlugin.log(status);
			StatusUtil.blockingDialog(getWindowTitle(), status);			
		}
		
		// OK, INFO and WARNING close the wizard. ERROR (4) keeps it open, and so does CANCEL (8),
		// because its severity value is higher.
		return status.getSeverity() < IStatus.ERROR;
	}

}
