package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.model.DefaultMasterModelController;
import com.brarovia.tad.tools.qml.core.internal.util.CommentUtils;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;
import com.brarovia.tad.tools.qml.parser.TextRange;

import java.util.ResourceBundle;

import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * Editor action that comments the selected lines with line comments, or uncomments them when all are commented.
 */
public class ToggleCommentAction extends TextEditorAction {

	protected ToggleCommentAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
		super(bundle, prefix, editor);
	}

	@Override
	public void run() {
		final ITextEditor editor = getTextEditor();
		final IQMLModelContext context = (IQMLModelContext) editor.getAdapter(IQMLModelContext.class);
		if (context != null) {
			context.writeAccess("ToggleComment", new Runnable() { //$NON-NLS-1$
				public void run() {
					// The selection is read inside write access, together with the edit.
					TextRange range = SWTUtil.getActualTextSelectionRange((DefaultMasterModelController.IQMLEditor) editor);
					// A null range means there is no selection to use, so one character at the
					// caret is used instead, which puts the caret's line in the range.
					if (range == null) {
						// the caret of the editor's text widget, as a document offset
						ISourceViewer viewer = ((DefaultMasterModelController.IQMLEditor) editor).getTextViewer();
						// The widget's caret offset differs from the document offset when folds
						// are collapsed, so it is converted first.
						range = TextRange.forOffsetLength(
								SemanticModelUtils.getUnfoldedOffset(viewer, viewer.getTextWidget().getCaretOffset()), 1);
					}
					CommentUtils.toggleComment(context, range);
				}
			});
		}
	}
}
