/*
 * Runs the editor's reconciling strategy whenever the QML model reports a change, rather than on
 * text edits. install registers this object as a listener on the editor's model context for the
 * text and semantic-annotation flags, and uninstall removes it. Each change event then drives the
 * single strategy.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;

/**
 * QML Reconciler associated source viewers
 * It installs a model change listener to receive model change notifications. 
 */
public class QMLEditorReconciler implements IReconciler, IModelListener
{
	private QMLEditor editor;
	private QMLEditorReconcilingStrategy strategy;

	public QMLEditorReconciler(QMLEditor editor, QMLEditorReconcilingStrategy strategy) {
		this.editor = editor;
		this.strategy = strategy;
	}

	/**
	 * Indicate that we want model change notifications delivered directly
	 */
	public ModelNotifier getModelNotifier()
	{
		// A new direct notifier is created on each call.
		return ModelNotifier.createDirect();
	}

	public void modelChanged(IModelChangeEvent change)
	{
		// The viewer's document is attached only while the strategy has none, so the first change
		// after install supplies it and later events reuse it.
		if (strategy.getDocument() == null) {
			strategy.setDocument(editor.getTextViewer().getDocument());
		}
		// No partition is passed, so the strategy is given no dirty region for the change.
		strategy.reconcile(null);		
	}

	/**
	 * IReconciler implementation
	 */
	public void install(ITextViewer textViewer)
	{
		IQMLModelContext context = editor.getContext();
		// The textViewer argument is not used; the viewer is reached through the editor in
		// modelChanged instead.
		context.setListener(this, context.getTextFlag(), context.getSemanticAnnotationListFlag());		
	}

	public void uninstall()
	{
		IQMLModelContext context = editor.getContext();
		context.removeListener(this);
	}

	/**
	 * The content type is ignored, so the same strategy serves every partition.
	 */
	public IReconcilingStrategy getReconcilingStrategy(String contentType)
	{		
		return strategy;
	}
}
