/*
 * Lets a contributor supply extra actions for a QML text editor, given the editor and its vertical
 * ruler, including the action run on a ruler double-click.
 */
package com.brarovia.tad.tools.qml.core;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.ui.editors.text.TextEditor;

public interface IQMLEditorActionContributor {
	public IAction[] createActions(TextEditor editor, IVerticalRuler rulerInfo);

	public IAction createRulerDoubleclickAction(TextEditor editor, IVerticalRuler rulerInfo);
}
