package com.brarovia.tad.tools.qml.core.internal.editor;

/**
 * Where a quick fix was invoked: the selection in the editor.
 */
public interface IInvocationContext {

	int getSelectionOffset();

	/**
	 * The length of the selection that starts at getSelectionOffset.
	 */
	int getSelectionLength();
}
