package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;

import java.util.ResourceBundle;

import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ShiftAction;

public class QMLShiftAction extends ShiftAction {

    /**
     * Creates a new shift action for the given text editor.
     * 
     * @param bundle
     *            the resource bundle
     * @param prefix
     *            the prefix to use for keys in the bundle
     * @param editor
     *            the text editor
     * @param operationCode
     *            an operation code, either <code>ITextOperationTarget.SHIFT_RIGHT</code>
     *            or <code>ITextOperationTarget.SHIFT_LEFT</code>
     */
    protected QMLShiftAction( ResourceBundle bundle, String prefix, ITextEditor editor,
        int operationCode )
    {
        super( bundle, prefix, editor, operationCode );
    }

    @Override
    public void run()
    {
        final ITextEditor editor = getTextEditor();
        // The shift runs inside a write access on the QML model context, so the model is not read
        // while the text is being shifted. Without an adapted context the action does nothing.
        IQMLModelContext context = (IQMLModelContext)editor.getAdapter( IQMLModelContext.class );
        if (context != null)
        {
            // The "ShiftRight" label is used for left shifts as well.
            context.writeAccess( "ShiftRight", new Runnable() {
                public void run()
                {
                    QMLShiftAction.super.run();
                }
            } );
        }
    }

}
