package com.alrarix.tools.ide.bbt.target.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.bbt.target.core.BBTTargetPreferences;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetConfiguration;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetTargetProvider;
import com.alrarix.tools.ide.target.core.ITargetConfigurationWorkingCopy;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.qconn.core.IQconnTargetConfigurationConstants;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.tm.internal.terminal.provisional.api.ITerminalConnectorInfo;
import org.eclipse.tm.internal.terminal.provisional.api.ITerminalControl;
import org.eclipse.tm.internal.terminal.provisional.api.TerminalConnectorExtension;
import org.eclipse.tm.internal.terminal.provisional.api.TerminalState;
import org.eclipse.tm.internal.terminal.ssh.SshSettings;

/** The steps of {@link TerminalTest} that run inside the platform. */
final class TerminalSteps {

	private TerminalSteps() {
	}

	/** Opens the terminal on a connected device target as its action does, and runs a command in its shell. */
	static void terminalOpensShell(String key, int agentPort, int sshPort) throws Exception {
		// The key path is set before the target is created and connected, since connecting pushes
		// this key.
		BBTTargetPreferences.setSSHKeyPath(key);
		new BBTTargetTargetProvider().createTarget("device", "127.0.0.1", "secret", new NullProgressMonitor());
		ITargetConnection connection = TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName("device");
		ITargetConfigurationWorkingCopy copy = ((BBTTargetConfiguration) connection.getTargetConfiguration()).getWorkingCopy();
		copy.setAttribute(IQconnTargetConfigurationConstants.PORT, Integer.toString(agentPort));
		copy.save();
		// Looked up again after the save, so the connect below works on the connection the
		// registry holds now.
		connection = TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName("device");
		connection.getTargetConfiguration().getType().getDelegate().connect(connection, null, 30000, true);
		assertTrue(connection.isConnected(), connection.getConnectionStatus().getMessage());

		ConnectBBTTargetSSH action = new ConnectBBTTargetSSH();
		boolean[] enabled = new boolean[1];
		// The proxy records the last setEnabled call, so the test can read what the action decided
		// for the selection.
		IAction delegate = (IAction) Proxy.newProxyInstance(IAction.class.getClassLoader(), new Class<?>[] { IAction.class },
				(proxy, method, args) -> {
					if (method.getName().equals("setEnabled")) {
						enabled[0] = (Boolean) args[0];
					}
					return null;
				});
		action.selectionChanged(delegate, new StructuredSelection(connection.getTargetModel()));
		assertTrue(enabled[0]);
		BBTTargetSSHConnector connector = null;
		// The connector is taken out of the extension's proxy to reach the device connector's own
		// settings. If more than one is appropriate, the last one wins.
		for (ITerminalConnectorInfo info : TerminalConnectorExtension.getTerminalConnectors()) {
			if (action.isAppropriateTerminalConnector(info, "127.0.0.1")) {
				connector = (BBTTargetSSHConnector) ((TerminalConnectorExtension.TerminalConnectorProxy) info.getConnector()).getConnector();
			}
		}
		SshSettings settings = connector.getTelnetSettings();
		assertEquals("devuser", settings.getUser());
		assertEquals(22, settings.getPort());
		settings.setPort(Integer.toString(sshPort));

		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		StringBuilder states = new StringBuilder();
		// States and displayed text are collected only for the failure message below.
		connector.connect(new ITerminalControl() {
			public void setState(TerminalState state) {
				states.append(state).append(' ');
			}

			public OutputStream getRemoteToTerminalOutputStream() {
				return shown;
			}

			public void displayTextInTerminal(String text) {
				states.append(text).append(' ');
			}
		});
		// The outgoing stream may still be null right after connect. This waits up to 100 × 100
		// ms, about 10 s, for it.
		for (int i = 0; i < 100 && connector.getTerminalToRemoteStream() == null; i++) {
			Thread.sleep(100);
		}
		// \r acts as Enter. The echoed command line shows $((6*7)), not 42, so "42\r\n" appears
		// only if the shell ran the command.
		connector.getTerminalToRemoteStream().write("echo $((6*7))\r".getBytes(StandardCharsets.UTF_8));
		connector.getTerminalToRemoteStream().flush();
		for (int i = 0; i < 100 && !shown.toString(StandardCharsets.UTF_8).contains("42\r\n"); i++) {
			Thread.sleep(100);
		}
		// Disconnects before asserting, so the session is closed whether or not the assertion
		// fails.
		connector.disconnect();
		assertTrue(shown.toString(StandardCharsets.UTF_8).contains("42\r\n"), states + shown.toString(StandardCharsets.UTF_8));
	}
}
