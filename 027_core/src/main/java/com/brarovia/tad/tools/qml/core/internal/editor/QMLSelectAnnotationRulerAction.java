package com.brarovia.tad.tools.qml.core.internal.editor;

import java.util.ResourceBundle;

import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.SelectMarkerRulerAction;

/**
 * The QML editor's ruler click: selects the problem marker on the clicked line.
 */
public class QMLSelectAnnotationRulerAction extends SelectMarkerRulerAction {

	public QMLSelectAnnotationRulerAction(ResourceBundle bundle, String prefix, ITextEditor editor,
			IVerticalRulerInfo ruler) {
		// All behaviour comes from SelectMarkerRulerAction; the label and other texts are read
		// from the bundle under prefix.
		super(bundle, prefix, editor, ruler);
	}
}
