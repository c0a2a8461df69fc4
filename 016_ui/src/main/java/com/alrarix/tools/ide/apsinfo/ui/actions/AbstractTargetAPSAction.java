package com.alrarix.tools.ide.apsinfo.ui.actions;

import com.alrarix.tools.ide.apsinfo.core.IAPSKeyList;
import com.alrarix.tools.ide.apsinfo.core.data.APSPartitionInfo;
import com.alrarix.tools.ide.apsinfo.core.data.TargetServiceApsInfo;
import com.alrarix.tools.ide.apsinfo.ui.ApsInfoUIPlugin;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.ITargetConnectionType;
import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.IDataKeyList;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetElement;
import com.alrarix.tools.ide.target.ui.RefreshWithProgressAction;
import com.alrarix.tools.ide.utils.target.IQConnDescriptor;
import com.alrarix.tools.ide.utils.target.QConnException;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Base class for actions working on the APS information of a target. It provides access
 * to the APS service of the selected target and refreshes the APS data in the target model.
 *
 */
public abstract class AbstractTargetAPSAction implements IObjectActionDelegate 
{
	/**
	 * The current workbench selection.
	 */
	protected ISelection selection = null;
	/**
	 * The current active IWorkbenchPart.
	 */
	protected IWorkbenchPart part = null;
	
	/**
	 * @return the APS service of the selected connected qconn target, or null if it is not available
	 */
	protected TargetServiceApsInfo getAPSService()
	{
		TargetServiceApsInfo result = null;

		if (selection instanceof IStructuredSelection) 
		{
			Object first = ((IStructuredSelection) selection).getFirstElement();
			// Only a target element of TYPE_SYS is accepted; any other selected object yields null
			// without a dialog.
			if (first instanceof ITargetDataElement 
					&& ((ITargetDataElement) first).getType() == ITargetElement.TYPE_SYS) 
			{
				ITargetConnection connection = ((ITargetDataElement) first).getTargetModel().getConnection();
				if (connection.isConnected()) 
				{
					ITargetConnectionType type = connection.getTargetConfiguration().getType();
					if (type.matchesType("com.alrarix.tools.ide.target.qconn")) 
					{
						try 
						{
							// The cast relies on the qconn delegate, which matchesType above
							// ensures is the only one reaching this line.
							IQConnDescriptor qconnDescriptor = (IQConnDescriptor) type.getDelegate().createConnectionObject(connection);
							result = new TargetServiceApsInfo(qconnDescriptor);
							
							// Try to get some information about the target.
							try
							{
								// The returned parameters are discarded; the call only probes
								// whether the target answers APS requests, so callers never get a
								// service for a target without APS.
								result.getApsParameters();
							}
							catch (QConnException e)
							{
								// This exception is thrown when the APS information is not available
								MessageDialog.openError(null, "APS Configuration", "APS is not enabled for target " + ((ITargetDataElement)first).getName() + ".");
								result = null;
							}
						} 
						catch (CoreException e) 
						{
							// part must already be set by setActivePart, since the shell comes
							// from its site.
							ApsInfoUIPlugin.errorDialog(part.getSite().getShell(),
									"Internal Error", "Internal Error", e);
						} 
						catch (IOException e) 
						{
							// Called when there is an error communicating with the target.
							ApsInfoUIPlugin.errorDialog(part.getSite().getShell(),
								"Internal Error", "Internal Error", e);
						}
					}
				} 
			}
		}
		return result;
	}
	
	/**
	 * Refreshes the APS data within the target model.
	 * @return true if APS partition information is available
	 */
	protected boolean refreshAPSData()
	{
		// Casts without checks: assumes a structured selection whose first element is an
		// ITargetDataElement, which a non-null getAPSService result guarantees.
		Object first = ((IStructuredSelection) selection).getFirstElement();
		// Check for APS partition information.
		APSPartitionInfo[] pinfo = (APSPartitionInfo[])
			((ITargetDataElement) first).getData(IAPSKeyList.apsPartitionInfo);
		if (pinfo == null) 
		{
			// Fetches every APS key in one refresh; CreatePartition later reads both
			// apsPartitionInfo and apsSystemInfo from this same element.
			RefreshWithProgressAction action = new RefreshWithProgressAction(
					(ITargetDataElement) first,
					new DataKey[] { IAPSKeyList.apsSystemInfo,
							IAPSKeyList.apsSystemStats,
							IAPSKeyList.apsBankruptcyInfo,
							IAPSKeyList.apsPartitionInfo,
							IAPSKeyList.apsPartitionStats,
							IAPSKeyList.apsPartitionChildren,
							IDataKeyList.children }, "Gathering APS information",
					part.getSite().getShell());
			action.run(); // ugly since run() is called in this thread
			// Read again because the refresh fills the model instead of returning data.
			pinfo = (APSPartitionInfo[]) ((ITargetDataElement) first)
					.getData(IAPSKeyList.apsPartitionInfo);
			if (pinfo == null) 
			{
				// A user cancel returns false quietly; only a finished refresh that still left no
				// partition data shows an error.
				if (!action.isCanceled()) 
				{
					ApsInfoUIPlugin.errorDialog(part.getSite().getShell(),
							"Internal Error",
							"Unable to gather APS information from target", null);
				}
				return false;
			}
		}
		return true;

	}
	
	
	
	/** 
	* @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	**/
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		this.part = targetPart;
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) 
	{
		this.selection = selection;
	}
}
