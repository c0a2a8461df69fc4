package com.alrarix.tools.bbt.qconndoor.internal.rtas.outgoing;

import com.alrarix.tools.bbt.qconndoor.internal.challenge.EncryptionChallenge;

/**
 * Asks the server to decrypt the target's challenge; answered by the decrypt response (code
 * 0x8008) when the user may run the tool.
 */
public class EncyptionChallengeFrame extends RTASOutgoingFrame {

	private static final int CODE = 0x0008;

	public EncyptionChallengeFrame(EncryptionChallenge challenge) {
		super(CODE, challenge.getChallenge());
	}
}
