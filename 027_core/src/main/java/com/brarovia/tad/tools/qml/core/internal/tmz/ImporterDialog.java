/*
 * Lets the user pick the workspace folder that receives resources from a TMZ file, and whether
 * existing files are replaced and code is generated. The combo lists the given targets and
 * preselects the first, and each selection change checks which resource paths already exist under
 * the chosen folder. The clash list and both checkboxes are shown only when at least one path
 * clashes. okPressed copies the selection and checkbox states into result fields, and the getters
 * read them after open() returns.
 */
package com.brarovia.tad.tools.qml.core.internal.tmz;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

import com.brarovia.tad.tools.qml.core.internal.tmz.TMZImporter.Target;

/////////////////////////////////////////////////////////////////
//
//      ImporterDialog - Shows required settings for the TMZ import
//
/////////////////////////////////////////////////////////////////

public class ImporterDialog extends TrayDialog
{
	/**
	 * Targets offered in the combo, in the order given; element 0 is selected when the dialog
	 * opens.
	 */
	private final List<Target> folderList;
	/**
	 * Resource paths relative to the chosen folder, checked against existing files on each combo
	 * change.
	 */
	private final String[] resourcePaths;
	private Composite root;

	private ComboViewer folderComboViewer;
	private Label resourceLabel;
	private ListViewer resourceListViewer;
	private Button replaceCheck;
	private Button generateCheck;

	/**
	 * Filled only in okPressed, so these stay at their defaults (null/false) if the dialog is
	 * cancelled.
	 */
	private Target resultTarget;
	private boolean resultOverride;
	private boolean resultGenerate;

	public ImporterDialog(Shell shell, List<Target> folderList, String[] resourcePaths)
	{
		super(shell);
		this.folderList = folderList;
		this.resourcePaths = resourcePaths;
		// Lets the tray dialog show a help button, backed by the help context set in
		// createDialogArea.
		setHelpAvailable(true);
	}

	@Override
	protected boolean isResizable()
	{
		return true;
	}

	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText("Import Resources Found in the TMZ File");
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		root = (Composite) super.createDialogArea(parent);

		// Setup the help context id
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchHelpSystem helpSystem = workbench.getHelpSystem();
		helpSystem.setHelp(parent, "com.brarovia.tad.tools.qml.help.tmz_importer_dialog");

		// The widgets must exist before setSelection below, because selecting an element fires
		// folderComboChanged, which touches the resource label, list and checkboxes.
		createFolderComposite();
		createResourceComposite();
		createGenerateComposite();

		// Initialize the dialog
		folderComboViewer.setInput(folderList);
		// With an empty list nothing is selected, so folderComboChanged does not run here.
		if (!folderList.isEmpty())
			folderComboViewer.setSelection(new StructuredSelection(folderList.get(0)));

