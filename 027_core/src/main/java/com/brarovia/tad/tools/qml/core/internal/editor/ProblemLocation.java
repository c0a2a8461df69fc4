package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.internal.model.QMLDocumentProvider;

/**
 * A problem annotation handed to the quick fix processors, with its problem id.
 */
public class ProblemLocation {

	private final QMLDocumentProvider.ProblemAnnotation annotation;

	public ProblemLocation(QMLDocumentProvider.ProblemAnnotation annotation) {
		this.annotation = annotation;
	}

	public int getProblemId() {
		// The annotation and its problem must be non-null; the id is read from them on each call.
		return annotation.getProblem().getProblemId();
	}

	public QMLDocumentProvider.ProblemAnnotation getAnnotation() {
		return annotation;
	}
}
