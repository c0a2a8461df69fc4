package com.alrarix.tools.ide.SystemProfiler.neutrino.core.CacheProviders;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.TraceCodes;
import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.QNXEventAccessor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Caches the CPU time each element used while events are fed to it: a thread runs on a CPU from
 * its Running state event (thread class, code 1) until another element starts running there or it
 * leaves the Running state. Time is counted inside the caching range only, by the priority and
 * partition its Running event carries (data words 0 and 1). With extra key 1, the time is also
 * kept per stretch of the length given as extra data (a Long), from the extra data's start cycle.
 */
public class NeutrinoCPUUsageCacheProvider {
	public static final int EXTRA_KEY_STRIDE = 1;

	/** The time of one element: in total and, with a stride, per stretch (null where it did not run). */
	public static class ElementCacheItem {
		/**
		 * Entry w holds stretch w, counted from the stride start. Each entry is a
		 * NeutrinoUsageCache.
		 */
		public final ArrayList list = new ArrayList();
		NeutrinoUsageCache total;
	}

	QNXEventAccessor fAccessor;
	int fCPUCount;
	int fExtraKey;
	long fStrideStart;
	long fStride;
	long fStart;
	long fEnd;
	boolean fFinished;
	final Map<ITraceElement, ElementCacheItem> fItems = new LinkedHashMap<ITraceElement, ElementCacheItem>();
	/** Per CPU, the running element and when, at which priority and in which partition it started. */
	ITraceElement[] fRunning;
	long[] fSince;
	int[] fPriority;
	int[] fPartition;

	public void initialize(QNXEventAccessor accessor, IProgressMonitor monitor) {
		fAccessor = accessor;
		// The CPU count must be known before startCaching, which sizes the per-CPU arrays from it.
		fCPUCount = accessor.getEventProvider().getCPUCount();
	}

	public QNXEventAccessor getEventAccessor() {
		return fAccessor;
	}

	public void setExtraKey(int key) {
		fExtraKey = key;
	}

	public void setExtraData(long start, long end, Object data) {
		fStrideStart = start;
		// Anything but a positive Long turns the per-stretch split off.
		fStride = data instanceof Long ? ((Long) data).longValue() : 0;
	}

	/**
	 * Must be called before events are fed. It drops earlier results and what was running on every
	 * CPU.
	 */
	public void startCaching(long start, long end) {
		fStart = start;
		fEnd = end;
		fFinished = false;
		fItems.clear();
		fRunning = new ITraceElement[fCPUCount];
		fSince = new long[fCPUCount];
		fPriority = new int[fCPUCount];
		fPartition = new int[fCPUCount];
	}

	public void cacheEvent(TraceEvent ev) {
		int cpu = ev.getCPU();
		// Only thread events that have an owner and a CPU in range are counted.
		if (ev.getClassId() != TraceCodes.CLASS_THREAD || ev.getOwner() == null || cpu < 0 || cpu >= fCPUCount)
			return;
		if (ev.getEventId() == 1) {
			// Closes whatever ran on this CPU before, so a new Running event ends the previous
			// element's interval.
			stop(cpu, ev.getCycle());
			fRunning[cpu] = ev.getOwner();
			fSince[cpu] = ev.getCycle();
			fPriority[cpu] = ev.getData(0);
			fPartition[cpu] = ev.getData(1);
		} else if (ev.getOwner().equals(fRunning[cpu])) {
			stop(cpu, ev.getCycle());
		}
	}

