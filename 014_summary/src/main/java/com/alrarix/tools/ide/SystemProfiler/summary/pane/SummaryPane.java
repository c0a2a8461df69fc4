/*
 * Builds and fills the summary pane of a system profiler: a section of CPU activity with a pie
 * chart, a percentage table and a text block, and a section with a per-process chart and a
 * sortable statistics tree. setPaneInfo must come before createControls, since creation reads the
 * event provider from the current PaneInfo. resyncPaneInfo starts a SummaryData computation whose
 * listener stores the result in fSummaryData and calls updateSummaryData. That method then redraws
 * the chart, table, text labels and tree from it. fSummaryData and the redraw are guarded by the
 * pane's monitor, and fUIInitialized blocks redraws until the widgets exist.
 */
package com.alrarix.tools.ide.SystemProfiler.summary.pane;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceUtil;
import com.alrarix.tools.ide.SystemProfiler.statistics.general.GeneralStatisticsGatherer;
import com.alrarix.tools.ide.SystemProfiler.summary.general.ElementSummaryContentProvider;
import com.alrarix.tools.ide.SystemProfiler.summary.general.ElementSummaryLabelProvider;
import com.alrarix.tools.ide.SystemProfiler.summary.timing.SystemTiming;
import com.alrarix.tools.ide.SystemProfiler.ui.ColumnViewerSorter;
import com.alrarix.tools.ide.SystemProfiler.ui.StackedProgressComposite;
import com.alrarix.tools.ide.SystemProfiler.ui.actions.CopySelectionToClipboardAction;
import com.alrarix.tools.ide.SystemProfiler.ui.actions.SelectAllAction;
import com.alrarix.tools.ide.SystemProfiler.ui.editor.AccumulatingProgressMonitor;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.IPaneInfoListener;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.ISystemProfilerPane;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.PaneInfo;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.PaneInfoEvent;
import com.alrarix.tools.utils.TimeFmt;
import com.alrarix.tools.utils.ui.chart.model.KeyValueSet;
import com.alrarix.tools.utils.ui.chart.plotter.ChartPlotter;
import com.alrarix.tools.utils.ui.chart.plotter.PiePlot;
import com.alrarix.tools.utils.ui.chart.plotter.Plot;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class SummaryPane implements ISystemProfilerPane {

    /**
     * Dark red system colour, returned by all five colour getters. It comes from the display, so
     * the pane does not dispose it.
     */
    private Color NO_COLOUR;
	
	/**
	 * One row of the CPU summary table: a category name, its share of total CPU time as a fraction
	 * (0.25 shows as 25.0%), its time in nanoseconds and an optional swatch colour. The colour is
	 * set after the pie plot assigns one.
	 */
	class DisplayObject {
		Color fColor;
		String fName;
		double fPercent;
		long fNSTime;
		public DisplayObject(String name, double percent, long nstime) {
			fName = name;
			fPercent = percent;
			fNSTime = nstime;
			// Stays null until updateSummaryData matches this row's name to a pie plot; until then
			// the row shows no swatch.
			fColor = null;
		}
		public Color getColor() {
			return fColor;
		}
		public void setColor(Color colour) {
			fColor = colour;
		}
		public String getName() {
			return fName;
		}
		public double getPercent() {
			return fPercent;
		}
		public long getNSTime() {
			return fNSTime;
		}
	}
	
	/**
	 * Gives the summary table a colour swatch in column 0 and the name, percentage and time texts.
	 * Swatch images are cached per Color and freed in dispose.
	 */
	class DisplayObjectLabelProvider extends LabelProvider implements ITableLabelProvider {
		/**
		 * The % pattern multiplies by 100, so a fraction of 0.125 renders as "12.5%".
		 */
		final DecimalFormat percentFormat = new DecimalFormat("##0.0%");
		/**
		 * Maps each Color to the 12x12 swatch Image made for it, so every colour allocates one
		 * image however many refreshes occur.
		 */
		HashMap colorMaps = new HashMap();

		/**
		 * JFace calls this when the viewer's control is disposed. The swatch images are native
		 * resources and must be released here, or they leak.
		 */
		public void dispose() {
			for (Iterator it = colorMaps.values().iterator(); it.hasNext(); ) {
				Image image = (Image)it.next();
				image.dispose();
			}
			colorMaps.clear();
			super.dispose();
		}
		
		public Image getColumnImage(Object element, int columnIndex) {
			if (element instanceof DisplayObject && columnIndex == 0) {
				DisplayObject o = (DisplayObject)element;
				Color c = o.getColor();
				if (c == null) {
					return null;
				}
				// one cached colour swatch image per colour
				Image image = (Image)colorMaps.get(c);
				if (image != null) {
					return image;
				}
				// Fills a square of this many pixels with the colour. The GC is disposed at once,
				// and the image is kept in the cache until the provider is disposed.
				int size = 12;
				image = new Image(Display.getDefault(), size, size);
				GC gc = new GC(image);
				gc.setBackground(c);
				gc.setForeground(c);
				gc.fillRectangle(0, 0, size, size);
				gc.dispose();
				colorMaps.put(c, image);
				return image;
			}
			return null;
		}
		public String getColumnText(Object element, int columnIndex) {
			if (!(element instanceof DisplayObject)) {
				super.getText(element);
			}
			DisplayObject o = (DisplayObject)element;
			// Column 0 is the name, column 1 the percentage, column 2 the time formatted by
			// TimeFmt. Any other index gives an empty string.
			switch (columnIndex) {
			case 0: return o.getName();
			case 1: return percentFormat.format(o.getPercent());
			case 2: return TimeFmt.toString(o.getNSTime());
			default: return "";
			}

		}		
	}
	
	public SummaryPane() {
        // Needs an active workbench window at construction, because the display is taken from its
        // shell.
        Display disp = 
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getDisplay();
        NO_COLOUR = disp.getSystemColor(SWT.COLOR_DARK_RED);
        
        // One listener object is made per pane, so setPaneInfo and dispose can remove the same
        // instance they added.
        fPaneInfoListener = new IPaneInfoListener() {
			public void infoChanged(PaneInfoEvent e) {
				// The event type is a bit mask. Only bit 0x4000 causes work: it re-reads the owner
				// statistics tree from its current input.
				if ((e.type & 0x800) != 0) {
					System.out.println("Event provider changed?");
				}
				if ((e.type & 0x4000) != 0) {
					fOwnerStatsTable.refresh();
				}
			}
		};
	}
	
    
    //	------------------------------------------------------------------------
	//	DATA MEMBERS
	//	------------------------------------------------------------------------	
    protected boolean fUIInitialized = false;
	/**
	 * The PaneInfo this pane listens to. Its event provider feeds every summary computation.
	 */
	protected PaneInfo fCurrentPaneInfo;
	protected Canvas fBaseCanvas;

	FormToolkit fFormToolkit;
	protected ChartPlotter fSummaryChart;
	protected TableViewer fSummaryTable;
	protected Composite fSummaryTextArea;
	/**
	 * Per-process chart in the lower section. updateSummaryData gives it the current event
	 * provider on each refresh.
	 */
	LogSummaryChart fProcessSummaryChart;
	protected TreeViewer fOwnerStatsTable;
    /**
     * Latest computed summary. Written by the SummaryData listener and read by createControls,
     * both while holding this pane's monitor.
     */
    protected SummaryData fSummaryData = null;
    protected IPaneInfoListener fPaneInfoListener; 
    /**
     * Stacks the pie chart with a progress display. It shows progress while a resync runs and
     * hides it when results arrive.
     */
    StackedProgressComposite fProgressComposite;
	
    //	------------------------------------------------------------------------
	//	METHOD DEFINITIONS
	//	------------------------------------------------------------------------

	public void createControls(Canvas canvas) {
		// The canvas is stored first, because setPaneInfo checks fBaseCanvas to decide whether to
		// resync at once.
		fBaseCanvas = canvas;
		fBaseCanvas.setLayout(new FillLayout());
		fBaseCanvas.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		fFormToolkit = new FormToolkit(fBaseCanvas.getDisplay());
		Composite fFormBody = new Composite(fBaseCanvas, SWT.NONE);
		GridLayout layout = new GridLayout(1, true);
		layout.marginRight= 0;
		layout.marginLeft = 0;
		layout.marginBottom = 0;
		layout.marginTop = 0;
		fFormBody.setLayout(layout);
		fFormBody.setBackground(fFormToolkit.getColors().getBackground()); 

		Section systemSection = fFormToolkit.createSection(fFormBody, Section.SHORT_TITLE_BAR);
		systemSection.setText("System Activity");
		systemSection.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite systemComposite = fFormToolkit.createComposite(systemSection);
		systemComposite.setLayout(new FillLayout());
		systemSection.setClient(systemComposite);
		
		
		Section processSection = fFormToolkit.createSection(fFormBody, Section.SHORT_TITLE_BAR);
		processSection.setText("Process && Thread Activity");
		processSection.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite processComposite = fFormToolkit.createComposite(processSection);
		processComposite.setLayout(new FillLayout());
		processSection.setClient(processComposite);
		
		// Both sections must exist before resyncPaneInfo, so that the progress composite is
		// present and gets a real progress monitor.
		createSummaryUI(systemComposite);
		createDataUI(processComposite);

        resyncPaneInfo();
        // Set only after the first resync starts. A summary that arrives before this point is
        // stored, but updateSummaryData ignores it.
        fUIInitialized = true;

        // Picks up a summary the listener stored before fUIInitialized became true, so an early
        // result is still shown.
        synchronized(this) {
            if (fSummaryData != null) {
                updateSummaryData();

            }
        }
			
		fBaseCanvas.setCapture(false);
		
	}
	
	protected void createSummaryUI(Composite parent) {
		// The chart, table and text area become the three horizontal panes of the sash form, in
		// the order they are created.
		SashForm threePanel = new SashForm(parent, SWT.HORIZONTAL);
		threePanel.setBackground(parent.getBackground());
	
		createSummaryChart(threePanel);
		createSummaryTable(threePanel);
		createSummaryData(threePanel);
	}
	
	protected void createSummaryChart(Composite parent) {
        fProgressComposite = new StackedProgressComposite(parent, SWT.NONE);
        
        fSummaryChart = new ChartPlotter(fProgressComposite, SWT.NONE);
        fSummaryChart.showTitle(false);
        fSummaryChart.showLegend(false);
        fSummaryChart.showDataLabels(false);
        
        // Both chart areas take the parent's background, so the chart blends into the form
        // section.
        fSummaryChart.setChartAreaBackgroundColor(parent.getBackground().getRGB());
        fSummaryChart.setPlotAreaBackgroundColor(parent.getBackground().getRGB());		

	}
	
	
	protected void createSummaryTable(Composite parent) {
		Table table = fFormToolkit.createTable(parent, SWT.MULTI|SWT.FULL_SELECTION|SWT.FLAT);
		// FormToolkit.paintBordersFor draws a tree-style border around children that carry this
		// data key.
		table.setData("FormWidgetFactory.drawBorder", "treeBorder");
		fFormToolkit.paintBordersFor(table);	
		fSummaryTable = new TableViewer(table);

		TableLayout tlayout = new TableLayout();
		String[] headers = new String[] {"Name", " % ", "Time" };
		for (int i = 0; i < headers.length; i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(headers[i]);
			// Column weights equal header lengths: "Name" 4, " % " 3, "Time" 4, so widths share
			// space in the ratio 4:3:4.
			tlayout.addColumnData(new ColumnWeightData(headers[i].length()));
		}
		table.setLayout(tlayout);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		fSummaryTable.setLabelProvider(new DisplayObjectLabelProvider());
		// The table input is the ArrayList of DisplayObjects built in updateSummaryData; each
		// element is one row.
		fSummaryTable.setContentProvider(new ArrayContentProvider());
		MenuManager manager = new MenuManager();
		manager.add(new CopySelectionToClipboardAction(new StructuredViewer[] {fSummaryTable}, false));
		manager.add(new SelectAllAction(new StructuredViewer[] {fSummaryTable}));
		Menu menu = manager.createContextMenu(fSummaryTable.getControl());
		fSummaryTable.getControl().setMenu(menu);
	}
	
	protected void createSummaryData(Composite parent) {
		fSummaryTextArea = new Composite(parent, SWT.NONE);
		// Two equal columns hold label/value pairs. updateLilTextSummary fills this area and
		// rebuilds it on every refresh.
		fSummaryTextArea.setLayout(new GridLayout(2, true));
		fSummaryTextArea.setBackground(parent.getBackground());
	}
	
    protected void createDataUI(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new FillLayout(SWT.VERTICAL));
		comp.setBackground(parent.getBackground());
        
		fProcessSummaryChart = new LogSummaryChart(comp, SWT.NONE);

		// Sits below the per-process chart; the vertical FillLayout splits the space evenly
		// between them.
		fOwnerStatsTable = new TreeViewer(comp, SWT.H_SCROLL|SWT.V_SCROLL|SWT.MULTI|SWT.FULL_SELECTION|SWT.FLAT); 
		fOwnerStatsTable.getControl().setData("FormWidgetFactory.drawBorder", "treeBorder");
        Tree tree = fOwnerStatsTable.getTree();
        
		fFormToolkit.paintBordersFor(tree);
        
		ElementSummaryLabelProvider lp = new ElementSummaryLabelProvider();
		ElementSummaryContentProvider cp = new ElementSummaryContentProvider();
		TableLayout tableLayout = new TableLayout();
		String[] tableHeaders = lp.getColumnHeaders();
		TreeColumn[] columns = new TreeColumn[tableHeaders.length];
		for (int i = 0; i < tableHeaders.length; i++) {
			// The first column gets twice its header length as weight, and later columns get their
			// header length. A 4-letter first header weighs 8.
			tableLayout.addColumnData(new ColumnWeightData((i == 0 ? 2 : 1) * tableHeaders[i].length()));
			columns[i] = new TreeColumn(tree, SWT.CENTER);
			columns[i].setText(tableHeaders[i]);
			// Each header click is passed to the shared sorter adapter of this viewer.
			columns[i].addSelectionListener(new ColumnViewerSorter.SorterSelectionAdapter(fOwnerStatsTable));
		}

		tree.setLayout(tableLayout);
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
        
//		 Create the comparator and connect it.
		ColumnViewerSorter sorter = new ColumnViewerSorter();
		// The initial sort is on column index 1 with the order reversed.
		sorter.setSortIndex(1);
		sorter.setReversed(true);

		fOwnerStatsTable.setContentProvider(cp);
		fOwnerStatsTable.setLabelProvider(lp);            	
		fOwnerStatsTable.setSorter(sorter);
		
		MenuManager manager = new MenuManager();
		manager.add(new CopySelectionToClipboardAction(new StructuredViewer[] {fOwnerStatsTable}, false));
		manager.add(new SelectAllAction(new StructuredViewer[] {fOwnerStatsTable}));
		Menu menu = manager.createContextMenu(tree);
		tree.setMenu(menu);
           
	}
	

    public ActionContributionItem[] getToolbarAdditions() {
        return null;
    }

	public void redraw(int flags) {
		Canvas canvas = getCanvas();
		if (canvas != null) {
			canvas.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));
			canvas.redraw();
		}	
	}

	public Canvas getCanvas() {
		return fBaseCanvas;
	}

	public void setPaneInfo(PaneInfo paneInfo) {
		// Setting an equal PaneInfo again does nothing, which avoids a new resync and duplicate
		// listener registration.
		if (paneInfo != null && fCurrentPaneInfo != null && fCurrentPaneInfo.equals(paneInfo)) {
			return;
		}
		
		// Detaches from the old PaneInfo first, so only the current one can trigger refreshes.
		if (fCurrentPaneInfo != null) {
			fCurrentPaneInfo.removeListener(fPaneInfoListener);
		}
		fCurrentPaneInfo = paneInfo;
		fCurrentPaneInfo.addListener(fPaneInfoListener);
		
		// Before createControls there is nothing to fill. createControls then performs the first
		// resync itself.
		if (fBaseCanvas != null) {
            resyncPaneInfo();
		}
		
	}
    
    protected void resyncPaneInfo() {
    	// Runs when a SummaryData finishes. It returns without action if the pane's canvas is
    	// gone, and otherwise hides progress and redraws under the pane's monitor.
    	SummaryData.ISummaryDataUpdateListener listener = new SummaryData.ISummaryDataUpdateListener() {
    		public void summaryUpdated(SummaryData data) {
                if (fBaseCanvas == null || fBaseCanvas.isDisposed()) {
                    return;
                }
                
    			synchronized(SummaryPane.this) {
    				fProgressComposite.showProgressMonitor(false);
    				fSummaryData = data;
    				updateSummaryData();
    			}
    		}
    	};

        // Each resync makes a new SummaryData for the current event provider. Results arrive only
        // through the listener above.
        SummaryData sd = new SummaryData(fCurrentPaneInfo.getEventProvider(), listener);
        // When the progress composite exists, progress shows above the chart through an
        // accumulating monitor bound to its display. Without it, progress is discarded.
        if (fProgressComposite != null) {
            fProgressComposite.showProgressMonitor(true);
        	IProgressMonitor monitor = fProgressComposite.getProgressMonitor();
			sd.resync(new AccumulatingProgressMonitor(monitor, fProgressComposite.getDisplay()));
        } else {
           sd.resync(new NullProgressMonitor());
        }
    }

	public PaneInfo getPaneInfo() {
		return fCurrentPaneInfo;
	}

	public void setMenu(Menu menu) {
		Canvas canvas = getCanvas();
		if (canvas != null) {
			canvas.setMenu(menu);	
		}
	}

	public void fillMenu(IMenuManager menuMgr) {
		
	}
	
	public boolean isSupported(int type) {
		return false;
	}
	
	
	
	public Color getSearchMarkersColor() {
		// All colour queries return the same dark red system colour.
		return NO_COLOUR;
	}

	public Color getRangeMarkersColor() {
		return NO_COLOUR;
	}

	public Color getRangeSelectionColor() {
		return NO_COLOUR;
	}

	public Color getBackgroundColor() {
		return NO_COLOUR;
	}

	public Color getForegroundColor() {
		return NO_COLOUR;
	}

	/**
	 * Focus listeners are ignored, and the pane reports that it neither holds nor takes focus.
	 */
	public void addFocusListener(FocusListener listener) {
	}

	public void removeFocusListener(FocusListener listener) {
	}

	public boolean isFocusControl() {
		return false;
	}

	public boolean forceFocus() {
		return false;
	}

	/**
	 * Releases the toolkit's form resources and detaches from the current PaneInfo, so later pane
	 * events do not reach disposed widgets.
	 */
	public void dispose() {
		fFormToolkit.dispose();
		if (fCurrentPaneInfo != null) {
			fCurrentPaneInfo.removeListener(fPaneInfoListener);
		}
	}

	public int getTotalVisibleElements() {
		return 0;
	}

	public int getMarkerOffset() {
		return 0;
	}
	
	public void printDisplay() {
		
	}

	public void setCursor(int type) {
		
	}

	public void setGraphType(int type) {
		
	}
	
	public int getGraphType() {
		return 0;
	}

	protected void updateSummaryData() {
        // Guards against refreshes that arrive before createControls has built the widgets.
        if (!fUIInitialized) {
            return;
        }
        ITraceEventProvider provider = fCurrentPaneInfo.getEventProvider();
        
		int cpuCount = provider.getCPUCount();
		
		fProcessSummaryChart.setEventProvider(provider);
        
		SystemTiming[] timings = fSummaryData.getSystemTimings();		
		// The denominator is wall time multiplied by CPUs. With 2 CPUs and a log time of 1,000,000
		// ns it is 2,000,000, so 500,000 ns idle shows as 25.0%.
		long totalTime = cpuCount * fSummaryData.getLogTime();
		 
		ArrayList tableDataSet = new ArrayList();		
		KeyValueSet dataSet = new KeyValueSet();
		String[] names = new String[] {"Idle", "User", "Kernel", "Interrupts"};
		long[] nstimes = new long[names.length];

		// Sums each category over all CPU timings into nstimes, whose indexes follow the names
		// array. For example, user times of 300 and 200 give nstimes[1] = 500.
		for (int i = 0; i < timings.length; i++) {
			for (int j = 0; j < nstimes.length; j++) {
				switch (j) {
				case 0: 
					nstimes[j] += timings[i].getIdleTime();
				break;
				case 1: 
					nstimes[j] += timings[i].getUserTime();
				break;
				case 2: 
					nstimes[j] += timings[i].getSystemTime();
				break;
				case 3: 
					nstimes[j] += timings[i].getInterruptTime();
				break;
				}
			}
		}
		
		for (int i = 0; i < nstimes.length; i++) {
			dataSet.addValue(names[i], nstimes[i]);
			tableDataSet.add(new DisplayObject(names[i], ((double)nstimes[i])/(double)totalTime, nstimes[i]));
		}
		
		// The old plots are removed before a new pie is built, so a refresh replaces the previous
		// slices.
		fSummaryChart.removeAll();
		new PiePlot(fSummaryChart, 19, dataSet);
		
		// Copies each pie slice's colour to the table row with the same name, so the swatches in
		// the table match the chart.
		Plot[] plots = fSummaryChart.getPlots();
		for (int i = 0; i < plots.length; i++) {
			Color c = plots[i].getColor();
			String name = plots[i].getName();
			for (int t = 0; t < tableDataSet.size(); t++) {
				DisplayObject d = (DisplayObject)tableDataSet.get(t); 
				if (d.getName().equals(name)) {
					d.setColor(c);
					break;
				}
			}
		}
		
        
		// The input is set only after the colours are assigned, so the first render already shows
		// the swatches.
		fSummaryTable.setInput(tableDataSet);
		
		// The text summary and element tree are rebuilt from the same fSummaryData, after the
		// chart and table.
		updateLilTextSummary();
		updateElementTable();
	}
	
	protected void updateLilTextSummary() {		
		// Old labels are disposed first; otherwise each refresh would append another set below the
		// last.
		Control[] kids = fSummaryTextArea.getChildren();
		for (int i = 0; i < kids.length; i++) {
			kids[i].dispose();
		}
		
		ITraceEventProvider fEventProvider = fCurrentPaneInfo.getEventProvider();
		SystemTiming[] timings = fSummaryData.getSystemTimings();		
		
		// The trace span is measured in cycles and converted to nanoseconds for display.
		long ns = fEventProvider.getEndCycle() - fEventProvider.getStartCycle();
		ns = TraceUtil.cycle2ns(ns, fEventProvider, false);
		int bufferCount = fSummaryData.getTotalBufferCount();
		int bufferDropCount = fSummaryData.getDroppedBufferCount();
		
		Label label = new Label(fSummaryTextArea, SWT.NONE);
		label.setText("Total Log File Time:");
		label.setBackground(fSummaryTextArea.getBackground());
		label = new Label(fSummaryTextArea, SWT.RIGHT);
		label.setText(TimeFmt.toString(ns));
		label.setBackground(fSummaryTextArea.getBackground());

		label = new Label(fSummaryTextArea, SWT.NONE);
		label.setText("Total Number Of Events:");
		label.setBackground(fSummaryTextArea.getBackground());
		label = new Label(fSummaryTextArea, SWT.RIGHT);
		label.setText(Long.toString(fEventProvider.getEventCount()));
		label.setBackground(fSummaryTextArea.getBackground());

		label = new Label(fSummaryTextArea, SWT.NONE);
		label.setText("Dropped Buffers:");
		label.setBackground(fSummaryTextArea.getBackground());
		label = new Label(fSummaryTextArea, SWT.RIGHT);
		// A count of zero means the trace had no buffer events, so "N/A" replaces a "0 of 0"
		// ratio. Otherwise the value reads, for example, "3 of 120".
		if (bufferCount == 0) {
			label.setText("N/A (No Buffer Events)");
		} else {
			label.setText(Integer.toString(bufferDropCount) 
					+ " of " + Integer.toString(bufferCount));
		}
		label.setBackground(fSummaryTextArea.getBackground());
		// Any dropped buffer turns the value dark red.
		if (bufferDropCount != 0) {
			label.setForeground(label.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
		}
		
		label = new Label(fSummaryTextArea, SWT.NONE);
		label.setText("Number of CPUs:");
		label.setBackground(fSummaryTextArea.getBackground());
		label = new Label(fSummaryTextArea, SWT.RIGHT);
		label.setText(Integer.toString(fEventProvider.getCPUCount()));
		label.setBackground(fSummaryTextArea.getBackground());

		// A separator spans both grid columns, so it divides the rows instead of filling one cell.
		label = new Label(fSummaryTextArea, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);

		label = new Label(fSummaryTextArea, SWT.NONE);
		label.setText("User Time:");
		label.setBackground(fSummaryTextArea.getBackground());
		label = new Label(fSummaryTextArea, SWT.RIGHT);
		label.setText(TimeFmt.toString(getTotalUserTime(timings)));
		label.setBackground(fSummaryTextArea.getBackground());

		label = new Label(fSummaryTextArea, SWT.NONE);
		label.setText("System Time:");
		label.setBackground(fSummaryTextArea.getBackground());
		label = new Label(fSummaryTextArea, SWT.RIGHT);
		label.setText(TimeFmt.toString(getTotalSystemTime(timings)));
		label.setBackground(fSummaryTextArea.getBackground());

		label = new Label(fSummaryTextArea, SWT.HORIZONTAL | SWT.SEPARATOR);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);

		label = new Label(fSummaryTextArea, SWT.NONE);
		label.setText("Busy Time:");
		label.setBackground(fSummaryTextArea.getBackground());
		label = new Label(fSummaryTextArea, SWT.RIGHT);
		label.setText(TimeFmt.toString(getTotalBusyTime(timings)));
		label.setBackground(fSummaryTextArea.getBackground());

		label = new Label(fSummaryTextArea, SWT.NONE);
		label.setText("Idle Time:");
		label.setBackground(fSummaryTextArea.getBackground());
		label = new Label(fSummaryTextArea, SWT.RIGHT);
		label.setText(TimeFmt.toString(getTotalIdleTime(timings)));
		label.setBackground(fSummaryTextArea.getBackground());

		// Laying out all descendants makes the new labels take their size and position.
		fSummaryTextArea.layout(true, true);
		fSummaryTextArea.redraw();
		
	}
	
	/**
	 * Sum of user time over all CPU timings.
	 */
	protected long getTotalUserTime(SystemTiming[] timings) {
		long t = 0;
		for (int i = 0; i < timings.length; i++) {
			t += timings[i].getUserTime();
		}
		return t;
	}
	
	/**
	 * Per CPU it adds interrupt, system and idle time. For example, 10 + 40 + 50 on one CPU
	 * contributes 100.
	 */
	protected long getTotalSystemTime(SystemTiming[] timings) {
		long t = 0;
		for (int i = 0; i < timings.length; i++) {
			t += timings[i].getInterruptTime()+timings[i].getSystemTime()+timings[i].getIdleTime();
		}
		return t;
	}
	
	/**
	 * Sum of idle time over all CPU timings.
	 */
	protected long getTotalIdleTime(SystemTiming[] timings) {
		long t = 0;
		for (int i = 0; i < timings.length; i++) {
			t += timings[i].getIdleTime();
		}
		return t;
	}

	/**
	 * Busy time per CPU is interrupt plus system plus user time. For example, 10 + 40 + 30
	 * contributes 80.
	 */
	protected long getTotalBusyTime(SystemTiming[] timings) {
		long t = 0;
		for (int i = 0; i < timings.length; i++) {
			t += timings[i].getInterruptTime()+timings[i].getSystemTime()+timings[i].getUserTime();
		}
		return t;
	}
	
	
	
	/**
	 * The tree's content provider reads this gatherer. Setting the input rebuilds all rows, and
	 * the current sorter orders them.
	 */
	protected void updateElementTable() {
		GeneralStatisticsGatherer generalStats = fSummaryData.getGeneralStatistics();
		fOwnerStatsTable.setInput(generalStats); 
	}
    
    
    
	
}
