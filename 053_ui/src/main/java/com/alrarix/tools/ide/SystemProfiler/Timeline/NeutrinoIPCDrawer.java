package com.alrarix.tools.ide.SystemProfiler.Timeline;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceCodes;
import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.IIPCDrawer;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.ITimeRangeSelection;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.PaneInfo;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.SystemProfilerDrawer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

/**
 * Draws each message as a line from the sender's row at the send to the receiver's row at the
 * receive; a send and a receive belong together when their receive id and pid (data words 0 and 1)
 * match.
 */
public class NeutrinoIPCDrawer implements IIPCDrawer {
	/**
	 * Pairs are built once per provider and kept; the weak keys let them go once the provider is
	 * no longer referenced elsewhere.
	 */
	static final Map<ITraceEventProvider, List<TraceEvent[]>> sMessages = new WeakHashMap<ITraceEventProvider, List<TraceEvent[]>>();

	Canvas fCanvas;
	PaneInfo fInfo;
	SystemProfilerDrawer fDrawer;

	public void initialize(Canvas canvas, PaneInfo info, SystemProfilerDrawer drawer) {
		fCanvas = canvas;
		fInfo = info;
		fDrawer = drawer;
	}

	/**
	 * Synchronized because WeakHashMap is not thread-safe and several panes may ask at once.
	 */
	static synchronized List<TraceEvent[]> messages(ITraceEventProvider provider) {
		List<TraceEvent[]> pairs = sMessages.get(provider);
		if (pairs != null)
			return pairs;
		pairs = new ArrayList<TraceEvent[]>();
		Map<Long, TraceEvent> sends = new HashMap<Long, TraceEvent>();
		for (Iterator it = provider.iterator(); it.hasNext();) {
			TraceEvent ev = (TraceEvent) it.next();
			if (ev.getClassId() != TraceCodes.CLASS_COMM || ev.getOwner() == null)
				continue;
			// Receive id in the high 32 bits, pid in the low 32; the mask stops a negative pid
			// from sign-extending over the id. E.g. id 5, pid 3 gives 0x0000000500000003.
			Long key = ((long) ev.getData(0) << 32) | (ev.getData(1) & 0xffffffffL);
			if (ev.getEventId() == 0) {
				// A second send with the same key replaces the first, which is then never paired.
				sends.put(key, ev);
			} else if (ev.getEventId() == 2) {
				// Removing the send pairs it with at most one receive; a receive with no earlier
				// send is skipped.
				TraceEvent send = sends.remove(key);
				if (send != null)
					pairs.add(new TraceEvent[] { send, ev });
			}
		}
		sMessages.put(provider, pairs);
		return pairs;
	}

	public void paint(GC gc) {
		ITimeRangeSelection vis = fInfo.getVisibleRange();
		Rectangle area = fDrawer.getTimelineArea();
		gc.setClipping(area);
		gc.setForeground(fCanvas.getDisplay().getSystemColor(SWT.COLOR_BLUE));
		for (TraceEvent[] pair : messages(fInfo.getEventProvider())) {
			// Drawn whenever the message's span overlaps the visible range, even if both ends lie
			// outside; the clipping cuts the line at the timeline area.
			if (pair[1].getCycle() < vis.getStartCycle() || pair[0].getCycle() > vis.getEndCycle())
				continue;
			Rectangle from = fDrawer.getRowBounds(pair[0].getOwner());
			Rectangle to = fDrawer.getRowBounds(pair[1].getOwner());
			if (from == null || to == null)
				continue;
			int x0 = fDrawer.cycleToX(pair[0].getCycle()), y0 = from.y + from.height / 2;
			int x1 = fDrawer.cycleToX(pair[1].getCycle()), y1 = to.y + to.height / 2;
			gc.drawLine(x0, y0, x1, y1);
			// The two 3-pixel strokes of the arrowhead bend back toward the sender's side.
			int dy = y1 > y0 ? -4 : 4;
			gc.drawLine(x1, y1, x1 - 3, y1 + dy);
			gc.drawLine(x1, y1, x1 + 3, y1 + dy);
		}
		// Clipping is reset so later drawing with this GC is not limited to the timeline area.
		gc.setClipping((Rectangle) null);
	}

	public void dispose() {
	}
}
