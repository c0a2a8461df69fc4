package com.brarovia.tad.tools.qml.core.internal.preferences;

import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLSourceViewerConfiguration;
import com.brarovia.tad.tools.qml.core.internal.editor.StyleManager;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.source.ISourceViewer;

/**
 * Configuration of the read-only colouring preview: the editor's colouring without its
 * reconciling, which needs an open editor.
 */
public class SimpleQMLSourceViewConfigurator extends QMLSourceViewerConfiguration {

	public SimpleQMLSourceViewConfigurator(QMLEditor editor, StyleManager colorManager, IPreferenceStore store) {
		super(editor, colorManager, store);
	}

	@Override
	public IReconciler getReconciler(ISourceViewer sourceViewer) {
		// Null means the viewer installs no reconciler, so the preview gets the colouring but none
		// of the reconciling work that needs an open editor.
		return null;
	}
}
