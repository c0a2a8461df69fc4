package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.bbt.deploy.PwCrypto;
import com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

/**
 * Answers the authenticate challenge. Payload, encrypted with the session key: the hex hash of
 * the device password over the target's salt, iterations and challenge.
 */
public class SecureTargetAuthenticate extends SecureTargetOutgoingFrame {

	public SecureTargetAuthenticate(ISecureTargetSetting settings, long algorithm, long iterations, byte[] salt, byte[] challenge, byte[] sessionKey) {
		super(settings, ISecureTargetConnection.TARGET_CODE_AUTHENTICATE,
				encrypt(sessionKey, hash(settings.getDevicePassword(), algorithm, iterations, salt, challenge)));
	}

	private static byte[] hash(String password, long algorithm, long iterations, byte[] salt, byte[] challenge) {
		try {
			return PwCrypto.hashAndEncode(password.getBytes(StandardCharsets.UTF_8), (int) algorithm, salt, (int) iterations, challenge)
					.getBytes(StandardCharsets.US_ASCII);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
