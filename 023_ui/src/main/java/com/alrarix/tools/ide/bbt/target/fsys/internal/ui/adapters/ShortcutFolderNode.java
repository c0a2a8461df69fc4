/*
 * Presents a folder from elsewhere in a target's tree as a named shortcut directly under the
 * target, with a fixed label and the plugin's folder icon. An optional Guava predicate filters
 * both its child folders and its content listing. Child folders come from the wrapped folder's own
 * view adapter; only folders that pass the filter are kept, and each is wrapped in a FolderNode
 * whose parent is this shortcut. Any other adapter request and the full path go to the wrapped
 * folder.
 */
package com.alrarix.tools.ide.bbt.target.fsys.internal.ui.adapters;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.alrarix.tools.ide.bbt.target.fsys.internal.ui.BBTFsysUIPlugin;
import com.alrarix.tools.ide.fsys.core.IFsysResource;
import com.alrarix.tools.ide.fsys.ui.FsysWFolderResource;
import com.alrarix.tools.ide.fsys.ui.FsysWTargetResource;
import com.alrarix.tools.ide.fsys.ui.IFsysViewAdapter;
import com.alrarix.tools.ide.utils.target.ITargetPath;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class ShortcutFolderNode extends FsysWFolderResource implements IFsysViewAdapter {
	private static final Object EQUALS_CONTRACT = ShortcutFolderNode.class;

	/** Parent element which is the target. */
	private final FsysWTargetResource parent;
	
	/** The delegate element. */ 
	private final FsysWFolderResource element;
	
	/** The label used by the UI labelling function. */
	private final String label;
	
	/** The content filter used for get members. */ 
	private final Predicate<IFsysResource> contentFilter; 
	
	/** The default element view adapter. */
	private IFsysViewAdapter delegate;

	public ShortcutFolderNode(FsysWFolderResource element, FsysWTargetResource parent, String label) {
		this(element, parent, label, null);
	}

	public ShortcutFolderNode(FsysWFolderResource element, FsysWTargetResource parent, String label, 
			Predicate<IFsysResource> contentFilter) {
		// Unlike FolderNode, the superclass gets the target as parent, not the folder's real
		// parent.
		super(element.getName(), parent);
		this.parent = parent;
		this.element = element;
		this.label = label;
		// A null filter becomes alwaysTrue, so filter() always has a predicate and, in that case,
		// lets everything through.
		this.contentFilter = contentFilter == null ? Predicates.alwaysTrue() : contentFilter;
		// Captured once and used by hasChildren and getChildren, so the wrapped folder must
		// provide a view adapter.
		this.delegate = element.getAdapter(IFsysViewAdapter.class);
	}

	@Override
	public Object getAdapter(Class adapter) {
		Object result;
		if (adapter == IFsysViewAdapter.class || adapter == IWorkbenchAdapter.class) {
			// IWorkbenchAdapter yields the label & image
			result = this;
		} else {
			result = element.getAdapter(adapter);
		}
    	return result;
	}

    protected Object getEqualsContract() {
        return EQUALS_CONTRACT;
    }

	@Override
	public Object getParent(Object o) {
		return parent;
	}

	//========================================================================
	// Hierarchical view adapter support...
	//========================================================================

	/**
	 * Children are looked up through the default view adapter of the wrapped
	 * element, filtered by the content filter and wrapped in folder nodes.
	 */
	public boolean hasChildren(Object element) {
		// Not filtered: it answers for the wrapped folder as a whole, so it can be true while
		// getChildren returns an empty array.
		return delegate.hasChildren(unwrap(element));
	}

	public Object[] getChildren(Object o) {
		final List<Object> result = Lists.newArrayList();
		// Delegate children are narrowed to folders, then to those the content filter accepts. For
		// example, [folder A with gid 950, file B, folder C with gid 1000] under the sandboxes
		// filter keeps only A, so the result is [FolderNode(A)].
		final Iterable<FsysWFolderResource> children = 
				filter(Iterables.filter(Arrays.asList(delegate.getChildren(unwrap(o))), 
						FsysWFolderResource.class));
		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			FsysWFolderResource next = (FsysWFolderResource) iterator.next();
			// The shortcut is the parent, so navigating up from a child leads back through this
			// node, not the real folder.
			result.add(new FolderNode(this, next));			
		}
		return result.toArray();
	}
	
	/**
	 * Same filter as the child folders, applied to the raw content. An IOException from the
	 * wrapped folder propagates to the caller.
	 */
	public IFsysResource[] getContent() throws IOException {
	    Iterable<IFsysResource> delegated = Arrays.asList(element.getContent());
		return  
	        Iterables.toArray(
				filter(delegated),
				IFsysResource.class);
	}

	/** Names of the wrapped element's content that passes the content filter. */
	public String[] getContentNames() {
		// Unlike getContent, a failed listing is logged and yields an empty array instead of
		// throwing.
		try {
		    Iterable<IFsysResource> delegated = Arrays.asList(element.getContent());
			return  
		        Iterables.toArray(Iterables.transform(
					filter(delegated),
					new Function<IFsysResource, String>() {
						public String apply(IFsysResource input) {
							return input.getName();
						}
					}),
					String.class);
		} catch (IOException e) {
			// Log & swallow, defaults to empty.
			BBTFsysUIPlugin.error("Failed to get member names in folder.", e); //$NON-NLS-1$
		}
		return new String[0];
	}
	
	/**
	 * Guava's Iterables.filter returns a live view, so the predicate runs each time the result is
	 * iterated, here once per call. The generic type lets folders and plain resources share the
	 * one predicate.
	 */
	private <T extends IFsysResource> Iterable<T> filter(Iterable<T> children) {
		return Iterables.filter(children, contentFilter);				
	}
	
	/**
	 * Ignores the argument: every shortcut shows the same composite folder icon.
	 */
	public ImageDescriptor getImageDescriptor(Object object) {
		return BBTFsysUIPlugin.getDefault().getBBFolderImageDescriptor();
	}
	
	public ImageDescriptor getImageDescriptorEx(Object element, int flags) {
		return getImageDescriptor(element);
	}

	/**
	 * Label and name are both the fixed label, not the folder name that was passed to the
	 * superclass.
	 */
	public String getLabel(Object o) {
		return label;
	}
	
	public String getName(Object element) {
		return label;
	}

	/**
	 * Reports the wrapped folder's real path, not one under the target.
	 */
	public ITargetPath getFullPath() {
		return element.getFullPath();
	}
	
	private Object unwrap(Object object) {
		Object result;
		// Only a ShortcutFolderNode is unwrapped; a FolderNode argument reaches the delegate as
		// is.
		if (object instanceof ShortcutFolderNode) {
			result = ((ShortcutFolderNode) object).element;		
		} else {
			result = object;
		}
		return result;
	}

}
