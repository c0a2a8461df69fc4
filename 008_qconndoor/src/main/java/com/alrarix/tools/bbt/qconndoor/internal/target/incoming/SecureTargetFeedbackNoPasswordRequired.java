package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

/**
 * Feedback frame: the challenge was answered and the device has no password to check.
 */
public class SecureTargetFeedbackNoPasswordRequired extends SecureTargetFeedbackOK {

	public SecureTargetFeedbackNoPasswordRequired(byte[] data, char version, char code, char feedbackCode) {
		super(data, version, code, feedbackCode);
	}
}
