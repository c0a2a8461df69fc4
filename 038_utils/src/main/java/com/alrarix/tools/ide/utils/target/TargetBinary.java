package com.alrarix.tools.ide.utils.target;

import java.io.IOException;
import java.io.InputStream;

/**
 * The client side of one service of a target's agent: a connection that has picked the service,
 * on which the subclass sends its requests and reads the answers.
 */
public class TargetBinary {

	private final QConnSocket socket;

	/**
	 * Connects to the target's agent and picks the named service.
	 *
	 * @throws QConnException when the agent has no such service
	 */
	public TargetBinary(IQConnDescriptor descriptor, String serviceName) throws IOException {
		// This constructor owns the new connection, so it closes it when the service is refused.
		QConnSocket connection = new QConnSocket(descriptor);
		try {
			socket = connection.forService(serviceName);
		} catch (IOException e) {
			connection.close();
			throw e;
		}
	}

	/**
	 * Picks the named service on the given connection, or on a new connection to the same target
	 * when the given one already serves another service.
	 */
	public TargetBinary(QConnSocket connection, String serviceName) throws IOException {
		// The given connection is not closed on failure; it stays the caller's.
		socket = connection.forService(serviceName);
	}

	/** @return the connection this service talks on */
	public QConnSocket getQConnSocket() {
		return socket;
	}

	/** Sends one command line to the service, as it is. */
	public void sendCommand(String command) throws IOException {
		// Sent without escaping, so the command must hold no '\n'.
		socket.sendRaw(command);
	}

	/** @return the service's answers, as received */
	public InputStream getInputStream() {
		return socket.getInputStream();
	}

	/** Closes the connection. */
	public void dispose() {
		// This closes the connection even when it was passed in and forService returned it as it
		// was.
		socket.close();
	}
}
