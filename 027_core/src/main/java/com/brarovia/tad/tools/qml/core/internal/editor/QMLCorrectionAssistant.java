package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.internal.model.QMLDocumentProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.quickassist.IQuickAssistInvocationContext;
import org.eclipse.jface.text.quickassist.IQuickAssistProcessor;
import org.eclipse.jface.text.quickassist.QuickAssistAssistant;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

/**
 * Quick fix of the QML editor: offers the corrections of {@link QMLWhitelistProcessor} for the
 * problem annotations on the line of the invocation.
 */
public class QMLCorrectionAssistant extends QuickAssistAssistant {

	public QMLCorrectionAssistant(QMLEditor editor, SourceViewerConfiguration configuration) {
		setInformationControlCreator(configuration.getInformationControlCreator(null));
		setQuickAssistProcessor(new IQuickAssistProcessor() {
			private final IQuickFixProcessor processor = new QMLWhitelistProcessor();

			public String getErrorMessage() {
				return null;
			}

			public boolean canFix(Annotation annotation) {
				// Only live problem annotations whose id the processor knows are offered;
				// annotations marked deleted are skipped.
				return annotation instanceof QMLDocumentProvider.ProblemAnnotation && !annotation.isMarkedDeleted()
						&& processor.hasCorrections(((QMLDocumentProvider.ProblemAnnotation) annotation).getProblem().getProblemId());
			}

			public boolean canAssist(IQuickAssistInvocationContext invocationContext) {
				// Without a problem there is nothing to offer; only corrections are computed.
				return false;
			}

			public ICompletionProposal[] computeQuickAssistProposals(IQuickAssistInvocationContext invocationContext) {
				ISourceViewer viewer = invocationContext.getSourceViewer();
				int offset = invocationContext.getOffset();
				// Problems are matched by line, not by exact offset, so every problem on the
				// caret's line is passed to the processor.
				ProblemLocation[] locations = findProblems(viewer, offset);
				try {
					return processor.getCorrections(
							new AssistContext(viewer, offset, invocationContext.getLength()), locations);
				} catch (CoreException e) {
					// A failing processor yields null instead of proposals.
					return null;
				}
			}
		});
	}

	/** The problem annotations that lie on the line of offset. */
	private static ProblemLocation[] findProblems(ISourceViewer viewer, int offset) {
		List<ProblemLocation> result = new ArrayList<ProblemLocation>();
		IAnnotationModel model = viewer.getAnnotationModel();
		IDocument document = viewer.getDocument();
		// Without an annotation model or a document the result is an empty array.
		if (model != null && document != null) {
			try {
				int line = document.getLineOfOffset(offset);
				for (Iterator<Annotation> it = model.getAnnotationIterator(); it.hasNext();) {
					Annotation annotation = it.next();
					Position position = model.getPosition(annotation);
					if (annotation instanceof QMLDocumentProvider.ProblemAnnotation && position != null
							&& document.getLineOfOffset(position.getOffset()) == line) {
						result.add(new ProblemLocation((QMLDocumentProvider.ProblemAnnotation) annotation));
					}
				}
			} catch (BadLocationException e) {
				// the offset left the document: no problems
			}
		}
		return result.toArray(new ProblemLocation[result.size()]);
	}
}
