/*
 * Records a snapshot of the selected target system in the shared history when this object
 * contribution runs. The workbench calls selectionChanged and setActivePart to store the current
 * selection and part, and run reads that stored selection. Elements that are not system data
 * elements are ignored.
 */
package com.alrarix.tools.ide.sysinfo.log.internal.ui;

import com.alrarix.tools.ide.sysinfo.log.core.HistoryManager;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetDataElementSnapshot;
import com.alrarix.tools.ide.target.core.model.ITargetElement;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a snapshot of the selected target system to the history
 * 
 */
public class HistoryAddAction implements IObjectActionDelegate {

	/**
	 * Replaced on every selectionChanged call and read by run through getSelection.
	 */
	private IStructuredSelection fSelection;
	/**
	 * Kept only so it can be returned by getPart, since run does not use it.
	 */
	private IWorkbenchPart workBenchPart;

	public HistoryAddAction() {

	}

	/*
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run ( IAction action ) {
		// Only the first element counts, so a multi-selection adds a single snapshot.
		final Object selection = getSelection().getFirstElement();
		ITargetDataElementSnapshot systemSnapshot;
		if ( selection instanceof ITargetDataElement ) {
			final ITargetDataElement system = (ITargetDataElement)selection;
			// Processes, threads and other data elements fail this check and the action then does
			// nothing.
			if ( system.getType() == ITargetElement.TYPE_SYS ) {
				// The snapshot comes from the element's own target model, so each system is
				// captured by the model that owns it before the history manager receives it.
				systemSnapshot = system.getTargetModel().getSnapshot( system );
				HistoryManager.getManager().addTargetSystem( systemSnapshot );
			}
		}
	}

	/*
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged ( IAction action, ISelection selection ) {
		// The cast assumes the action is contributed to a viewer that gives structured selections.
		fSelection = (IStructuredSelection)selection;
	}

	/**
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction,
	 *      org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart ( IAction action, IWorkbenchPart workbench ) {
		workBenchPart = workbench;
	}

	/**
	 * Returns the current workbench part
	 * 
	 * @return the current workbench part
	 */
	public IWorkbenchPart getPart () {
		return workBenchPart;
	}

	/**
	 * Returns the current selection
	 * 
	 * @return the current selection
	 */
	public IStructuredSelection getSelection () {
		return fSelection;
	}

}
