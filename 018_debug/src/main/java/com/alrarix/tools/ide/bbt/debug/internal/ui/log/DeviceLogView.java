/*
 * Shows log events streamed from a target connection. The target comes from the workbench
 * selection, from newly created QNX processes of QDE launches, or from the last such process
 * running when the view opens. setTargetConnection is the single way to switch targets: it clears
 * the output and calls startCollecting, which subscribes this view as a consumer of a
 * SloginfoService stream built from the connection's BBT descriptor. Incoming events go to the
 * stream panel, and the status line is refreshed on the display thread. The resume and stop
 * actions are toggled by startCollecting and stopCollecting.
 */
package com.alrarix.tools.ide.bbt.debug.internal.ui.log;

import com.alrarix.tools.ide.bbt.debug.internal.ui.log.actions.ClearOutputAction;
import com.alrarix.tools.ide.bbt.debug.internal.ui.log.actions.NewLogViewAction;
import com.alrarix.tools.ide.bbt.debug.internal.ui.log.actions.ResumeCollectionAction;
import com.alrarix.tools.ide.bbt.debug.internal.ui.log.actions.ScrollLockAction;
import com.alrarix.tools.ide.bbt.debug.internal.ui.log.actions.StopCollectionAction;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetConfiguration;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetDescriptor;
import com.alrarix.tools.ide.bbt.target.core.internal.log.ISloginfoListener;
import com.alrarix.tools.ide.bbt.target.core.internal.log.SloginfoEvent;
import com.alrarix.tools.ide.bbt.target.core.internal.log.SloginfoService;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.internal.core.QNXProcess;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetModel;
import com.alrarix.tools.ide.utils.target.QConnDescriptor;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

public class DeviceLogView extends ViewPart implements ISelectionListener, IDebugEventSetListener, ISloginfoListener
{
	public static final String VIEW_ID = "com.alrarix.tools.ide.bbt.debug.internal.ui.views.DeviceLogView";
	
	private StreamPanel streamPanel;
	private StatusLine statusLine;
	private ITargetConnection currentTargetConnection;
	private SloginfoService sloginfo;
	private ResumeCollectionAction resumeAction;
	private StopCollectionAction stopAction;
	
	@Override
	public void createPartControl(Composite parent)
	{
		Composite frame = new Composite(parent, SWT.NONE);
		{
			GridLayout layout = new GridLayout();
			layout.verticalSpacing = 0; 
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			frame.setLayout(layout);
		}
		
		streamPanel = new StreamPanel(frame, SWT.BORDER);
		streamPanel.registerContextMenu(getViewSite());
		streamPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// No connection is set yet, so this is false and the panel starts disabled until
		// startCollecting enables it.
		streamPanel.setEnabled(isCollecting());

		statusLine = new StatusLine(frame, SWT.NONE);
		statusLine.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Shows "No target attached" at this point.
		updateStatus();
		
		IToolBarManager toolbar = getViewSite().getActionBars().getToolBarManager();
		
		// The resume and stop actions must exist before any setTargetConnection call, because
		// startCollecting and stopCollecting set their enabled state.
		toolbar.add(resumeAction = new ResumeCollectionAction(this));
		
		toolbar.add(stopAction = new StopCollectionAction(this));
		
		toolbar.add(new ScrollLockAction(streamPanel));
		
		toolbar.add(new ClearOutputAction(this));
		
		toolbar.add(new Separator());
		
		toolbar.add(new NewLogViewAction(this));
		
		getSite().getPage().addSelectionListener(this);
		DebugPlugin.getDefault().addDebugEventListener(this);
		
		// Attach to the target of the last QDE launch among the running processes
		IQDELaunch mostRecentLaunch = null;
		
		// Each matching process overwrites the candidate, so the last QDE-launched QNX process in
		// the launch manager's list wins.
		for( IProcess process : DebugPlugin.getDefault().getLaunchManager().getProcesses() )
		{
			if( process instanceof QNXProcess )
			{
				ILaunch l = process.getLaunch();
				if( l instanceof IQDELaunch )
				{
					IQDELaunch qdeLaunch = (IQDELaunch)l;
					mostRecentLaunch = qdeLaunch;
				}
			}
		}
		
		if( mostRecentLaunch != null )
			setTargetConnection(mostRecentLaunch.getTargetConnection());
	}

