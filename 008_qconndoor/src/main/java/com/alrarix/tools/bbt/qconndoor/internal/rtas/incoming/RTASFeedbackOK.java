package com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming;

/**
 * Feedback frame: the last request succeeded.
 */
public class RTASFeedbackOK extends RTASIncomingFrame {

	public RTASFeedbackOK(byte[] data, char version, char code, char feedbackCode, char length) {
		super(data, version, code);
	}
}
