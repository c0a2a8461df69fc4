/*
 * Editor action that strips a block comment around the current selection, or around the caret when
 * nothing is selected. The edit runs inside the model context's write access, so all changes go
 * through one guarded update. If the editor offers no IQMLModelContext adapter, the action does
 * nothing.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.model.DefaultMasterModelController;
import com.brarovia.tad.tools.qml.core.internal.util.CommentUtils;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;
import com.brarovia.tad.tools.qml.parser.TextRange;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

public class RemoveBlockCommentAction  extends TextEditorAction implements IAction{

	protected RemoveBlockCommentAction( ResourceBundle bundle, String prefix, ITextEditor editor )
	{
		super( bundle, prefix, editor );
	}


	public void run()
	{
		final ITextEditor editor = getTextEditor();
		final IQMLModelContext context = (IQMLModelContext) editor.getAdapter( IQMLModelContext.class );

		if( context != null )
		{
			context.writeAccess( "RemoveBlockComment", new Runnable()
			{

				public void run()
				{
					// The cast requires the editor to implement IQMLEditor; other editors fail
					// here.
					TextRange range = SWTUtil.getActualTextSelectionRange( (DefaultMasterModelController.IQMLEditor) editor );
					if( range == null )
					{
						// With no selection, a one-character range at the caret is used, e.g.
						// caret 40 gives offset 40, length 1.
						range = TextRange.forOffsetLength( context.getCaretPosition(), 1 );
					}

					CommentUtils.removeBlockComment( context, range );
				}
			} );
		}
	}
}
