package com.brarovia.tad.tools.qml.core.internal.wizard;

import com.brarovia.tad.tools.qml.core.util.SWTUtil;

import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.part.FileEditorInput;

/**
 * QML file wizard.
 */
public class QMLNewFileWizard extends Wizard implements INewWizard {

    /**
     * QML file templates. The first will be the default.
     */
	static final FileTemplate[] FILE_TEMPLATES = new FileTemplate[] {
		new FileTemplate("QML Page", "resources/file/page.qml"),
		new FileTemplate("QML Container", "resources/file/container.qml"),
	};

	/**
	 * Workbench.
	 */
	private IWorkbench workbench;

	/**
	 * Initial target folder path.
	 */
	private String initialTargetFolderPath;

	/**
	 * Simplified new file wizard page.
	 */
	private SimplifiedNewFileWizardPage newFileWizardPage;

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;

        // Resolve the initial target folder from the current selection.
        initialTargetFolderPath = resolvePathFromSelection(selection);

		// Set the window title.
		setWindowTitle("New QML File");
	}

	@Override
	public void addPages() {
        // Add a page that captures the target folder, file name and template.
        addPage(newFileWizardPage = new SimplifiedNewFileWizardPage(initialTargetFolderPath));

		super.addPages();
	}

	@Override
	public boolean performFinish() {
        // A null file means the page state was invalid, so returning false keeps the wizard open.
        final IFile file = newFileWizardPage.createNewFile();
		if (file == null) {
			return false;
		}

		final IWorkbenchPage activePage = SWTUtil.getActivePage(workbench);
        // Selecting and opening run after the wizard dialog has closed, so the new file is
        // revealed and focused outside the modal dialog.
        workbench.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // Select the file in the navigator views.
                for (IViewReference viewRef : activePage.getViewReferences()) {
                    // Passing false does not restore views that have not been created yet; those
                    // return null and are skipped.
                    IViewPart viewPart = viewRef.getView(false);
                    if (viewPart != null) {
                        // Only views that adapt to CommonNavigator are asked to reveal the file;
                        // other views are skipped.
                        CommonNavigator navigator = (CommonNavigator) viewPart.getAdapter(CommonNavigator.class);
                        if (navigator != null) {
                            navigator.selectReveal(new StructuredSelection(file));
                        }
                    }
                }
    
                // Open file in editor
				try {
					// The editor id must match the id the QML editor is registered under, or the
					// open fails with PartInitException.
					activePage.openEditor(new FileEditorInput(file), "com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor");
				} catch (PartInitException e) {
					e.printStackTrace();
				}
            }
        });

		// True is returned before the async step runs, so a failure to open the editor does not
		// reopen the wizard.
		return true;
	}

	/**
	 * Resolve the folder path from the first selected element.
	 */
	private static String resolvePathFromSelection(IStructuredSelection selection) {
		Iterator<?> iter = selection.iterator();
		if (iter.hasNext()) {
			Object obj = iter.next();

			IResource resource = null;
			if (obj instanceof IResource) {
				resource = (IResource)obj;
			} else if (obj instanceof IAdaptable) {
				resource = (IResource)((IAdaptable)obj).getAdapter(IResource.class);
			}

			if (resource != null) {
				// A selected file resolves to its parent folder, so the file is created beside it.
				if (resource.getType() == IResource.FILE)
					resource = resource.getParent();
				if (resource.isAccessible()) {
					return resource.getFullPath().toPortableString();
				}
			}
		}
		// Null covers an empty selection, a non-resource selection, or an inaccessible resource;
		// the page then starts with an empty target field.
		return null;
	}

	/**
	 * A simple description of a file template.
	 */
	static final class FileTemplate
	{
		/**
		 * Display name.
		 */
		final String displayName;

		/**
		 * Template path.
		 */
		final String templatePath;

		/**
		 * Construct a file template description.
		 *
		 * @param displayName Display name.
		 * @param templatePath Template path.
		 */
		FileTemplate(String displayName, String templatePath) {
			this.displayName = displayName;
			this.templatePath = templatePath;
		}
	}
}
