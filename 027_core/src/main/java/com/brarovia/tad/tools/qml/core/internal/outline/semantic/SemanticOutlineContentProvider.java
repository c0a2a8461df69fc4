package com.brarovia.tad.tools.qml.core.internal.outline.semantic;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree content of the semantic outline: the input is the root node (the model), whose children are
 * the top level; each node's children are its child nodes.
 */
public class SemanticOutlineContentProvider implements ITreeContentProvider {

	private static final Object[] NONE = new Object[0];

	/**
	 * The input node itself gets no row. Its children are the top level.
	 */
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	public Object[] getChildren(Object parentElement) {
		// Anything but a node has no children. The array is a new copy of the child list.
		return parentElement instanceof SemanticOutlineNode
				? ((SemanticOutlineNode<?>) parentElement).getChildrenList().toArray() : NONE;
	}

	public Object getParent(Object element) {
		// Non-nodes have no parent.
		return element instanceof SemanticOutlineNode ? ((SemanticOutlineNode<?>) element).getParent() : null;
	}

	public boolean hasChildren(Object element) {
		return element instanceof SemanticOutlineNode && !((SemanticOutlineNode<?>) element).getChildrenList().isEmpty();
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
