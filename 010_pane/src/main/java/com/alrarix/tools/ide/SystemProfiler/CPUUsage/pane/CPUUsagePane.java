package com.alrarix.tools.ide.SystemProfiler.CPUUsage.pane;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.QNXEventAccessor;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.CacheProviders.NeutrinoCPUUsageCacheProvider;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.ISystemProfilerPane;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.PaneInfo;
import com.alrarix.tools.utils.TimeFmt;

import java.util.Iterator;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * The trace editor's CPU usage page: the time each element ran, in all and on each CPU, from the
 * usage cache of the whole trace.
 */
public class CPUUsagePane implements ISystemProfilerPane {
	/**
	 * Must be set through setPaneInfo before createControls, which reads it.
	 */
	PaneInfo fInfo;
	TreeViewer fViewer;

	public void setPaneInfo(PaneInfo info) {
		fInfo = info;
	}

	public PaneInfo getPaneInfo() {
		return fInfo;
	}

	public void createControls(Canvas canvas) {
		final ITraceEventProvider provider = fInfo.getEventProvider();
		canvas.setLayout(new FillLayout());
		fViewer = new TreeViewer(canvas, SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		TableLayout layout = new TableLayout();
		// Three fixed columns, then one per CPU; column 3 + c shows CPU c, titled from 1.
		String[] titles = new String[3 + provider.getCPUCount()];
		titles[0] = "Owner";
		titles[1] = "Total Time";
		titles[2] = "% of Trace";
		for (int c = 0; c < provider.getCPUCount(); c++)
			titles[3 + c] = "CPU " + (c + 1);
		for (int i = 0; i < titles.length; i++) {
			new TreeColumn(fViewer.getTree(), SWT.NONE).setText(titles[i]);
			// The owner column weighs 3 and each other column 1; with 2 CPUs the owner gets 3/7 of
			// the width.
			layout.addColumnData(new ColumnWeightData(i == 0 ? 3 : 1));
		}
		fViewer.getTree().setLayout(layout);
		fViewer.getTree().setHeaderVisible(true);
		fViewer.getTree().setLinesVisible(true);
		fViewer.setContentProvider(new CPUUsageContentProvider());
		fViewer.setLabelProvider(new UsageLabelProvider());
		// The whole trace is read into the cache before the tree shows anything.
		fViewer.setInput(cache(provider));
	}

	/** Caches the CPU time of the whole trace. */
	static NeutrinoCPUUsageCacheProvider cache(ITraceEventProvider provider) {
		QNXEventAccessor accessor = new QNXEventAccessor();
		accessor.initialize(provider);
		NeutrinoCPUUsageCacheProvider cache = new NeutrinoCPUUsageCacheProvider();
		cache.initialize(accessor, new NullProgressMonitor());
		cache.startCaching(provider.getStartCycle(), provider.getEndCycle());
		// Every event of the provider is fed in iterator order.
		for (Iterator it = provider.iterator(); it.hasNext();)
			cache.cacheEvent((TraceEvent) it.next());
		return cache;
	}

	static class UsageLabelProvider extends LabelProvider implements ITableLabelProvider {
		public String getColumnText(Object element, int column) {
			CPUUsageContentProvider.PerUsage usage = (CPUUsageContentProvider.PerUsage) element;
			switch (column) {
			case 0:
				return usage.getElement().getFullName();
			case 1:
				return TimeFmt.toString(usage.getTotalTime());
			case 2:
				long window = usage.getWindowTime();
				// A total of 400000 in a window of 1000000 shows "40.0%"; a zero window shows
				// nothing rather than dividing by zero.
				return window > 0 ? String.format("%.1f%%", 100.0 * usage.getTotalTime() / window) : "";
			default:
				// Column 3 shows CPU index 0.
				return TimeFmt.toString(usage.getCPUTime(column - 3));
			}
		}

		public Image getColumnImage(Object element, int column) {
			return null;
		}
	}

	public ActionContributionItem[] getToolbarAdditions() {
		// The pane adds nothing to the toolbar.
		return null;
	}

	public void dispose() {
	}
}
