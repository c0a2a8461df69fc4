/*
 * Shows per-condition statistics for a trace as a sortable table and as a bucketed graph with a
 * colour legend. All of it is driven from one ConditionStatsGatherer, which is shared by the table
 * providers, the graph series and the graph's highlight actions. The refresh action gathers
 * statistics, optionally limited to the editor's selected or visible range. Its completion
 * runnable then records that range and calls refreshTables, which rebuilds the columns, the graph
 * series and the legend from the gatherer. A stack layout shows a prompt panel while no conditions
 * are chosen and the tabbed statistics panel otherwise. createPartControl must build the
 * statistics UI before makeActions, because the report, copy and select-all actions capture
 * eventViewer, and must call makeActions before createNoSelectionUI, whose buttons read the
 * actions' text.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.condition;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.SystemProfilerCorePlugin;
import com.alrarix.tools.ide.SystemProfiler.core.TraceUtil;
import com.alrarix.tools.ide.SystemProfiler.core.condition.IConditionChangeListener;
import com.alrarix.tools.ide.SystemProfiler.core.condition.IConditionManager;
import com.alrarix.tools.ide.SystemProfiler.core.condition.ITraceEventCondition;
import com.alrarix.tools.ide.SystemProfiler.statistics.actions.GenerateReportAction;
import com.alrarix.tools.ide.SystemProfiler.statistics.ui.SPStatsUIPlugin;
import com.alrarix.tools.ide.SystemProfiler.ui.actions.CopySelectionToClipboardAction;
import com.alrarix.tools.ide.SystemProfiler.ui.actions.SelectAllAction;
import com.alrarix.tools.ide.SystemProfiler.ui.condition.ConditionContentProvider;
import com.alrarix.tools.ide.SystemProfiler.ui.condition.ConditionLabelProvider;
import com.alrarix.tools.ide.SystemProfiler.ui.condition.ConfigureConditionDialog;
import com.alrarix.tools.ide.SystemProfiler.ui.editor.ITimelineEditor;
import com.alrarix.tools.ide.SystemProfiler.ui.editor.SystemProfilerEditor;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.ITimeRangeSelection;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.TimeRangeSelection;
import com.alrarix.tools.ide.SystemProfiler.ui.views.TraceViewPart;
import com.alrarix.tools.swt.GraphCanvas;
import com.alrarix.tools.swt.IGraphCanvasAction;
import com.alrarix.tools.swt.IGraphCanvasAxisLabelProvider;
import com.alrarix.tools.swt.IGraphCanvasData;
import com.alrarix.tools.utils.TimeFmt;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.ListSelectionDialog;

/**
 * Trace view whose table columns and graph series are rebuilt from the gatherer's condition list
 * on every refreshTables call.
 */
public class ConditionStatisticsView extends TraceViewPart {

	/**
	 * Shared condition manager from the core plugin; it is also the input of the condition
	 * selection dialog.
	 */
	private IConditionManager fConditionManager;
	/**
	 * Created in the constructor and unregistered in dispose, so it lives exactly as long as the
	 * view.
	 */
	private IConditionChangeListener fConditionChangeListener;

	Composite 									tableGroup;
	TableViewer 								eventViewer;
	TableColumn[] 							eventTableColumns;
	/**
	 * Bucket count for the graph and gatherer; every change is pushed into
	 * fCondStatsGatherer.setNumberOfBuckets so the two stay equal.
	 */
	int 												fTimeDivisions = 100;
	/**
	 * After a refresh, -1 in startCycle/endCycle (and the NS pair) means statistics cover the
	 * whole trace; otherwise they hold the gathered range.
	 */
	long 												startCycle;
	long 												endCycle;
	long 												startNS;
	long 												endNS;
	GraphCanvas 								eventGraph;
	Composite 									eventGraphLegend;
	/**
	 * Parent using stackLayout; its top control is either noSelectionControl or
	 * haveSelectionControl.
	 */
	Composite 			 							stackRoot;
	StackLayout 								stackLayout;
	/**
	 * Prompt panel shown while the gatherer has no conditions.
	 */
	org.eclipse.swt.widgets.Control 			noSelectionControl;
	/**
	 * Tab folder holding the statistics table and graph, shown once at least one condition is
	 * selected.
	 */
	org.eclipse.swt.widgets.Control 			haveSelectionControl;

	/** Store (and gather) the statistics */
	ConditionStatsGatherer fCondStatsGatherer = new ConditionStatsGatherer();

