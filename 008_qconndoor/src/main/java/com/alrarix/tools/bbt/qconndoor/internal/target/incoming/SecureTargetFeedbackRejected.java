package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

/**
 * Feedback frame: the target refused the last request, with its reason.
 */
public class SecureTargetFeedbackRejected extends SecureTargetIncomingFrame {

	private final String reason;

	public SecureTargetFeedbackRejected(byte[] data, char version, char code, char feedbackCode, String reason) {
		super(data, version, code);
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}
}
