package com.alrarix.tools.bbt.qconndoor.internal.rtas.outgoing;

import com.alrarix.tools.bbt.qconndoor.internal.ntlm.NTLMType3Message;

/**
 * Ends the NTLM login with the type 3 message; answered by feedback.
 */
public class NTLMAuthorizationCredentialsFrame extends RTASOutgoingFrame {

	private static final int CODE = 0x0006;

	public NTLMAuthorizationCredentialsFrame(NTLMType3Message message) {
		super(CODE, message.getPayload());
	}
}
