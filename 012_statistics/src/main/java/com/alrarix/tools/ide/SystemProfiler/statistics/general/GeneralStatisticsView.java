/*
 * Shows trace statistics in two side-by-side tables, one for state events and one for other
 * counted events, both fed from a GeneralStatisticsGatherer. The refresh action gathers statistics
 * over the whole log or the editor's selected or visible range, with an optional editor filter and
 * optional exclusion of idle elements. When the gather finishes, it installs the gatherer as input
 * on both viewers and calls updateTablesWithNewContent. That call narrows the content providers to
 * the editor's selected elements unless the "all elements" checkbox is set. When the target editor
 * changes, the view rebinds label providers and sorters to the new event provider, moves its
 * pane-info listener and starts a fresh gatherer. The tables must exist before makeActions runs,
 * because the report, copy and select-all actions take the viewer array.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.general;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceCodes;
import com.alrarix.tools.ide.SystemProfiler.core.TraceUtil;
import com.alrarix.tools.ide.SystemProfiler.core.condition.BooleanCondition;
import com.alrarix.tools.ide.SystemProfiler.core.condition.ITraceEventCondition;
import com.alrarix.tools.ide.SystemProfiler.core.condition.TraceEventCondition;
import com.alrarix.tools.ide.SystemProfiler.core.filters.ITraceFilter;
import com.alrarix.tools.ide.SystemProfiler.statistics.actions.GenerateReportAction;
import com.alrarix.tools.ide.SystemProfiler.statistics.ui.SPStatsUIPlugin;
import com.alrarix.tools.ide.SystemProfiler.ui.SystemProfilerUIPlugin;
import com.alrarix.tools.ide.SystemProfiler.ui.actions.CopySelectionToClipboardAction;
import com.alrarix.tools.ide.SystemProfiler.ui.actions.SelectAllAction;
import com.alrarix.tools.ide.SystemProfiler.ui.editor.ITimelineEditor;
import com.alrarix.tools.ide.SystemProfiler.ui.editor.SystemProfilerEditor;
import com.alrarix.tools.ide.SystemProfiler.ui.editor.SystemProfilerEditorUIModel;
import com.alrarix.tools.ide.SystemProfiler.ui.filters.ITraceFilterUIManager;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.IPaneInfoListener;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.ITimeRangeSelection;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.PaneInfo;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.PaneInfoEvent;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.TimeRangeSelection;
import com.alrarix.tools.ide.SystemProfiler.ui.search.RunTraceSearchAction;
import com.alrarix.tools.ide.SystemProfiler.ui.views.TraceViewPart;
import com.alrarix.tools.ide.utils.nto.QNXProcessThread;
import com.alrarix.tools.utils.TimeFmt;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;

/**
 * 
 * The view of event statistics that handles both the controls and
 * the target editor relationships.
 *
 */
public class GeneralStatisticsView extends TraceViewPart {
	
	/**
	 * When checked, both content providers get a null selection and so show every element, and
	 * pane-info events are ignored.
	 */
	Button statsForAllElements;
	TableViewer selectedStateViewer;
	TableViewer selectedEventViewer;
	
	private Action refreshAction;
	private Action makeReportAction;
	private Action globalToggleAction;
	private Action includeIdleElementsAction;
	private Action highlightMaxAction;
	private Action highlightMinAction;
	private Action selectAllAction;
	private Action runSearchAction;
	private Action copyAction;
	private Action filterAction;

	/**
	 * The refresh worker fills this and the updater sets it as viewer input. targetEditorChanged
	 * replaces it with a new instance, or sets it to null when there is no target.
	 */
	GeneralStatisticsGatherer statsGatherer= new GeneralStatisticsGatherer();
	/**
	 * Nanosecond bounds of the last gathered range, read by getExtraContentDetails. The updater
	 * sets both to -1 when the whole log was gathered.
	 */
	long startNS;
	long endNS;

	/**
	 * Kept so the listener can be removed from the same pane info on target change or dispose,
	 * leaving at most one pane info listened to.
	 */
	PaneInfo fActivePaneInfo;

