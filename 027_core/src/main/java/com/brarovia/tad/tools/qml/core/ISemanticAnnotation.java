/*
 * A diagnostic from semantic validation with a kind, line and column, offsets, message, problem id
 * and element; a Validator examines a model context and passes annotations to a Collector.
 */
package com.brarovia.tad.tools.qml.core;

public interface ISemanticAnnotation {

	// info, warning, error
	public static enum Kind {
		INFO, WARNING, ERROR;
	}

	public Kind getKind();

	public int getLine();

	public int getColumn();

	public int getStartOffset();

	public int getStopOffset();

	public String getMessage();
	
	public int getProblemId();
	
	public String getElement();

	public static interface Collector {
		public void add(ISemanticAnnotation message);
	}

	public static interface Validator {
		public void validate(IQMLModelContext modelContext, Collector collector);

	}
}
