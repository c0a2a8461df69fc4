package com.alrarix.tools.ide.SystemProfiler.ui.condition;

import com.alrarix.tools.ide.SystemProfiler.core.condition.IConditionManager;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The conditions of the condition manager given as input.
 */
public class ConditionContentProvider implements IStructuredContentProvider {
	/**
	 * Any other input, null included, gives an empty list.
	 */
	public Object[] getElements(Object input) {
		return input instanceof IConditionManager ? ((IConditionManager) input).getConditions() : new Object[0];
	}

	/**
	 * No state is kept, so a new input needs no work here.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public void dispose() {
	}
}
