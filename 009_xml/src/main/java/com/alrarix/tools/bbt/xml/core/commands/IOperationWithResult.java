/*
 * Marks an undoable operation whose execute returns a status carrying a typed result, which
 * callers read after running it.
 */
package com.alrarix.tools.bbt.xml.core.commands;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IOperationWithResult<T> extends IUndoableOperation {
	IStatusWithResult<T> execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException;
}
