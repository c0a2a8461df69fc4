package com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming;

/**
 * Feedback frame: the server sends the client to another server.
 */
public class RTASFeedbackRedirect extends RTASIncomingFrame {

	private final String hostname;
	private final int port;

	/**
	 * The server to connect to instead; feedback text not of the form host:port is reported as
	 * INVALID_REDIRECT.
	 */
	public RTASFeedbackRedirect(byte[] data, char version, char code, char feedbackCode, char length, String hostname, int port) {
		super(data, version, code);
		this.hostname = hostname;
		this.port = port;
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}
}
