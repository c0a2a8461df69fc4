package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

import java.nio.ByteBuffer;

/**
 * Asks for the target's challenge. Payload: key length (2 bytes) and the X.509 encoded public
 * key to encrypt the challenge with; length 0 when the target encrypts for its RTAS server.
 */
public class SecureTargetChallengeRequest extends SecureTargetOutgoingFrame {

	public SecureTargetChallengeRequest(ISecureTargetSetting settings, byte[] publicKey) {
		super(settings, ISecureTargetConnection.TARGET_CODE_START_REQUEST, payload(publicKey == null ? new byte[0] : publicKey));
	}

	private static byte[] payload(byte[] key) {
		return ByteBuffer.allocate(2 + key.length).putShort((short) key.length).put(key).array();
	}
}
