package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

/**
 * The target's challenge, encrypted with the public key of the challenge request.
 */
public class SecureTargetEncryptedChallengeResponse extends SecureTargetIncomingFrame {

	private final byte[] encryptedChallengeResponse;

	public SecureTargetEncryptedChallengeResponse(byte[] data, char version, char code, byte[] encryptedChallengeResponse) {
		super(data, version, code);
		this.encryptedChallengeResponse = encryptedChallengeResponse;
	}

	public byte[] getEncryptedChallengeResponse() {
		return encryptedChallengeResponse;
	}
}
