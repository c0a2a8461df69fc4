package com.alrarix.tools.bbt.qconndoor;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.challenge.EncryptionChallenge;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASDecryptResponse;

/**
 * The party that decrypts the target's challenge: an RTAS server (root targets) or this host.
 */
public interface IRTASConnection {

	/** Opens the connection and waits for the server's hello. */
	HRESULT connect();

	/** Logs in with the given credentials. */
	HRESULT authenticate(IRTASCredentials credentials);

	/** Decrypts the challenge; the answer is then read with {@link #getChallengeResponse()}. */
	HRESULT decrypt(EncryptionChallenge challenge);

	/** The answer to the last successful {@link #decrypt(EncryptionChallenge)}. */
	RTASDecryptResponse getChallengeResponse();

	/** The public key the target encrypts its challenge with, or null when the target knows it. */
	byte[] getPublicEncryptionKey();

	/**
	 * Ends the connection. Like every step here it reports failure as an HRESULT instead of
	 * throwing, so callers check each result.
	 */
	HRESULT close();

	/** Sends the bytes to the server. */
	HRESULT send(byte[] data);

	/** Reads one frame of at most maxLen bytes into data. */
	HRESULT receive(byte[] data, int maxLen);
}
