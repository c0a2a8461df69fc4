package com.alrarix.tools.ide.SystemProfiler.CPUUsage.pane;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrarix.tools.ide.SystemProfiler.neutrino.core.CacheProviders.NeutrinoCPUUsageCacheProvider;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.parser.NTOTraceParser;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class CPUUsageContentProviderTest {
	@Test
	void showsTheTimeEachElementRanPerCPU() throws Exception {
		NeutrinoCPUUsageCacheProvider cache = CPUUsagePane.cache(NTOTraceParser.parse(new StringReader(
				"cpus 2\nclock 1000000\n0 0 4 1 2/1 10\n0 1 4 1 2/2 20\n300 1 4 5 2/2 20\n400 0 4 1 3/1 10\n1000 0 1 2 -\n")));
		CPUUsageContentProvider cp = new CPUUsageContentProvider();
		// The cache has to be handed over as input before getElements.
		cp.inputChanged(null, null, cache);
		Object[] rows = cp.getElements(cache);
		assertEquals(3, rows.length, "the threads that ran");
		// The second row of the flat list.
		CPUUsageContentProvider.PerUsage first = (CPUUsageContentProvider.PerUsage) rows[1];
		assertEquals("Process 2 Thread 1", first.getElement().getFullName(), "in the order they stopped first");
		assertEquals(400000, first.getTotalTime());
		// 400000 of a 1000000 window, which the pane shows as 40.0%.
		assertEquals(1000000, first.getWindowTime());
		assertEquals(400000, first.getPriorityTime(10));

		// The tree mode groups threads under their process.
		cp.fFlags = CPUUsageContentProvider.FLAG_PRESENT_TREE;
		rows = cp.getElements(cache);
		assertEquals(2, rows.length, "one row per process");
		CPUUsageContentProvider.PerUsage process = (CPUUsageContentProvider.PerUsage) rows[0];
		// 700000 is the sum over its two threads, and 300000 of it ran on the second CPU (index
		// 1).
		assertEquals(700000, process.getTotalTime(), "its threads' time summed");
		assertEquals(300000, process.getCPUTime(1));
		assertEquals(2, cp.getChildren(process).length);
	}
}
