package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

/**
 * Header-only frame that an initial greeting; the target answers with feedback, or a version mismatch.
 */
public class SecureTargetHello extends SecureTargetOutgoingFrame {

	public SecureTargetHello(ISecureTargetSetting settings) {
		super(settings, ISecureTargetConnection.TARGET_CODE_HELLO, new byte[0]);
	}
}
