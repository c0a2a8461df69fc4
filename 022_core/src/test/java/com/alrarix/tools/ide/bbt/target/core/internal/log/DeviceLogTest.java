package com.alrarix.tools.ide.bbt.target.core.internal.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.utils.target.IQConnDescriptor;
import com.alrarix.tools.ide.utils.target.QConnDescriptor;
import com.alrarix.tools.ide.utils.target.TargetProcess;
import com.alrarix.tools.ide.utils.target.TargetServiceLaunch;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.device.Device;
import standin.device.TargetAgent;

/** The device log: slog2info's lines as the parser reads them, and streamed from the device stand-in. */
class DeviceLogTest {

	@Test
	void serviceStreamsTheDeviceLogAsEntries(@TempDir Path dir) throws Exception {
		// The agent's port is read back through getPort below rather than fixed, and the
		// descriptor is built from it.
		TargetAgent agent = new TargetAgent(0);
		new Device(dir.toFile(), "pw").start(List.of(agent));
		try {
			IQConnDescriptor address = new QConnDescriptor("device", "127.0.0.1", agent.getPort(), false);
			TargetServiceLaunch launch = new TargetServiceLaunch(address);
			// The marker is passed as the launch's second argument, and the loop below looks for
			// it in the log messages.
			launch.setCommand("/bin/true", "true marker");
			// The launch finishes before the stream is opened, so the test relies on the stream
			// delivering entries logged earlier.
			new TargetProcess(launch).waitFor();

			LinkedBlockingQueue<Slog2Entry> entries = new LinkedBlockingQueue<>();
			ISloginfoListener listener = event -> {
				// Only UPDATE events carry a list of entries; events of any other type are
				// ignored.
				if (event.getType() == SloginfoEventType.UPDATE) {
					for (Object entry : (List<?>) event.getData()) {
						entries.add((Slog2Entry) entry);
					}
				}
			};
			SloginfoService service = SloginfoService.getStream(address);
			service.addConsumer(listener);
			try {
				Slog2Entry entry;
				// Entries without the marker are skipped; ten seconds with no entry at all ends
				// the loop with null.
				do {
					entry = entries.poll(10, TimeUnit.SECONDS);
				} while (entry != null && !entry.getMessage().contains("true marker"));
				assertTrue(entry != null, "no log entry for the launch");
				assertEquals("launcher", entry.getBufferName());
				assertEquals("agent", entry.getBufferSet());
				assertEquals(Slog2Severity.INFO, entry.getSeverity());
			} finally {
				service.removeConsumer(listener);
			}
			// With its only consumer removed, the service is either already disabled or must
			// become so within waitStopped's limit.
			assertTrue(!service.isEnabled() || waitStopped(service));
		} finally {
			agent.close();
		}
	}

	/**
	 * Polls every 100 ms, at most 50 times, so it gives up after about 5 seconds.
	 */
	private static boolean waitStopped(SloginfoService service) throws InterruptedException {
		for (int i = 0; i < 50 && service.isEnabled(); i++) {
			Thread.sleep(100);
		}
		return !service.isEnabled();
	}

	@Test
	void parserJoinsChunksAndContinuationLines() {
		Slog2Parser parser = new Slog2Parser();
		// "agent.12.." splits into set agent and pid 12, and the star after launcher marks the
		// first entry in its buffer. Severity column 2 reads as ERROR. The chunk ends mid-line at
		// "line t".
		List<Slog2Entry> first = parser.parse("Dec 12 14:36:08.958    agent.12..    launcher*    7    2  started a\n"
				+ "Jan 02 04:06:09.001    sys.5    buf    0    5  line one\n  line t");
		// The unfinished last entry is already returned in this list; the next chunk extends its
		// message.
		assertEquals(2, first.size());
		Slog2Entry started = first.get(0);
		assertEquals("Dec 12 14:36:08.958", started.getTimestamp());
		assertEquals("agent", started.getBufferSet());
		assertEquals(12, started.getPid());
		assertEquals("launcher", started.getBufferName());
		assertTrue(started.isFirstInBuffer());
		assertEquals(7, started.getUserCode());
		assertEquals(Slog2Severity.ERROR, started.getSeverity());
		assertEquals("started a", started.getMessage());

		// This line has no buffer name column, so the buffer name comes out as <implicit>.
		// Sequence numbers count across calls on one parser, so this third entry is numbered 2.
		List<Slog2Entry> second = parser.parse("wo\nDec 12 14:36:10.000    proc.7  0    5 -----ONLINE-----\n");
		// Asserted only after the second parse, because its leading "wo" completes "line t" of the
		// entry returned by the first. The indented line is joined with a newline.
		assertEquals("line one\n  line two", first.get(1).getMessage());
		assertEquals(1, second.size());
		assertEquals("<implicit>", second.get(0).getBufferName());
		assertEquals("-----ONLINE-----", second.get(0).getMessage());
		assertEquals(2, second.get(0).getSequenceNumber());
	}

	@Test
	void parserSplitsSetAndPidSeparatedByTwoDots() {
		// Two dots between set and pid, unlike the "agent.12.." form above.
		List<Slog2Entry> entries = new Slog2Parser().parse("Dec 12 14:36:08.958    agent..12    launcher    7    5  started a\n");
		assertEquals(1, entries.size());
		assertEquals("agent", entries.get(0).getBufferSet());
		assertEquals(12, entries.get(0).getPid());
	}
}
