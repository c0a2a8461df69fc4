/*
 * Wraps a file-system folder so the view shows it under a chosen parent node rather than its real
 * parent. It answers view and workbench adapter requests itself and forwards every other adapter
 * lookup to the wrapped folder. Each labelling and child query goes to the wrapped folder's own
 * view adapter, after any FolderNode argument is unwrapped to its folder. The shortcut and system
 * nodes create these for their folder children.
 */
package com.alrarix.tools.ide.bbt.target.fsys.internal.ui.adapters;

import com.alrarix.tools.ide.fsys.ui.FsysWFolderResource;
import com.alrarix.tools.ide.fsys.ui.IFsysViewAdapter;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class FolderNode extends FsysWFolderResource implements IFsysViewAdapter {
	private static final Object EQUALS_CONTRACT = FolderNode.class;

	/** Parent element. */
	private final IAdaptable parent;
	
	/** The delegate element. */ 
	private final FsysWFolderResource element;
	
	/** The default element view adapter. */
	private IFsysViewAdapter delegate;

	public FolderNode(IAdaptable parent, FsysWFolderResource element) {
		// The superclass gets the wrapped folder's own name and parent, while getParent(Object)
		// below reports the view parent instead.
		super(element.getName(), element.getParent());
		this.parent = parent;
		this.element = element;
		// Captured once. Every hierarchy method calls it directly, so the wrapped folder must
		// provide a view adapter.
		this.delegate = element.getAdapter(IFsysViewAdapter.class);
	}

	@Override
	public Object getAdapter(Class adapter) {
		Object result;
		// Returning this for both makes the view use this node's methods for labels, images and
		// children.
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

	/** All functions delegate to the default view adapter of the wrapped
	 * element, with folder nodes unwrapped to that element.
	 */
	public boolean hasChildren(Object element) {
		return delegate.hasChildren(unwrap(element));
	}

	public Object[] getChildren(Object o) {
		// Children come back from the delegate unwrapped, so only the first level under a shortcut
		// or system node is a FolderNode.
		return delegate.getChildren(unwrap(o));
	}
	
	public ImageDescriptor getImageDescriptor(Object object) {
		return delegate.getImageDescriptor(unwrap(object));
	}
	
	public ImageDescriptor getImageDescriptorEx(Object element, int flags) {
		return delegate.getImageDescriptorEx(unwrap(element), flags);
	}

	public String getLabel(Object o) {
		return delegate.getLabel(unwrap(o));
	}
	
	public String getName(Object element) {
		return delegate.getName(unwrap(element));
	}

	private Object unwrap(Object object) {
		Object result;
		// Only a FolderNode is unwrapped, one level deep. Any other object, including null, passes
		// through unchanged.
		if (object instanceof FolderNode) {
			result = ((FolderNode) object).element;		
		} else {
			result = object;
		}
		return result;
	}

}
