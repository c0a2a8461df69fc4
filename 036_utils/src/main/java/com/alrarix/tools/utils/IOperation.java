package com.alrarix.tools.utils;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A unit of work that reports progress and fails with a status.
 */
public interface IOperation {

	/**
	 * Failure is signalled by a CoreException whose status describes it; progress goes through the
	 * monitor.
	 */
	void execute(IProgressMonitor monitor) throws CoreException;

	/**
	 * An operation that can fold itself into one already waiting in a queue.
	 */
	interface Mergeable extends IOperation {
		/**
		 * Merges this operation into the pending ones.
		 *
		 * @return the operation to queue, or null when this one was merged into a pending one
		 */
		IOperation merge(Iterable<? extends IOperation> queue);
	}
}
