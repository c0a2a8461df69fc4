package com.alrarix.tools.ide.SystemProfiler.statistics.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrarix.tools.ide.SystemProfiler.core.condition.TraceEventCondition;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.NeutrinoTraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.parser.NTOTraceParser;
import com.alrarix.tools.ide.SystemProfiler.statistics.condition.ConditionStatsContentProvider;
import com.alrarix.tools.ide.SystemProfiler.statistics.condition.ConditionStatsGatherer;
import com.alrarix.tools.ide.SystemProfiler.statistics.condition.ConditionStatsLabelProvider;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TraceStatsReportGeneratorTest {
	@TempDir
	Path dir;

	@Test
	void exportsATableAsCSVAndAppendsTheNext() throws Exception {
		NeutrinoTraceEventProvider p = NTOTraceParser.parse(new StringReader("clock 1000000\n0 0 1 2 - 0\n10 0 1 2 - 1\n40 0 1 2 - 2\n"));
		ConditionStatsGatherer gatherer = new ConditionStatsGatherer();
		gatherer.addCondition(new TraceEventCondition("buffers", null, 1, 2));
		// Two buckets give the two rows, at time 0 and at 20000.
		gatherer.setNumberOfBuckets(2);
		gatherer.gatherStatistics(p, null);
		ConditionStatsLabelProvider labels = new ConditionStatsLabelProvider(false);
		labels.setEventProvider(p);
		labels.setConditionStatsGatherer(gatherer);
		String file = new File(dir.toFile(), "out.csv").getPath();
		// The content is longer than the report, so a stale tail would show if the file were not
		// overwritten.
		Files.writeString(Path.of(file), "old content that is longer than the report");

		// Switches the labels to plain nanoseconds; the returned state has to be passed back to
		// resetAfterExport.
		Object state = labels.prepareForExport();
		new TraceStatsReportGenerator().generateReport(file, labels.getColumnTitles(), gatherer,
				new ConditionStatsContentProvider(false), labels, new NullProgressMonitor());
		// Rows end in CRLF, and each cell is followed by a comma.
		assertEquals("Time,buffers,\r\n0,2,\r\n20000,1,\r\n", Files.readString(Path.of(file)), "times in plain ns, the file overwritten");
		// true appends: a blank line and the next table follow the first.
		new TraceStatsReportGenerator().generateReport(file, true, new String[] { "Time" }, gatherer,
				new ConditionStatsContentProvider(false), labels, new NullProgressMonitor());
		// Called only after both reports, so both are written in plain nanoseconds.
		labels.resetAfterExport(state);
		assertEquals("Time,buffers,\r\n0,2,\r\n20000,1,\r\n\r\nTime,\r\n0,\r\n20000,\r\n", Files.readString(Path.of(file)));
		ConditionStatsContentProvider rows = new ConditionStatsContentProvider(false);
		rows.inputChanged(null, null, gatherer);
		// 20000 ns shows as 20us once the labels are reset.
		assertEquals("20us", labels.getColumnText(rows.getElements(gatherer)[1], 0), "formatted again after the export");
	}
}