	@Override
	public void dispose()
	{
		// Unregisters what createPartControl and startCollecting registered, so no callback
		// reaches the disposed widgets.
		getSite().getPage().removeSelectionListener(this);
		DebugPlugin.getDefault().removeDebugEventListener(this);
		if( sloginfo != null )
			sloginfo.removeConsumer(this);
		super.dispose();
	}

	@Override
	public void setFocus()
	{
	}

	public void selectionChanged(IWorkbenchPart part, ISelection selection)
	{
		// Only tree selections are examined, and only their first element; any other selection
		// leaves the current target alone.
		if( selection instanceof TreeSelection )
		{
			TreeSelection treeSelection = (TreeSelection)selection;
			if( treeSelection.size() > 0 )
			{
				Object firstElement = treeSelection.getFirstElement();
				
				if (firstElement instanceof IProject)
				{
					IProject project = (IProject)firstElement;
					
					// See if we have a target connection with the same name as the project
					ITargetConnection targetConnection = TargetCorePlugin.getDefault().getTargetRegistry()
							.getConnectionByName(project.getName());
					
					if (targetConnection != null)
						setTargetConnection(targetConnection);
				}
				else if (firstElement instanceof IQDELaunch)
				{
					IQDELaunch launch = (IQDELaunch)firstElement;
					setTargetConnection(launch.getTargetConnection());
				}
				else if (firstElement instanceof ITargetDataElement)
				{
					// A target data element counts only when its direct parent is the model;
					// deeper elements are ignored.
					ITargetDataElement targetDataElement = (ITargetDataElement)firstElement;
					ITargetDataElement parent = targetDataElement.getParent();
					
					if (parent instanceof ITargetModel)
					{
						ITargetModel targetModel = (ITargetModel) parent;
						ITargetConnection targetConnection = targetModel.getConnection();

						if (targetConnection != null)
							setTargetConnection(targetConnection);
					}
				}
			}
		}
	}

	public void handleDebugEvents(DebugEvent[] events) {
		// Only the first CREATE event from a QNX process of a QDE launch is acted on; the return
		// skips the rest of the batch.
		for (DebugEvent event : events )
		{
			if ((event.getSource() instanceof QNXProcess) && (event.getKind() == DebugEvent.CREATE))
			{
				QNXProcess process = (QNXProcess)event.getSource();
				ILaunch launch = process.getLaunch();

				if (launch instanceof IQDELaunch)
				{
					final IQDELaunch qdeLaunch = (IQDELaunch)launch;
					
					// setTargetConnection touches widgets, so it is posted to the display thread
					// instead of running inside the listener.
					streamPanel.getDisplay().asyncExec(new Runnable() {
						public void run()
						{
							setTargetConnection(qdeLaunch.getTargetConnection());
						}
					});
					
					return;
				}
			}
		}
	}

	public void setTargetConnection(ITargetConnection targetConnection)
	{
		// Compared by identity: reselecting the same connection keeps the current output and
		// stream, while null releases the stream through startCollecting.
		if (targetConnection != currentTargetConnection)
		{
			streamPanel.clearOutput();
			currentTargetConnection = targetConnection;
			startCollecting();
		}
	}
	
