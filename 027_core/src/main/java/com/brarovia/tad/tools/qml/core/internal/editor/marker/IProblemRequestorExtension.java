package com.brarovia.tad.tools.qml.core.internal.editor.marker;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An extension interface to interface {@link IProblemRequestor}. Clients may implement this
 * interface to obtain more detailed initialization parameters in their implementation of
 * {@link IProblemRequestor}.
 * 
 *
 */
public interface IProblemRequestorExtension {
	
	/**
	 * Sets the progress monitor used to report progress
	 * when computing problems.
	 *
	 * @param monitor the progress monitor or <code>null</code>
	 */
	void setProgressMonitor(IProgressMonitor monitor);
	
	/**
	 * Sets whether the problem requestor is active.
	 *
	 * @param isActive <code>true</code> if active, <code>false</code>
	 *        otherwise
	 */
	void setIsActive(boolean isActive);
	

	/**
	 * Marks the start of a reporting sequence. Each call is expected to be paired with
	 * endReportingSequence.
	 */
	void beginReportingSequence();
	
	
	/**
	 * Closes the sequence opened by beginReportingSequence.
	 */
	void endReportingSequence();
	
	/**
	 * Sets if the problem requestor is installed on a
	 * {@link org.eclipse.jface.text.source.ISourceViewerExtension2 source viewer}
	 * which handles temporary problems.
	 *
	 * @param isHandlingTemporaryProblems <code>true</code> if the problem requestor is
	 *   installed on an {@link org.eclipse.jface.text.source.ISourceViewerExtension2
	 *   source viewer} capable of handling temporary problems,
	 *   <code>false</code> otherwise
	 */
	public void setIsHandlingTemporaryProblems(boolean isHandlingTemporaryProblems);

}
