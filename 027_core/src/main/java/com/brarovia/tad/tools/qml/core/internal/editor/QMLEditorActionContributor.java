/*
 * Routes a fixed set of org.eclipse.cdt.ui global action ids to the actions of the editor that is
 * currently active, so those commands act on that editor. Each time the active editor changes, the
 * seven handlers are set again from that editor's actions. Dispose runs the same step with no
 * editor before the base cleanup.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.editors.text.TextEditorActionContributor;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

/**
 * Redirects global actions to the active editor.
 * <p>
 * This contributor also registers cdt specific action ids
 */
public class QMLEditorActionContributor extends TextEditorActionContributor {

	@Override
	public void setActiveEditor(IEditorPart part) {
		super.setActiveEditor(part);

		// A part that is not a text editor leaves editor null, and the handlers are then set from
		// getAction with a null editor.
		ITextEditor editor = null;
		if (part instanceof ITextEditor) {
			editor = (ITextEditor) part;
		}
		IActionBars bars = getActionBars();

		IAction action;

		// Each editor-local action id is registered under the matching org.eclipse.cdt.ui global
		// id; shift left and right use the standard text editor ids.
		action = getAction(editor, "ToggleComment");
		bars.setGlobalActionHandler("org.eclipse.cdt.ui.actions.ToggleComment", action);

		action = getAction(editor, "AddBlockComment");
		bars.setGlobalActionHandler("org.eclipse.cdt.ui.actions.AddBlockComment", action);

		action = getAction(editor, "RemoveBlockComment");
		bars.setGlobalActionHandler("org.eclipse.cdt.ui.actions.RemoveBlockComment", action);
		
		action = getAction(editor, "Format");
		bars.setGlobalActionHandler("org.eclipse.cdt.ui.actions.Format", action);
		
		action = getAction(editor, "Indent");
        bars.setGlobalActionHandler("org.eclipse.cdt.ui.actions.Indent", action);
        
        action = getAction(editor, ITextEditorActionConstants.SHIFT_LEFT);
        bars.setGlobalActionHandler("org.eclipse.cdt.ui.actions.ShiftLeft", action);
        
        action = getAction(editor, ITextEditorActionConstants.SHIFT_RIGHT);
        bars.setGlobalActionHandler("org.eclipse.cdt.ui.actions.ShiftRight", action);
	}

	@Override
	public void dispose() {
		// Passing null sets the handlers again for no editor, so none keeps the old editor's
		// actions.
		setActiveEditor(null);
		super.dispose();
	}
}
