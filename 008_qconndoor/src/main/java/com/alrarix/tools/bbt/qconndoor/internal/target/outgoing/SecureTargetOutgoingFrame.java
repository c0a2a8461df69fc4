package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A frame sent to the target: big-endian length (header included), version and code, 2 bytes
 * each, then the payload.
 */
public abstract class SecureTargetOutgoingFrame {

	private final byte[] data;

	protected SecureTargetOutgoingFrame(ISecureTargetSetting settings, int code, byte[] payload) {
		ByteBuffer buffer = ByteBuffer.allocate(6 + payload.length);
		buffer.putShort((short) buffer.capacity());
		buffer.putShort((short) settings.getVersion());
		buffer.putShort((short) code);
		buffer.put(payload);
		data = buffer.array();
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Encrypts with the session key of the decrypted challenge: a random 16 byte IV followed by
	 * the AES/CBC/PKCS5Padding cipher text.
	 */
	protected static byte[] encrypt(byte[] sessionKey, byte[] plain) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); //$NON-NLS-1$
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(iv)); //$NON-NLS-1$
			byte[] encrypted = cipher.doFinal(plain);
			return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to encrypt with the session key: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}
}
