package com.alrarix.tools.ide.SystemProfiler.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.TraceCodes;
import com.alrarix.tools.ide.SystemProfiler.core.condition.BooleanCondition;
import com.alrarix.tools.ide.SystemProfiler.core.condition.ITraceEventCondition;
import com.alrarix.tools.ide.SystemProfiler.core.condition.TraceEventCondition;
import com.alrarix.tools.ide.SystemProfiler.core.filters.TraceFilter;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.NeutrinoTraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.parser.NTOTraceEventElementAssigner;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.parser.NTOTraceParser;
import com.alrarix.tools.ide.SystemProfiler.statistics.condition.ConditionStatsGatherer;
import com.alrarix.tools.ide.SystemProfiler.statistics.cpu.CPUGatherer;
import com.alrarix.tools.ide.SystemProfiler.statistics.cpu.ElementCPUCounter;
import com.alrarix.tools.ide.SystemProfiler.statistics.general.GeneralStatisticsGatherer;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GatherersTest {
	/** One CPU: thread a of app waits to receive, b is ready; both take turns with the idle thread. */
	static final String TRACE = "process 1 kernel\nthread 1 1 idle\nprocess 2 app\nthread 2 1 a\nthread 2 2 b\n"
			+ "0 0 4 1 1/1\n0 0 4 5 2/1\n0 0 4 2 2/2\n100 0 4 2 1/1\n100 0 4 1 2/2\n150 0 2 11 2/2\n160 0 2 139 2/2\n"
			+ "300 0 4 2 2/2\n300 0 4 1 2/1\n500 0 4 5 2/1\n500 0 4 1 1/1\n1000 0 1 2 - 0\n";

	NeutrinoTraceEventProvider p;
	ITraceElement app, a, b, idle;

	/**
	 * JUnit makes a new instance per test, so each test starts from a freshly parsed trace.
	 */
	GatherersTest() throws IOException {
		p = NTOTraceParser.parse(new StringReader(TRACE));
		NTOTraceEventElementAssigner as = (NTOTraceEventElementAssigner) p.getTraceEventElementAssigner();
		app = as.getProcessElement(2);
		a = as.getThreadElement(2, 1);
		b = as.getThreadElement(2, 2);
		idle = as.getThreadElement(1, 1);
	}

	/**
	 * The header of class 4 with the given code, used here for the thread states.
	 */
	static int state(int code) {
		return TraceCodes.makeEventHeader(4, code);
	}

	@Test
	void generalStatisticsTimeEachStateAndCountEachEvent() {
		GeneralStatisticsGatherer g = new GeneralStatisticsGatherer();
		g.gatherStatistics(p, null);
		assertEquals(800, g.getStatisticSummary(state(5), a, false).stats.getTotalDuration(), "0..300 and 500..1000");
		// The longer of the two spans, 500..1000.
		assertEquals(500, g.getStatisticSummary(state(5), a, false).stats.getMaxDuration());
		// b runs from 100 to 300.
		assertEquals(200, g.getStatisticSummary(state(1), b, false).stats.getTotalDuration());
		// a runs 300..500 and b runs 100..300, giving 200 + 200.
		assertEquals(400, g.getStatisticSummary(GeneralStatisticsGatherer.PROCESS_RUNNING_HEADER, app, true).stats.getTotalDuration(),
				"the process runs while a thread does");
		GeneralStatisticsGatherer.EventStatistics call = g.getStatisticSummary(TraceCodes.makeEventHeader(2, 11), b, false);
		assertEquals(1, call.stats.getStartEventCount());
		assertEquals(1, call.stats.getEndEventCount(), "the exit counts against its call");
		assertEquals(1, g.getStatisticSummary(GeneralStatisticsGatherer.KERNEL_CALLS_HEADER, app, true).stats.getStartEventCount());
	}

	static long calls(GeneralStatisticsGatherer.EventStatistics[] stats) {
		// No matching statistic counts as 0 calls.
		return stats.length == 0 ? 0 : stats[0].stats.getStartEventCount();
	}

	@Test
	void callsAreTheStateEntries() {
		GeneralStatisticsGatherer g = new GeneralStatisticsGatherer();
		g.gatherStatistics(p, null);
		long[] all = { calls(g.getGlobalStatistics(s -> s.header == state(1))), calls(g.getGlobalStatistics(s -> s.header == state(2))),
				calls(g.getGlobalStatistics(s -> s.header == state(5))) };
		assertEquals("[4, 3, 2]", java.util.Arrays.toString(all), "running, ready and receive entries of all threads");
		assertEquals(2, calls(g.getElementStatistics(Set.of(a), s -> s.header == state(5), true)));
		// Starting at 200, the states held at that moment are each counted as one entry.
		g.gatherStatistics(p, 200, 1000, null);
		long[] range = { calls(g.getGlobalStatistics(s -> s.header == state(1))), calls(g.getGlobalStatistics(s -> s.header == state(2))),
				calls(g.getGlobalStatistics(s -> s.header == state(5))) };
		assertEquals("[3, 2, 2]", java.util.Arrays.toString(range), "the states held at 200 count once");
	}

	@Test
	void aRangeStartsFromTheStatesBeforeIt() {
		GeneralStatisticsGatherer g = new GeneralStatisticsGatherer();
		g.gatherStatistics(p, 200, 1000, null);
		// 200..300.
		assertEquals(100, g.getStatisticSummary(state(1), b, false).stats.getTotalDuration(), "running since 100, counted from 200");
		// a receives during 200..300 and 500..1000, giving 100 + 500.
		assertEquals(600, g.getStatisticSummary(state(5), a, false).stats.getTotalDuration());
	}

	@Test
	void filteredAndIdleOwnersAreLeftOut() {
		TraceFilter filter = new TraceFilter();
		// Excludes thread b.
		filter.adjustFilterData(new Object[] { b }, TraceFilter.ELEMENT_DATA, TraceFilter.EXCLUDE, 0);
		GeneralStatisticsGatherer g = new GeneralStatisticsGatherer();
		g.gatherStatistics(p, p.getStartCycle(), p.getEndCycle(), filter, true, null);
		List<ITraceElement> covered = List.of(g.getCoveredElements());
		assertEquals(false, covered.contains(b));
		assertEquals(false, covered.contains(idle));
		assertEquals(true, covered.contains(a));
	}

	@Test
	void conditionsAreCountedPerBucket() {
		ConditionStatsGatherer g = new ConditionStatsGatherer();
		ITraceEventCondition states = new TraceEventCondition("states", null, 4, -1);
		ITraceEventCondition other = new BooleanCondition(new TraceEventCondition("call", null, 2, 11), BooleanCondition.OR,
				new TraceEventCondition("control", null, 1, -1));
		g.addCondition(states);
		g.addCondition(other);
		g.setNumberOfBuckets(4);
		g.gatherStatistics(p, null);
		// Four buckets over 0..1000 are 250 cycles each.
		assertEquals(250, g.getBucketEndCycle(0));
		long[] counts = { g.getConditionStatistics(states, 0), g.getConditionStatistics(states, 1), g.getConditionStatistics(states, 2) };
		// Bucket 0 holds the three events at 0 and the two at 100; bucket 1 holds the two at 300
		// and the two at 500, the last pair on its end.
		assertEquals("[5, 4, 0]", java.util.Arrays.toString(counts), "an event on a bucket's end stays in that bucket");
		// The call at 150.
		assertEquals(1, g.getConditionStatistics(other, 0));
		// The control event at 1000.
		assertEquals(1, g.getConditionStatistics(other, 3), "the last bucket reaches the end cycle");

		g.setNumberOfBuckets(3);
		// The range is clipped to the trace's end at 1000, so three buckets of about 233 cycles
		// each.
		g.gatherStatistics(p, 300, 2000, null);
		assertEquals(1000, g.getBucketEndCycle(2), "the range ends with the trace");
		// The two events at 300 and the two at 500.
		assertEquals(4, g.getConditionStatistics(states, 0), "300..533");

		g.removeCondition(states);
		assertSame(other, g.getConditions()[0]);
		// Bucket 2 still holds the control event at 1000.
		assertEquals(1, g.getConditionStatistics(other, 2), "rows move up with their conditions");
		// A removed condition reads as 0.
		assertEquals(0, g.getConditionStatistics(states, 0));
	}

	@Test
	void aNewConditionGathererCountsTheWholeTraceInOneBucket() {
		ConditionStatsGatherer g = new ConditionStatsGatherer();
		ITraceEventCondition states = new TraceEventCondition("states", null, 4, -1);
		g.addCondition(states);
		g.gatherStatistics(p, null);
		// Without setNumberOfBuckets, one bucket spans the whole trace.
		assertEquals(1000, g.getBucketEndCycle(0));
		// The events at 0 (three), 100, 300 and 500 (two each).
		assertEquals(9, g.getConditionStatistics(states, 0));
	}

	@Test
	void aServerChargesItsTimeToTheClientWaitingForItsReply() throws IOException {
		NeutrinoTraceEventProvider ipc = NTOTraceParser.parse(new StringReader("thread 2 1 client\nthread 3 1 server\n"
				+ "0 0 4 1 2/1\n10 0 7 0 2/1 5 2\n20 0 4 1 3/1\n30 0 7 2 3/1 5 2\n80 0 2 13 3/1 5\n90 0 4 1 2/1\n100 0 1 2 -\n"));
		NTOTraceEventElementAssigner as = (NTOTraceEventElementAssigner) ipc.getTraceEventElementAssigner();
		CPUGatherer g = new CPUGatherer(ipc);
		g.gatherStatistics(null);
		ElementCPUCounter client = g.getElementCPUCounter(as.getThreadElement(2, 1), false);
		// The client runs 0..20 and 90..100.
		assertEquals(30, client.getTotalCPUTime().getTotalDuration(), "0..20 and 90..100");
		assertEquals(50, client.getTotalServerCPUTime().getTotalDuration(), "from the receive to the reply");
		// The server runs from 20 to 90.
		assertEquals(70, g.getElementCPUCounter(as.getThreadElement(3, 1), false).getTotalCPUTime().getTotalDuration());
		// Only the thread that replied is listed as a server.
		assertEquals(List.of(as.getThreadElement(3, 1)), g.getServerList());
		g.gatherStatistics(40, 100, null);
		// The receive at 30 lies before the range, so the charge counts from 40 to the reply at
		// 80.
		assertEquals(40, g.getElementCPUCounter(as.getThreadElement(2, 1), false).getTotalServerCPUTime().getTotalDuration(),
				"the server already ran for the client at 40");
		g.gatherStatistics(40, 60, null);
		assertEquals(20, g.getElementCPUCounter(as.getThreadElement(3, 1), false).getTotalCPUTime().getTotalDuration(),
				"no event falls in 40..60, the server runs throughout");
	}
}
