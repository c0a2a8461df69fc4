/*
 * Eclipse view that gathers per-event-owner statistics from the target trace editor and shows them
 * in a sortable, multi-column tree. init reads the saved column choice and flatten state from the
 * memento before createPartControl builds the tree and the actions that use them. The refresh
 * action picks a cycle range, runs the gatherer through runRefreshJob, and an updater then hands
 * the gatherer and event provider to the label provider and resets the viewer input. Target-editor
 * changes move the pane listener and replace the gatherer; the column dialog rebuilds the columns,
 * and saveState writes both settings back.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.general;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceUtil;
import com.alrarix.tools.ide.SystemProfiler.core.filters.ITraceFilter;
import com.alrarix.tools.ide.SystemProfiler.core.filters.ITraceFilterWithData;
import com.alrarix.tools.ide.SystemProfiler.statistics.actions.GenerateReportAction;
import com.alrarix.tools.ide.SystemProfiler.statistics.ui.SPStatsUIPlugin;
import com.alrarix.tools.ide.SystemProfiler.ui.ElementContentProvider;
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
import com.alrarix.tools.ide.SystemProfiler.ui.views.TraceViewPart;
import com.alrarix.tools.utils.TimeFmt;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.ListSelectionDialog;

public class ElementStatisticsView extends TraceViewPart {
    TreeViewer elementViewer;
    ElementContentProvider elementContentProvider;
    private Action copyAction;
	private Action selectAllAction;
    private Action refreshAction;
    private Action makeReportAction;
    private Action flattenNameAction;
    private Action globalToggleAction;
    private Action includeIdleElementsAction;
    private Action configureTableContentsAction;
    private Action filterAction;
    IPaneInfoListener paneInfoListener;
    /**
     * Pane info of the target editor that paneInfoListener is attached to; it is detached before
     * being replaced or cleared, so at most one pane is listened to at a time.
     */
    PaneInfo fActivePaneInfo;
    /**
     * Replaced with a fresh instance on each new target editor and set to null when the editor
     * goes away, so collected statistics never carry over between editors.
     */
    GeneralStatisticsGatherer statsGatherer;
    /**
     * Nanosecond bounds of the range used by the last refresh; the updater sets both to -1 when
     * the whole log was gathered, which getExtraContentDetails reads as "Entire log".
     */
    long startNS;
    long endNS;
    /**
     * Column indices restored by init; only createElementTable reads them, so they must be parsed
     * before the part control is created.
     */
    int[] fSavedColumns = null; 
    /**
     * Flatten state restored by init and applied as the initial check state of flattenNameAction
     * in makeActions.
     */
    boolean fSavedFlattenState = false; 

    /**
     * Separator between column indices in the memento string, e.g. columns {0,3,5} are stored as
     * "0:3:5".
     */
    static final String DELIMITER = ":";
    static final String COLUMN_INDEX_KEY = "columns";
    static final String FLATTEN_OWNERS_KEY = "flatten";
    
    public ElementStatisticsView() {
        this.statsGatherer = new GeneralStatisticsGatherer();
        // Refreshes the tree only when the event type has bit 0x4000 set; all other pane events
        // are ignored.
        this.paneInfoListener = new IPaneInfoListener() {
            public void infoChanged(PaneInfoEvent e) {
                if ((e.type & 0x4000) != 0) {
                    elementViewer.refresh();
                }
            }
        };
    }
    
	public void createPartControl(Composite parent) {
	    // The container returned by the parent class fills the view and stacks its children in one
	    // column.
	    Composite composite = createViewContents(parent);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setLayout(new GridLayout(1, false));
		
		Group group = new Group(composite, SWT.NONE);
		group.setText("Event Owners"); //$NON-NLS-1$
		group.setLayout(new FillLayout());
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		createElementTable(group);

        // Actions are made after the tree exists because several capture elementViewer (report,
        // copy, select all) when they are created.
        makeActions();
        contributeToActionBars();
        setGlobalActionHandlers();        
        
        setTraceViewType(1);
	}

    public void dispose() {
        // Detaches from the pane so it no longer calls back into a view whose tree is being
        // disposed.
        if (fActivePaneInfo != null) {
            fActivePaneInfo.removeListener(paneInfoListener);
            fActivePaneInfo = null;
        }
        super.dispose();
    }
	
	public void createElementTable(Composite parent) {
		final TreeViewer treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		final Tree tree = treeViewer.getTree();	
		final TreeColumn[] columns;

        // Applies the columns restored by init, if any; otherwise the label provider keeps its
        // defaults.
        ElementStatisticsLabelProvider lp = new ElementStatisticsLabelProvider(ElementStatisticsLabelProvider.getDefaultStatistics(), 4);        
        if (fSavedColumns != null)
            lp.setColumnEntries(fSavedColumns);
        
        elementContentProvider = new ElementContentProvider(0);
		
        TableLayout tableLayout = new TableLayout();
        String tableHeaders[] = lp.getAllColumnTitles();

        columns = new TreeColumn[tableHeaders.length];
        
		for (int i = 0; i < tableHeaders.length; i++) {
		    // First column weighs twice its title length, the others once, e.g. titles of 4 and 5
		    // characters give weights 8 and 5.
		    tableLayout.addColumnData(new ColumnWeightData((i == 0 ? 2 : 1)*tableHeaders[i].length()));
		    
			columns[i] = new TreeColumn(tree, SWT.NONE);
			columns[i].setText(tableHeaders[i]);
			
	        // Each header click passes the clicked column to setStatsSorter, which finds its index
	        // in the shared columns array.
	        columns[i].addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent ev) {
	                setStatsSorter(elementViewer, columns, ev.getSource());
	            }
	        });
		}
		
		tree.setLayout(tableLayout);
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);

		// Initial sort is on column 1, ascending in the sorter's sense; no sort indicator is set
		// on the tree until a header is clicked.
		ElementStatisticsLabelProvider.ElementStatisticsViewerSorter sorter = new ElementStatisticsLabelProvider.ElementStatisticsViewerSorter(lp);                
        sorter.setSortIndex(1);
        sorter.setReversed(false);

        treeViewer.setContentProvider(elementContentProvider);
		treeViewer.setLabelProvider(lp);
		treeViewer.setSorter(sorter);
		// The workspace is only a placeholder input until a refresh sets the trace event provider
		// as input.
		treeViewer.setInput(ResourcesPlugin.getWorkspace());
		this.elementViewer = treeViewer;
	}

	private void updateTableColumns() {
		Tree tree = elementViewer.getTree();	
		// Rebuilds the headers after the label provider's column entries changed; it relies on the
		// label provider already holding the new selection.
		ElementStatisticsLabelProvider lp = (ElementStatisticsLabelProvider) elementViewer.getLabelProvider();
		
		final TreeColumn[] columns;
        
        TreeColumn[] oldColumns = tree.getColumns();
        
        // Old columns are disposed from last to first before new ones are added, so the tree ends
        // with exactly the new column set.
        for (int i = oldColumns.length - 1; i >= 0; i--)
            oldColumns[i].dispose();
        
        TableLayout tableLayout = new TableLayout();
        String tableHeaders[] = lp.getAllColumnTitles();

        columns = new TreeColumn[tableHeaders.length];
        
		for (int i = 0; i < tableHeaders.length; i++) {
		    tableLayout.addColumnData(new ColumnWeightData((i == 0 ? 2 : 1)*tableHeaders[i].length()));
		    
			columns[i] = new TreeColumn(tree, SWT.NONE);
			columns[i].setText(tableHeaders[i]);
			
	        columns[i].addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent ev) {
	                setStatsSorter(elementViewer, columns, ev.getSource());
	            }
	        });
		}
		
		tree.setLayout(tableLayout);
		tree.layout();
		tree.redraw();
		// Refresh makes the label provider fill the new columns for rows that already exist.
		elementViewer.refresh();
	}
	
	private void setStatsSorter(TreeViewer viewer, TreeColumn[] columns, Object source) {
	    int index;
	    // Finds the index of the clicked column by scanning; a source that is not one of the
	    // columns ends the method with no change.
	    for (index = 0; index < columns.length && !columns[index].equals(source); index++);

	    if (index >= columns.length)
	        return;

	    Tree tree = viewer.getTree();
	    
	    ElementStatisticsLabelProvider.ElementStatisticsViewerSorter sorter = (ElementStatisticsLabelProvider.ElementStatisticsViewerSorter)viewer.getSorter(); 	    
	        	            
	    if (sorter == null)
	        return;
	    
	    // Clicking the current sort column flips the order; the tree arrow is SWT.DOWN when not
	    // reversed and SWT.UP when reversed.
	    if (index == sorter.getSortIndex()) {
	        // Same column, reverse direction
	        sorter.setReversed(!sorter.getReversed());
            tree.setSortDirection(sorter.getReversed() ? SWT.UP : SWT.DOWN);
            tree.setSortColumn(columns[index]);
	        viewer.refresh();
	    } else {
	        // different column, reset reverse direction and change column
	        if (sorter.getSortIndex() < columns.length)
	            columns[sorter.getSortIndex()].setImage(null);
	        sorter.setReversed(false);
	        sorter.setSortIndex(index);
            tree.setSortDirection(SWT.DOWN);
            tree.setSortColumn(columns[index]);
            viewer.refresh();
	    }
	}
	
	
    private void updateTablesWithNewContent() {
        elementViewer.refresh();
    }

    protected void currentEditorChanged(SystemProfilerEditor newCurrentEditor) {
        // Refresh is enabled exactly when some editor is current, since the refresh action
        // retargets the current editor.
        if (newCurrentEditor == null) {
            refreshAction.setEnabled(false);
        } else {
            refreshAction.setEnabled(true);
        }
    }

    protected void targetEditorChanged(SystemProfilerEditor newTargetEditor) {
        // The provider is fetched before anything changes so the label provider follows the new
        // target, or gets whatever this returns when there is none.
        ITraceEventProvider provider = getTargetTraceEventProvider();
        // remove our listener from the previous editor
        if (fActivePaneInfo != null) {
            fActivePaneInfo.removeListener(paneInfoListener);
            fActivePaneInfo = null;
        }
        if (newTargetEditor == null) {
            makeReportAction.setEnabled(false);
        }
        ElementStatisticsLabelProvider eslp = (ElementStatisticsLabelProvider) elementViewer.getLabelProvider();
        if (eslp != null) 
            eslp.setEventProvider(provider);
        
        // With no editor, the input, the gatherer and the label provider's gatherer are all
        // cleared so nothing refers to the old trace.
        if (newTargetEditor == null) {
            // editor is gone.  Clear the view
            elementViewer.setInput(null);
            statsGatherer = null;
            if (eslp != null)
                eslp.setStatisticsGatherer(null);
        }  else {
            SystemProfilerEditorUIModel model = getTargetUIModel();
            // Listens to the new editor's active pane so later pane events refresh this tree.
            fActivePaneInfo = model != null ? model.getActivePaneInfo() : null;
            // listen for changes on this editor
            if (fActivePaneInfo != null) fActivePaneInfo.addListener(paneInfoListener);
            // create a new statistics gatherer
            statsGatherer = new GeneralStatisticsGatherer();
    	}
    }
    
    protected String getExtraContentDetails() {
        StringBuffer buffer = new StringBuffer();
        // Produces e.g. "<start> - <end> " for a range, or "Entire log", followed by " (Filtered)"
        // when the editor filter is being tracked.
        if (startNS != -1) {
            buffer.append(TimeFmt.toString(startNS));
            buffer.append(" - "); //$NON-NLS-1$
            buffer.append(TimeFmt.toString(endNS));
            buffer.append(" ");     //$NON-NLS-1$
        } else {
            buffer.append("Entire log"); //$NON-NLS-1$
        }
        if (filterAction != null && filterAction.isChecked()) {
            buffer.append(" (Filtered)"); //$NON-NLS-1$
        }
        return buffer.toString();
    }

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
        // The range toggle is added both to the pull-down menu and to the toolbar.
        manager.add(globalToggleAction);
        manager.add(flattenNameAction);    
        manager.add(configureTableContentsAction);
        manager.add(new Separator());
		manager.add(makeReportAction);
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(refreshAction);
        manager.add(globalToggleAction);
        manager.add(includeIdleElementsAction);
        manager.add(filterAction);
	}

    protected void setGlobalActionHandlers() {
		// Routes the workbench Copy and Select All commands to this view's own actions while it is
		// active.
		getViewSite().getActionBars().setGlobalActionHandler(
				ActionFactory.COPY.getId(), copyAction);
		getViewSite().getActionBars().setGlobalActionHandler(
				ActionFactory.SELECT_ALL.getId(), selectAllAction);
    }

	private void makeActions() {
	    // Toggling the range mode only re-runs refresh; the chosen mode is read from the check
	    // state inside the refresh action.
	    globalToggleAction = new Action() {
            public void run() {
                refreshAction.run();
            }
        };
        globalToggleAction.setChecked(false); 
        globalToggleAction.setText("Use selected range"); 
        globalToggleAction.setToolTipText("Toggle global/selection statistics gathering"); 
        globalToggleAction.setImageDescriptor(SPStatsUIPlugin.getDefault().getImageRegistry().getDescriptor("TIMESELECTION"));
	    
		refreshAction = new Action() {
			public void run() {
			    // The view first retargets the editor that is current now, so a refresh always
			    // works on the editor the user has selected.
			    setTargetEditor(getCurrentEditor());
			    final ITimelineEditor tle = getTargetTimelineEditor();
			    if (tle == null) {
			        needEditorMessage();
			        return;
			    }
				final ITraceEventProvider provider = tle.getEventProvider();
                ITimeRangeSelection r;
                // Range choice: unchecked means the whole trace (null), checked uses the selected
                // range, or the visible range when nothing is selected.
                if (globalToggleAction.isChecked() == false) {
                    r = null;
                } else if (tle.getSelectedRange() != null) {
                    r = tle.getSelectedRange();
                } else {
                    r = tle.getVisibleRange();
                }
                final ITimeRangeSelection range = r;
                // The active editor filter is fetched before the worker starts; whether it is
                // applied is decided later by filterAction's check state.
                final ITraceFilterWithData filter = ITraceFilterUIManager.INSTANCE.getActiveTraceFilter(getSite().getWorkbenchWindow()).getFilter(); 
                
                IRunnableWithProgress worker = new IRunnableWithProgress() {
                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                        // A null range makes the gatherer span the provider's full start to end
                        // cycle.
                        long startCycle = range == null ? provider.getStartCycle() : range.getStartCycle();
                        long endCycle   = range == null ? provider.getEndCycle() : range.getEndCycle();
                        ITraceFilter localFilter = filterAction.isChecked() ? filter : null;
                        // Idle elements are skipped by the gatherer when "Include idle threads" is
                        // unchecked.
                        statsGatherer.gatherStatistics(provider,startCycle,endCycle,localFilter,!includeIdleElementsAction.isChecked(),monitor);
                    }
				};
				Runnable updater = new Runnable() {
				    public void run() {
                        if (range == null) {
                            // -1 in both fields marks a whole-log result for the content
                            // description.
                            ElementStatisticsView.this.endNS = ElementStatisticsView.this.startNS = -1;
                        } else {
                            // Cycle bounds are converted to nanoseconds with the provider so the
                            // description shows times, not cycles.
                            startNS = TraceUtil.cycle2ns(range.getStartCycle(), provider, true);
                            endNS = TraceUtil.cycle2ns(range.getEndCycle(), provider, true);
                        }
                        updateContentDescription();
                        ElementStatisticsLabelProvider lp = (ElementStatisticsLabelProvider) elementViewer.getLabelProvider();
                        // The label provider gets the gatherer before the new input is set, so
                        // refreshed rows read the new statistics.
                        lp.setStatisticsGatherer(statsGatherer);
                        lp.setEventProvider(getTargetTraceEventProvider());
                        elementViewer.setInput(getTargetTraceEventProvider());
                        // The content provider gets the same filter the gatherer used, or null
                        // when tracking is off.
                        elementContentProvider.setFilters(filterAction.isChecked() ? filter : null);
	                    updateTablesWithNewContent();
	                    refreshAction.setEnabled(true);
	                    makeReportAction.setEnabled(true);
	                }
				};
				// Refresh is disabled while the job is pending and re-enabled, along with report
				// generation, only in the updater.
				refreshAction.setEnabled(false);
				runRefreshJob(worker,updater);
			}
		};
		refreshAction.setText("Refresh statistics"); 
		refreshAction.setToolTipText("Refresh statistics"); 
		refreshAction.setImageDescriptor(SPStatsUIPlugin.getDefault().getImageRegistry().getDescriptor("REFRESH"));
        
		includeIdleElementsAction = new Action() {
		    public void run() {
		        refreshAction.run();
		    }
		};
		// Idle threads start included, so the gatherer is first told not to skip them.
		includeIdleElementsAction.setChecked(true);
		includeIdleElementsAction.setText("Include idle threads"); 
		includeIdleElementsAction.setToolTipText("Include idle threads"); 
		includeIdleElementsAction.setImageDescriptor(SPStatsUIPlugin.getDefault().getImageRegistry().getDescriptor("IGNOREIDLE"));

		configureTableContentsAction = new Action() {
		    public void run() {
		        makeConditionSelection();
		    }
		};
		configureTableContentsAction.setText("Configure Table"); 
		configureTableContentsAction.setToolTipText("Configure table contents"); 
		configureTableContentsAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_OBJS_INFO_TSK"));
		
		flattenNameAction = new Action() {
		    @Override
            public void run() {
		        ElementContentProvider contentProvider = (ElementContentProvider) elementViewer.getContentProvider();
		        ElementStatisticsLabelProvider labelProvider = (ElementStatisticsLabelProvider) elementViewer.getLabelProvider();
		        // Checking sets the content provider's flag word to 2; unchecking clears only bit
		        // 2, keeping other flags.
		        if (flattenNameAction.isChecked()) {
		            contentProvider.setFlags(2);
		            labelProvider.setFlatElementNameDisplay(true);
		        } else {
		            contentProvider.setFlags(contentProvider.getFlags() & ~2);
		            labelProvider.setFlatElementNameDisplay(false);
		        }
		        elementViewer.refresh();
		    }
		};
        flattenNameAction.setText("Flatten event owners"); 
        flattenNameAction.setToolTipText("Flatten event owner tree display"); 
		// Only the check state is restored here; the provider flags change when the action runs.
		flattenNameAction.setChecked(fSavedFlattenState);
		
		StructuredViewer viewers[] = { elementViewer };
		makeReportAction = new GenerateReportAction(viewers, 
		        false, getSite().getShell()); 
        makeReportAction.setEnabled(false);

        copyAction = new CopySelectionToClipboardAction(viewers, false);
        selectAllAction = new SelectAllAction(viewers); 

        // Toggling filter tracking re-runs the refresh so both statistics and displayed rows use
        // or drop the editor filter.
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

	public void needEditorMessage() {
	    MessageDialog.openError(getSite().getShell(),"Missing editor selection","You must have an open and selected trace editor for this option to work."); 
	}
	
    public void setFocus() {
		elementViewer.getControl().setFocus();
	}
	
    
    protected void makeConditionSelection() {
        // Labels dialog entries with their column names, showing an empty string for anything that
        // is not a column item.
        LabelProvider textLabelProvider = new LabelProvider() {
            public String getText(Object object) {
                ElementStatisticsLabelProvider.ElementStatisticColumnItem item;
                try {
                    item = (ElementStatisticsLabelProvider.ElementStatisticColumnItem) object;
                } catch (Exception e) {
                    return ""; //$NON-NLS-1$
                }
                return item.columnName;
            }
        };
        ElementStatisticsLabelProvider statLabelProvider = ((ElementStatisticsLabelProvider) elementViewer.getLabelProvider());
        ElementStatisticsLabelProvider.ElementStatisticColumnItem allColumnItems[] = statLabelProvider.getEditableColumnEntries();
        
        // Preselects the columns shown now by mapping the user's column indices into the editable
        // items.
        int columnIndices[] = statLabelProvider.getUserSelectedColumnEntries();        
        ArrayList userSelected = new ArrayList(columnIndices.length);
        for (int i = 0; i < columnIndices.length; i++)
            userSelected.add(allColumnItems[columnIndices[i]]);
        
        ArrayContentProvider contentProvider = new ArrayContentProvider();
        ListSelectionDialog dialog = new ListSelectionDialog(getViewSite().getShell(), allColumnItems, contentProvider, textLabelProvider, "Select states"); 
        dialog.setInitialElementSelections(userSelected);
        dialog.setBlockOnOpen(true);
        // Cancelling leaves the columns unchanged.
        if (dialog.open() == Window.CANCEL) return;

        Object returnedObjects[] = dialog.getResult();

        int newIndicies[] = new int[returnedObjects.length];
        // Maps each chosen item back to its index by identity among the editable items, keeping
        // the dialog's result order; an empty choice gives an empty array.
        for (int i = 0; i < returnedObjects.length; i++) {
            for (int c = 0; c < allColumnItems.length; c++) {
                if (returnedObjects[i] == allColumnItems[c]) {
                    newIndicies[i] = c;
                    break;
                }
            }
        }
        
        statLabelProvider.setColumnEntries(newIndicies);
        updateTableColumns();
    }
    
    
    public void init(IViewSite site, IMemento memento) throws PartInitException {
        // Parses a string such as "0:3:5" into {0,3,5}; any token that fails to parse drops the
        // whole saved column list and the defaults apply.
        String columnStrings = (memento != null) ? memento.getString(COLUMN_INDEX_KEY) : null;
        if (columnStrings != null) {
            try {
                StringTokenizer tokenizer = new StringTokenizer(columnStrings, ElementStatisticsView.DELIMITER);
                int columns[] = new int[tokenizer.countTokens()];
                for (int i = 0; i < columns.length; i++) {
                    String value = tokenizer.nextToken();
                    columns[i] = Integer.parseInt(value);
                }
                fSavedColumns = columns;
            } catch (Exception ex) {
            }
        }
        
        // A stored nonzero integer restores flatten mode; a missing key keeps it off.
        Integer i = (memento != null) ? memento.getInteger(FLATTEN_OWNERS_KEY) : null;
        if (i != null) {
            fSavedFlattenState = i.intValue() != 0; 
        }
        // Settings are read before the parent's init so they are ready when the part control and
        // actions are created.
        super.init(site, memento);
    }
    
    public void saveState(IMemento memento) {
        ElementStatisticsLabelProvider labelProvider = ((ElementStatisticsLabelProvider) elementViewer.getLabelProvider());

        StringBuffer serializedColumns = new StringBuffer();
        // Writes the user's current column indices joined by ":", the form init parses back.
        int columns[] = labelProvider.getUserSelectedColumnEntries();
        for (int i = 0; i < columns.length; i++) {
            if (i != 0) serializedColumns.append(DELIMITER);
            serializedColumns.append(Integer.toString(columns[i]));
        }
        memento.putString(COLUMN_INDEX_KEY, serializedColumns.toString());
        // Flatten state is stored as 1 or 0 to match the nonzero test in init.
        memento.putInteger(FLATTEN_OWNERS_KEY,flattenNameAction.isChecked() ? 1 : 0);        
        super.saveState(memento);
    }
}