	IPaneInfoListener paneInfoListener = new IPaneInfoListener() {
		@Override
		public void infoChanged(PaneInfoEvent e) {
			// Ignore pane info events while showing statistics for all elements.
			if (statsForAllElements.getSelection()) return;
			
			// Only events whose type has the 0x10 bit set cause the tables to be narrowed again;
			// other pane-info events are dropped.
			if((e.type & 0x10) != 0) {
				updateTablesWithNewContent();
			}
		}
	};
	
	
	/**
	 * Create the toplevel view content. And fill it with widgetry needed for interactively 
	 * managing statistics displays.
	 */
	@Override
	public void createPartControl(Composite parent) {
		Composite composite = createViewContents(parent);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setLayout(new GridLayout(1, false));
		
		// The sash puts the States and Events groups side by side; their 80/20 split is set after
		// both groups exist.
		SashForm selectedGroup = new SashForm(composite, SWT.HORIZONTAL);
		selectedGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Group group = new Group(selectedGroup, SWT.NONE);
		group.setText("States");
		group.setLayout(new FillLayout());
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
        selectedStateViewer = createStateTable(group);
		TraceEventCountStatisticContentProvider clp = (TraceEventCountStatisticContentProvider)selectedStateViewer.getContentProvider();
		// A null selection matches the checkbox's initial checked state, so the table starts in
		// all-elements mode.
		clp.setSelectedElements(null, null);
		
		group = new Group(selectedGroup, SWT.NONE);
		group.setText("Events");
		group.setLayout(new FillLayout());
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
        selectedEventViewer = createEventTable(group);
		clp = (TraceEventCountStatisticContentProvider)selectedEventViewer.getContentProvider();
		clp.setSelectedElements(null, null);
		
		selectedGroup.setWeights(new int[] { 80, 20 });
		
		statsForAllElements = new Button(composite, SWT.CHECK);
		statsForAllElements.setText("Show statistics for all elements.");
		statsForAllElements.setSelection(true);

		statsForAllElements.addSelectionListener(new SelectionAdapter() {
			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent ev) {
				// Toggling only re-narrows or widens the existing data through the content
				// providers; it does not gather again.
				updateTablesWithNewContent();
			}
		});
		
		// Order matters: makeActions needs both viewers to exist, and the two calls after it add
		// and register actions that must already be non-null.
		makeActions();
		contributeToActionBars();
		setGlobalActionHandlers();
		
