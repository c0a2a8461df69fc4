/*
 * Collects the model context's parser errors and semantic annotations, wraps each in a QMLProblem,
 * and hands the whole list to the text viewer's annotation model when that model is an
 * IProblemRequestor. Nothing is reported unless the input is an existing resource and the editor
 * has a text viewer.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IInputFile;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.ISemanticAnnotation;
import com.brarovia.tad.tools.qml.core.internal.editor.marker.IProblemRequestor;
import com.brarovia.tad.tools.qml.core.internal.editor.marker.QMLProblem;
import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IAnnotationModel;

public class QMLErrorResolver
{
	private QMLEditor editor;

	public QMLErrorResolver(QMLEditor editor)
	{
		this.editor = editor;
	}

	public void resolve()
	{
 
		IQMLModelContext context = editor.getContext();
		List<ASTParserError> errors = context.getParserErrorList();
		List<ISemanticAnnotation> annotations = context.getSemanticAnnotationList();
		IInputFile inputFile = context.getInputFile();
//reconcile error stack
		if (inputFile.isResource() && inputFile.exists()) {
			IDocument doc = editor.getDocumentProvider().getDocument(inputFile);
			// Parser errors are added before semantic annotations, and a null list from the
			// context counts as empty.
			List<QMLProblem> problems = new ArrayList<QMLProblem>();
			//reconcile AST Parser Errors
			if (errors != null)
            {
				for (ASTParserError error: errors)
                {
					// Parser errors are built against the document, while annotations are wrapped
					// without it.
					problems.add(new QMLProblem(doc, error));						
				}
			}
			//reconcile semantic annotations
			if (annotations != null)
            {
				for (ISemanticAnnotation annotation: annotations)
                {
					problems.add(new QMLProblem(annotation));						
				}
			}
//report problems to the annotation model
			if (editor.getTextViewer() != null) {
				IAnnotationModel am = editor.getTextViewer().getAnnotationModel();
				if (am instanceof IProblemRequestor) {
					// An empty list is still reported, so a pass with no problems still runs a
					// full begin and end cycle on the requestor.
					reportProblems(problems, (IProblemRequestor)am);					
				}
			}
		}
	}

	private static void reportProblems(List<QMLProblem> problems, IProblemRequestor requestor)
	{
		if (requestor != null)
        {
			try
            {
				// beginReporting sits inside the try, so endReporting runs even if begin or any
				// acceptProblem call throws.
				requestor.beginReporting();
				for (QMLProblem problem: problems) {
					requestor.acceptProblem(problem);
				}
			}
			finally
            {
				if (requestor != null) {
					requestor.endReporting();					
				}
			}
		}
	}

}
