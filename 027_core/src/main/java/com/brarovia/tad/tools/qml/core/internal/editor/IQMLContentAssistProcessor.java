package com.brarovia.tad.tools.qml.core.internal.editor;

import org.eclipse.jface.text.contentassist.IContentAssistProcessor;

/**
 * A content assist processor that the composite processor cycles through; its name is shown in the
 * status line of the proposal popup.
 */
public interface IQMLContentAssistProcessor extends IContentAssistProcessor {

	/**
	 * Shown in the proposal popup's status line while the composite processor is on this one.
	 */
	String getName();
}