		setTraceViewType(1);
	}
	
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#dispose()
	 */
	@Override
	public void dispose() {
		// Detaching here stops later pane-info events from reaching a view whose widgets are being
		// disposed.
		if(fActivePaneInfo != null) {
			fActivePaneInfo.removeListener(paneInfoListener);
			fActivePaneInfo = null;
		}
		super.dispose();
	}


	/**
     * Create a table viewer for state event statistics.
     * 
     * This routine knows exactly which headers we want to include in the state display.
     */
    public TableViewer createStateTable(Composite parent) {
    	TableViewer viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        Table table = viewer.getTable();
        TableLayout tableLayout = new TableLayout();

        
        // These IDs go to both the label provider and the sorter's translation. Sort indexes are
        // positions in this array, so index 1 means column ID 1.
        int [] columnIDs = { 0, 1, 3, 4, 5, 6 };

        GeneralStatisticsCountLabelProvider lp = new GeneralStatisticsCountLabelProvider(columnIDs);
        TraceEventCountStatisticContentProvider cp = new TraceEventCountStatisticContentProvider(new GeneralStatisticsGatherer.IEventStatisticsFilter() {
			@Override
			public boolean select(GeneralStatisticsGatherer.EventStatistics stats) {
				// Headers -4 and -3 always pass. Any other header is split into class and code:
				// class 3 passes only codes 1 and 3, class 4 passes the codes
				// QNXProcessThread.validState accepts, and everything else is rejected.
				if(stats.header == -4 || stats.header == -3) {
					return true;
				} else {
					int classID = TraceCodes.getEventClass(stats.header);
					int eventID = TraceCodes.getEventCode(stats.header);
					switch (classID)
					{
						case 3:
						{
							switch (eventID)
							{
								case 1:
								case 3:
									return true;
							}
						}
						// Other class-3 codes, for example code 2, leave the switch here and reach
						// the final return false.
						break;
						
						case 4:
						{
							return QNXProcessThread.validState(eventID);
						}
					};
				}
				return false;
			}
		});
        
        
        String [] tableHeaders = lp.getColumnTitles();
        final TableColumn[] columns = new TableColumn[tableHeaders.length];
        
        int i = 0;
        for (i = 0; i < tableHeaders.length; ++i)
        {
            int length = tableHeaders[i].length();
            // Column weight is the header's character count, doubled for the first column. An
            // 8-character header gets weight 16 as column 0 and 8 anywhere else.
            tableLayout.addColumnData(new ColumnWeightData((i==0?2:1) * length));
            columns[i] = new TableColumn(table, SWT.NONE);
            columns[i].setText(tableHeaders[i]);

            columns[i].addSelectionListener (new SelectionAdapter ()
            {
            	@Override
            	public void widgetSelected(SelectionEvent ev)
            	{
            		setStatsSorter(viewer, columns, ev.getSource());
            	}
            });
        }
        table.setLayout(tableLayout);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        
        table.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent ev)
        	{
        		// Both highlight actions read the state table's first selected row, so they are
        		// enabled only while that table has a selection.
        		highlightMaxAction.setEnabled(table.getSelection().length > 0 );
        		highlightMinAction.setEnabled(table.getSelection().length > 0 );
        	}
        });

        MenuManager menuMgr = new MenuManager();
    	// With remove-all set, the listener rebuilds the menu each time it is shown, so its items
    	// are never added twice.
    	menuMgr.setRemoveAllWhenShown(true);
    	menuMgr.addMenuListener(new IMenuListener() {
    		public void menuAboutToShow(IMenuManager mgr) {
    			mgr.add(highlightMaxAction);    			
    			mgr.add(highlightMinAction);    			
    		}
    	});
        
    	Menu menu = menuMgr.createContextMenu(table);
    	table.setMenu(menu);

        // Sort on the second column by default.
        TraceEventCountStatisticViewerSorter sorter = new TraceEventCountStatisticViewerSorter();
        sorter.setSortTranslation(columnIDs);
        sorter.setSortIndex(1);
        sorter.setReversed(false);
        
        viewer.setContentProvider(cp);
        viewer.setLabelProvider(lp);
        viewer.setSorter(sorter);
        // The workspace is the initial input; the refresh updater replaces it with the gatherer.
        viewer.setInput(ResourcesPlugin.getWorkspace());
        
        return viewer;
    }
    

    /**
     * Create a table viewer for event statistics.
     * 
     * This routine knows exactly which headers we want to include in the event display.
     */
    public TableViewer createEventTable(Composite parent) {
		TableViewer viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        Table table = viewer.getTable();
        TableLayout tableLayout = new TableLayout();

        
        int [] columnIDs = { 0, 1 };

        GeneralStatisticsCountLabelProvider lp = new GeneralStatisticsCountLabelProvider(columnIDs);
        TraceEventCountStatisticContentProvider cp = new TraceEventCountStatisticContentProvider(new GeneralStatisticsGatherer.IEventStatisticsFilter() {
				// A row must pass PROCESS_DURATION_STATS_FILTER, must not be a class-4 code that
				// validState accepts (those rows belong to the state table), and must have at
				// least one start event.
				public boolean select(GeneralStatisticsGatherer.EventStatistics stats) {
					// Only user counts pass all filters.
					if(GeneralStatisticsGatherer.PROCESS_DURATION_STATS_FILTER.select(stats)) {
						// Don't include state elements
						if(TraceCodes.getEventClass(stats.header) == 4 && QNXProcessThread.validState(TraceCodes.getEventCode(stats.header))) {
							return false;
						} else {
							// Only if we're actually got some counts.							
							return stats.stats.getStartEventCount() > 0;
						}
					} else {
						return false;
					}
				}});
        
        
        String [] tableHeaders = lp.getColumnTitles();
        final TableColumn[] columns = new TableColumn[tableHeaders.length];
        
        int i = 0;
        for (i = 0; i < tableHeaders.length; ++i)
        {
            int length = tableHeaders[i].length();
            tableLayout.addColumnData(new ColumnWeightData((i==0?2:1) * length));
            columns[i] = new TableColumn(table, SWT.NONE);
            columns[i].setText(tableHeaders[i]);

            columns[i].addSelectionListener (new SelectionAdapter ()
            {
            	@Override
            	public void widgetSelected(SelectionEvent ev)
            	{
            		setStatsSorter(viewer, columns, ev.getSource());
            	}
            });
        }
        table.setLayout(tableLayout);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        // Sort on the second column by default.
        TraceEventCountStatisticViewerSorter sorter = new TraceEventCountStatisticViewerSorter();
        sorter.setSortTranslation(columnIDs);
        sorter.setSortIndex(1);
        sorter.setReversed(false);
        
        viewer.setContentProvider(cp);
        viewer.setLabelProvider(lp);
        viewer.setSorter(sorter);
        viewer.setInput(ResourcesPlugin.getWorkspace());
        
        // Add the selection change listener.
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Search works on selected event rows, so it is enabled only while this table has
				// a selection.
				if(viewer.getSelection().isEmpty())
					runSearchAction.setEnabled(false);
				else
					runSearchAction.setEnabled(true);
			}});

        MenuManager menuMgr = new MenuManager();
    	menuMgr.setRemoveAllWhenShown(true);
    	menuMgr.addMenuListener(new IMenuListener() {
    		public void menuAboutToShow(IMenuManager mgr) {
    			mgr.add(runSearchAction);    			
    		}
    	});
        
    	Menu menu = menuMgr.createContextMenu(table);
    	table.setMenu(menu);

        return viewer;
    }

    /**
     * Toggle the sort state and flag.
     */
	private void setStatsSorter(TableViewer viewer, final TableColumn[] columns, Object source)
	{
		int index=0;
		// Finds the position of the clicked column. A source that matches no column leaves index
		// equal to the length, and the method returns without changing the sort.
		while(index < columns.length && !columns[index].equals(source))
			index++;
		
		if(index >= columns.length)
			return;
		
		Table table = viewer.getTable();
		TraceEventCountStatisticViewerSorter sorter = (TraceEventCountStatisticViewerSorter)viewer.getSorter();
		
		if(sorter == null)
			return;
		
        // Clicking the current sort column flips the order; clicking another column switches to it
        // ascending. Example: with index 1 active, a click on column 2 sets index 2, not reversed,
        // with SWT.DOWN. A second click on column 2 sets reversed, shown as SWT.UP.
        if(index == sorter.getSortIndex())
        {
        	sorter.setReversed (!sorter.getReversed());
        	table.setSortDirection(sorter.getReversed()?SWT.UP:SWT.DOWN);
        	table.setSortColumn(columns [index]);
        	viewer.refresh();
        }
        else
        {
        	// Clears any image left on the previous sort column before the sort moves to another
        	// column.
        	columns[sorter.getSortIndex()].setImage(null);
        	
        	sorter.setReversed(false);
        	sorter.setSortIndex(index);
        	table.setSortDirection(SWT.DOWN);
        	table.setSortColumn(columns [index]);
        	viewer.refresh();
        }
	}

	/**
	 * Take the selection state and fill in the content providers so that
	 * the tables reflect the elements the user wants.
	 */
	private void updateTablesWithNewContent() {
		// Without a timeline editor, neither table changes. Otherwise each provider gets either
		// null (all elements) or the editor's selected elements plus the active trace filter, and
		// refresh re-applies the provider.
		boolean allElements = statsForAllElements.getSelection();
		
		ITimelineEditor tle = getTargetTimelineEditor();
		
		TraceEventCountStatisticContentProvider clp;
		if(tle == null) return;
		
		clp = (TraceEventCountStatisticContentProvider)selectedStateViewer.getContentProvider();
		if(clp != null) {
			if(allElements) {
				clp.setSelectedElements(null, null);
			} else {
				clp.setSelectedElements(tle.getSelectedElements(), 
						ITraceFilterUIManager.INSTANCE.getActiveTraceFilter(getSite().getWorkbenchWindow()).getFilter());
			}
			selectedStateViewer.refresh();
		}

		clp = (TraceEventCountStatisticContentProvider)selectedEventViewer.getContentProvider();
		if(clp != null) {
			if(allElements) {
				clp.setSelectedElements(null, null);
			} else {
				clp.setSelectedElements(tle.getSelectedElements(), 
						ITraceFilterUIManager.INSTANCE.getActiveTraceFilter(getSite().getWorkbenchWindow()).getFilter());
			}
			selectedEventViewer.refresh();
		}
	}

	
	/**
	 * Called when the current editor changes.
	 * 
	 * Refreshing is only possible while there is a current editor.
	 */
	@Override
	protected void currentEditorChanged(SystemProfilerEditor newCurrentEditor) {
		// Refresh needs a current editor to retarget to, so its enabled state follows whether one
		// exists.
		if(newCurrentEditor == null) {
			refreshAction.setEnabled(false);
		} else {
			refreshAction.setEnabled(true);
		}
	}
	
	
	/**
	 * Our target has changed. Either gained or lost target editor.,
	 * 
	 * Tweak the table label providers and sorters for the new event provider.
	 */
	@Override
	protected void targetEditorChanged(SystemProfilerEditor newTargetEditor) {
		// The provider is read before the listener swap; it is handed to both tables' label
		// providers and sorters below, and may be null when there is no target.
		ITraceEventProvider provider = getTargetTraceEventProvider();
		
		// If we already have a pane info listener, then remove it.
		if(fActivePaneInfo != null) {
			// The old listener is removed first so a pane info from the previous editor cannot
			// keep re-narrowing the tables.
			fActivePaneInfo.removeListener(paneInfoListener);
			fActivePaneInfo = null;
		}
		
		// No target editor?
		if((newTargetEditor == null)) {
			// These actions all act on a target editor. Refresh is left alone because
			// currentEditorChanged controls it.
			highlightMaxAction.setEnabled(false);
			highlightMinAction.setEnabled(false);
			runSearchAction.setEnabled(false);
			makeReportAction.setEnabled(false);
		}
		
		GeneralStatisticsCountLabelProvider slp;
		TraceEventCountStatisticViewerSorter sorter;

		slp = (GeneralStatisticsCountLabelProvider)selectedStateViewer.getLabelProvider();
		sorter = (TraceEventCountStatisticViewerSorter)selectedStateViewer.getSorter();
		// The sorter is updated only when the label provider exists, so the two stay bound to the
		// same provider.
		if(slp != null) {
			slp.setEventProvider(provider);
			if(sorter != null) {
				sorter.setEventProvider(provider);
			}
		}

		slp = (GeneralStatisticsCountLabelProvider)selectedEventViewer.getLabelProvider();
		sorter = (TraceEventCountStatisticViewerSorter)selectedEventViewer.getSorter();
		if(slp != null) {
			slp.setEventProvider(provider);
			if(sorter != null) {
				sorter.setEventProvider(provider);
			}
		}

		if(newTargetEditor == null) {
			// Losing the target empties both tables and drops the gathered data.
			selectedStateViewer.setInput(null);
			selectedEventViewer.setInput(null);
			statsGatherer = null;
		} else {
			SystemProfilerEditorUIModel model = getTargetUIModel();
			// A missing UI model or active pane info leaves no listener attached. Pane-info events
			// then do nothing until the target changes again.
			fActivePaneInfo = model != null ? model.getActivePaneInfo() : null;
			// Add a listener for events if it exists.
			if(fActivePaneInfo != null) {
				fActivePaneInfo.addListener(paneInfoListener);
			}
			// A fresh gatherer ensures statistics from the previous editor are not reused against
			// the new provider.
			statsGatherer= new GeneralStatisticsGatherer();			
		}
	}

	
	/**
	 * Describe the range the statistics were gathered over.
	 */
	@Override
	protected String getExtraContentDetails() {
		StringBuffer buffer = new StringBuffer();
		
		// Produces either "<start> - <end> " or "Entire log", with " (Filtered)" added while the
		// filter toggle is checked.
		if(startNS != -1) {	
			buffer.append(TimeFmt.toString(startNS));
			buffer.append(" - ");
			buffer.append(TimeFmt.toString(endNS));
			buffer.append(" ");
		} else {
			buffer.append("Entire log");
		}
		
		// Just set that we have an explicit filter.
		if((filterAction != null) && (filterAction.isChecked())) {
			buffer.append(" (Filtered)");
		} 
		
		return buffer.toString();
	}

	
	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	/**
	 * The pull-down menu holds the range toggle and, after a separator, the report action.
	 */
	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(globalToggleAction);
		manager.add(new Separator());
		manager.add(makeReportAction);
	}

	/**
	 * The toolbar carries every action except report, copy and select-all.
	 */
	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(highlightMaxAction);
		manager.add(highlightMinAction);
		manager.add(runSearchAction);
		manager.add(refreshAction);
		manager.add(globalToggleAction);
		manager.add(includeIdleElementsAction);
		manager.add(filterAction);
	}

	protected void setGlobalActionHandlers() {
		// Routes the workbench Copy and Select All commands to this view's actions, which cover
		// both tables.
		getViewSite().getActionBars().setGlobalActionHandler(
				ActionFactory.COPY.getId(), copyAction);
		getViewSite().getActionBars().setGlobalActionHandler(
				ActionFactory.SELECT_ALL.getId(), selectAllAction);
	}

	
	private void makeActions() {

		// Action to take the max duration of a table item and make that
		// range the current range in the editor.
		highlightMaxAction = new Action("Go to max duration") {
			@Override
			public void run() {
				// Only the first selected state row is used. The editor's selected range is moved
				// to the start cycle of that row's longest recorded duration.
				TableItem [] selectedItems = selectedStateViewer.getTable().getSelection();
				if(selectedItems != null && selectedItems.length >= 1) {
					GeneralStatisticsGatherer.EventStatistics stats = (GeneralStatisticsGatherer.EventStatistics)selectedItems[0].getData();
					ITimelineEditor tle = getTargetTimelineEditor();
					if(tle == null) return;
					tle.setSelectedRange(new TimeRangeSelection(tle.getEventProvider(), stats.stats.getMaxDurationStart(), stats.stats.getMaxDurationStart()));					
				}
			}
		};
		highlightMaxAction.setToolTipText("Go to maximum duration in editor");
		highlightMaxAction.setImageDescriptor(SPStatsUIPlugin.getDefault().getImageRegistry().getDescriptor("GOTOMAX"));
		highlightMaxAction.setEnabled(false);

		// Action to take the min duration of a table item and make that
		// range the current range in the editor.
		highlightMinAction = new Action("Go to min duration") {
			@Override
			public void run() {
				// Same as the max action, but uses the start cycle of the row's shortest recorded
				// duration.
				TableItem [] selectedItems = selectedStateViewer.getTable().getSelection();
				if(selectedItems != null && selectedItems.length >= 1) {
					GeneralStatisticsGatherer.EventStatistics stats = (GeneralStatisticsGatherer.EventStatistics)selectedItems[0].getData();
					ITimelineEditor tle = getTargetTimelineEditor();
					if(tle == null) return;
					tle.setSelectedRange(new TimeRangeSelection(tle.getEventProvider(), stats.stats.getMinDurationStart(), stats.stats.getMinDurationStart()));					
				}
			}
		};
		highlightMinAction.setToolTipText("Go to minimum duration in editor");
		highlightMinAction.setImageDescriptor(SPStatsUIPlugin.getDefault().getImageRegistry().getDescriptor("GOTOMIN"));
		highlightMinAction.setEnabled(false);
		
		// Action to use either the whole log or the
		// current range in the editor.
		globalToggleAction = new Action() {
			@Override
			public void run() {
				// A range-mode change only takes effect when statistics are gathered again, so
				// toggling reruns the refresh action.
				refreshAction.run();
			}
		};
		globalToggleAction.setChecked(false);
		globalToggleAction.setText("Use selected range");
		globalToggleAction.setToolTipText("Toggle global/selection statistics gathering");
		globalToggleAction.setImageDescriptor(SPStatsUIPlugin.getDefault().getImageRegistry().getDescriptor("TIMESELECTION"));
	
		// Action to toggle whether idle threads are included.
		includeIdleElementsAction = new Action() {
			@Override
			public void run() {
				// The idle setting is passed to the gatherer, so toggling it reruns the refresh
				// action.
				refreshAction.run();
			}
		};
		includeIdleElementsAction.setChecked(true);
		includeIdleElementsAction.setText("Include idle threads");
		includeIdleElementsAction.setToolTipText("Include idle threads");
		includeIdleElementsAction.setImageDescriptor(SPStatsUIPlugin.getDefault().getImageRegistry().getDescriptor("IGNOREIDLE"));
	
	
		// The refresh event statistics action.
		refreshAction = new Action() {
			@Override
			public void run() {
				// Retargets to the current editor before reading it, so a refresh always uses the
				// editor that currently has focus.
				setTargetEditor(getCurrentEditor());
				ITimelineEditor tle = getTargetTimelineEditor();

				if(tle == null) {
					needEditorMessage();
					return;
				}
				
				final ITraceEventProvider provider = tle.getEventProvider();				
				final ITimeRangeSelection range;
				
				// Unchecked means the whole log (null range). Checked uses the editor's selected
				// range, or its visible range when nothing is selected.
				if(!globalToggleAction.isChecked()) {
					range = null;
				} else {
					if(tle.getSelectedRange() != null) {
						range = tle.getSelectedRange();
					} else {
						range = tle.getVisibleRange();
					}
				}
				
		    	// Set up the runner.
				IRunnableWithProgress worker = new IRunnableWithProgress() {
					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						// A null range falls back to the provider's full cycle span. The filter is
						// applied only while the filter toggle is checked, and idle elements are
						// excluded when the include toggle is unchecked.
						long startCycle = (range == null) ? provider.getStartCycle() : range.getStartCycle();
						long endCycle = (range == null) ? provider.getEndCycle() : range.getEndCycle();
						ITraceFilter filter = filterAction.isChecked() ? ITraceFilterUIManager.INSTANCE.getActiveTraceFilter(getSite().getWorkbenchWindow()).getFilter() : null;
						statsGatherer.gatherStatistics(provider, startCycle, endCycle, filter, !includeIdleElementsAction.isChecked(), monitor);
					}
				};
				
				// Grab and process the results.
				Runnable updater = new Runnable() {
					@Override
					public void run() {
						if(range == null) {
							// -1 marks a whole-log gather for getExtraContentDetails. Otherwise
							// the range cycles are converted to nanoseconds through the provider.
							startNS = endNS = -1;
						} else {
							startNS = TraceUtil.cycle2ns(range.getStartCycle(), provider, true);
							endNS = TraceUtil.cycle2ns(range.getEndCycle(), provider, true);
						}
						updateContentDescription();
						// Setting the gatherer as input and then re-narrowing makes the tables
						// show the new data filtered by the current checkbox and element
						// selection.
						selectedStateViewer.setInput(statsGatherer);
						selectedEventViewer.setInput(statsGatherer);
						updateTablesWithNewContent();
						refreshAction.setEnabled(true);
						// The highlight actions stay disabled until a state row is selected again,
						// at which point the table's selection listener re-enables them.
						highlightMaxAction.setEnabled(false);
						highlightMinAction.setEnabled(false);
						makeReportAction.setEnabled(true);
					}
				};
		
				// Refresh is disabled so it cannot start again while a gather is pending. The
				// updater enables it again when the results arrive.
				refreshAction.setEnabled(false);
				runRefreshJob(worker, updater);
			}
		};
		refreshAction.setText("Refresh statistics");
		refreshAction.setToolTipText("Refresh statistics");
		refreshAction.setImageDescriptor(SPStatsUIPlugin.getDefault().getImageRegistry().getDescriptor("REFRESH"));
		
		// Action to search for the selected events
		runSearchAction = new Action("Search For Events") {
			@Override
			public void run() {
				ITraceElement[] elementList;
				IStructuredSelection selection;
				// Rows are taken from whichever table has keyboard focus; the event table is used
				// whenever the state table does not have focus.
				if(selectedStateViewer.getControl().isFocusControl()) {
					selection = (IStructuredSelection)selectedStateViewer.getSelection();
					TraceEventCountStatisticContentProvider clp = (TraceEventCountStatisticContentProvider) selectedStateViewer.getContentProvider();
					elementList = clp.getSelectedElements(true);
				} else {
					selection = (IStructuredSelection)selectedEventViewer.getSelection();
					TraceEventCountStatisticContentProvider clp = (TraceEventCountStatisticContentProvider) selectedStateViewer.getContentProvider();
					elementList = clp.getSelectedElements(true);
				}
		    	
		    	ArrayList conditionList = new ArrayList();
		    	// Each selected statistics row becomes one condition built from its header's class
		    	// and code plus the element list. Items of any other type are skipped.
		    	for (Iterator it = selection.iterator(); it.hasNext(); ) {
		    		Object o = it.next();
		    		if(!(o instanceof GeneralStatisticsGatherer.EventStatistics)) continue;
		    		GeneralStatisticsGatherer.EventStatistics stats = (GeneralStatisticsGatherer.EventStatistics) o;
		    		
					int eventClass = TraceCodes.getEventClass(stats.header);
					int eventCode = TraceCodes.getEventCode(stats.header);
		    		TraceEventCondition condition = new TraceEventCondition("General Statistics", elementList, eventClass, eventCode);
		    		conditionList.add(condition);
		    	}
		    	
		    	ITraceEventCondition condition;
		    	
		    	// Conditions are folded from the left with operator 1: A, B, C become ((A op B) op
		    	// C). A single condition is used as is, and an empty selection runs no search.
		    	if(conditionList.size() > 1) {
		    		condition = (ITraceEventCondition)conditionList.get(0);
		        	for(int i = 1; i < conditionList.size(); i++) {
		        		ITraceEventCondition nextCondition = (ITraceEventCondition)conditionList.get(i);
		        		BooleanCondition joinCondition = new BooleanCondition(condition, 1, nextCondition);
		        		condition = joinCondition;
		        	}
		    	} else if (conditionList.size() > 0) {
		    		condition = (ITraceEventCondition)conditionList.get(0);
		    	} else {
		    		// Nothing to run we didn't have events in the first place.
		    		return;
		    	}
		    	
				// The search range follows the same range toggle as refresh, except that the whole
				// log is passed as an explicit range instead of null.
				ITimeRangeSelection range = getRangeSelection();
				RunTraceSearchAction action = new RunTraceSearchAction(condition, getTargetTraceEventProvider(), range);
				action.run();
			}
		};		
		runSearchAction.setToolTipText("Search for selected events");
		runSearchAction.setImageDescriptor(SystemProfilerUIPlugin.getDefault().getImageRegistry().getDescriptor("SEARCH_IMAGE"));

		// Action report for both tables
		TableViewer [] viewers = new TableViewer[] { selectedStateViewer, selectedEventViewer };
		makeReportAction = new GenerateReportAction(viewers, false, getSite().getShell());
		makeReportAction.setEnabled(false);
    	
		// Action to copy spreadsheet selection to clipboard
		copyAction = new CopySelectionToClipboardAction(viewers, true);
		
		// Action to select all spreadsheet data
		selectAllAction = new SelectAllAction(viewers);
				
		// Action to enable track editor filters.
		filterAction = new Action("Track Editor Filter") {
			@Override
			public void run() {
				refreshAction.run();
			}
		};		
		filterAction.setToolTipText("Synchronize with editor filters");		
		filterAction.setChecked(false);
		filterAction.setImageDescriptor(SystemProfilerUIPlugin.getDefault().getImageRegistry().getDescriptor("SYNC_IMAGE"));
	}


	/**
	 * Get the range of events to include in this report based on the user options.
	 * @return The time range to report.
	 */
	protected ITimeRangeSelection getRangeSelection()
	{
		ITimeRangeSelection range;
		ITimelineEditor tle = getTargetTimelineEditor();
			
		// Unchecked builds a range over the provider's full cycle span. Checked prefers the
		// editor's selected range and falls back to its visible range.
		if(!globalToggleAction.isChecked()) {
			ITraceEventProvider provider = getTargetTraceEventProvider();
			range = new TimeRangeSelection(provider, provider.getStartCycle(), provider.getEndCycle());
		} else {
			if(tle.getSelectedRange() != null) {
				range = tle.getSelectedRange();
			} else {
				range = tle.getVisibleRange();
			}
		}
		return range;
	}
	
	/**
	 * Notifies the user that there is not a target editor.
	 */
	public void needEditorMessage() {
		// Shown when refresh finds no timeline editor after retargeting.
		MessageDialog.openError(getSite().getShell(), "Missing editor selection", "You must have an open and selected trace editor for this option to work.");
	}

	/**
	 * Set focus.
	 */
    @Override
	public void setFocus()
	{
		// Focus goes to the state table, which also makes runSearchAction read its selection.
		selectedStateViewer.getControl().setFocus();
	}
}
