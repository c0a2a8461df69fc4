/*
 * Collects a target folder, a file name and a template on one wizard page, then creates the file
 * in the workspace from a template stored in the plugin bundle. createControl builds the widgets
 * and must run before any other method, because validation, browsing and file creation all read
 * its text fields and combo viewer. Every edit to the folder or name field reruns
 * validatePageComplete, which both sets the page's prompt or error message and returns the full
 * file path, or null if input is incomplete. createNewFile reruns that validation to get the path,
 * then copies the selected template's contents into a new file at that path.
 */
package com.brarovia.tad.tools.qml.core.internal.wizard;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

/**
 * Simplified new file wizard page.
 *
 * This wizard page captures the target folder, file name and template.
 */
public final class SimplifiedNewFileWizardPage extends WizardPage {

	/**
	 * Initial target folder path.
	 */
	private final String initialTargetFolderPath;

	/**
	 * Target folder text field.
	 */
	private Text targetText;

	/**
	 * File name text field.
	 */
	private Text nameText;

	/**
	 * Template combo box.
	 */
	private ComboViewer templateViewer;

	/**
	 * The folder path may be null, in which case the folder field starts empty and gets the
	 * initial focus.
	 */
	public SimplifiedNewFileWizardPage(String initialTargetFolderPath) {
		super("QML New File Wizard Page");
		this.initialTargetFolderPath = initialTargetFolderPath;

		// Set the page title.
		setTitle("QML File");

		// Set the page description.
		setDescription("Creates a new QML file");
	}

