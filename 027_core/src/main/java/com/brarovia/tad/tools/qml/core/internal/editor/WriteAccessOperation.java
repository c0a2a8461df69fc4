/*
 * Wraps a Callable as an operation for the Eclipse operation history so a change can be run
 * through it. execute calls the Callable and keeps its result for one read through getLastResult;
 * undo and redo do nothing and report OK.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import java.util.concurrent.Callable;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class WriteAccessOperation<V> extends AbstractOperation
{
    private Callable<V> callable;
    private V lastResult;

    public WriteAccessOperation(final String displayName, final Callable<V> callable)
    {
        super(displayName);
        this.callable = callable;
    }

    @Override
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        try
        {
            // Any exception from the Callable is wrapped by QMLCorePlugin.error and rethrown, and
            // the Callable is kept.
            lastResult = callable.call();
        } catch (Exception e)
        {
            throw QMLCorePlugin.error(e);
        }
        // Dropped after a successful run, so this operation runs its Callable only once.
        callable = null;

        return Status.OK_STATUS;
    }

    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        // ignore
        return Status.OK_STATUS;
    }

    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        // ignore
        return Status.OK_STATUS;
    }

    /**
     * Returns the result once and clears it, so a second call returns null.
     */
    public V getLastResult()
    {
        V result = this.lastResult;
        this.lastResult = null;
        return result;
    }

}
