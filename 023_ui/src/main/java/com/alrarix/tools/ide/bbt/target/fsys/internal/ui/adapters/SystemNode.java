/*
 * Shows a target's whole file system as one folder node labelled "System" with the plugin's folder
 * icon. It stands in for the target: child queries go to the target's own view adapter, and each
 * folder child comes back wrapped in a FolderNode parented to this node, while non-folder children
 * are dropped. Any other adapter request and the full path go to the target.
 */
package com.alrarix.tools.ide.bbt.target.fsys.internal.ui.adapters;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.alrarix.tools.ide.bbt.target.fsys.internal.ui.BBTFsysUIPlugin;
import com.alrarix.tools.ide.fsys.ui.FsysWFolderResource;
import com.alrarix.tools.ide.fsys.ui.FsysWTargetResource;
import com.alrarix.tools.ide.fsys.ui.IFsysViewAdapter;
import com.alrarix.tools.ide.utils.target.ITargetPath;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class SystemNode extends FsysWFolderResource implements IFsysViewAdapter {
	private static final Object EQUALS_CONTRACT = SystemNode.class;

	/** Parent element (the target) */
	private final FsysWTargetResource element;
	
	/** The default element view adapter. */
	private IFsysViewAdapter delegate;

	public SystemNode(FsysWTargetResource element) {
		// The target supplies both the name and the parent, and getParent(Object) returns the same
		// target.
		super(element.getName(), element);
		this.element = element;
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
		return element;
	}

	//========================================================================
	// Hierarchical view adapter support...
	//========================================================================

	public boolean hasChildren(Object element) {
		// Unwrapping turns this node into the target, so the delegate answers for the target's
		// root.
		return delegate.hasChildren(unwrap(element));
	}

	public Object[] getChildren(Object o) {
		final List<Object> result = Lists.newArrayList();
		// Keeps only folder children. There is no content predicate here, unlike the shortcut
		// nodes.
		final Iterable<FsysWFolderResource> children = 
				Iterables.filter(Arrays.asList(delegate.getChildren(unwrap(o))), 
						FsysWFolderResource.class);
		for (FsysWFolderResource next : children) {
			result.add(new FolderNode(this, next));			
		}
		return result.toArray();
	}
	
	public ImageDescriptor getImageDescriptor(Object object) {
		return BBTFsysUIPlugin.getDefault().getBBFolderImageDescriptor();
	}
	
	public ImageDescriptor getImageDescriptorEx(Object element, int flags) {
		return getImageDescriptor(element);
	}

	/**
	 * Label and name are fixed and ignore the argument.
	 */
	public String getLabel(Object o) {
		return "System"; //$NON-NLS-1$
	}
	
	public String getName(Object element) {
		return "System"; //$NON-NLS-1$
	}

	public ITargetPath getFullPath() {
		return element.getFullPath();
	}
	
	private Object unwrap(Object object) {
		Object result;
		// Only a SystemNode is unwrapped; anything else passes through unchanged.
		if (object instanceof SystemNode) {
			result = ((SystemNode) object).element;		
		} else {
			result = object;
		}
		return result;
	}

}
