package com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming;

/**
 * Feedback frame: the server refused the last request, with its reason.
 */
public class RTASFeedbackRejected extends RTASIncomingFrame {

	private final String reason;

	public RTASFeedbackRejected(byte[] data, char version, char code, char feedbackCode, char length, String reason) {
		super(data, version, code);
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}
}
