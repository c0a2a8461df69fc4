package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

/**
 * Feedback frame: the last request succeeded.
 */
public class SecureTargetFeedbackOK extends SecureTargetIncomingFrame {

	public SecureTargetFeedbackOK(byte[] data, char version, char code, char feedbackCode) {
		super(data, version, code);
	}
}
