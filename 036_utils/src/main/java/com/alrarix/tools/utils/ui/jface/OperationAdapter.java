package com.alrarix.tools.utils.ui.jface;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.operation.IRunnableWithProgress;

import com.alrarix.tools.utils.IOperation;

/**
 * Runs an {@link IOperation} in a JFace runnable context (a wizard or progress dialog); its
 * CoreException comes out as the cause of an InvocationTargetException.
 */
public class OperationAdapter implements IRunnableWithProgress {

	private final IOperation operation;

	public OperationAdapter(IOperation operation) {
		this.operation = operation;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		try {
			operation.execute(monitor);
		} catch (CoreException e) {
			// The runnable context rethrows this to its caller, who finds the CoreException as the
			// cause. Runtime exceptions other than cancellation pass through unchanged.
			throw new InvocationTargetException(e);
		} catch (OperationCanceledException e) {
			// Cancellation becomes an InterruptedException, which the context treats as cancelled.
			// Only the message is kept.
			throw new InterruptedException(e.getMessage());
		}
	}
}
