package com.alrarix.tools.bbt.qconndoor.internal.rtas.outgoing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A frame sent to an RTAS server, little-endian as the server's answers: length (4 bytes, header
 * included), version and code (2 bytes each), then the payload. A request's answer carries its
 * code with the high bit set.
 */
public abstract class RTASOutgoingFrame {

	private static final int RTAS_VERSION = 1;

	private final byte[] data;

	protected RTASOutgoingFrame(int code, byte[] payload) {
		ByteBuffer buffer = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(buffer.capacity());
		buffer.putShort((short) RTAS_VERSION);
		buffer.putShort((short) code);
		buffer.put(payload);
		data = buffer.array();
	}

	public byte[] getData() {
		return data;
	}
}
