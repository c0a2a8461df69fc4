package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.swt.custom.StyledText;

/**
 * Presentation reconciler of the QML editor. Colouring reads the editor's model, which a model
 * operation (format, comment, indent) holds while it edits the text; text changed inside such an
 * operation is coloured once the operation is over.
 */
public class QMLPresentationReconciler extends PresentationReconciler {

	private ITextViewer viewer;

	@Override
	public void install(ITextViewer textViewer) {
		this.viewer = textViewer;
		super.install(textViewer);
	}

	@Override
	protected TextPresentation createPresentation(IRegion damage, IDocument document) {
		IQMLModelContext context = QMLEditor.getContextFor(viewer);
		// While an operation holds the model, colouring is postponed. Returning null changes no
		// presentation. The posted full invalidation runs on a later turn of the UI loop and comes
		// back here, postponing again if access is still held.
		if (context != null && context.isInReadAccess()) {
			final StyledText widget = viewer.getTextWidget();
			widget.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!widget.isDisposed()) {
						viewer.invalidateTextPresentation();
					}
				}
			});
			return null;
		}
		return super.createPresentation(damage, document);
	}
}
