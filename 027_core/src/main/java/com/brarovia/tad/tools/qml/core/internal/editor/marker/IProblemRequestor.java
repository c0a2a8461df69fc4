package com.brarovia.tad.tools.qml.core.internal.editor.marker;

/**
 * Customized IProblemRequestor interface that contains methods to report QML problems found during background
 * AST parsing. This interface is used instead of Eclipse's IProblemRequestor due
 * to differences in type of IProblems reported by Eclipse's IProblemRequestor and QML problems.
 */
public interface IProblemRequestor {
	
	/**
	 * Called before a batch of problems is reported; acceptProblem calls follow, and endReporting
	 * closes the batch.
	 */
	public void beginReporting();

	
	public void acceptProblem(IQMLProblem problem);

	public void endReporting();

	
	public boolean isActive();
}
