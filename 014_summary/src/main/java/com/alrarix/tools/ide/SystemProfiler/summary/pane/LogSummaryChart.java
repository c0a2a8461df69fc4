/*
 * Draws a compact summary chart of a trace: black bars for the event count in each distribution
 * bucket, overlaid with one filled area per CPU showing how busy that CPU was. setEventProvider
 * starts a background job that copies the event distribution, maximum value and CPU usage cache
 * from the provider's SummaryDataLoadParticipant into fields. It then hands off to the UI thread,
 * which records the provider and rebuilds the plots. The data fields are therefore written on a
 * worker thread and read on the UI thread by updateChartDisplay. All titles, labels, grid labels
 * and zoom or selection interactions are switched off, leaving only the plotted shapes.
 */
package com.alrarix.tools.ide.SystemProfiler.summary.pane;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceLoadParticipantRegistry;
import com.alrarix.tools.ide.SystemProfiler.core.properties.SystemProfilerProperties;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.CacheProviders.NeutrinoCPUUsageCacheProvider;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.CacheProviders.NeutrinoUsageCache;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.parser.NTOTraceEventElementAssigner;
import com.alrarix.tools.ide.SystemProfiler.summary.SummaryDataLoadParticipant;
import com.alrarix.tools.ide.SystemProfiler.ui.properties.cpu.CPUProperties;
import com.alrarix.tools.utils.ui.chart.model.KeyValueSet;
import com.alrarix.tools.utils.ui.chart.model.Point2DSet;
import com.alrarix.tools.utils.ui.chart.plotter.AreaPlot;
import com.alrarix.tools.utils.ui.chart.plotter.BarPlot;
import com.alrarix.tools.utils.ui.chart.plotter.ChartPlotter;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

public class LogSummaryChart extends Composite {
	
	/**
	 * Sole child control; the FillLayout stretches it over the whole composite.
	 */
	ChartPlotter fEventPlotter;
	
	ITraceEventProvider fEventProvider;
	boolean fProviderChanged;
	
	NeutrinoCPUUsageCacheProvider cpuUsage;
	/**
	 * Event count per bucket, where the array index becomes the bar's key.
	 */
	long[] eventDistribution;
	/**
	 * Largest value reported by the load participant, used to scale CPU busy percentages onto the
	 * same range as the event bars.
	 */
	long maxValue;
	
	public LogSummaryChart(Composite parent, int style) {
		super(parent, style);
		// Calls the superclass directly because this class's own setLayout ignores layouts, so the
		// FillLayout set here cannot be replaced later.
		super.setLayout(new FillLayout());
		buildChartUI();
	}

	protected void buildChartUI() {
		fEventPlotter = new ChartPlotter(this, SWT.NONE);
		fEventPlotter.showDataLabels(false);
		fEventPlotter.showTitle(false);
		fEventPlotter.showXLabel(false);
		fEventPlotter.showYLabel(false);
		fEventPlotter.showXGridLabels(false);
		fEventPlotter.showYExternalGridLabels(false);
		fEventPlotter.showYInternalGridLabels(false);
		fEventPlotter.setChartAreaBackgroundColor(new RGB(255, 255, 255));
		fEventPlotter.setPlotAreaBackgroundColor(new RGB(255, 255, 255));
		fEventPlotter.showSelectionLabels(false);
		fEventPlotter.setZoomOnSelection(false);
		fEventPlotter.setDoubleClickZoomOut(false);
		fEventPlotter.useRubberBandSelection(false);
	}
	
	public ChartPlotter getChartPlotter() {
		return fEventPlotter;
	}
	
	/**
	 * Splits an update into two phases: data loading on a non-user background job, then drawing
	 * posted back to the UI thread with asyncExec.
	 */
	protected void asyncUpdate(final ITraceEventProvider provider) {
		Job dataUpdater = new Job("Chart Data Updater") {
			protected IStatus run(final IProgressMonitor monitor) {
				// Runs on the job's worker thread, so the participant lookup stays off the UI
				// thread.
				updateChartData(provider);
				getDisplay().asyncExec(new Runnable() {
					public void run() {
						// The provider is recorded on the UI thread just before drawing, so
						// getIdleThreads and updateChartDisplay read the provider that matches the
						// freshly loaded data.
						fEventProvider = provider;
						if(isDisposed()) {
							return;
						}
						updateChartDisplay();
					}

				});
				return Status.OK_STATUS;
			}
		};
		dataUpdater.setUser(false);
		
		dataUpdater.schedule();
	}

	protected void updateChartData(ITraceEventProvider provider) {
		SummaryDataLoadParticipant loadParticipant = (SummaryDataLoadParticipant) 
		ITraceLoadParticipantRegistry.INSTANCE.getTraceLoadParticipant(SummaryDataLoadParticipant.class, provider);
		// With no participant registered for the provider, the previous chart data fields are left
		// unchanged.
		if(loadParticipant != null) {
			cpuUsage = loadParticipant.getCPUUsage();
			maxValue = loadParticipant.getMaxValue();
			eventDistribution = loadParticipant.getEventDistribution();
		}
	}