	/**
	 * Bucket count is set before any gathering, so the first refresh already uses fTimeDivisions
	 * buckets.
	 */
	public ConditionStatisticsView() {
		super();

		fCondStatsGatherer.setNumberOfBuckets(fTimeDivisions);

		fConditionManager = SystemProfilerCorePlugin.getDefault().getConditionManager();

		fConditionChangeListener = new IConditionChangeListener() {
			/*
			 * @see com.alrarix.tools.ide.SystemProfiler.core.condition.IConditionChangeListener#add(com.alrarix.tools.ide.SystemProfiler.core.condition.ITraceEventCondition)
			 */
			public void add(ITraceEventCondition condition) {
				// we don't add conditions to the graph
			}

			/*
			 * @see com.alrarix.tools.ide.SystemProfiler.core.condition.IConditionChangeListener#remove(com.alrarix.tools.ide.SystemProfiler.core.condition.ITraceEventCondition)
			 */
			public void remove(ITraceEventCondition condition) {
				// Only removals are acted on: a deleted condition is dropped from the gatherer and
				// the display is rebuilt; new conditions reach the view only through the table
				// configuration dialog.
				fCondStatsGatherer.removeCondition(condition);
				refreshTables( );
			}

			/*
			 * @see com.alrarix.tools.ide.SystemProfiler.core.condition.IConditionChangeListener#changed(com.alrarix.tools.ide.SystemProfiler.core.condition.ITraceEventCondition,
			 *      java.lang.String)
			 */
			public void changed(ITraceEventCondition condition, String what) {
				// we don't update conditions
			}
		};

		// Registration here is undone in dispose.
		fConditionManager.addConditionListener(fConditionChangeListener);
	}

