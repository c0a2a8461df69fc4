/*
 * Builds the top level of a target's tree: a target has children, and anything else has none. The
 * children are up to three shortcut nodes for fixed remote paths, each added only when its path
 * resolves to a folder, always followed by a SystemNode for the whole file system. The sandboxes
 * shortcut filters its content by each entry's group id, read through a remote stat call.
 */
package com.alrarix.tools.ide.bbt.target.fsys.internal.ui.adapters;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.alrarix.tools.ide.bbt.target.fsys.internal.ui.BBTFsysUIPlugin;
import com.alrarix.tools.ide.fsys.core.FsysFolderResource;
import com.alrarix.tools.ide.fsys.core.IFsysResource;
import com.alrarix.tools.ide.fsys.ui.FsysWFolderResource;
import com.alrarix.tools.ide.fsys.ui.FsysWTargetResource;
import com.alrarix.tools.ide.fsys.ui.IFsysFilteredContentAdapter;
import com.alrarix.tools.ide.utils.target.TargetServiceFile;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.ui.model.IWorkbenchAdapter;

public class TargetAdapter implements IFsysFilteredContentAdapter {

	public boolean hasChildren(Object element) {
		// Always true for a target, because getChildFolders adds the system node even when every
		// shortcut lookup fails.
		return element instanceof FsysWTargetResource;
	}

	public Object[] getChildren(Object element) {
		// Non-target elements get this empty list, so the result is an empty array.
		List<? extends FsysFolderResource> result = Collections.emptyList();
		
		if (element instanceof FsysWTargetResource) {
			result = getChildFolders((FsysWTargetResource) element);
		}
		
		return result.toArray();
	}

	private List<? extends FsysFolderResource> getChildFolders(FsysWTargetResource target) {
		// Capacity four covers the three shortcuts plus the system node.
		List<FsysFolderResource> result = Lists.newArrayListWithCapacity(4);
		try {
			// Look up shortcuts, add in fixed order.  In this case, sandboxes, shared
			// and dev user.

			FsysWFolderResource shortcut;

			// A missing path or a non-folder result fails the instanceof check, and that shortcut
			// is skipped.
			IFsysResource child = target.findDescendant("/accounts/1000/appdata"); //$NON-NLS-1$
			if (child instanceof FsysWFolderResource) {
				shortcut = (FsysWFolderResource) child;
				result.add(new ShortcutFolderNode(shortcut, target, "Sandboxes",  //$NON-NLS-1$
						getDevUserFilter()));
			}
			
			child = target.findDescendant("/accounts/1000/shared"); //$NON-NLS-1$
			if (child instanceof FsysWFolderResource) {
				shortcut = (FsysWFolderResource) child;
				result.add(new ShortcutFolderNode(shortcut, target, "Shared")); //$NON-NLS-1$
			}

			child = target.findDescendant("/accounts/devuser"); //$NON-NLS-1$
			if (child instanceof FsysWFolderResource) {
				shortcut = (FsysWFolderResource) child;
				result.add(new ShortcutFolderNode(shortcut, target, "Developer")); //$NON-NLS-1$
			}

		} catch (IOException e) {
			// An IOException stops the lookups still to come, but shortcuts already added stay.
			// For example, if the shared lookup throws, only Sandboxes (if found) and System are
			// returned.
			BBTFsysUIPlugin.error("Failed to look up remote directory.", e); //$NON-NLS-1$
		}

		// Outside the try block, so the system node is always present and always last.
		result.add(new SystemNode(target));
		
		return result;
	}

	private Predicate<IFsysResource> getDevUserFilter() {
		return new Predicate<IFsysResource>() {
			public boolean apply(IFsysResource input) {
				boolean result = false;
				if (input != null) {
					try {
						// A null input, a null stat or a failed stat all leave the result false,
						// so that entry is excluded.
						TargetServiceFile.TargetStat stat = input.getStatInfo(false);
						// Include only resources whose group id is in [900, 1000).
						result = stat != null && stat.gid >= 900 && stat.gid < 1000;
					} catch (IOException e) {
						BBTFsysUIPlugin.error("Unable to stat remote resource.", e); //$NON-NLS-1$
					}
				}
				return result;
			}
		};
	}

	public Object getParent(Object element) {
		Object result= null;
		if (element instanceof FsysWTargetResource) {
			IWorkbenchAdapter wb = ((FsysWTargetResource) element).getAdapter(IWorkbenchAdapter.class);
			// A target's parent comes from its own workbench adapter; every other element gets
			// null.
			result = wb.getParent(element);
		}
		return result;
	}

}
