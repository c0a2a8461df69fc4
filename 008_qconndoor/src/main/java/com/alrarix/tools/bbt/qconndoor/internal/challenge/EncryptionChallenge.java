package com.alrarix.tools.bbt.qconndoor.internal.challenge;

/**
 * The target's challenge as it arrived, encrypted, to be decrypted by an RTAS connection.
 */
public class EncryptionChallenge {

	private final byte[] challenge;

	public EncryptionChallenge(byte[] challenge) {
		// Kept, not copied: changing the array changes the challenge.
		this.challenge = challenge;
	}

	public byte[] getChallenge() {
		return challenge;
	}
}
