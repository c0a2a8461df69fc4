package com.alrarix.tools.bbt.qconndoor.internal.rtas.outgoing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Opens a session: the authentication method and the session timeout (2 bytes each); answered
 * by feedback.
 */
public class ConfigurationRequestFrame extends RTASOutgoingFrame {

	private static final int CODE = 0x0002;

	public ConfigurationRequestFrame(char authMethod, char sessionTimeout) {
		super(CODE, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putChar(authMethod).putChar(sessionTimeout).array());
	}
}
