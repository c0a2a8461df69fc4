package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

/**
 * Installs the SSH public key on the target. Payload: the key encrypted with the session key.
 */
public class SecureTargetSendSSHKey extends SecureTargetOutgoingFrame {

	public SecureTargetSendSSHKey(ISecureTargetSetting settings, byte[] key, byte[] sessionKey) {
		super(settings, ISecureTargetConnection.TARGET_CODE_SEND_SSH_KEY, encrypt(sessionKey, key == null ? new byte[0] : key));
	}
}
