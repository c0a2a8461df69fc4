/*
 * An undoable operation that does nothing and returns a status fixed at construction, either a
 * given status or an OK status wrapping a given value.
 */
package com.alrarix.tools.bbt.xml.core.commands;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public final class NoOpWithResult<T> extends AbstractOperationWithResult<T> {

	/**
	 * Returned unchanged by every execute call, so running the operation twice yields the same
	 * object.
	 */
	private final IStatusWithResult<T> executionResult;

	private NoOpWithResult(String label, IStatusWithResult<T> executionResult) {
		super(label);
		this.executionResult = executionResult;
	}

	public static <T> NoOpWithResult<T> returning(T result, String label) {
		return new NoOpWithResult<T>(label,StatusWithResult.ok(result));
	}

	public static <T> NoOpWithResult<T> returning(IStatusWithResult<T> result, String label) {
		return new NoOpWithResult<T>(label,result);
	}

	
	/**
	 * The factories without a label use an empty label.
	 */
	public static <T> NoOpWithResult<T> returning(T result) {
		return new NoOpWithResult<T>("",StatusWithResult.ok(result));
	}

	public static <T> NoOpWithResult<T> returning(IStatusWithResult<T> result) {
		return new NoOpWithResult<T>("",result); 
	}
	
	@Override
	public IStatusWithResult<T> execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return executionResult;
	}

	/**
	 * Redo and undo have nothing to repeat or reverse and just report OK; canUndo is always true.
	 */
	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return Status.OK_STATUS;
	}

	@Override
	public boolean canUndo() {
		return true;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return Status.OK_STATUS;
	}


}