	@Override
	public void createControl(Composite parent) {
		Composite root = new Composite(parent, SWT.NONE);
		setControl(root);
		// Three columns per row: label, input, then a Browse button or a spacer.
		root.setLayout(new GridLayout(3, false));

		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.brarovia.tad.tools.qml.help.new_qml_file_name_wizard_page");

		// Target folder
		Label targetLabel = new Label(root, SWT.NONE);
		targetLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		targetLabel.setText("Target Folder:");
		targetText = new Text(root, SWT.BORDER | SWT.SINGLE);
		targetText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (initialTargetFolderPath != null) {
			targetText.setText(initialTargetFolderPath);
		}

		Button targetButton = new Button(root, SWT.PUSH);
		targetButton.setText("Browse");
		targetButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		targetButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				chooseTargetFolderPath();
			}
		});

		// File name
		Label nameLabel = new Label(root, SWT.NONE);
		nameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		nameLabel.setText("File Name:");
		nameText = new Text(root, SWT.BORDER | SWT.SINGLE);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Spacer
		Label nameSpacer = new Label(root, SWT.NONE);
		// This fills the third column of the file name row, so the template label starts a new
		// row.
		nameSpacer.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		// Template
		Label templateLabel = new Label(root, SWT.NONE);
		templateLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		templateLabel.setText("Template:");
		templateViewer = new ComboViewer(root);
		templateViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		templateViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((QMLNewFileWizard.FileTemplate)element).displayName;
			}
		});
		templateViewer.setContentProvider(new ArrayContentProvider());
		templateViewer.setInput(QMLNewFileWizard.FILE_TEMPLATES);
		// This preselects the first template, the same one getSelectedTemplatePath falls back to.
		templateViewer.setSelection(new StructuredSelection(QMLNewFileWizard.FILE_TEMPLATES[0]));

		targetText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateStatus();
			}
		});

		nameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateStatus();
			}
		});

		// Validates the prefilled folder at once, so the page starts incomplete with the message
		// "Enter file name." if the folder is valid.
		updateStatus();

		// Set the initial focus.
		getShell().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				// This is deferred to the display's event loop so it runs after createControl
				// returns; with a prefilled folder, typing starts in the name field.
				if (targetText.getText().isEmpty()) {
					targetText.setFocus();
				} else {
					nameText.setFocus();
				}
			}
		});
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	/**
	 * Validate the control values and then update the status.
	 */
	private void updateStatus() {
		// The page is complete only when validation yields a path; validation also sets the
		// messages shown to the user.
		boolean valid = validatePageComplete() != null;
		setPageComplete(valid);
	}

	/**
	 * Validate the state of all of the controls on the page.
	 *
	 * @return Path of the file to be created, or null if the state is not valid.
	 */
	private IPath validatePageComplete() {
		IResource[] folders;

		IWorkspace workspace = ResourcesPlugin.getWorkspace();

		String targetPathName = targetText.getText();
		// Missing input is shown as a plain prompt with the error cleared, while invalid input
		// further down is shown as an error.
		if (targetPathName == null || targetPathName.isEmpty()) {
			setMessage("Enter target folder path.");
			setErrorMessage(null);
			return null;
		}

		IPath targetPath = Path.fromPortableString(targetPathName);
		// findMember returns null when nothing exists at that workspace path.
		IResource targetFolder = workspace.getRoot().findMember(targetPath);
		if (targetFolder == null) {
			setMessage(null);
			setErrorMessage("Target folder does not exist.");
			return null;
		} 

		if (!targetFolder.isAccessible()) {
			setMessage(null);
			setErrorMessage("Target folder is not accessible.");
			return null;
		}
		
		if (!(targetFolder instanceof IContainer)) {
			setMessage(null);
			setErrorMessage("Target is not a folder.");
			return null;
		}
		
		// The workspace root is itself a container, so a path such as "/" passes the checks above
		// and must be rejected here.
		if (targetFolder.equals(workspace.getRoot())) {
			setMessage(null);
			setErrorMessage("Target is not inside the project.");
			return null;
		}
		
		IContainer targetContainer = (IContainer)targetFolder;

		// The name is checked after the default extension is applied, so typing "main" validates
		// "main.qml".
		String name = resolveFileName();		
		if (name == null || name.isEmpty()) {
			setMessage("Enter file name.");
			setErrorMessage(null);				
			return null;
		}
		
		// cannot start with dot
		if (name.startsWith(".")) {
			// resolveFileName returns dot-prefixed names unchanged, so they reach this check
			// exactly as typed.
			setMessage(null);
			setErrorMessage("Cannot start with .");
			return null;
		}
		
		IStatus result = workspace.validateName(name, IResource.FILE);
		if (!result.isOK()) {
			setMessage(null);
			setErrorMessage(result.getMessage());
			return null;	
		}
		
		try {
			// Names are compared case-insensitively against every member, folders included, so an
			// existing "Main.qml" blocks "main.qml". If listing members throws, the stack trace is
			// printed and the name is accepted.
			folders = targetContainer.members();
			
			if (folders != null) {
				for (int i=0; i < folders.length; i++) {
					String n = folders[i].getName().toString();
					if (name.equalsIgnoreCase(n)) {
						setMessage(null);
						setErrorMessage("File (" + n + ") already exist.");
						return null;	
					}				
				}
			}		
		} catch (CoreException e) {
			e.printStackTrace();
		}

		setMessage(null);
		setErrorMessage(null);
		
		// Example: folder "/proj/ui" and typed name "main" give "/proj/ui/main.qml".
		return targetPath.append(name);
	}
	
	/**
	 * Appends ".qml" unless the name already ends with it, ignoring case. For example, "main"
	 * becomes "main.qml", "main." becomes "main.qml", "Main.QML" stays as it is, and "notes.txt"
	 * becomes "notes.txt.qml".
	 */
	private String resolveFileName() {
		String name = nameText.getText();

		// Names starting with a dot are left as they are.
		if (name == null || name.isEmpty() || name.startsWith(".")) {
			return name;
		}

		// A file name ending with a dot gets a default extension.
		if (name.endsWith(".")) {
			name += "qml";
		} 
		// If no extension was specified then default to qml.
		else if (!name.toLowerCase().endsWith(".qml")) {
	        name += ".qml";			
		}

		return name;
	}
	
	private void chooseTargetFolderPath() {
		IContainer targetContainer = null;

		IWorkspace workspace = ResourcesPlugin.getWorkspace();

		String targetPathName = targetText.getText();
		if (targetPathName != null && !targetPathName.isEmpty()) {
			// The browse dialog opens at the current folder only if that text resolves to an
			// accessible container; otherwise it gets null.
			IPath targetPath = Path.fromPortableString(targetPathName);
			IResource targetFolder = workspace.getRoot().findMember(targetPath);
			if (targetFolder != null && targetFolder.isAccessible() && targetFolder instanceof IContainer) {
		        targetContainer = (IContainer)targetFolder;
			}
		}

        ContainerSelectionDialog dialog = new ContainerSelectionDialog(targetText.getShell(), targetContainer, false, "Choose target folder");
        dialog.open();
        Object[] result = dialog.getResult();
        if (result != null && result.length > 0 && result[0] instanceof IPath) {
        	String targetPath = ((IPath)result[0]).toPortableString();
        	// Setting the text fires the modify listener, so the chosen folder is validated right
        	// away.
        	targetText.setText(targetPath);
        }
	}

    /**
     * Create the new file.
     *
     * @return New file.
     */
    public IFile createNewFile() {
    	// The path comes from rerunning validation on the current field values, and these calls
    	// set the page messages again as a side effect.
    	IPath filePath = validatePageComplete();
        IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(filePath);

        String selectedTemplatePath = getSelectedTemplatePath();

		try {
			// The template is read from the plugin bundle entry named by the selected template's
			// path, and IResource.FORCE is passed to file.create. IO and core failures are
			// rethrown as unchecked RuntimeExceptions rather than returned as null.
			InputStream templateInputStream = QMLCorePlugin.getDefault().getBundle().getEntry(selectedTemplatePath).openStream();
            file.create(templateInputStream, IResource.FORCE, null);
            return file;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (CoreException e) {
			throw new RuntimeException(e);
		}
    }

    /**
     * Template path of the first selected element, or of the default template.
     */
    private String getSelectedTemplatePath() {
        // If the selection is empty, is not structured or does not hold a FileTemplate, the first
        // template's path is used.
        ISelection selection = templateViewer.getSelection();
	    if (selection instanceof IStructuredSelection) {
	        IStructuredSelection sel = (IStructuredSelection)selection;
	        Iterator<?> iterator = sel.iterator();
	        if (iterator.hasNext()) {
	        	Object template = iterator.next();
	        	if (template instanceof QMLNewFileWizard.FileTemplate) {
	        		return ((QMLNewFileWizard.FileTemplate)template).templatePath;
	        	}
			}
		}
	    return QMLNewFileWizard.FILE_TEMPLATES[0].templatePath;
    }
}