	private void stop(int cpu, long cycle) {
		ITraceElement element = fRunning[cpu];
		fRunning[cpu] = null;
		// Clips the run to the caching range, so a run wholly outside the range adds nothing. For
		// example, a run from 50 to 300 with range 100..200 counts 100 cycles.
		long from = Math.max(fSince[cpu], fStart);
		long to = Math.min(cycle, fEnd);
		if (element == null || to <= from)
			return;
		ElementCacheItem item = getItem(element);
		if (item.total == null)
			item.total = new NeutrinoUsageCache(fCPUCount);
		item.total.addCycles(cpu, fPriority[cpu], fPartition[cpu], to - from);
		if (fExtraKey != EXTRA_KEY_STRIDE || fStride <= 0)
			return;
		// split over the stretches the interval crosses
		while (from < to) {
			// With stride start 0 and stride 100, a run from 150 to 320 adds 50 cycles to stretch
			// 1, 100 to stretch 2 and 20 to stretch 3.
			int window = (int) ((from - fStrideStart) / fStride);
			long windowEnd = Math.min(fStrideStart + (window + 1) * fStride, to);
			while (item.list.size() <= window)
				item.list.add(null);
			if (item.list.get(window) == null)
				item.list.set(window, new NeutrinoUsageCache(fCPUCount));
			((NeutrinoUsageCache) item.list.get(window)).addCycles(cpu, fPriority[cpu], fPartition[cpu], windowEnd - from);
			from = windowEnd;
		}
	}

	/** Closes the intervals still open at the end of the caching range, once caching is over. */
	private void finish() {
		// Runs once per caching pass, on the first read. Runs still open are cut at the range end.
		if (fFinished || fRunning == null)
			return;
		fFinished = true;
		for (int cpu = 0; cpu < fCPUCount; cpu++)
			stop(cpu, fEnd);
		// The number of stretches to the range end, rounded up, so every list has an entry for
		// each stretch. For example, start 0, end 250 and stride 100 give 3.
		long windows = fExtraKey == EXTRA_KEY_STRIDE && fStride > 0 ? (fEnd - fStrideStart + fStride - 1) / fStride : 0;
		for (ElementCacheItem item : fItems.values()) {
			while (item.list.size() < windows)
				item.list.add(null);
			if (item.total != null)
				item.total.computeUsage(fEnd - fStart);
			for (int w = 0; w < item.list.size(); w++) {
				if (item.list.get(w) != null) {
					// The last stretch is cut at the range end, so its percentage is of its
					// shorter length: 200..250 spans 50 cycles.
					long windowStart = fStrideStart + w * fStride;
					((NeutrinoUsageCache) item.list.get(w)).computeUsage(Math.min(windowStart + fStride, fEnd) - windowStart);
				}
			}
		}
	}

	private ElementCacheItem getItem(ITraceElement element) {
		ElementCacheItem item = fItems.get(element);
		if (item == null) {
			item = new ElementCacheItem();
			fItems.put(element, item);
		}
		return item;
	}

	/** @return the element's time; an element that never ran has an empty item */
	public synchronized ElementCacheItem getElementCacheItem(ITraceElement element) {
		finish();
		ElementCacheItem item = fItems.get(element);
		// The empty item is not stored, so later reads get a new one.
		return item != null ? item : new ElementCacheItem();
	}

	/** The elements that used CPU time, in the order they first did. */
	public synchronized ITraceElement[] getCPUConsumingElements() {
		finish();
		List<ITraceElement> list = new ArrayList<ITraceElement>();
		for (Map.Entry<ITraceElement, ElementCacheItem> e : fItems.entrySet()) {
			if (e.getValue().total != null)
				list.add(e.getKey());
		}
		return list.toArray(new ITraceElement[list.size()]);
	}

	/**
	 * @return the total time of the element, or of each element under it that used time
	 */
	public synchronized NeutrinoUsageCache[] getUsageCache(ITraceElement element) {
		finish();
		List<NeutrinoUsageCache> caches = new ArrayList<NeutrinoUsageCache>();
		collect(element, caches);
		return caches.toArray(new NeutrinoUsageCache[caches.size()]);
	}

	private void collect(ITraceElement element, List<NeutrinoUsageCache> caches) {
		ElementCacheItem item = fItems.get(element);
		if (item != null && item.total != null)
			caches.add(item.total);
		ITraceElement[] kids = element.getChildren();
		for (int i = 0; i < kids.length; i++)
			collect(kids[i], caches);
	}
}
