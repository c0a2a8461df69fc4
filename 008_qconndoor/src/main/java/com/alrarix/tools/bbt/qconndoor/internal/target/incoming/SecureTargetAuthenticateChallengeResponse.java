package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

/**
 * What the device password hash is computed with: algorithm, iterations, salt and challenge.
 */
public class SecureTargetAuthenticateChallengeResponse extends SecureTargetIncomingFrame {

	private final long algorithm;
	private final long iterations;
	private final byte[] salt;
	private final byte[] challenge;

	public SecureTargetAuthenticateChallengeResponse(byte[] data, char version, char code, long algorithm, long iterations, byte[] salt, byte[] challenge) {
		super(data, version, code);
		this.algorithm = algorithm;
		this.iterations = iterations;
		this.salt = salt;
		this.challenge = challenge;
	}

	public long getAlgorithm() {
		return algorithm;
	}

	public long getIterations() {
		return iterations;
	}

	public byte[] getSalt() {
		return salt;
	}

	public byte[] getChallenge() {
		return challenge;
	}
}
