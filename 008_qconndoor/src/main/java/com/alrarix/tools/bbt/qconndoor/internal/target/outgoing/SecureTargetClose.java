package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

/**
 * Header-only frame that ends the connection.
 */
public class SecureTargetClose extends SecureTargetOutgoingFrame {

	public SecureTargetClose(ISecureTargetSetting settings) {
		super(settings, ISecureTargetConnection.TARGET_CODE_CLOSE, new byte[0]);
	}
}
