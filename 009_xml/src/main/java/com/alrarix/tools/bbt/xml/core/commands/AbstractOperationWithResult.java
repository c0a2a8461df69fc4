/*
 * Adapts Eclipse's AbstractOperation so that an operation's execute returns a status that also
 * carries a typed result. The wrap method gives any plain IUndoableOperation the same shape. The
 * wrapper forwards every check and action to the wrapped operation, and its execute, redo and undo
 * turn the returned status into one whose result is that status itself.
 */
package com.alrarix.tools.bbt.xml.core.commands;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public abstract class AbstractOperationWithResult<T> extends AbstractOperation implements IOperationWithResult<T> {
	
	public AbstractOperationWithResult(String label) {
		super(label);
	}

	/**
	 * Narrows the return type so each subclass must hand back a status carrying its result.
	 */
	@Override
	abstract public IStatusWithResult<T> execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException;

	/**
	 * Left abstract so each subclass must state whether it can be undone rather than inherit a
	 * default.
	 */
	@Override
	abstract public boolean canUndo();

	public static IOperationWithResult<IStatus> wrap(final IUndoableOperation operation) {
		return new AbstractOperationWithResult<IStatus>(operation.getLabel()) {
			@Override
			public boolean canExecute() {
				return operation.canExecute();
			}
			@Override
			public IStatusWithResult<IStatus> execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
				return StatusWithResult.wrap(operation.execute(monitor, info));
			}
			@Override
			public boolean canRedo() {
				return operation.canRedo();
			}
			@Override
			public IStatusWithResult<IStatus> redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
				return StatusWithResult.wrap(operation.redo(monitor, info));
			}
			@Override
			public boolean canUndo() {
				return operation.canUndo();
			}
			@Override
			public IStatusWithResult<IStatus> undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
				return StatusWithResult.wrap(operation.undo(monitor, info));
			}

			// Contexts are added to and removed from both the wrapper and the wrapped operation,
			// so a history filtering by context sees the same set on each.
			@Override
			public void addContext(IUndoContext context) {
				super.addContext(context);
				operation.addContext(context);
			}
			@Override
			public void removeContext(IUndoContext context) {
				super.removeContext(context);
				operation.removeContext(context);
			}
			@Override
			public void dispose() {
				super.dispose();
				operation.dispose();
			}
		};
		
		
	}

}
