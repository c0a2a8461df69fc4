package com.alrarix.tools.ide.apsinfo.core.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alrarix.tools.ide.utils.target.QConnDescriptor;
import com.alrarix.tools.ide.utils.target.QConnException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * How the APS service's replies are read: values after '=' in fixed order (hex allowed), blocks
 * closed by --END--, the bankruptcy markers, and a reply with no values.
 */
class TargetServiceApsInfoTest {

	/** @return the service, talking to an agent that answers each command with the given lines */
	private static TargetServiceApsInfo service(Map<String, String> answers) throws Exception {
		// Backlog of 1 on loopback. The thread accepts a single connection, so each service gets
		// its own server.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// The server is closed along with the socket once that one client goes away.
			try (server; Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				OutputStream out = socket.getOutputStream();
				for (String line; (line = in.readLine()) != null;) {
					// "service " lines always get OK. A command absent from the map yields null,
					// which throws here and closes the connection.
					out.write((line.startsWith("service ") ? "OK\n" : answers.get(line)).getBytes(StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				// the client went away
			}
		}).start();
		return new TargetServiceApsInfo(new QConnDescriptor("t", "127.0.0.1", server.getLocalPort(), false));
	}

	@Test
	void valuesAreReadInOrderAndPartitionsNameTheirParents() throws Exception {
		TargetServiceApsInfo service = service(Map.of(
				"aps", "cycles.per.ms=0x3E8\nwindowsize.cycles=100\n--END--\n",
				"parts", "budget.cycles=1\ncritical.budget.cycles=2\npartition.name=Child\nparent.id=1\nbudget.percent=40\n--END--\n"
						+ "budget.cycles=3\ncritical.budget.cycles=4\npartition.name=Top\nparent.id=1\nbudget.percent=60\n--END--\n",
				"thread 7 3", "pid=7\ntid=3\nflags=0x5\n--END--\n"));
		APSParameters params = service.getApsParameters();
		assertEquals(1000, APSSystemHelper.getCycles(params));
		assertEquals(100, APSSystemHelper.getWindowSize(params));
		// No second window size in the reply reads as -1.
		assertEquals(-1, APSSystemHelper.getWindowSize2(params));

		APSPartitionInfo[] parts = service.getApsPartitionInfo(2, 1000);
		// Both blocks give parent.id=1, the second block in reply order, so the first partition's
		// parent is "Top".
		assertEquals("Top", APSPartitionHelper.getParentName(parts[0]));
		assertEquals(40, APSPartitionHelper.getBudgetPercent(parts[0]));
		// 1000 is the argument passed to getApsPartitionInfo, not the reply's budget.cycles of 3.
		assertEquals(1000, APSPartitionHelper.getCycles(parts[1]));

		assertEquals(5, service.getApsThreadCritFlags(7, 3));
		service.dispose();
	}

	@Test
	void bankruptcyMarkersAndEmptyReplies() throws Exception {
		TargetServiceApsInfo service = service(Map.of(
				"bankruptcy", "Disabled\n",
				"ostats", "--END--\n",
				"create a 10 0 0", "ERROR no room\n"));
		APSBankruptcyInfo disabled = service.getApsBankruptcyInfo();
		assertEquals(-2, APSSystemHelper.getNumBankruptcies(disabled));
		assertEquals(-2, APSSystemHelper.getLastBankruptcyTime(disabled));
		// A block holding only --END-- has no values and is rejected with this message.
		assertEquals("Can't get overall stats", assertThrows(QConnException.class, service::getApsOverallStats).getMessage());
		// An ERROR reply is returned as the string, not thrown.
		assertEquals("ERROR no room", service.createPartition("a", "10", "0", "0"));
		service.dispose();
	}
}
