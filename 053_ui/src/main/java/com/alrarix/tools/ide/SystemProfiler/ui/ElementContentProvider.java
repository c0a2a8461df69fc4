package com.alrarix.tools.ide.SystemProfiler.ui;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.filters.ITraceFilter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The element tree of the trace given as input, less the elements the filter hides. With the FLAT
 * flag every element is a root.
 */
public class ElementContentProvider implements ITreeContentProvider {
	/**
	 * A bit in the flags, tested with a mask so other bits can share the value. When set, every
	 * element is a root with no children and no parent.
	 */
	public static final int FLAT = 2;

	int fFlags;
	ITraceFilter fFilter;
	ITraceEventProvider fProvider;

	public ElementContentProvider(int flags) {
		fFlags = flags;
	}

	public void setFlags(int flags) {
		fFlags = flags;
	}

	public int getFlags() {
		return fFlags;
	}

	/** @param filter the filter, or null to show every element */
	public void setFilters(ITraceFilter filter) {
		fFilter = filter;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Any input that is not a trace event provider, null included, leaves the tree empty.
		fProvider = newInput instanceof ITraceEventProvider ? (ITraceEventProvider) newInput : null;
	}

	public Object[] getElements(Object input) {
		if (fProvider == null)
			return new Object[0];
		if ((fFlags & FLAT) != 0)
			return select(fProvider.getTraceElementManager().getAllElements());
		return select(fProvider.getTraceElementManager().getRootElements());
	}

	public Object[] getChildren(Object parent) {
		// In FLAT mode every element is already a root, so listing children as well would show
		// each element twice.
		if ((fFlags & FLAT) != 0 || !(parent instanceof ITraceElement))
			return new Object[0];
		return select(((ITraceElement) parent).getChildren());
	}

	public boolean hasChildren(Object element) {
		// Only children the filter keeps are counted, so a parent whose children are all hidden
		// gets no expand arrow.
		return getChildren(element).length > 0;
	}

	public Object getParent(Object element) {
		return (fFlags & FLAT) == 0 && element instanceof ITraceElement ? ((ITraceElement) element).getParent() : null;
	}

	private Object[] select(ITraceElement[] elements) {
		List<ITraceElement> list = new ArrayList<ITraceElement>();
		for (int i = 0; i < elements.length; i++) {
			// A null filter keeps every element. The result is a new array in the input's order.
			if (fFilter == null || fFilter.select(elements[i]))
				list.add(elements[i]);
		}
		return list.toArray();
	}
}
