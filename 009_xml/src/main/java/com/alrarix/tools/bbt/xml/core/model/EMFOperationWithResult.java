package com.alrarix.tools.bbt.xml.core.model;

import com.alrarix.tools.bbt.xml.core.commands.AbstractOperationWithResult;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A simple operation that modifies some EMF model and can obtain a result from
 * this operation when redone.
 */
public abstract class EMFOperationWithResult<T> extends AbstractOperationWithResult<T> {

	public EMFOperationWithResult(String label) {
		super(label);
	}

	/**
	 * Redo and undo only report OK and change nothing; subclasses that really alter the model must
	 * override them.
	 */
	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		return Status.OK_STATUS;
	}

	@Override
	public boolean canUndo() {
		return true;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		return Status.OK_STATUS;
	}

}
