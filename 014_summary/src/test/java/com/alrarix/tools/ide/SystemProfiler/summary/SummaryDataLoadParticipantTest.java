package com.alrarix.tools.ide.SystemProfiler.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.NeutrinoTraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.parser.NTOTraceParser;
import com.alrarix.tools.ide.SystemProfiler.summary.functions.FunctionCall;
import com.alrarix.tools.ide.SystemProfiler.summary.timing.SystemTiming;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class SummaryDataLoadParticipantTest {
	static SummaryDataLoadParticipant load(String trace) throws IOException {
		NeutrinoTraceEventProvider p = NTOTraceParser.parse(new StringReader(trace));
		SummaryDataLoadParticipant summary = new SummaryDataLoadParticipant();
		summary.beginLoad(p);
		for (Iterator it = p.iterator(); it.hasNext();)
			summary.nextEvent((TraceEvent) it.next());
		summary.finishLoad(p);
		return summary;
	}

	@Test
	void gathersTheSummaryWhileTheTraceLoads() throws IOException {
		// CPU 0: idle, then app in a kernel call, then app in user mode with an interrupt; CPU 1 idle
		SummaryDataLoadParticipant s = load("cpus 2\nclock 1000000\nthread 1 1 idle0\nthread 1 2 idle1\nthread 2 1 app\n"
				+ "0 0 4 1 1/1\n0 1 4 1 1/2\n0 0 1 2 - 0\n100 0 4 2 1/1\n100 0 4 1 2/1\n100 0 2 11 2/1\n150 0 2 139 2/1\n"
				+ "300 0 3 1 i5\n320 0 3 2 i5\n1000 0 1 2 - 2\n");
		assertEquals(100000, s.getIdleTime()[0], "idle0 ran 0..100 cycles of 1us");
		assertEquals(1000000, s.getIdleTime()[1]);
		SystemTiming cpu0 = s.getSystemTimingStatistics().getTimings()[0];
		assertEquals(100000, cpu0.getIdleTime());
		assertEquals(50000, cpu0.getSystemTime(), "100..150 in the call");
		assertEquals(20000, cpu0.getInterruptTime());
		assertEquals(830000, cpu0.getUserTime());
		assertEquals(1, s.getSystemTimingStatistics().getDroppedBufferCount(), "buffer 1 is missing");
		assertEquals(2, s.getSystemTimingStatistics().getTotalBufferCount());
		assertEquals(9, java.util.Arrays.stream(s.getEventDistribution()).sum(), "the events before the end cycle");
		assertEquals(2, s.getMaxValue(), "the two more at 0");
		assertEquals(100.0, ((com.alrarix.tools.ide.SystemProfiler.neutrino.core.CacheProviders.NeutrinoUsageCache) s.getCPUUsage()
				.getElementCacheItem(s.getGeneralStatistics().getEventProvider().getTraceEventElementAssigner().assign("1/1")).list.get(0))
				.cpuUsage[0].usage, 1e-9);
		FunctionCall call = (FunctionCall) s.getFunctionCallStatistics().getGlobalFunctionCalls().get(0);
		assertEquals(1, call.getStatistic().getStartEventCount(), "the kernel call at 100");
		FunctionCall appCall = (FunctionCall) ((List) s.getFunctionCallStatistics().getOwnerFunctionCalls().get("Process 2 app")).get(0);
		assertEquals(50, appCall.getStatistic().getTotalDuration(), "100..150 in the call");
	}
}
