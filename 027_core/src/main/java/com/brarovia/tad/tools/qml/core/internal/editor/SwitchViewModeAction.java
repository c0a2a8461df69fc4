/*
 * Editor action that, when run, switches the QML editor's split view to the view mode fixed at
 * construction.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import java.util.ResourceBundle;

import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

public class SwitchViewModeAction extends TextEditorAction {

    private SplitViewComposite.VIEW_MODE mode;

    protected SwitchViewModeAction(ResourceBundle bundle, String prefix,
            ITextEditor editor, SplitViewComposite.VIEW_MODE mode) {
        super(bundle, prefix, editor);

        this.mode = mode;
    }

    /**
     * The cast requires the action to be attached to a QMLEditor.
     */
    public void run() {
        QMLEditor editor = (QMLEditor)getTextEditor();
        editor.setActivePage(mode);
    }

}
