package com.alrarix.tools.ide.ui.resources;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Builds a dialog that browses the workspace, or one container of it, for folders or files:
 * <code>BrowseDialogBuilder.on(shell).title(..).prompt(..).scope(project).single().browseFile().build()</code>.
 */
public final class BrowseDialogBuilder {

	private final Shell shell;
	private String title;
	private String prompt;
	/**
	 * By default the whole workspace is browsed.
	 */
	private IContainer scope = ResourcesPlugin.getWorkspace().getRoot();
	private boolean single;
	private Class<? extends IResource> kind = IResource.class;
	/**
	 * By default everything is accepted and nothing is hidden.
	 */
	private Predicate<? super IResource> filter = Predicates.alwaysTrue();
	private boolean hideOthers;

	private BrowseDialogBuilder(Shell shell) {
		this.shell = shell;
	}

	public static BrowseDialogBuilder on(Shell shell) {
		return new BrowseDialogBuilder(shell);
	}

	public BrowseDialogBuilder title(String title) {
		this.title = title;
		return this;
	}

	public BrowseDialogBuilder prompt(String prompt) {
		this.prompt = prompt;
		return this;
	}

	/** The container whose contents are browsed; the workspace by default. */
	public BrowseDialogBuilder scope(IContainer scope) {
		this.scope = scope;
		return this;
	}

	/** Allows one resource only to be chosen. */
	public BrowseDialogBuilder single() {
		this.single = true;
		return this;
	}

	/** Shows folders and projects only, and chooses one of them. */
	public BrowseDialogBuilder browseContainer() {
		this.kind = IContainer.class;
		return this;
	}

	/** Chooses files. */
	public BrowseDialogBuilder browseFile() {
		this.kind = IFile.class;
		return this;
	}

	/**
	 * Allows only the resources that the filter accepts to be chosen.
	 *
	 * @param hideOthers whether the files it refuses are left out of the tree too
	 */
	public BrowseDialogBuilder restrictTo(Predicate<? super IResource> filter, boolean hideOthers) {
		this.filter = filter;
		this.hideOthers = hideOthers;
		return this;
	}

	public ElementTreeSelectionDialog build() {
		ElementTreeSelectionDialog result = new ElementTreeSelectionDialog(shell, new WorkbenchLabelProvider(),
				new WorkbenchContentProvider());
		result.setTitle(title);
		result.setMessage(prompt);
		result.setInput(scope);
		// Several resources may be chosen unless single() was called.
		result.setAllowMultiple(!single);
		result.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parent, Object element) {
				// Containers are always shown so that the tree can be opened down to its files.
				// The validator still decides whether a container may be chosen.
				if (element instanceof IContainer) {
					return true;
				}
				// With browseContainer, files are hidden entirely. Otherwise a file is hidden only
				// when hideOthers is set and the filter refuses it.
				return kind != IContainer.class && (!hideOthers || filter.apply((IResource) element));
			}
		});
		result.setValidator(selection -> {
			for (Object next : selection) {
				// Every chosen element must be of the requested kind and accepted by the filter.
				// One element that is not disables OK for the whole selection.
				if (!kind.isInstance(next) || !filter.apply((IResource) next)) {
					return new Status(IStatus.ERROR, "com.alrarix.tools.ide.ui", ""); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			// An empty selection is an error as well, so OK stays disabled until something is
			// chosen.
			return new Status((selection.length == 0) ? IStatus.ERROR : IStatus.OK, "com.alrarix.tools.ide.ui", ""); //$NON-NLS-1$ //$NON-NLS-2$
		});
		return result;
	}
}
