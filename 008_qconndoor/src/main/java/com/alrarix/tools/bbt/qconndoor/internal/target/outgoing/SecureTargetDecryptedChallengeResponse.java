package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

import java.nio.ByteBuffer;

/**
 * Proves the challenge was decrypted. Payload, encrypted with the session key: blob length and
 * signature length (2 bytes each), the decrypted blob and its signature.
 */
public class SecureTargetDecryptedChallengeResponse extends SecureTargetOutgoingFrame {

	public SecureTargetDecryptedChallengeResponse(ISecureTargetSetting settings, byte[] decryptedBlob, byte[] signature, byte[] sessionKey) {
		super(settings, ISecureTargetConnection.TARGET_CODE_DECRYPTED_CHALLENGE_RESPONSE, encrypt(sessionKey,
				ByteBuffer.allocate(4 + decryptedBlob.length + signature.length).putShort((short) decryptedBlob.length)
						.putShort((short) signature.length).put(decryptedBlob).put(signature).array()));
	}
}
