/*
 * Shows CPU usage statistics for the trace in the targeted profiler editor in a sortable table,
 * with actions to refresh, limit gathering to a time range, show all times, export CSV, copy and
 * select all. createPartControl builds the table first, then the actions and action bar entries
 * that depend on it. The refresh action makes the current editor the target and calls
 * runRefreshJob, which gathers statistics on a background Job and then, on the UI thread, stores
 * the new CPUGatherer and rebuilds the columns through refreshTables. Column headers come from the
 * label provider, so columns are recreated whenever the gatherer or the show-all setting changes,
 * and every header click is routed through setStatsSorter. A listener on the target editor's
 * active pane info refreshes the table; targetEditorChanged moves it between editors and dispose
 * removes it.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.cpu;

import com.alrarix.tools.ide.SystemProfiler.statistics.ui.SPStatsUIPlugin;
import com.alrarix.tools.ide.SystemProfiler.statistics.ui.TraceStatsReportGenerator;
import com.alrarix.tools.ide.SystemProfiler.ui.actions.CopySelectionToClipboardAction;
import com.alrarix.tools.ide.SystemProfiler.ui.actions.SelectAllAction;
import com.alrarix.tools.ide.SystemProfiler.ui.editor.ITimelineEditor;
import com.alrarix.tools.ide.SystemProfiler.ui.editor.SystemProfilerEditor;
import com.alrarix.tools.ide.SystemProfiler.ui.editor.SystemProfilerEditorUIModel;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.IPaneInfoListener;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.ITimeRangeSelection;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.PaneInfo;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.PaneInfoEvent;
import com.alrarix.tools.ide.SystemProfiler.ui.views.TraceViewPart;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;

/**
 * CPU usage Summary Employs a Content/Label Pair to populate and present
 * CPU usage statistics from a selected range
 */
public class ClientServerCPUStatisticsView extends TraceViewPart {
	Composite             tableGroup;    // group for table display controls
	TableViewer           eventViewer; // table view display for CPU usage
	TableColumn[]         eventTableColumns;
	String                fCurrentStatsFile;
	/**
	 * Range used by the last finished refresh job; null when the whole trace was gathered or there
	 * is no target editor.
	 */
	ITimeRangeSelection   fCurrentStatsRange;
	/**
	 * Refreshes the table only for pane events whose type has bit 0x4000 set; targetEditorChanged
	 * registers it on fActivePaneInfo.
	 */
	IPaneInfoListener     paneInfoListener = new IPaneInfoListener() {
		public void infoChanged(PaneInfoEvent e) {
			if(( e.type & 0x4000 ) != 0 ) {
				eventViewer.refresh();
			}
		}
	};
	/**
	 * Pane info that currently holds paneInfoListener, kept so the listener can be detached before
	 * switching editors and on dispose.
	 */
	PaneInfo fActivePaneInfo;
	
	Action                makeReportAction;
	Action                refreshTableAction;
	Action                globalToggleAction;
	Action                fShowAllTimesAction;
	
	Action                fCopySelectionAction;
	Action                fSelectAllAction;

