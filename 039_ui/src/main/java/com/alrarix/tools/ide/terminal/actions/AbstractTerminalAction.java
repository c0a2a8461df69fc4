package com.alrarix.tools.ide.terminal.actions;

import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.ITargetConnectionType;
import com.alrarix.tools.ide.target.core.model.ITargetElement;
import com.alrarix.tools.ide.target.qconn.core.IQconnTargetConfigurationConstants;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.tm.internal.terminal.provisional.api.ITerminalConnectorInfo;
import org.eclipse.tm.internal.terminal.provisional.api.TerminalConnectorExtension;
import org.eclipse.tm.internal.terminal.view.TerminalView;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

/**
 * Opens a terminal on the selected target: the action is enabled for a target of the subclass's
 * connection type, and opens the Terminal view with the first contributed terminal connector that
 * the subclass finds appropriate for the target's host (setting it up for that host).
 */
public abstract class AbstractTerminalAction implements IObjectActionDelegate {

	/** The selected target's connection, or null when the selection holds no target of the type. */
	protected ITargetConnection connection;

	/**
	 * Until a part is set, run does nothing.
	 */
	private IWorkbenchPart part;

	/** @return the id of the connection type whose targets the action opens a terminal on */
	public abstract String getTargetType();

	/**
	 * @return whether the connector opens a terminal on the host; a connector that is taken is set
	 *     up for the host here
	 */
	public abstract boolean isAppropriateTerminalConnector(ITerminalConnectorInfo info, String host);

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		part = targetPart;
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Reset first, so a selection without a target of the type disables the action.
		connection = null;
		Object first = selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).getFirstElement() : null;
		if (first instanceof ITargetElement) {
			ITargetConnection selected = ((ITargetElement) first).getTargetModel().getConnection();
			// A configuration without a type disables the action.
			ITargetConnectionType type = selected.getTargetConfiguration().getType();
			if (type != null && type.matchesType(getTargetType())) {
				connection = selected;
			}
		}
		action.setEnabled(connection != null);
	}

	public void run(IAction action) {
		if (connection == null || part == null) {
			return;
		}
		// May be null; it is passed to the connector check as it is.
		String host = connection.getTargetConfiguration().getAttribute(IQconnTargetConfigurationConstants.HOSTNAME, null);
		for (ITerminalConnectorInfo info : TerminalConnectorExtension.getTerminalConnectors()) {
			// The first connector accepted wins. Because accepting may set it up for the host,
			// later connectors are not asked.
			if (isAppropriateTerminalConnector(info, host)) {
				try {
					TerminalView view = (TerminalView) part.getSite().getPage().showView(TerminalView.ID, null,
							IWorkbenchPage.VIEW_ACTIVATE);
					view.newTerminal(info.getConnector());
				} catch (PartInitException e) {
					MessageDialog.openError(part.getSite().getShell(), "Terminal", e.getMessage()); //$NON-NLS-1$
				}
				// No further connector is tried, even when the view failed to open.
				return;
			}
		}
		MessageDialog.openError(part.getSite().getShell(), "Terminal", //$NON-NLS-1$
				"No terminal connector for the target " + connection.getName() + "."); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
