package com.alrarix.tools.bbt.qconndoor.internal.rtas;

import com.alrarix.tools.bbt.qconndoor.IRTASConnection;
import com.alrarix.tools.bbt.qconndoor.IRTASCredentials;
import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.challenge.EncryptionChallenge;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASDecryptResponse;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import javax.crypto.Cipher;

/**
 * Decrypts the target's challenge on this host, with a key pair made for the connection: the
 * target encrypts with the public key (RSA, PKCS#1) and checks the SHA256withRSA signature of the
 * blob. Used when no RTAS server is configured (non-root targets).
 */
public class LocalRTASConnection implements IRTASConnection {

	/** Keeps the encrypted challenge and the signature within the 255 byte frames. */
	private static final int KEY_SIZE = 1024;

	private final KeyPair keyPair;
	private RTASDecryptResponse challengeResponse;

	/**
	 * A new key pair per instance, so only this instance can decrypt a challenge encrypted with
	 * its public key. Every Java platform supports RSA key generation, so failure is treated as a
	 * state error.
	 */
	public LocalRTASConnection() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA"); //$NON-NLS-1$
			generator.initialize(KEY_SIZE);
			keyPair = generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public byte[] getPublicEncryptionKey() {
		// The key in its X.509 encoding; never null here, though the interface allows null.
		return keyPair.getPublic().getEncoded();
	}

	public HRESULT decrypt(EncryptionChallenge challenge) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding"); //$NON-NLS-1$
			cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			// With a 1024 bit key the challenge must be exactly 128 bytes and the blob is at most
			// 128 − 11 = 117 bytes.
			byte[] blob = cipher.doFinal(challenge.getChallenge());
			Signature signature = Signature.getInstance("SHA256withRSA"); //$NON-NLS-1$
			signature.initSign(keyPair.getPrivate());
			signature.update(blob);
			// No server frame was received: the raw challenge stands as the frame data, with
			// version and code 0.
			challengeResponse = new RTASDecryptResponse(challenge.getChallenge(), (char) 0, (char) 0, blob, signature.sign());
			return HRESULT.OK;
		} catch (GeneralSecurityException e) {
			// The cause goes to debug; the user sees only the error line.
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "LocalRTASConnection: " + e.getMessage()); //$NON-NLS-1$
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "Unable to decrypt the challenge of the target."); //$NON-NLS-1$
			return HRESULT.FAIL;
		}
	}

	public RTASDecryptResponse getChallengeResponse() {
		return challengeResponse;
	}

	/**
	 * Nothing to open or log in to: connect, authenticate and close always succeed.
	 */
	public HRESULT connect() {
		return HRESULT.OK;
	}

	public HRESULT authenticate(IRTASCredentials credentials) {
		return HRESULT.OK;
	}

	public HRESULT close() {
		return HRESULT.OK;
	}

	/** Nothing goes over a wire: the challenge is decrypted here. */
	public HRESULT send(byte[] data) {
		return HRESULT.FAIL;
	}

	/**
	 * Like send, always fails; no frames come from this connection.
	 */
	public HRESULT receive(byte[] data, int maxLen) {
		return HRESULT.FAIL;
	}
}