	/**
	 * Result of the last finished refresh job, used as the viewer input and handed to the label
	 * provider; null before the first refresh and after the target editor is cleared.
	 */
	CPUGatherer fCPUGatherer;
	/**
     * Set up the view to display
     */
    public void createPartControl(Composite parent) {
    	Composite comp = createViewContents(parent);
    	tableGroup = comp;
        tableGroup.setLayout(new FillLayout());
		tableGroup.setLayoutData(
				new GridData(GridData.FILL_BOTH));

		// The table has to exist before makeActions runs, because the copy and select-all actions
		// capture eventViewer when they are created.
		createEventTable( tableGroup );
        
        makeActions();
        contributeToActionBars();
        setGlobalActionHandlers();
        
        setTraceViewType(1);
    }
    public void dispose() {
    	if(fActivePaneInfo != null) {
    		// Detaching here keeps the pane info from calling back into this view's viewer after
    		// the view is gone.
    		fActivePaneInfo.removeListener(paneInfoListener);
    		fActivePaneInfo = null;
    	}
    	super.dispose();
    }
    public void createEventTable( Composite parent ) {
    	
    	eventViewer = new TableViewer( parent, SWT.MULTI |  SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL );
    	Table table = eventViewer.getTable();
    	    	
    	TableLayout tableLayout = new TableLayout();

    	CPUUsageLabelProvider lp = new CPUUsageLabelProvider ();
    	
    	// No statistics have been gathered yet, so the first headers are built without a gatherer;
    	// refreshTables supplies one later.
    	lp.setCPUGatherer(null);

		CPUUsageContentProvider cp = new CPUUsageContentProvider();
    	// set up the table columns
    	// calculate the width of the headings to start from
    	String tableHeaders[] = lp.getColumnHeaders();
    	eventTableColumns = new TableColumn[tableHeaders.length];
    	for(int i=0;i<tableHeaders.length;i++) {
    		// The first column gets double weight per header character, so a 4-character first
    		// header weighs 8 while a 4-character second header weighs 4.
    		tableLayout.addColumnData( 
    			new ColumnWeightData((i==0?2:1) * tableHeaders[i].length()) );
    		eventTableColumns[i] = new TableColumn(table, SWT.NULL);
    		eventTableColumns[i].setText(tableHeaders[i]);
    		// The listener reads the eventTableColumns field at click time, so after refreshTables
    		// replaces the array the comparison in setStatsSorter uses the new columns.
    		eventTableColumns[i].addSelectionListener(
    				new SelectionAdapter() {
    					public void widgetSelected(SelectionEvent ev) {
    						setStatsSorter(eventViewer, eventTableColumns,ev.getSource());
    					}
    				});
    	}
    	
    	table.setLayout(tableLayout);
        table.setHeaderVisible(true);
        table.setLinesVisible(true); 
        
    	// set up a viewer sorter.
        CPUUsageViewerSorter sorter = new CPUUsageViewerSorter();
        sorter.setLabelProvider(lp);
        sorter.setSortIndex(0);
        // The initial order is by the first column, reversed.
        sorter.setReversed(true);
        
    	eventViewer.setContentProvider(cp);
    	eventViewer.setLabelProvider(lp);
    	eventViewer.setSorter(sorter);
 	}
    /**
     * Manage the sorter between the Viewer and the Content
     * @param viewer
     * @param columns
     * @param source
     */
    private void setStatsSorter(TableViewer viewer,  TableColumn []columns, Object source){
    	int i;
    	
    	// find the column controller that was selected
    	for(i=0;i<columns.length;i++) {
    		// Linear search for the clicked column; if the source matches none of them, the method
    		// returns without changing the sort.
    		if( columns[i].equals( source )) {
    			break;
    		}
    	}
    	if( i >= columns.length )
    		return;
    	Table table = viewer.getTable();
    	CPUUsageViewerSorter sorter = (CPUUsageViewerSorter)viewer.getSorter();
    	// With no sorter installed, a new one sorting on the clicked column is created in its
    	// default direction.
    	if( sorter == null ) {
    		sorter = new CPUUsageViewerSorter();
    		sorter.setSortIndex(i);
    		viewer.setSorter(sorter);
    	} else {
    		// Clicking the column already sorted flips the direction; a reversed sort shows the
    		// SWT.UP indicator and a normal one SWT.DOWN.
    		if( i == sorter.getSortIndex() ) {
    			// toggle the reversal
    			sorter.setReversed( ! sorter.getReversed());
    			table.setSortDirection( sorter.getReversed() ? SWT.UP : SWT.DOWN );
    			table.setSortColumn(columns[i]);
    			viewer.refresh();
    		} else {
    			// change the selected column
    			columns[sorter.getSortIndex()].setImage(null);
    			sorter.setReversed( false );
    			sorter.setSortIndex(i);
    			table.setSortDirection( SWT.DOWN );
    			table.setSortColumn(columns[i]);
    			viewer.refresh();
    		}
    	}
    	
 	}
	/**
     * Clear and reBuild the table headers for the tables
     */
    protected void refreshTables() {
    	
    	// remove the old headers
		Table table = eventViewer.getTable();
    
    	// All old columns are disposed first so the table ends up with exactly the headers the
    	// label provider reports now.
    	TableColumn columns[] = table.getColumns();
		for(int i=0;i<columns.length;i++)
			columns[i].dispose();
    	
		
       	CPUUsageLabelProvider slp = (CPUUsageLabelProvider)eventViewer.getLabelProvider();
       	// The current gatherer, which may be null, is handed to the label provider before its
       	// headers are read, so getColumnHeaders sees the same gatherer the rows come from.
       	if (slp != null )
       		slp.setCPUGatherer(fCPUGatherer);
       	TableLayout tableLayout = new TableLayout();
    	// calculate the width of the headings to start from
    	String tableHeaders[] = slp.getColumnHeaders();
    	eventTableColumns = new TableColumn[tableHeaders.length];
    	for(int i=0;i<tableHeaders.length;i++) {
    		tableLayout.addColumnData( 
    			new ColumnWeightData((i==0?2:1) * tableHeaders[i].length()) );
    		eventTableColumns[i] = new TableColumn(table, SWT.NULL);
    		eventTableColumns[i].setText(tableHeaders[i]);
    		eventTableColumns[i].addSelectionListener(
    				new SelectionAdapter() {
    					public void widgetSelected(SelectionEvent ev) {
    						setStatsSorter(eventViewer, eventTableColumns,ev.getSource());
    					}
    				});
    		
    	}
        table.setLayout(tableLayout);
        table.layout();
        // Setting the input after the new columns exist makes the viewer reload its rows against
        // them.
        eventViewer.setInput(fCPUGatherer);
       
    }
    /**
     * Refresh is enabled only while there is a current editor to gather from.
     */
    protected void currentEditorChanged(SystemProfilerEditor newCurrentEditor) {
		if(newCurrentEditor == null ) {
			refreshTableAction.setEnabled(false);
		} else {
			refreshTableAction.setEnabled(true);
		}
	}
    protected void targetEditorChanged(SystemProfilerEditor newTargetEditor) {
    	// The listener is detached from the old pane info first, so it is registered on at most
    	// one pane info at a time.
    	if(fActivePaneInfo != null) {
    		fActivePaneInfo.removeListener(paneInfoListener);
    		fActivePaneInfo = null;
    	}
		// Without a target editor, the stored results are dropped, the report, toggle and refresh
		// actions are disabled, and the columns are rebuilt with no gatherer.
		if(newTargetEditor == null ) {
			fCPUGatherer = null;
			fCurrentStatsRange = null;
			makeReportAction.setEnabled(false);
			globalToggleAction.setEnabled(false);
			refreshTableAction.setEnabled(false);
			eventViewer.setInput(null);
			refreshTables();
		} else {
			globalToggleAction.setEnabled(true);
			refreshTableAction.setEnabled(true);
			SystemProfilerEditorUIModel model = getTargetUIModel();
			// If the editor has no UI model or no active pane info, no listener is attached.
			fActivePaneInfo = model != null ? model.getActivePaneInfo() : null;
			if(fActivePaneInfo != null)
				fActivePaneInfo.addListener(paneInfoListener);
		}
	}
    private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}
	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(globalToggleAction);
		manager.add(fShowAllTimesAction);
		manager.add(new Separator());
		manager.add(new Separator());
		manager.add(makeReportAction);
	}
	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(refreshTableAction);
		manager.add(globalToggleAction);
	}
	protected void setGlobalActionHandlers() {
		getViewSite().getActionBars()
    		.setGlobalActionHandler(ActionFactory.COPY.getId(), fCopySelectionAction);
		getViewSite().getActionBars()
			.setGlobalActionHandler(ActionFactory.SELECT_ALL.getId(), fSelectAllAction);
	}
	/**
     * Create the actions of the view
     */
    private void makeActions() {
    	
    	// Toggle switch for using the current selection (or global)
    	globalToggleAction = new Action(){
			// Nothing to do here, because runRefreshJob reads isChecked when it chooses the range.
			public void run() {
				// nothing to do; the checked state is read when refreshing
			}
    	};
    	globalToggleAction.setChecked( false );
        
    	globalToggleAction.setText("Use selected range");
    	globalToggleAction.setToolTipText("Toggle global/selection statistics gathering");
		globalToggleAction.setImageDescriptor(SPStatsUIPlugin.getDefault().getImageRegistry().getDescriptor("TIMESELECTION"));

		refreshTableAction = new Action() {
        	public void run() {
        		// Refresh works on the current editor, making it the target before gathering;
        		// without one, the user gets an error dialog.
        		SystemProfilerEditor editor = getCurrentEditor();
        		if(editor == null) {
        			needEditorMessage();
        			return;
        		}
        		setTargetEditor(editor);
        		runRefreshJob();
        	}
        };
        
        refreshTableAction.setText("Refresh Statistics");
        refreshTableAction.setToolTipText("Gather statistics for selected conditions");
        refreshTableAction.setImageDescriptor(SPStatsUIPlugin.getDefault().getImageRegistry().getDescriptor("REFRESH"));    		
    	
        makeReportAction = new Action(){
    		public void run() {
    			
    			if(getTargetEditor() == null) { 
    				needEditorMessage();
    				return; 
    			};

    			TraceStatsReportGenerator reportGen = new TraceStatsReportGenerator();
    			CPUUsageLabelProvider labelProvider = (CPUUsageLabelProvider)eventViewer.getLabelProvider();
    			CPUUsageContentProvider contentProvider =(CPUUsageContentProvider)eventViewer.getContentProvider(); 
    			// Time formatting is turned off while the CSV is written, and the earlier setting
    			// is restored afterwards, also after a caught exception, since the catch does not
    			// rethrow.
    			boolean prevSetting = labelProvider.useTimeFormatting(false);
    			try {
    				reportGen.generateReport( getSite().getShell(), 
            				labelProvider.getColumnHeaders(), 
            				eventViewer.getInput(), 
            				contentProvider, 
            				labelProvider);
    			} catch (Exception ex) {
    				ErrorDialog.openError( getSite().getShell(),
    						"Problem Saving",
    						"A problem occured saving the report:"+ex.getMessage(),
    						null );
    			}
    			labelProvider.useTimeFormatting(prevSetting);
    		}
    	};
    	makeReportAction.setText("Generate a CSV report");
    	makeReportAction.setToolTipText("Generate a CSV report from the content of the table");
    	makeReportAction.setImageDescriptor(
		    PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FILE));
    	
    	fShowAllTimesAction = new Action("Show all times", IAction.AS_CHECK_BOX) {
    		public void run() {
    			CPUUsageLabelProvider labelProvider = (CPUUsageLabelProvider)eventViewer.getLabelProvider();
    			// The label provider's column set changes, so the columns are rebuilt rather than
    			// just the rows refreshed.
    			labelProvider.setShowAllColumns(fShowAllTimesAction.isChecked());
    			refreshTables();
    		}
    	};
    	fShowAllTimesAction.setChecked(false);
    	
    	// Copy and select-all both act on eventViewer, which createEventTable has already built by
    	// the time this runs.
    	StructuredViewer[] viewers = {eventViewer};
    	fCopySelectionAction = new CopySelectionToClipboardAction( viewers, true);
    	fSelectAllAction = new SelectAllAction( viewers); 
    }
      /**
       * Enqueue the request for gathering statistics as a job.
       */
      protected void runRefreshJob() {
    	
    	
    	// One-element array so the job can hand its result to the UI runnable, since captured
    	// locals must be final.
    	final CPUGatherer[] newGatherer = new CPUGatherer[1];
    	final ITimelineEditor tleditor = getTargetTimelineEditor();
    	// Without a timeline editor no job is scheduled.
    	if(tleditor == null)
    		return;

    	final ITimeRangeSelection range;
    	// Range choice: toggle off gathers over the whole trace (null); toggle on uses the
    	// editor's selected range, or the visible range when nothing is selected. It is read on
    	// the UI thread before the job starts.
    	if(globalToggleAction.isChecked() == false)
    		range = null;
    	else if(tleditor.getSelectedRange() != null)
   			range = tleditor.getSelectedRange();
    	else 
    		range = tleditor.getVisibleRange();
    	
    	Job job = new Job(getTitle()) {
    		protected IStatus run(IProgressMonitor monitor) {
				// Gathering runs off the UI thread and only writes its result into newGatherer.
				CPUGatherer gatherer = new CPUGatherer(tleditor.getEventProvider());
				if(range == null) {
					gatherer.gatherStatistics(monitor);
				}  else {
					gatherer.gatherStatistics(range.getStartCycle(), 
						range.getEndCycle(),
						monitor);
				}
				newGatherer[0] = gatherer;         
				return Status.OK_STATUS;
			}
    	};
    	// The done callback posts the UI update with asyncExec because widgets may only be touched
    	// on the display thread.
    	job.addJobChangeListener(new JobChangeAdapter() {
    		public void done(IJobChangeEvent event) {
    			Shell shell = getSite().getShell();
    			// If the view's shell is already disposed, the results are discarded.
    			if(shell.isDisposed())
    				return;
    			shell.getDisplay().asyncExec(new Runnable() {
    				public void run() {
        	    		fCurrentStatsRange = range;
    					// If the job ended before storing its gatherer, this is null and the table
    					// is rebuilt with no gatherer.
    					fCPUGatherer = newGatherer[0];
    					refreshTables();
	   					makeReportAction.setEnabled(true);
    				}
    			});
    		}
    	});
    	IWorkbenchSiteProgressService siteService = (IWorkbenchSiteProgressService)getSite().getAdapter(IWorkbenchSiteProgressService.class);
    	// Scheduled through the site's progress service with no delay, with its half-busy cursor
    	// flag set to true.
    	siteService.schedule(job, 0, true);
     }
	public void needEditorMessage() {
		MessageDialog.openError(getSite().getShell(), "Missing editor selection",
        "You must have an open and selected trace editor for this option to work." );
	}
	
	/**
     * Passing the focus request to the viewer's control.
     */
    public void setFocus() {
    	// Keyboard focus goes straight to the table control.
    	eventViewer.getControl().setFocus();
    }

}
