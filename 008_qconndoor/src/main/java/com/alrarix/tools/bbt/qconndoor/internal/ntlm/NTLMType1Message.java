package com.alrarix.tools.bbt.qconndoor.internal.ntlm;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The NTLM negotiate (type 1) message, little-endian: signature, type, flags and empty domain
 * and workstation fields.
 */
public class NTLMType1Message {

	/**
	 * Offering both UNICODE and OEM lets the server pick the string encoding.
	 */
	private static final int FLAGS = INTLMConstants.UNICODE | INTLMConstants.OEM | INTLMConstants.REQUEST_TARGET
			| INTLMConstants.NEGOTIATE_NTLM | INTLMConstants.NEGOTIATE_ALWAYS_SIGN;

	private final byte[] payload;

	public NTLMType1Message() {
		// Fixed 32 bytes; the two empty fields point at offset 32, the end, since they carry no
		// data.
		ByteBuffer buffer = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(INTLMConstants.NTLMSSP_SIGNATURE);
		buffer.putInt(INTLMConstants.TYPE1_MESSAGE);
		buffer.putInt(FLAGS);
		// domain and workstation: length, allocated space, offset (the end of the message)
		buffer.putShort((short) 0).putShort((short) 0).putInt(32);
		buffer.putShort((short) 0).putShort((short) 0).putInt(32);
		payload = buffer.array();
	}

	public byte[] getPayload() {
		return payload;
	}
}