	/**
	 * Returns one idle-thread element per CPU, with index c standing for CPU c+1, or an empty
	 * array when the provider has no element assigner. Entries may be null, and the caller skips
	 * those. Requires fEventProvider to be set.
	 */
	ITraceElement[] getIdleThreads() {
		ITraceEventProvider provider = fEventProvider;
		NTOTraceEventElementAssigner assigner = (NTOTraceEventElementAssigner) provider.getTraceEventElementAssigner();
		if(assigner == null) {
			return new ITraceElement[0];
		}
		ITraceElement ret[] = new ITraceElement[provider.getCPUCount()];
		for(int i = 0; i < ret.length; i++) {
			// idle threads live in process 1, one thread per CPU
			ret[i] = assigner.getThreadElement(1, i + 1);
		}
		return ret;
	}
	
	/**
	 * Clears the plotter first, so a missing provider or distribution leaves an empty chart rather
	 * than stale plots.
	 */
	protected void updateChartDisplay() {
		if(fEventPlotter != null) {
			fEventPlotter.removeAll();
		}
		
		ITraceEventProvider provider = fEventProvider;
		if(provider == null) {
			return;
		}
		
		if(eventDistribution == null) {
			return;
		}
		
		KeyValueSet eventDataSet = new KeyValueSet();
		for(int i = 0; i < eventDistribution.length; i++) {
			eventDataSet.addValue(new Integer(i), eventDistribution[i]);
		}
		
		Point2DSet[] cpuDataSet = new Point2DSet[provider.getCPUCount()];
		for(int i = 0; i < cpuDataSet.length; i++) {
			cpuDataSet[i] = new Point2DSet();
		}
		
		ITraceElement[] idle = getIdleThreads();
		for(int c = 0; c < idle.length; c++) {
			ITraceElement idleElem = idle[c];
			if(idleElem == null) {
				continue;
			}
			ArrayList list = cpuUsage.getElementCacheItem(idleElem).list;
			
			for(int i = 0; i < list.size(); i++) {
				NeutrinoUsageCache uc = (NeutrinoUsageCache) list.get(i);
				// Inverts the idle thread's share of CPU c into a busy percentage; a missing cache
				// entry counts as zero idle, which means fully busy.
				double usage = 100.0 - (uc == null ? 0.0 : uc.cpuUsage[c].usage);
				// Scales to the bar range: with maxValue 400 and 25% idle, busy 75 becomes 400 *
				// 75 / 100 = 300.
				usage = (maxValue) * usage / 100.0;
				// X is the cache entry index, so each area's points line up with the cache slots.
				cpuDataSet[c].addPoint(i, usage);
			}
		}
		
		
		BarPlot barPlot = new BarPlot(fEventPlotter, 4, eventDataSet);
		barPlot.setName("Event Count");
		barPlot.setColor(new RGB(0, 0, 0));
		barPlot.setLineThickness(1);
		
		// Adds one area per idle element, each taking the configured CPU color or falling back to
		// dark green.
		for(int i = 0; i < idle.length; i++) {
			AreaPlot areaPlot = new AreaPlot(fEventPlotter, 12, cpuDataSet[i]);
			areaPlot.setName("CPU " + (i + 1) + " Usage");
			areaPlot.setLineThickness(1);
			RGB rgb = getStandardCPUColor(i);
			if(rgb == null) {
				areaPlot.setColor(getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
			} else {
				areaPlot.setColor(rgb);
			}
		}
		
		Rectangle r = getClientArea();
		// Repaints the whole client area, children included, so the new plots appear.
		redraw(r.x, r.y, r.width, r.height, true);
	}
	
	/**
	 * Reads the CPU's Color entry from the CPU property set. Any exception, such as an absent
	 * property set, an absent CPU entry or a non-RGB value, yields null.
	 */
	protected RGB getStandardCPUColor(int cpu) {
		CPUProperties cpuProperties = (com.alrarix.tools.ide.SystemProfiler.ui.properties.cpu.CPUProperties) SystemProfilerProperties.getProperties("com.alrarix.tools.ide.SystemProfiler.ui.properties.cpu");
		RGB ret = null;
		try {
			ret = (RGB) cpuProperties.getCPU(cpu).getPropertyData("Color");
		} catch(Exception e) {
			ret = null;
		}
		return ret;
	}
	
	public void setEventProvider(ITraceEventProvider provider) {
		// Skips a reload only when both the new and current providers are non-null and equal; a
		// null provider still runs an update, which ends with an empty chart.
		if(provider != null && fEventProvider != null) {
			if(fEventProvider.equals(provider)) {
				return;
			}
		}

		asyncUpdate(provider);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Composite#setLayout(org.eclipse.swt.widgets.Layout)
	 */
	public void setLayout(Layout layout) {
		// ignore layouts
	}
	
	public void dispose() {
		fEventProvider = null;
		super.dispose();
	}
	
	/**
	 * Never smaller than the plotter's minimum width and height, whatever size the superclass
	 * proposes.
	 */
	public Point computeSize (int wHint, int hHint, boolean changed) {
		Point point = super.computeSize(wHint, hHint, changed);
		if(point.x <fEventPlotter.getMinimumWidth()) {
			point.x = fEventPlotter.getMinimumWidth();
		}
		if(point.y < fEventPlotter.getMinimumHeight()) {
			point.y = fEventPlotter.getMinimumHeight();
		}
		return point;
	}
}
