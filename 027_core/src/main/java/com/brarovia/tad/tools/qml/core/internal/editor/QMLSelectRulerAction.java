/*
 * Ruler action delegate that builds a QMLSelectAnnotationRulerAction for an editor and its
 * vertical ruler, with texts taken from the messages bundle.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.AbstractRulerActionDelegate;
import org.eclipse.ui.texteditor.ITextEditor;

public class QMLSelectRulerAction extends AbstractRulerActionDelegate {

    @Override
    protected IAction createAction(final ITextEditor editor,
                    final IVerticalRulerInfo rulerInfo) {

            // The action reads its keys from this bundle under the QMLSelectAnnotationRulerAction.
            // prefix.
            final ResourceBundle bundle = ResourceBundle
                            .getBundle("com.brarovia.tad.tools.qml.core.messages");
            return new QMLSelectAnnotationRulerAction(bundle,
                            "QMLSelectAnnotationRulerAction.", //property prefix
                            editor, rulerInfo);
    }


}
