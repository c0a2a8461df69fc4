/*
 * Runs a primary operation, whose typed result it returns, together with child operations
 * collected while it runs, as one undoable unit. Each of execute, redo and undo opens this
 * composite on the operation history, steps through the primary and the children, and closes it.
 * Closing passes the primary's success, or failure when an exception escapes. Undo runs the
 * children last-to-first before the primary. The undo contexts are rebuilt on construction, on
 * each add or remove and before execute, as the union of the primary's and children's contexts.
 */
package com.alrarix.tools.bbt.xml.core.commands;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.alrarix.tools.utils.collect.Iterators2;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.ICompositeOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;

public class CompositeOperationWithResult<T> extends AbstractOperationWithResult<T> implements ICompositeOperation {

	/**
	 * Holds operations added while the composite is open, in the order they were added; the
	 * primary is never stored here.
	 */
	private final List<IUndoableOperation> children = Lists.newArrayListWithExpectedSize(2);
	private final IOperationWithResult<T> primary;

	private final IOperationHistory history;

	public CompositeOperationWithResult(IOperationWithResult<T> primary, IOperationHistory history) {
		this(primary.getLabel(),primary,history);
	}

	public CompositeOperationWithResult(String label,IOperationWithResult<T> primary, IOperationHistory history) {
		super(label);
		this.primary = primary;
		this.history = history;
		recomputeContext();
	}

	@Override
	public void add(IUndoableOperation operation) {
		// Skips the primary so it is not run a second time by the child loop.
		if(operation!=primary)
			children.add(operation);
		recomputeContext();
	}

	@Override
	public void remove(IUndoableOperation operation) {
		children.remove(operation);
		recomputeContext();
	}

	@Override
	public IStatusWithResult<T> execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		recomputeContext();
		// Allots one unit of work for the primary plus one per child, so two children give three
		// units.
		final SubMonitor sub = SubMonitor.convert(monitor,1+children.size());
		// While this is open, operations executed through the history are added to this composite
		// through add.
		history.openOperation(this, IOperationHistory.EXECUTE);
		try {
			IStatusWithResult<T> result = primary.execute(sub.newChild(1), info);

			// Iterates over a copy because a child run here may itself add operations to the list
			// while the composite is open.
			for(IUndoableOperation next:ImmutableList.copyOf(children))
				next.execute(sub.newChild(1), info);

			// Success is taken from the primary's status alone; false asks the history not to add
			// this composite as a new entry.
			history.closeOperation(result.isOK(), false, IOperationHistory.EXECUTE);
			return result;
		}
		catch(ExecutionException e) {
			history.closeOperation(false, false, IOperationHistory.EXECUTE);
			throw e;
		}
		catch(RuntimeException e) {
			history.closeOperation(false, false, IOperationHistory.EXECUTE);
			throw e;
		}
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		final SubMonitor sub = SubMonitor.convert(monitor,1+children.size());
		history.openOperation(this, IOperationHistory.REDO);
		try {
			IStatus result =  primary.redo(sub.newChild(1), info);

			for(IUndoableOperation next:ImmutableList.copyOf(children))
				next.redo(sub.newChild(1), info);

			history.closeOperation(result.isOK(), false, IOperationHistory.REDO);
			return result;
		}
		catch(ExecutionException e) {
			history.closeOperation(false, false, IOperationHistory.REDO);
			throw e;
		}
		catch(RuntimeException e) {
			history.closeOperation(false, false, IOperationHistory.REDO);
			throw e;
		}
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		final SubMonitor sub = SubMonitor.convert(monitor,1+children.size());
		history.openOperation(this, IOperationHistory.UNDO);
		try {
			// Children are undone newest first, then the primary, the reverse of execute's order.
			final Iterator<IUndoableOperation> iter = Iterators2.reverseIterator(ImmutableList.copyOf(children));
			while(iter.hasNext()) 
				iter.next().undo(sub.newChild(1), info);

			IStatus result =  primary.undo(sub.newChild(1), info);

			// Passes the primary's status for success but does not add to the history, so nothing new
			// is recorded for an undo.
			history.closeOperation(result.isOK(), false, IOperationHistory.UNDO);

			return result;
		}
		catch(ExecutionException e) {
			history.closeOperation(false, false, IOperationHistory.UNDO);
			throw e;
		}
		catch(RuntimeException e) {
			history.closeOperation(false, false, IOperationHistory.UNDO);
			throw e;
		}
	}

	/**
	 * Drops every current context, then adds the primary's and each child's, so the contexts of a
	 * removed child disappear too.
	 */
	private void recomputeContext() {

		for(IUndoContext next:getContexts())
			removeContext(next);

		for(IUndoContext next:primary.getContexts()) 
			addContext(next);

		for(IUndoableOperation next:children) {
			for(IUndoContext ctx:next.getContexts())
				addContext(ctx);
		}
	}

	@Override
	public boolean canExecute() {
		// True only if the primary exists and both it and every child can execute; the loop stops
		// at the first child that cannot. canUndo and canRedo follow the same rule.
		boolean result = primary!=null && primary.canExecute();
		if(result) {
			for(final Iterator<IUndoableOperation> iter = children.iterator();result && iter.hasNext() ;)
				result = iter.next().canExecute();
		}
		return result;
	}

	@Override
	public boolean canUndo() {
		boolean result = primary!=null && primary.canUndo();
		if(result) {
			for(final Iterator<IUndoableOperation> iter = children.iterator();result && iter.hasNext() ;)
				result = iter.next().canUndo();
		}
		return result;
	}

	@Override
	public boolean canRedo() {
		boolean result = primary!=null && primary.canRedo();
		if(result) {
			for(final Iterator<IUndoableOperation> iter = children.iterator();result && iter.hasNext() ;)
				result = iter.next().canRedo();
		}
		return result;
	}
}
