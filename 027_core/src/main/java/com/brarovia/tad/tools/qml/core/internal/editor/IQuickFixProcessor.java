package com.brarovia.tad.tools.qml.core.internal.editor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Offers corrections for QML problems, by problem id.
 */
public interface IQuickFixProcessor {

	/**
	 * The correction assistant calls this to decide whether a problem annotation can be fixed,
	 * before any proposals are computed.
	 */
	boolean hasCorrections(int problemId);

	ICompletionProposal[] getCorrections(IInvocationContext context, ProblemLocation[] locations) throws CoreException;
}
