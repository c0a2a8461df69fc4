/*
 * Builds a view with a multi-select tree of history snapshots above a time scale and a time label.
 * The tree takes its content from HistoryTreeContentProvider, with the HistoryManager as input,
 * and its labels from HistoryElementLabelProvider. Moving the scale maps its position onto the
 * selected system's earliest-to-latest index range, then starts refresh requests that the update
 * controller builds for that time. The view registers with the update manager as a controller site
 * in its constructor and deregisters in dispose. Both a context menu and the global Delete handler
 * run RemoveTargetAction, which hands selected systems to the manager for removal.
 */
package com.alrarix.tools.ide.sysinfo.log.internal.ui.views;

import com.alrarix.tools.ide.sysinfo.log.core.HistoryManager;
import com.alrarix.tools.ide.sysinfo.log.internal.ui.SysinfoLogUIPlugin;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.IRefreshIndex;
import com.alrarix.tools.ide.target.core.model.IRefreshRequest;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetDataElementSnapshot;
import com.alrarix.tools.ide.target.core.model.ITargetElement;
import com.alrarix.tools.ide.target.core.model.ITargetRefreshRequest;
import com.alrarix.tools.ide.target.core.model.IUpdateController;
import com.alrarix.tools.ide.target.core.model.IUpdateSite;
import com.alrarix.tools.ide.target.core.model.RefreshIndex;
import com.alrarix.tools.ide.target.ui.ITargetUIConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.SelectionProviderAction;
import org.eclipse.ui.part.ViewPart;

/**
 * Displays the history of snapshots
 */
public class HistoryView extends ViewPart implements IUpdateSite {
	private TreeViewer historyTreeViewer;
	private RemoveTargetAction removeTargetAction;
	/**
	 * Controller returned when this view registers as an update site. It builds the refresh
	 * requests for a time chosen on the scale.
	 */
	private IUpdateController controller;
	/**
	 * Its position, from 0 to 1000, picks a point between the selected system's earliest and
	 * latest index.
	 */
	private Scale timeControl;
	private Label timeLabel;
	