		return root;
	}

	private void createFolderComposite()
	{
		Composite composite = new Composite(root, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout layout = new GridLayout();
		layout.marginRight = 0;
		layout.marginLeft = 0;
		composite.setLayout(layout);

		Label label = new Label(composite, SWT.SINGLE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		label.setText("Choose Folder for Resources:");

		folderComboViewer = new ComboViewer(composite, SWT.READ_ONLY);
		folderComboViewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		folderComboViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				folderComboChanged();
			}
		});
		folderComboViewer.setLabelProvider(new LabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				if (element instanceof Target)
				{
					Target target = (Target) element;
					// Shows the folder's workspace full path, e.g. "/proj/assets/icons".
					return target.getAssetsFolder().getFullPath().toString();
				}

				return super.getText(element);
			}
		});
		folderComboViewer.setContentProvider(new ListContentProvider());
	}

	private void createResourceComposite()
	{
		// Composite
		Composite composite = new Composite(root, SWT.NONE);
		// This is the only section that grabs vertical space, so resizing the dialog enlarges the
		// clash list.
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout();
		layout.marginRight = 0;
		layout.marginLeft = 0;
		composite.setLayout(layout);

		// Label
		resourceLabel = new Label(composite, SWT.WRAP);
		GridData labelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		resourceLabel.setLayoutData(labelGridData);
		resourceLabel.setText("The following resources already exist in the project.\nIt might be the same files or it can be just coincidence.");

		// ListViewer
		resourceListViewer = new ListViewer(composite, SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY);
		GridData rlvGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Default size of about 60 characters by 5 lines; the list scrolls vertically beyond that.
		rlvGridData.widthHint = convertWidthInCharsToPixels(60);
		rlvGridData.heightHint = convertHeightInCharsToPixels(5);
		resourceListViewer.getList().setLayoutData(rlvGridData);
		resourceListViewer.setContentProvider(new ListContentProvider());

		// Button
		replaceCheck = new Button(composite, SWT.CHECK);
		replaceCheck.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		replaceCheck.setText("Replace these resources in the project structure");
		// Checked by default, so a clash leads to replacement unless the user unchecks it.
		replaceCheck.setSelection(true);
	}

	private void createGenerateComposite()
	{
		Composite composite = new Composite(root, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout layout = new GridLayout();
		layout.marginRight = 0;
		layout.marginLeft = 0;
		composite.setLayout(layout);

		generateCheck = new Button(composite, SWT.CHECK);
		generateCheck.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		generateCheck.setText("Generate a new code for the resources");
		generateCheck.setSelection(false);
	}

	private Target getSelectedTarget()
	{
		// Returns null when the selection is empty, since getFirstElement has nothing to return.
		ISelection sel = folderComboViewer.getSelection();
		if (sel instanceof IStructuredSelection)
			return (Target) ((IStructuredSelection) sel).getFirstElement();
		else
			return null;
	}

	/**
	 * Rebuilds the clash list for the current target: e.g. resourcePaths ["img/a.png", "b.png"]
	 * with only b.png present in the chosen folder gives clash ["b.png"], and the section becomes
	 * visible.
	 */
	private void folderComboChanged()
	{
		Target target = getSelectedTarget();
		List<String> clash = new ArrayList<String>();

		// Gather resources which already exist in project
		if (target != null)
		{
			for (String resourcePath : resourcePaths)
			{
				IPath path = new Path(resourcePath);
				// The path is resolved relative to the target folder, so "img/a.png" is looked up
				// as <folder>/img/a.png.
				IFile file = target.getAssetsFolder().getFile(path);
				if (file.exists())
					clash.add(resourcePath);
			}
		}

		// Update layout/visibility
		boolean isClash = !clash.isEmpty();
		resourceLabel.setVisible(isClash);
		resourceListViewer.getList().setVisible(isClash);
		replaceCheck.setVisible(isClash);
		generateCheck.setVisible(isClash);

		// Setup the resource list
		resourceListViewer.setInput(clash);
	}

	// Internal class for the resource list provider
	private static class ListContentProvider implements IStructuredContentProvider
	{
		@Override
		public Object[] getElements(Object inputElement)
		{
			// Turns a List input, such as folderList or the clash list, into the array the viewer
			// displays.
			if (inputElement instanceof List<?>)
				return ((List<?>) inputElement).toArray();
			else
				return null;
		}

		@Override
		public void dispose()
		{
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		}
	}

	@Override
	protected void okPressed()
	{
		// Read before super.okPressed, which closes the dialog and disposes the widgets.
		resultTarget = getSelectedTarget();

		// A hidden checkbox counts as true: with no clash, resources are written and code is
		// generated. A visible one uses its checked state.
		resultOverride = !replaceCheck.isVisible() || replaceCheck.getSelection();
		resultGenerate = !generateCheck.isVisible() || generateCheck.getSelection();

		super.okPressed();
	}

	public Target getTarget()
	{
		return resultTarget;
	}

	public boolean getOverrideResources()
	{
		return resultOverride;
	}

	public boolean getGenerateCode()
	{
		return resultGenerate;
	}
}