	private void updateStatus()
	{
		// Four states: listening with no events yet, listening with events, a connection without a
		// stream, and no connection.
		if( isCollecting() )
		{
			if( streamPanel.getEventCount() == 0 )
				statusLine.setStatus("Listening to target \"" + currentTargetConnection.getName() + "\", awaiting first event...");
			else
				statusLine.setStatus("Listening to target \"" + currentTargetConnection.getName() + "\"");
		}
		else if( currentTargetConnection != null )
		{
			statusLine.setStatus("Attached to target \"" + currentTargetConnection.getName() + "\", not listening");
		}
		else
		{
			statusLine.setStatus("No target attached");
		}
	}
	
	public ITargetConnection getTargetConnection()
	{
		return currentTargetConnection;
	}
	
	public boolean hasTarget()
	{
		if( currentTargetConnection != null )
			return true;
		else
			return false;
	}
	
	/**
	 * Without a non-null connection whose configuration is a BBT one, any previous stream is
	 * released and nothing is collected. Any previous stream is released before the new one is taken.
	 */
	private void startCollecting()
	{
		// Example: a connection whose configuration is not a BBT one is still stored as current,
		// so the status reads "Attached to target ..., not listening".
		if( currentTargetConnection == null
				|| !(currentTargetConnection.getTargetConfiguration() instanceof BBTTargetConfiguration) )
		{
			if( sloginfo != null )
				stopCollecting();
			else
				updateStatus();
			return;
		}
		
		BBTTargetConfiguration bbtTargetConfig = 
			(BBTTargetConfiguration)currentTargetConnection.getTargetConfiguration();
		BBTTargetDescriptor bbtDescriptor = (BBTTargetDescriptor)bbtTargetConfig.getDescriptor();
		
		// The stream is keyed by the BBT descriptor's name, hostname and qconn port.
		QConnDescriptor qconnDescriptor = new QConnDescriptor(
				bbtDescriptor.getName(),
				bbtDescriptor.getHostname(),
				bbtDescriptor.getQconnPort(),
				false);
		
		if( sloginfo != null )
			stopCollecting();
		
		// Cleared again here because setCollecting(true) reaches this method without going through
		// setTargetConnection.
		streamPanel.clearOutput();
		
		sloginfo = SloginfoService.getStream(qconnDescriptor);
		// Registering as a consumer is what isCollecting checks through hasConsumer.
		sloginfo.addConsumer(this);
				
		resumeAction.setEnabled(false);
		stopAction.setEnabled(true);
		streamPanel.setEnabled(true);
		updateStatus();
	}
	
	private void stopCollecting()
	{
		// Requires a held stream, so sloginfo must be non-null here. The output stays visible and
		// the panel stays enabled; only resume is offered.
		sloginfo.removeConsumer(this);
		sloginfo = null;
		resumeAction.setEnabled(true);
		stopAction.setEnabled(false);
		updateStatus();
	}
	
	public boolean isCollecting()
	{
		// All three conditions must hold; a stream that no longer lists this view as a consumer
		// counts as not collecting.
		if( currentTargetConnection != null && sloginfo != null && sloginfo.hasConsumer(this) )
			return true;
		else
			return false;
	}
	
	public void setCollecting(boolean collect)
	{
		if( collect )
			startCollecting();
		else
			stopCollecting();
	}

	public void processEvent(final SloginfoEvent event)
	{
		// Read before adding the event, so only the first event after a clear moves the status
		// away from "awaiting first event".
		final boolean wasEmpty = (streamPanel.getEventCount() == 0);
		
		streamPanel.processEvent(event);
		
		// The status line is updated on the display thread, while the panel call above runs on the
		// caller's thread.
		statusLine.getDisplay().asyncExec(new Runnable() {
			public void run()
			{
				if( wasEmpty )
					updateStatus();
				
				statusLine.setEventCount(streamPanel.getEventCount());
			}
		});
	}
	
	public void clearOutput()
	{
		// Resetting the count lets updateStatus show the awaiting-first-event text again while
		// collecting.
		streamPanel.clearOutput();
		statusLine.setEventCount(streamPanel.getEventCount());
		updateStatus();
	}
}
