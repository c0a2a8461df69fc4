package com.alrarix.tools.bbt.qconndoor.internal.rtas.outgoing;

import com.alrarix.tools.bbt.qconndoor.internal.ntlm.NTLMType1Message;

/**
 * Starts the NTLM login with a type 1 message; answered by the type 2 challenge (code 0x8004).
 */
public class NTLMAuthorizationRequestFrame extends RTASOutgoingFrame {

	private static final int CODE = 0x0004;

	public NTLMAuthorizationRequestFrame(NTLMType1Message message) {
		super(CODE, message.getPayload());
	}
}
