package com.alrarix.tools.ide.SystemProfiler.neutrino.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;
import com.alrarix.tools.ide.SystemProfiler.core.TraceUtil;
import com.alrarix.tools.ide.SystemProfiler.core.parser.ElementState;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceEventIterator;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.CacheProviders.NeutrinoCPUUsageCacheProvider;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.CacheProviders.NeutrinoUsageCache;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.parser.NTOTraceEventElementAssigner;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.parser.NTOTraceParser;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

class TraceCoreTest {
	static NeutrinoTraceEventProvider sample() throws IOException {
		return NTOTraceParser.parse(new File("src/test/resources/sample.ktr"));
	}

	@Test
	void readsTheEventsElementsNamesAndClockOfATrace() throws IOException {
		NeutrinoTraceEventProvider p = sample();
		assertEquals(30, p.getEventCount());
		assertEquals(2, p.getCPUCount());
		assertEquals(4000, p.getEndCycle());
		// Expects 1000 ns per cycle, so the sample's clock is not the default of one cycle per
		// nanosecond.
		assertEquals(4000000, TraceUtil.cycle2ns(p.getEndCycle(), p, true));
		NTOTraceEventElementAssigner a = (NTOTraceEventElementAssigner) p.getTraceEventElementAssigner();
		assertEquals("client worker", a.getThreadElement(3, 2).getFullName());
		TraceEvent send = p.getEventByIndex(6);
		assertEquals("MsgSend Enter", p.createTraceEventNameInterpreter(p.getEventPropertiesContainer()).getEventString(2, send.getEventId()));
		assertEquals("MsgSend", p.getDataExtractionManager().getDataExtractor(send)
				.getDataResult("function", send.getDataArray(), 0, send.isLittleEndian()).getData());
		assertEquals(10, p.getTraceElementManager().getAllElements().length);
	}

	@Test
	void findsEventsByCycle() throws IOException {
		NeutrinoTraceEventProvider p = sample();
		assertEquals(0, p.getEventByCycle(0).getIndex(), "first of the events at a cycle");
		// No event lies at cycle 150, so the one before it is returned.
		assertEquals(5, p.getEventByCycle(150).getIndex(), "last event before the cycle");
		// A cycle before the trace gives its first event.
		assertEquals(0, p.getEventByCycle(-5).getIndex());
		int n = 0;
		for (Iterator it = new TraceEventIterator(p, 100, 220, e -> e.getParent() == null || e.getParent().getID() != 2); it.hasNext(); it.next())
			n++;
		assertEquals(5, n, "events of 100..220 less the server's");
		// A trace with no events gives null.
		assertNull(NTOTraceParser.parse(new StringReader("cpus 2\n")).getEventByCycle(0));
	}

	@Test
	void seekBlocksHoldTheStatesBeforeTheirFirstEvent() throws IOException {
		StringBuilder trace = new StringBuilder("thread 2 1 t\n");
		// Even events enter Running (1), odd ones Ready (2); each cycle equals its event index.
		for (int i = 0; i < 1100; i++)
			trace.append(i).append(" 0 4 ").append(i % 2 == 0 ? 1 : 2).append(" 2/1\n");
		NeutrinoTraceEventProvider p = NTOTraceParser.parse(new StringReader(trace.toString()));
		// The first block has no state, since nothing precedes its first event.
		assertNull(p.getNearestSeekBlock(1000).getStateObject()[1]);
		Object[] states = p.getNearestSeekBlock(1050).getStateObject();
		assertEquals(1024, p.getNearestSeekBlock(1050).getEventIndex());
		assertEquals(2, ((ElementState) states[1]).getState(), "event 1023 made the thread ready");
	}

	@Test
	void refusesBadTraces() {
		IOException e = assertThrows(IOException.class, () -> NTOTraceParser.parse(new StringReader("10 0 1 2 -\n5 0 1 2 -\n")));
		assertTrue(e.getMessage().startsWith("line 2"), e.getMessage());
		// Owner "2" is a process, not a thread.
		assertThrows(IOException.class, () -> NTOTraceParser.parse(new StringReader("10 0 4 1 2\n")), "state owned by a process");
		// With one CPU only CPU 0 is valid.
		assertThrows(IOException.class, () -> NTOTraceParser.parse(new StringReader("cpus 1\n10 1 1 2 -\n")), "no CPU 1");
	}

	@Test
	void cachesCPUUsagePerElementAndPerStretch() throws IOException {
		NeutrinoTraceEventProvider p = sample();
		QNXEventAccessor accessor = new QNXEventAccessor();
		accessor.initialize(p);
		NeutrinoCPUUsageCacheProvider cache = new NeutrinoCPUUsageCacheProvider();
		cache.initialize(accessor, null);
		cache.setExtraKey(1);
		// Four stretches of 1000 cycles over 0..4000; caching from 500 leaves stretch 0 only half
		// covered.
		cache.setExtraData(0, 4000, Long.valueOf(1000));
		cache.startCaching(500, 4000);
		for (Iterator it = p.iterator(); it.hasNext();)
			cache.cacheEvent((TraceEvent) it.next());
		NTOTraceEventElementAssigner a = (NTOTraceEventElementAssigner) p.getTraceEventElementAssigner();
		ITraceElement clientMain = a.getThreadElement(3, 1);
		NeutrinoUsageCache usage = cache.getUsageCache(clientMain)[0];
		assertEquals(1480 + 1000, usage.getCPUUsage(0).cycles, "520..2000 and 3000..4000, counted from 500");
		// All 2480 cycles fall under priority 10, so client main ran at no other priority.
		assertEquals(2480, usage.getPriorityUsage(10).cycles);
		assertEquals(2, cache.getUsageCache(a.getProcessElement(3)).length, "one per thread that ran");
		assertEquals(1, cache.getCPUConsumingElements().length - 4, "idle0, idle1, client main, worker and server main");
		// stretch 0 is 500..1000 of 0..1000; idle0 ran 2000..3000, so stretches 0, 1 and 3 are empty
		java.util.List list = cache.getElementCacheItem(a.getThreadElement(1, 1)).list;
		assertEquals(4, list.size());
		assertNull(list.get(0));
		// idle0 ran all of 2000..3000: 1000 of 1000 cycles.
		assertEquals(100.0, ((NeutrinoUsageCache) list.get(2)).cpuUsage[0].usage, 1e-9);
		// 480 cycles are taken of the full 1000-cycle stretch, not of the 500 cached.
		assertEquals(48.0, ((NeutrinoUsageCache) cache.getElementCacheItem(clientMain).list.get(0)).cpuUsage[0].usage, 1e-9, "520..1000");
	}
}