	public HistoryView() {
		// Registration happens before any widget exists, so the controller is ready by the time
		// the scale can be moved. dispose() undoes it.
		controller = TargetCorePlugin.getDefault().getUpdateMananger().registerControllerSite(this);
	}
	
	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		parent.setLayout(layout);
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessVerticalSpace = true;
		// SWT.MULTI lets RemoveTargetAction and the status line act on several selected elements
		// at once.
		historyTreeViewer = new TreeViewer(parent, SWT.MULTI);
		// With hash lookup, the viewer maps elements to items through equals and hashCode, so
		// shown elements must keep these stable.
		historyTreeViewer.setUseHashlookup(true);
		historyTreeViewer.getTree().setLayoutData(gd);
		HistoryTreeContentProvider contentProvider = new HistoryTreeContentProvider();
		historyTreeViewer.setLabelProvider(new HistoryElementLabelProvider());
		// The content provider is in place before setInput at the end of this method, which is
		// what lets the input populate the tree.
		historyTreeViewer.setContentProvider(contentProvider);
		
		
		historyTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection)historyTreeViewer.getSelection();
				if (sel.getFirstElement() instanceof ITargetDataElementSnapshot) {
					ITargetDataElementSnapshot element = (ITargetDataElementSnapshot)sel.getFirstElement();
					// Climbs parent snapshots until it reaches the one the manager lists as a
					// top-level system, so the label shows that system's time.
					while (!HistoryManager.getManager().contains(element)) {
						element = element.getParentSnapshot();
					}
					SimpleDateFormat fmt = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
					// Shows the system model's current snapshot time as weekday, month, day, time,
					// zone and year.
					String result = fmt.format(new Date(element.getTargetModel().getCurrentSnapshotIndex().getTime()));
					timeLabel.setText(result);
				}
			}
		});
		
		Composite timeArea = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		timeArea.setLayout(gl);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessVerticalSpace = false;
		gd.minimumWidth = 0;
		gd.minimumHeight = 0;
		// The area is given a fixed height hint and takes no extra vertical space, leaving the
		// rest to the tree.
		gd.heightHint = 50;
		timeArea.setLayoutData(gd);
		
		timeControl = new Scale(timeArea, SWT.HORIZONTAL);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessVerticalSpace = true;
		gd.verticalAlignment = GridData.FILL;
		// Spanning both columns of the two-column time area puts the scale on its own row, with
		// the caption and time label on the row below.
		gd.horizontalSpan = 2;
		timeControl.setLayoutData(gd);
		timeControl.setMinimum(0);
		// A range of 0 to 1000 expresses the scale position in thousandths of the selected
		// system's time span.
		timeControl.setMaximum(1000);
		timeControl.setIncrement(1);
		timeControl.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Object sel = ((IStructuredSelection)historyTreeViewer.getSelection()).getFirstElement();
				if (sel instanceof ITargetDataElementSnapshot) {
					ITargetDataElementSnapshot element = (ITargetDataElementSnapshot)sel;
					int time = timeControl.getSelection();
					while (!HistoryManager.getManager().contains(element)) {
						element = element.getParentSnapshot();
					}
					if (element != null) {
						IRefreshIndex index = element.getEarliestIndex();
						IRefreshIndex latestIndex = element.getLatestIndex(true);
						// This is linear interpolation. With earliest 10,000 ms, latest 20,000 ms
						// and scale 250, newTime = 10,000 * 0.25 + 10,000 = 12,500. Dividing by
						// 1000.0 keeps the fraction in floating point; integer division would give
						// 0 at every position below 1000.
						long newTime = (long)((latestIndex.getTime() - index.getTime())*(time/1000.0)) + index.getTime();
						try{ 
							// Each request the controller builds for the new time is set to
							// dispose itself on completion, shows progress and is started
							// immediately.
							ITargetRefreshRequest[] requests = controller.buildRefreshRequests(new RefreshIndex(newTime));
							for (int i=0; i<requests.length; i++) {
								requests[i].setDisposeOnCompletion(true);;
								requests[i].showProgress(true);
								requests[i].start();
							}
						} catch (CoreException e1) {
							// If building the requests throws, the exception is logged, and the
							// label below still moves to the new time.
							SysinfoLogUIPlugin.log(e1);
						}
						SimpleDateFormat fmt = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
						String result = fmt.format(new Date(newTime));
						timeLabel.setText(result);
					}
				}
			}
		});
		Label label = new Label(timeArea, SWT.LEFT | SWT.HORIZONTAL);
		label.setText("Time index:");
		gd = new GridData();
		gd.grabExcessHorizontalSpace = false;
		gd.horizontalAlignment = GridData.FILL;
		label.setLayoutData(gd);
		// The time label grabs the spare width, while the "Time index:" caption keeps its natural
		// size.
		timeLabel = new Label(timeArea, SWT.LEFT | SWT.HORIZONTAL);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;

		timeLabel.setLayoutData(gd);
		
		//set up the context menu and selection provider.
		registerExtensionEvents();

		//add listeners to this viewer.
		initListeners(historyTreeViewer);
			
		// The action is created after registerExtensionEvents. This still works because the menu
		// listener reads the field only when the menu opens.
		removeTargetAction = new RemoveTargetAction(historyTreeViewer);
		IActionBars actionBars = getViewSite().getActionBars();
		// Routes the workbench Delete command to the same action that the context menu shows.
		actionBars.setGlobalActionHandler(ActionFactory.DELETE.getId(), removeTargetAction);

		//set the input
		historyTreeViewer.setInput(HistoryManager.getManager());
	}
	
	/**
	 * Adds all listeners to the created viewer.
	 */
	protected void initListeners(TreeViewer viewer){
		// This listener is separate from the time-label listener in createPartControl and feeds
		// the status line from each selection change.
		viewer.addSelectionChangedListener(new ISelectionChangedListener(){
			public void selectionChanged(SelectionChangedEvent event){
				handleSelectionChanged(event);
			}
		});
	}
	
	/**
	 * Called on selection changed in a viewer, the default implementation will update the
     * selection in the status line
	 * @param event
	 */
	protected void handleSelectionChanged(SelectionChangedEvent event){
		IStructuredSelection sel = (IStructuredSelection) event.getSelection();
		updateStatusLine(sel);
	}

	private void registerExtensionEvents() {
		MenuManager menuMgr = new MenuManager();
		// All items are removed before the menu is shown, and the listener adds the action back,
		// so the menu is rebuilt on every opening.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager mgr) {
				mgr.add(removeTargetAction);
			}
		});

		Menu menu = menuMgr.createContextMenu(historyTreeViewer.getControl());
		historyTreeViewer.getControl().setMenu(menu);
		// Publishing the tree as the site's selection provider lets other workbench parts see this
		// view's selection.
		getSite().setSelectionProvider(historyTreeViewer);
	}
	
	/**
	 * Removes selected systems from the history. Because it is a selection-provider action, it is
	 * told about each selection change on the tree.
	 */
	public class RemoveTargetAction extends SelectionProviderAction {
		
		ISelection selection = null;
		
		public RemoveTargetAction (ISelectionProvider provider) {
			super(provider, "Remove");
		}
		
		public void selectionChanged(IStructuredSelection selection) {
			// Enabled only when the first selected element is a snapshot the manager holds
			// directly. A nested snapshot in first place disables the action.
			setEnabled(selection.getFirstElement() instanceof ITargetDataElementSnapshot
					   && HistoryManager.getManager().contains((ITargetDataElementSnapshot)selection.getFirstElement()));
		}
		public void run() {
			
			for (Iterator iter = getStructuredSelection().iterator(); iter.hasNext();) {
				Object element = iter.next();
				if (element instanceof ITargetDataElementSnapshot) {
					ITargetDataElementSnapshot system = (ITargetDataElementSnapshot)element;
					// Every selected snapshot is handed to removeTargetSystem, not just the first
					// one.
					HistoryManager.getManager().removeTargetSystem(system);
					ITargetDataElementSnapshot[] targetSystems = HistoryManager.getManager().getTargetSystems();
					if (targetSystems.length > 0) {
						// After each removal, the selection moves to the first remaining system,
						// if there is one. When the history is empty, the selection is left
						// unchanged.
						historyTreeViewer.setSelection(new StructuredSelection(targetSystems[0]));
					}
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IViewPart#dispose() */
	public void dispose() {
		// Undoes the registration from the constructor before the part itself is disposed.
		TargetCorePlugin.getDefault().getUpdateMananger().deregisterControllerSite(this);
		super.dispose();
	}

	public void setFocus() {
		historyTreeViewer.getTree().setFocus();
		// Setting the tree's current selection again gives its selection listeners, which update
		// the time label and status line, another chance to run when focus returns.
		historyTreeViewer.setSelection(historyTreeViewer.getSelection());
	}
	protected void updateStatusLine(IStructuredSelection selection) {
		String msg = getStatusLineMessage (selection);
		getViewSite ().getActionBars ().getStatusLineManager ().setMessage (msg);
	}

	/**
	 * Builds one bracketed part for each selected data element and skips any other objects. An
	 * empty selection gives an empty string.
	 */
	protected String getStatusLineMessage (IStructuredSelection selection) {
		StringBuffer msg = new StringBuffer ();

		for (Iterator iter = selection.iterator (); iter.hasNext ();) {
			Object item = iter.next ();
			if (item instanceof ITargetDataElement) {
				msg.append ('[');
				ITargetDataElement element = (ITargetDataElement) item;				
				if (element.getType() == ITargetElement.TYPE_SYS) { 
					// For a system whose connection is down, the connection status message
					// replaces the name.
					if (!element.getTargetModel().getConnection().isConnected()) {
						IStatus status = element.getTargetModel().getConnection().getConnectionStatus();
						msg.append(status.getMessage());
					} else {
						msg.append (element.getName ());
					}
				} else {
					if (element.getFailedRefreshKeys().length > 0) {
						// With failed keys a through g, this writes "Failed to Update:
						// a,b,c,d,e,...". The loop breaks after appending the fifth name and
						// ",...".
						DataKey failKeys[] = element.getFailedRefreshKeys(); 
						msg.append("Failed to Update: ");
						msg.append(failKeys[0].getName());
						for (int i=1; i<failKeys.length; i++) {
							msg.append(',');
							msg.append(failKeys[i].getName());
							if (i > 3) {
								msg.append(",...");
								break;
							}
						}
					} else {
						msg.append(element.getName());
					}
				}
				msg.append (']');
			}
		}
		
		return msg.toString ();
	}

	/* (non-Javadoc)
	 * @see com.alrarix.tools.ide.target.core.model.IUpdateSite#getSiteID() */
	public String getSiteID() {
		// Identifies this view to the update manager as the history view's controller site.
		return ITargetUIConstants.HISTORY_VIEW_CONTROLLER_SITE_ID;
	}

	/* (non-Javadoc)
	 * @see com.alrarix.tools.ide.target.core.model.IUpdateSite#updateParticpantChanged() */
	public void updateParticpantChanged() {
	}

	/* (non-Javadoc)
	 * @see com.alrarix.tools.ide.target.core.model.IUpdateSite#refreshAborted(com.alrarix.tools.ide.target.core.model.IRefreshRequest) */
	public void refreshAborted(IRefreshRequest request) {
	}

	/* (non-Javadoc)
	 * @see com.alrarix.tools.ide.target.core.model.IUpdateSite#refreshFailed(com.alrarix.tools.ide.target.core.model.IRefreshRequest, java.lang.String) */
	public void refreshFailed(IRefreshRequest request, String reason) {
	}

	/* (non-Javadoc)
	 * @see com.alrarix.tools.ide.target.core.model.IUpdateSite#refreshed(com.alrarix.tools.ide.target.core.model.IRefreshRequest) */
	public void refreshed(IRefreshRequest request) {
	}

	/* (non-Javadoc)
	 * @see com.alrarix.tools.ide.target.core.model.IUpdateSite#targetRefreshComplete(com.alrarix.tools.ide.target.core.model.ITargetRefreshRequest) */
	public void targetRefreshComplete(ITargetRefreshRequest request) {
	}

	/* (non-Javadoc)
	 * @see com.alrarix.tools.ide.target.core.model.IUpdateSite#getViewer() */
	public StructuredViewer getViewer() {
		// Exposes the history tree to the update framework as this site's viewer.
		return historyTreeViewer;
	}
}
