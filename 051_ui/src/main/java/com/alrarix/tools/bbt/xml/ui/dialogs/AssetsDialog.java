package com.alrarix.tools.bbt.xml.ui.dialogs;

import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.internal.ui.Activator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ResourceSelectionDialog;

/**
 * Edits the package contents of one configuration of a project's app descriptor: its own assets
 * (local file, path in the package, type), to which project files can be added and from which
 * assets can be removed. OK writes the descriptor.
 */
public class AssetsDialog extends TitleAreaDialog {

	private final String title;
	private final IFile descriptor;
	private final String configurationName;
	private BlackBerryTabletXML xml;
	private IBBTConfiguration configuration;
	/**
	 * The working copy the table edits; the descriptor itself changes only when OK is pressed.
	 */
	private final List<BBTAsset> assets = new ArrayList<BBTAsset>();
	private TableViewer viewer;

	/**
	 * @param descriptor the app descriptor file
	 * @param configurationName the configuration (as named in the descriptor) whose assets are edited
	 */
	public AssetsDialog(String title, Shell shell, IFile descriptor, String configurationName) {
		super(shell);
		this.title = title;
		this.descriptor = descriptor;
		this.configurationName = configurationName;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		getShell().setText(title);
		setTitle(title);
		Composite panel = new Composite(area, SWT.NONE);
		panel.setLayout(new GridLayout(2, false));
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer = new TableViewer(panel, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		column("File", 220, asset -> asset.getLocalPath()); //$NON-NLS-1$
		column("Path in package", 160, asset -> asset.getTargetPath()); //$NON-NLS-1$
		column("Type", 100, asset -> String.valueOf(asset.getType())); //$NON-NLS-1$
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		Button add = button(panel, "Add..."); //$NON-NLS-1$
		Button remove = button(panel, "Remove"); //$NON-NLS-1$
		// Must run before setInput and before Add is enabled, because load sets configuration and
		// fills assets.
		load();
		viewer.setInput(assets);
		// With no configuration the list stays empty and Add stays disabled.
		add.setEnabled(configuration != null);
		add.addListener(SWT.Selection, event -> addFiles());
		remove.addListener(SWT.Selection, event -> {
			// Removal matches assets by equals.
			assets.removeAll(((IStructuredSelection) viewer.getSelection()).toList());
			viewer.refresh();
		});
		return area;
	}

	private void load() {
		IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(null, descriptor.getProject());
		xml = sdk == null ? null : sdk.getBlackBerryTabletXML(descriptor.getProject());
		// The configuration is used only when the descriptor the SDK reads for the project is this
		// very file. Any other file counts as having no such configuration.
		configuration = xml == null || !descriptor.equals(xml.getFile()) ? null : xml.getConfiguration().getChild(configurationName);
		if (configuration == null) {
			setErrorMessage("The app descriptor " + descriptor.getFullPath() + " has no configuration " + configurationName); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		setMessage("The files packaged for the configuration " + configurationName + "."); //$NON-NLS-1$ //$NON-NLS-2$
		// These are copied into the working list, so edits leave the configuration untouched until
		// OK.
		for (BBTAsset next : configuration.getAssets()) {
			assets.add(next);
		}
	}

	private void addFiles() {
		ResourceSelectionDialog dialog = new ResourceSelectionDialog(getShell(), descriptor.getProject(), "Files to package"); //$NON-NLS-1$
		if (dialog.open() != OK) {
			return;
		}
		for (Object next : dialog.getResult()) {
			IResource resource = (IResource) next;
			// Folders and files of other projects are skipped.
			if (resource.getType() == IResource.FILE && resource.getProject().equals(descriptor.getProject())) {
				// The path in the package is the bare file name, and the type is OTHER.
				BBTAsset asset = new BBTAsset(resource.getProjectRelativePath().toString(), resource.getName(), BBTAsset.BBTAssetType.OTHER);
				// An asset already in the list, by equals, is not added twice.
				if (!assets.contains(asset)) {
					assets.add(asset);
				}
			}
		}
		viewer.refresh();
	}

	@Override
	protected void okPressed() {
		if (configuration != null) {
			// Removed is the original assets minus the working list, and added is the working list
			// minus the original. Original {a, b} and working {b, c} give removed {a} and added
			// {c}. Unchanged assets are not rewritten.
			List<BBTAsset> removed = new ArrayList<BBTAsset>();
			for (BBTAsset next : configuration.getAssets()) {
				removed.add(next);
			}
			removed.removeAll(assets);
			List<BBTAsset> added = new ArrayList<BBTAsset>(assets);
			for (BBTAsset next : configuration.getAssets()) {
				added.remove(next);
			}
			try {
				// Removal comes before addition.
				configuration.removeAssets(removed);
				configuration.addAssets(added);
				xml.save();
			} catch (CoreException e) {
				Activator.error(e);
				ErrorDialog.openError(getShell(), title, null, e.getStatus());
				// On failure the dialog stays open with the edits kept.
				return;
			}
		}
		super.okPressed();
	}

	/**
	 * Gives a column's text for one asset.
	 */
	private interface Text {
		String of(BBTAsset asset);
	}

	private void column(String name, int width, Text text) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(name);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return text.of((BBTAsset) element);
			}
		});
	}

	private static Button button(Composite parent, String text) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		return button;
	}
}