	/**
	 * Order matters: the statistics UI must exist before makeActions captures eventViewer, and the
	 * actions must exist before the prompt panel reads their text.
	 */
	public void createPartControl(Composite parent) {
		// Do the usual view adornment
		stackRoot = createViewContents(parent);

		stackLayout = new StackLayout();
		stackRoot.setLayout(stackLayout);
		stackRoot.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));

		createStatisticsUI(stackRoot);

		makeActions( );

		createNoSelectionUI(stackRoot);
		// The prompt stays on top until refreshTables finds at least one condition in the
		// gatherer.
		stackLayout.topControl = noSelectionControl;
		contributeToActionBars( );
		setGlobalActionHandlers( );

		setTraceViewType( 1 );
	}

	/**
	 * Two-column grid: the message spans both columns and the two buttons sit side by side, each
	 * running the same action as its pull-down menu entry.
	 */
	protected void createNoSelectionUI(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(2, false));

		noSelectionControl = comp;

		Label label = new Label(comp, SWT.CENTER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);
		label.setText(	"No conditions have been selected for display.\n" +
						"Select the conditions you wish to display statistics for.");

		Button selectConditions = new Button(comp, SWT.NONE);
		selectConditions.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Button labels come from the actions, so configureTableContentsAction and
		// configureConditionsAction must already be built.
		selectConditions.setText(	configureTableContentsAction.getText());
		selectConditions.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent ev) {
				configureTableContentsAction.run( );
			}
		});
		
		Button createConditions = new Button(comp, SWT.NONE);
		createConditions.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createConditions.setText(configureConditionsAction.getText() );
		createConditions.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent ev) {
				configureConditionsAction.run( );
			}
		});
	}

	/**
	 * Builds the tab folder that becomes haveSelectionControl, with the table on the first tab and
	 * the graph on the second.
	 */
	protected void createStatisticsUI(Composite parent) {
		TabFolder tabFolder = new TabFolder(parent, SWT.NONE);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		haveSelectionControl = tabFolder;

		TabItem globalStatsTab = new TabItem(tabFolder, SWT.NONE);
		globalStatsTab.setText("Statistics");

		TabItem globalGraphTab= new TabItem(tabFolder, SWT.NONE);
		globalGraphTab.setText("Graph");

		Composite comp;

		comp = new Composite(tabFolder, SWT.NONE);
		comp.setLayout(new FillLayout());
		tableGroup = comp;
		comp.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));

		createEventTable(comp);

		globalStatsTab.setControl( tableGroup );
		
		comp = new Composite(tabFolder, SWT.NONE);
		comp.setLayout(new FillLayout());
		comp.setLayoutData( new GridData( GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL ) );

		createGraph(comp);
		globalGraphTab.setControl(comp);
	}

    /**
     * The listener is removed before the widgets go away, so later condition removals no longer
     * call refreshTables on this view.
     */
    public void dispose() {
        fConditionManager.removeConditionListener(fConditionChangeListener);
        super.dispose();
    }

	/**
	 * Graph context action that maps a clicked bucket to its cycle range. The "Highlight" instance
	 * sets the editor's selected range; the "Jump" instance (zoom true) sets its visible range.
	 */
	class ConditionGraphHighlightAction extends Action implements IGraphCanvasAction {
	    boolean fZoomElement;
		long startcycle;
		long endcycle;

		public ConditionGraphHighlightAction(String name, boolean zoom) {
			super(name);
			fZoomElement = zoom;
		}

		public void run( ) {
			ITimelineEditor tle = getTargetTimelineEditor( ) ;
			// With no target timeline editor there is nothing to highlight, so the action does
			// nothing.
			if (tle == null) return ;

			ITimeRangeSelection range = new TimeRangeSelection( tle.getEventProvider( ), startcycle, endcycle );
			if (fZoomElement) tle.setVisibleRange( range );
			else tle.setSelectedRange( range );
		}

		/*
		 * @see com.alrarix.tools.swt.IGraphCanvasAction#updateSelection(com.alrarix.tools.swt.GraphCanvas, com.alrarix.tools.swt.IGraphCanvasData, org.eclipse.swt.graphics.Point)
		 */
		public void updateSelection( GraphCanvas graph, IGraphCanvasData gd, Point pt ) {
			// Without a data series or a point under the cursor there is no bucket to act on, so
			// the action is disabled.
			if (gd == null || pt == null) {
				setEnabled(false);
			}
			else {
				setEnabled(true);
				// pt.x is used as a bucket index, matching ConditionGraphData where x is the
				// bucket number; with 100 buckets, x = 10 gives the start and end cycles of bucket
				// 10.
				startcycle = fCondStatsGatherer.getBucketStartCycle( pt.x);
				endcycle = fCondStatsGatherer.getBucketEndCycle(pt.x);
			}
		}
	}

	/**
	 * One graph series per selected condition, built from the gatherer's values at construction
	 * time; a new instance is needed after each gather.
	 */
	class ConditionGraphData implements IGraphCanvasData {

		ITraceEventCondition fCondition;
		int fConditionIndex;
		Point fPoints[];

		ConditionGraphData(int conditionIndex) {
			fConditionIndex = conditionIndex;
			// conditionIndex is the position in getConditions(), which also fixes the series
			// colour.
			fCondition = fCondStatsGatherer.getConditions()[fConditionIndex];

			fPoints = new Point[fCondStatsGatherer.getNumberOfBuckets()];
			for (int i=0; i < fCondStatsGatherer.getNumberOfBuckets(); i++) {
				// Each bucket becomes a point (bucket index, statistic), with the statistic
				// narrowed to int by the cast.
				fPoints[i] = new Point(i, (int)fCondStatsGatherer.getConditionStatistics(fCondition, i));
			}
		}

		/**
		 * Return start and end of x range.
		 */
		public Point getIndexRange( ) {
			// Returns 0 up to the bucket count; with 100 buckets the range is (0, 100) while the
			// last point has x = 99.
			return new Point(0, fCondStatsGatherer.getNumberOfBuckets());
		}

		/**
		 * Return start and end of y range.
		 */
		public Point getDataRange( ) {
			// Reads fPoints[0], so at least one bucket is required; the divisions dialog refuses
			// values below 1.
			int maxy = fPoints[0].y;
			int miny = fPoints[0].y;
			for (int i=1; i < fPoints.length; i++) {
				maxy = Math.max(maxy , fPoints[i].y);
				miny = Math.min(miny , fPoints[i].y);
			}
			return new Point(miny, maxy);
		}

		public Point[] getGraphData( ) {
			return fPoints;
		}

		public String getLabel( ) {
			return fCondition.getConditionName( );
		}

		/**
		 * Colour rotates through the three channels by index, with one channel dimmed in
		 * proportion to the index; the other two stay at 0xff.
		 */
		public Color getColor( ) {
			int count = fCondStatsGatherer.getConditions().length;
			if (count == 0) return new Color(null, 0xff, 0xff, 0xff);
			// Worked example with 3 conditions: index 0 gives grey 0 on red, (0,255,255); index 1
			// gives grey 85 on green, (255,85,255); index 2 gives grey 170 on blue, (255,255,170).
			int grey = (fConditionIndex*0xff) / count;
			int red = (fConditionIndex % 3) == 0 ? grey : 0xff;
			int green = (fConditionIndex % 3) == 1 ? grey : 0xff;
			int blue = (fConditionIndex % 3) == 2 ? grey : 0xff;
			return new Color(null,red, green, blue);
		}
	};

	/**
	 * Axis labels for the graph: the x ends are the statistics range converted to nanoseconds, and
	 * the y axis runs from "0" to the largest value in any series.
	 */
	class ConditionGraphLabelProvider implements IGraphCanvasAxisLabelProvider {

		ITraceEventProvider fEventProvider;
		ITimeRangeSelection fStatsTimeRange;
		int fMaxValue;

		/**
		 * fMaxValue starts at 0, so an empty series array, or one whose maxima are all negative,
		 * gives a top label of "0".
		 */
		public ConditionGraphLabelProvider(ITraceEventProvider provider, ITimeRangeSelection range, IGraphCanvasData[] data) {
			fEventProvider = provider;
			fMaxValue =  0;
			for (int i=0; i < data.length; i++) {
				fMaxValue = Math.max(data[i].getDataRange().y, fMaxValue);
			}
			fStatsTimeRange = range;
		}

		/*
		 * @see com.alrarix.tools.swt.IGraphCanvasAxisLabelProvider#getXAxisMinLabel()
		 */
		public String getXAxisMinLabel() {
			// Null when there is no target provider or range, for example when no editor is
			// targeted.
			if (fStatsTimeRange == null || fEventProvider == null) return null;
			long ns = TraceUtil.cycle2ns(fStatsTimeRange.getStartCycle(), fEventProvider, true);
			return TimeFmt.toString(ns, 6);
		}

		/*
		 * @see com.alrarix.tools.swt.IGraphCanvasAxisLabelProvider#getXAxisMaxLabel()
		 */
		public String getXAxisMaxLabel() {
			if (fStatsTimeRange == null || fEventProvider == null) return null;
			long ns = TraceUtil.cycle2ns(fStatsTimeRange.getEndCycle(), fEventProvider, true);
			return TimeFmt.toString(ns, 6);
		}

		/*
		 * @see com.alrarix.tools.swt.IGraphCanvasAxisLabelProvider#getYAxisMinLabel()
		 */
		public String getYAxisMinLabel() {
			return "0";
		}

		/*
		 * @see com.alrarix.tools.swt.IGraphCanvasAxisLabelProvider#getYAxisMaxLabel()
		 */
		public String getYAxisMaxLabel() {
			return Integer.toString(fMaxValue);
		}

		/*
		 * @see com.alrarix.tools.swt.IGraphCanvasLabelProvider#getXAxisLabel()
		 */
		public String getXAxisLabel() {
			return null;
		}

		/*
		 * @see com.alrarix.tools.swt.IGraphCanvasLabelProvider#getYAxisLabel()
		 */
		public String getYAxisLabel() {
			return null;
		}

		/*
		 * @see com.alrarix.tools.swt.IGraphCanvasLabelProvider#getTitle()
		 */
		public String getTitle() {
			return null;
		}

	}

	//--------------------------------------------------------------------------------------------------
	public void createGraph(Composite parent) {
		SashForm form = new SashForm(parent, SWT.HORIZONTAL);

		eventGraph = new GraphCanvas(form, SWT.NONE);
		eventGraph.setGraphStyle(GraphCanvas.GRAPH_STYLE_COMPOSITE);

		eventGraphLegend = new Composite(form, SWT.NONE);
		eventGraphLegend.setLayout(new GridLayout(2, false));

		form.setWeights(new int[] { 80, 20 });

		// Set the graph options
		eventGraph.addActionItem(new ConditionGraphHighlightAction("Highlight", false));
		// Both context actions read bucket ranges from the same gatherer; only their zoom flag
		// differs.
		eventGraph.addActionItem(new ConditionGraphHighlightAction("Jump", true));
	}

	//--------------------------------------------------------------------------------------------------
	public void createEventTable(Composite parent) {
		// No columns are created here; refreshTables creates them from the label provider's titles
		// once conditions are known.
		eventViewer = new TableViewer(parent,
    									SWT.MULTI
    										| SWT.FULL_SELECTION
    										| SWT.V_SCROLL | SWT.H_SCROLL );

		Table table = eventViewer.getTable();
		TableLayout tableLayout = new TableLayout();
		ConditionStatsLabelProvider lp = new ConditionStatsLabelProvider(false);
		ConditionStatsContentProvider cp = new ConditionStatsContentProvider(false);

		table.setLayout(tableLayout);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Initial sort is on column 0 with reversed set.
		ConditionStatsViewerSorter sorter = new ConditionStatsViewerSorter( );
		sorter.setSortIndex(0);
		sorter.setReversed(true);

		eventViewer.setContentProvider(cp);
		eventViewer.setLabelProvider(lp);
		eventViewer.setSorter(sorter);
	}

	/**
	 * Column header click handler. Clicking the current sort column flips its direction; clicking
	 * another column sorts by it in non-reversed order. For example, while sorting by column 0,
	 * clicking column 2 sets index 2 and SWT.DOWN, and a second click on column 2 sets reversed
	 * and SWT.UP.
	 */
	private void setStatsSorter( TableViewer viewer, TableColumn[] columns, Object source ) {
		int index = 0;
		// Locates the clicked column by equals; a source that matches no column leaves sorting
		// unchanged.
		while (index < columns.length && ! columns[index].equals( source ))
			index++;

		if (index >= columns.length) return;

		Table table = viewer.getTable( );
		ConditionStatsViewerSorter sorter = (ConditionStatsViewerSorter)viewer.getSorter( );
		if (sorter == null) {
			sorter = new ConditionStatsViewerSorter( );
			sorter.setSortIndex( index );
			viewer.setSorter( sorter );
		}
		else if (index == sorter.getSortIndex( )) {
			sorter.setReversed( ! sorter.getReversed( ) );

			table.setSortDirection( sorter.getReversed( ) ? SWT.UP : SWT.DOWN );
			table.setSortColumn( columns[index] );

			viewer.refresh( );
		}
		else {
	        // Clears any image left on the previously sorted column before switching.
	        columns[sorter.getSortIndex( )].setImage( null );

	        sorter.setReversed( false );
			sorter.setSortIndex( index );

			table.setSortDirection( SWT.DOWN );
			table.setSortColumn( columns[index] );

			viewer.refresh( );
		}
	}

	//--------------------------------------------------------------------------------------------------
	protected void refreshTables( ) {
		ITraceEventCondition[] conditions = fCondStatsGatherer.getConditions( );
		if (conditions == null || conditions.length == 0) {
			// layout() runs only when the top control actually changes, which avoids needless
			// relayouts.
			if (stackLayout.topControl != noSelectionControl) {
				stackLayout.topControl = noSelectionControl;
				stackRoot.layout( );
			}
		}
		else {
			if (stackLayout.topControl != haveSelectionControl) {
				stackLayout.topControl = haveSelectionControl;
				stackRoot.layout( );
			}
		}

		// Old columns are disposed because the columns are recreated on every call from the label
		// provider's titles.
		TableColumn[] oldColumns = eventViewer.getTable( ).getColumns( );
		for (int i=0; i < oldColumns.length; i++) oldColumns[i].dispose( );

		Table table = eventViewer.getTable( );
		ConditionStatsLabelProvider slp = (ConditionStatsLabelProvider)eventViewer.getLabelProvider();
		if (slp != null) {
			// The label provider gets the current trace provider and gatherer before it is asked
			// for column titles below.
			slp.setEventProvider( getTargetTraceEventProvider( ) );
			slp.setConditionStatsGatherer( fCondStatsGatherer );
		}

		TableLayout tableLayout = new TableLayout();
		String[] tableHeaders = slp.getColumnTitles( );
		eventTableColumns = new TableColumn[  tableHeaders.length ];

		for (int i = 0; i < tableHeaders.length; i++) {
			// The weight of the name column is higher than the rest.
			tableLayout.addColumnData(new ColumnWeightData((i == 0 ? 2 : 1) * tableHeaders[i].length()));

			eventTableColumns[i] = new TableColumn(table, SWT.NONE);
			eventTableColumns[i].setText(tableHeaders[i]);

			// The listener reads the eventTableColumns field at click time, so it always sees the
			// array from the latest rebuild.
			eventTableColumns[i].addSelectionListener( new SelectionAdapter( ) {
				public void widgetSelected(SelectionEvent ev) {
	                setStatsSorter( eventViewer, eventTableColumns, ev.getSource( ) );
				}
			});
	    }

		table.setLayout(tableLayout);
		table.layout();

		// Set the input the first time, refresh it afterwards.
		if (eventViewer.getInput( ) == null) {
			eventViewer.setInput( fCondStatsGatherer );
		}
		else {
			eventViewer.refresh( );
		}

		eventGraph.clear( );

		// remove the legend items
		org.eclipse.swt.widgets.Control [] kids = eventGraphLegend.getChildren( );
		// Legend widgets are disposed and recreated so they match the new series list one for one.
		for (int i=0; i < kids.length; i++) kids[i].dispose( );

		for (int i=0; i < conditions.length; i++) {
			// Series index i is the condition's position in the gatherer, so the legend swatch
			// colour matches the graph line.
			ConditionGraphData gd = new ConditionGraphData(i);
			eventGraph.addGraphData(gd);
			Label lbl = new Label(eventGraphLegend, SWT.NONE);
			lbl.setLayoutData(new GridData(1));
			lbl.setBackground(gd.getColor());
			// Blank text gives the label a width so its background shows as a colour swatch.
			lbl.setText("   ");
			lbl = new Label(eventGraphLegend, SWT.NONE);
			lbl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			lbl.setText(conditions[i].getConditionName());
		}

		ITimeRangeSelection timeRange = null;
		ITraceEventProvider provider = getTargetTraceEventProvider( );
		if (provider != null) {
			// The -1 marker set after a whole-trace refresh selects the provider's full cycle
			// range for the x-axis labels.
			if (startCycle == -1) {
				timeRange = new TimeRangeSelection( provider, provider.getStartCycle(), provider.getEndCycle() );
			}
			else {
				timeRange = new TimeRangeSelection( provider, startCycle, endCycle );
			}
		}

		// Built after the series are added, so the y-axis maximum covers every current condition.
		IGraphCanvasAxisLabelProvider labelProvider = new ConditionGraphLabelProvider(provider, timeRange, eventGraph.getGraphData());
		eventGraph.setAxisLabelProvider(labelProvider);

        // The sash is laid out first so the legend's new size is known when the legend lays out
        // its labels.
        eventGraphLegend.getParent().layout( );
        eventGraphLegend.layout( );
		eventGraph.redraw( );
	}

	//--------------------------------------------------------------------------------------------------
	protected void currentEditorChanged(SystemProfilerEditor newCurrentEditor) {
		if (newCurrentEditor == null) {
			refreshTableAction.setEnabled(false);
		}
		else {
			refreshTableAction.setEnabled(true);
		}
	}

	//--------------------------------------------------------------------------------------------------
	protected void targetEditorChanged(SystemProfilerEditor newTargetEditor) {
		// A missing target editor disables range-dependent actions and clears the table input. A
		// new editor re-enables the range toggle; a successful refresh re-enables the report action.
		if (newTargetEditor == null) {
			globalToggleAction.setEnabled(false);
			makeReportAction.setEnabled(false);
		}
		else {
			globalToggleAction.setEnabled(true);
		}

		if (newTargetEditor == null) {
			// Clearing the input makes the next refreshTables call set the gatherer as input again
			// instead of refreshing.
			eventViewer.setInput( null );
		}
	}

	//----------------------------------------------------------------------------------
	private Action makeReportAction;
	private Action configureTableContentsAction;
	private Action configureConditionsAction;
	private Action refreshTableAction;
	private Action globalToggleAction;
	private Action setTimeDivisionsAction;
	
	private Action copyAction;
	private Action selectAllAction;

	/**
	 * The pull-down menu gets every configuration action; the toolbar gets refresh, the range
	 * toggle and table configuration.
	 */
	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(globalToggleAction);
		manager.add(new Separator( ) );
		manager.add(setTimeDivisionsAction);
		manager.add(configureTableContentsAction);
		manager.add(configureConditionsAction);
		manager.add(new Separator( ) );
		manager.add(makeReportAction);
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(refreshTableAction);
		manager.add(globalToggleAction);
		manager.add(configureTableContentsAction);
	}

	/**
	 * Routes the workbench Copy and Select All commands to this view's table through the shared
	 * copy and select-all actions.
	 */
	protected void setGlobalActionHandlers( ) {
		getViewSite( ).getActionBars( ).setGlobalActionHandler( ActionFactory.COPY.getId( ), copyAction );
		getViewSite( ).getActionBars( ).setGlobalActionHandler( ActionFactory.SELECT_ALL.getId( ), selectAllAction );
	}

	/**
	 * Builds every view action. The range toggle's run does nothing; refresh reads its checked
	 * state.
	 */
	private void makeActions() {
			globalToggleAction = new Action( ) {
			public void run() {
			}
		};

		globalToggleAction.setChecked(false);
		globalToggleAction.setText("Use selected range");
		globalToggleAction.setToolTipText("Toggle global/selection statistics gathering");
		globalToggleAction.setImageDescriptor(SPStatsUIPlugin.getDefault().getImageRegistry().getDescriptor("TIMESELECTION"));

		refreshTableAction = new  Action( ) {
			public void run() {
				// Refresh always retargets to the current editor first, so statistics follow the
				// editor the user is looking at.
				setTargetEditor( getCurrentEditor( ) );
				ITimelineEditor tle = getTargetTimelineEditor( ) ;
				if (tle == null) {
					needEditorMessage( );
					return;
				}

				final ITraceEventProvider provider = tle.getEventProvider();
				final ITimeRangeSelection range;
				// When checked, the editor's selected range is used, falling back to its visible
				// range; when unchecked, range is null and the whole trace is gathered.
				if (globalToggleAction.isChecked() ) {
					if (tle.getSelectedRange( ) != null)
						range = tle.getSelectedRange( );
					else
						range = tle.getVisibleRange( );
				}
				else {
					range = null;
				}

				// The worker only gathers into fCondStatsGatherer; display state is updated by the
				// separate runnable r once gathering ends.
				IRunnableWithProgress worker =
					new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) throws
							InvocationTargetException, InterruptedException {
						if (range == null) {
							fCondStatsGatherer.gatherStatistics(provider, monitor);
						}
						else {
							fCondStatsGatherer.gatherStatistics(provider, range.getStartCycle(), range.getEndCycle(), monitor);
						}
					}
				};
				Runnable r = new Runnable() {
					public void run() {
						if (range == null ) {
							// The -1 markers tell refreshTables to label the axis with the
							// provider's full range.
							endCycle = startCycle = -1;
							endNS = startNS = -1;
						}
						else {
							startCycle = range.getStartCycle( );
							startNS = TraceUtil.cycle2ns(startCycle, provider, true);
							endCycle = range.getEndCycle( );
							endNS = TraceUtil.cycle2ns(endCycle, provider, true);
						}

						updateContentDescription( );
						refreshTables( );
						refreshTableAction.setEnabled( true );
						setTimeDivisionsAction.setEnabled( true );
						// Reports are enabled only after a gather has filled the table.
						makeReportAction.setEnabled( true );
					}
				};

				// Refresh and divisions are disabled while the job runs so a second refresh cannot
				// start. The completion runnable re-enables them.
				refreshTableAction.setEnabled(false);
				setTimeDivisionsAction.setEnabled(false);
				runRefreshJob(worker, r);
			}
		};
		refreshTableAction.setText("Refresh Statistics");
		refreshTableAction.setToolTipText("Gather statistics for selected conditions");
		refreshTableAction.setImageDescriptor(SPStatsUIPlugin.getDefault().getImageRegistry().getDescriptor("REFRESH"));

		// The report, copy and select-all actions act on this one viewer, which must already exist
		// when makeActions runs.
		TableViewer viewers[] = new TableViewer[1];
		viewers[0] = eventViewer;
		makeReportAction			= new GenerateReportAction( viewers, false, getSite( ).getShell( ) );
		copyAction					= new CopySelectionToClipboardAction( viewers, false );
		selectAllAction				= new SelectAllAction( viewers );

		configureTableContentsAction = new Action( ) {
			public void run() {
		        ConditionLabelProvider labelProvider = new ConditionLabelProvider( );
		        labelProvider.setEventProvider(getTargetTraceEventProvider( ));

		        ConditionContentProvider contentProvider = new ConditionContentProvider( );

		        // Lists the condition manager's conditions; the dialog starts with the gatherer's
		        // current conditions ticked.
		        ListSelectionDialog dialog = new ListSelectionDialog( getSite( ).getShell( ),
		                fConditionManager,
		                contentProvider,
		                labelProvider,
		                "Select conditions to compute" );

		        dialog.setTitle( "Condition Selection" );
		        dialog.setInitialSelections( fCondStatsGatherer.getConditions());

		        if (dialog.open( ) != ListSelectionDialog.OK) {
		            return;
				}

		        // Match the selected elements against the current conditions: conditions no longer
		        // selected are removed, newly selected ones are added.
		        boolean conditionsRemoved = false;
		        boolean conditionsAdded = false;

		        // Matching example: current [A, B] and result [B, C] remove A, pair B off with
		        // both entries nulled, and leave only C for the add loop.
		        ITraceEventCondition[] currentConditions = fCondStatsGatherer.getConditions();
		        Object result[] = dialog.getResult( );

		        for ( int i = 0; i < currentConditions.length; ++i ) {
		            for ( int c = 0; c < result.length; ++c ) {
		                // Nulling both sides makes each dialog result pair with at most one
		                // current condition.
		                if ( result[c] != null && currentConditions[i] != null && result[c].equals( currentConditions[i] ) ) {
		                    currentConditions[i] = null;
		                    result[c] = null;
		                    break;
		                }
		            }

		            // A current condition that no result matched was unticked, so it is dropped
		            // from the gatherer.
		            if (currentConditions[i] != null ) {
		                fCondStatsGatherer.removeCondition(currentConditions[i]);
		                currentConditions[i] = null;
		                conditionsRemoved = true;
		            }
		        }

		        for ( int i = 0; i < result.length; ++i ) {
		            // The instanceof test skips the nulled entries, so only unmatched, newly
		            // ticked conditions are added.
		            if (result[i] instanceof ITraceEventCondition) {
		            	fCondStatsGatherer.addCondition((ITraceEventCondition)result[i]);
		                conditionsAdded = true;
		            }
		        }

		        if (conditionsAdded || conditionsRemoved) {
		        	boolean ret = true;
		        	// The re-run prompt appears only when conditions were added and refresh is
		        	// enabled; removals just rebuild the display from the statistics already
		        	// gathered.
		        	if (refreshTableAction.isEnabled() && conditionsAdded) {
		        		ret = MessageDialog.openQuestion(getSite( ).getShell( ), 
		        				"Update Statistics",
		        				"You have added new conditions to the table.  Re-run statistics?");
		        		if (ret) {
		        			refreshTableAction.run();
		        		}
		        		else {
		        			refreshTables( );
		        		}
		        	}
		        	else {
		        		refreshTables( );
		        	}
		        }
			}
		};
		configureTableContentsAction.setText("Configure Table...");
		configureTableContentsAction.setToolTipText("Configure table condition contents");
		configureTableContentsAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_INFO_TSK));

		configureConditionsAction = new Action( ) {
			public void run() {
				// Without a target provider, the current editor is tried as the target before
				// asking the user to open one.
				ITraceEventProvider provider = getTargetTraceEventProvider( );
				if (provider == null) {
					if (getCurrentEditor( ) != null) {
						setTargetEditor(getCurrentEditor( ));
						provider = getTargetTraceEventProvider( );
					}
					if (provider == null) {
						needEditorMessage( );
						return;
					}
				}
				ConfigureConditionDialog dialog =
					new ConfigureConditionDialog(
						SystemProfilerCorePlugin.getDefault( ).getConditionManager( ), provider, getSite( ).getShell( ) );
				// Edits go through the shared condition manager; deletions come back to this view
				// through fConditionChangeListener.
				dialog.open( );
			}
		};
		configureConditionsAction.setText( "Configure Conditions...");
		configureConditionsAction.setToolTipText( "Add, remove and configure conditions" );
		configureConditionsAction.setImageDescriptor(
				SPStatsUIPlugin.getDefault().getImageRegistry().getDescriptor( "CONDITION" ) );

		setTimeDivisionsAction = new Action("Set divisions") {
			public void run() {
				// Accepts only whole numbers above zero; any parse failure, including an empty
				// entry, shows "Must be a number".
				IInputValidator validator = new IInputValidator() {
					public String isValid(String newText) {
						try {
							int rate = Integer.parseInt(newText.trim());
							if (rate > 0) return null;
							return "Must be non zero positive number";
						}
						catch (Exception e) {
							return "Must be a number";
						}
					}
				};
				
				InputDialog dialog = new InputDialog(
						getViewSite( ).getShell( ),
						"Number of divisions",
						"Enter the number of divisions to gather stats over:",
						Integer.toString(fTimeDivisions),
						validator);
				
				if (dialog.open( ) != InputDialog.OK) {
					return ;
				}
				
				// The value is parsed and checked again after the dialog closes, and any failure
				// is reported in an error dialog with nothing changed.
				String value = dialog.getValue( ).trim( );
				try {
					int rate = Integer.parseInt(value);
					if (rate <= 0 ) throw new Exception("Number of divisions must be greater than zero");
					fTimeDivisions = rate;
				}
				catch (Exception e) {
					MessageDialog.openError(
							getViewSite().getShell(),
							"Invalid operation",
							e.getMessage( ));
					return ;
				}
				// Entering 50 sets 50 buckets, relabels the menu item "Set number of divisions
				// (50)" and re-runs the refresh so the table and graph use the new count.
				fCondStatsGatherer.setNumberOfBuckets(fTimeDivisions);
				setTimeDivisionsAction.setText("Set number of divisions (" + fTimeDivisions + ")");
				refreshTableAction.run( );
			}
		};
		setTimeDivisionsAction.setText("Set number of divisions (" + fTimeDivisions + ")");
	}

	/**
	 * Shared error dialog for actions that need a trace editor to be open and selected.
	 */
	public void needEditorMessage( ) {
		MessageDialog.openError(getSite( ).getShell( ), 
			"Missing editor selection",
			"You must have an open and selected trace editor for this option to work.");
	}

	public void setFocus() {
		// Focus goes to the stack parent, whichever of the two panels is on top.
		stackRoot.setFocus();
	}
}
