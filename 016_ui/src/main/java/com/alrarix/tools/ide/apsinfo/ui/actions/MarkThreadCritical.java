/*
 * Context-menu action that asks a target's APS service to mark the selected thread as critical,
 * sending its parent process's pid and its own tid. setActivePart and selectionChanged store the
 * part and selection that run later reads. The part provides the shell for all error dialogs. run
 * acts only when the first selected element is an APSThread on a connected target whose connection
 * type matches qconn, and any failure is reported in a dialog.
 */
package com.alrarix.tools.ide.apsinfo.ui.actions;

import com.alrarix.tools.ide.apsinfo.core.data.APSProcess;
import com.alrarix.tools.ide.apsinfo.core.data.APSThread;
import com.alrarix.tools.ide.apsinfo.core.data.TargetServiceApsInfo;
import com.alrarix.tools.ide.apsinfo.ui.ApsInfoUIPlugin;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.ITargetConnectionType;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ProcessHelper;
import com.alrarix.tools.ide.target.core.model.ThreadHelper;
import com.alrarix.tools.ide.utils.target.IQConnDescriptor;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * 	An action that makes the selected thread a critical thread.
 *
 */

public class MarkThreadCritical implements IObjectActionDelegate
{
	/**
	 * The currently active workbench part.
	 */
	private IWorkbenchPart part;
	/**
	 * The currently active selection
	 */
	ISelection selection = null;
	
	/** 
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	 **/
	public void setActivePart(IAction action, IWorkbenchPart targetPart) 
	{
		// run needs this for the dialog shell on every error path, so it must be set before an
		// error is reported.
		part = targetPart;
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) 
	{
		// An empty or non-structured selection leaves run with nothing to do; a null first element
		// fails the instanceof check.
		if (selection instanceof IStructuredSelection) 
		{
			Object first = ((IStructuredSelection) selection).getFirstElement();
			if (first instanceof APSThread) 
			{
				ITargetDataElement threadElement = ((APSThread) first).getData();
				// The parent is cast to APSProcess because the request needs the owning process's
				// pid besides the thread's tid.
				APSProcess proc = (APSProcess)((APSThread) first).getParent();
				ITargetDataElement procElement = proc.getData();
				ITargetConnection connection = threadElement.getTargetModel().getConnection();
				if (connection.isConnected()) 
				{
					ITargetConnectionType type = connection.getTargetConfiguration().getType();
					// Non-qconn targets are ignored without a message, since the cast to
					// IQConnDescriptor below only holds for qconn.
					if (type.matchesType("com.alrarix.tools.ide.target.qconn")) 
					{
						try 
						{
							// CoreException from creating the connection object and IOException
							// from the service call each end in the same internal-error dialog.
							IQConnDescriptor qconnDescriptor = (IQConnDescriptor) type.getDelegate().createConnectionObject(connection);
							TargetServiceApsInfo apsservice = new TargetServiceApsInfo(qconnDescriptor);
							// Both ids go out as decimal text, e.g. pid 77 and tid 2 become "77"
							// and "2".
							String retString = apsservice.markCritical(
									Integer.toString(ProcessHelper.getPid(procElement)),
									Integer.toString(ThreadHelper.getTid(threadElement)));
							// Only the exact reply "SUCCESS" is taken as success. Otherwise the
							// text after the first space is shown, e.g. "FAIL not found" shows
							// "not found"; a reply with no space is shown whole, as indexOf
							// returns -1.
							if(!(retString.equals("SUCCESS")))
							{
								//Some sort of error occurred.  Error is reported after a space.
								String error = retString.substring((retString.indexOf(" ") + 1));
								String [] dialogLabels = {"OK"};
								// Kind 1 is MessageDialog.ERROR, with one OK button that is the
								// default.
								MessageDialog msg = new MessageDialog(part.getSite().getShell(),"Mark Thread Critical Error", null, 
										"There was an error marking the thread as critical.  " +
										"The error was \""+error+"\"", 1, dialogLabels, 0);
								msg.open();
							}
						} 
						catch (CoreException e) 
						{
							ApsInfoUIPlugin.errorDialog(part.getSite().getShell(), "Internal Error", "Internal Error", e);
						} 
						catch (IOException e) 
						{
							ApsInfoUIPlugin.errorDialog(part.getSite().getShell(), "Internal Error", "Internal Error", e);
						}
					}
				} 
			}
		}
		
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) 
	{
		// Stored for run, which casts it only after checking it is an IStructuredSelection.
		this.selection = selection;
	}
}
