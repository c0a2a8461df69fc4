package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.model.DefaultMasterModelController;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;

import java.util.ResourceBundle;

import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * Editor action that formats the selection, or the whole file when nothing is selected.
 */
public class FormatAction extends TextEditorAction {

	protected FormatAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
		super(bundle, prefix, editor);
	}

	@Override
	public void run() {
		final ITextEditor editor = getTextEditor();
		// Without a model context nothing is formatted.
		final IQMLModelContext context = (IQMLModelContext) editor.getAdapter(IQMLModelContext.class);
		if (context != null) {
			// The selection is read inside the write access, under the same access as the format.
			context.writeAccess("Format", new Runnable() { //$NON-NLS-1$
				public void run() {
					// a null range formats everything
					context.formatTextRange(SWTUtil.getActualTextSelectionRange((DefaultMasterModelController.IQMLEditor) editor));
				}
			});
		}
	}
}
