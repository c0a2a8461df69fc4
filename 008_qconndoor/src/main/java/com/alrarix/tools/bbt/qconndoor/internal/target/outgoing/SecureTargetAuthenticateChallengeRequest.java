package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

/**
 * Header-only frame that asks for the salt and challenge of the device password hash.
 */
public class SecureTargetAuthenticateChallengeRequest extends SecureTargetOutgoingFrame {

	public SecureTargetAuthenticateChallengeRequest(ISecureTargetSetting settings) {
		super(settings, ISecureTargetConnection.TARGET_CODE_AUTHENTICATE_CHALLENGE_REQUEST, new byte[0]);
	}
}
