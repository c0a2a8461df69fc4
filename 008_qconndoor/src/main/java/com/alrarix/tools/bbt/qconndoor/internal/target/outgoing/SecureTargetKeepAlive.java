package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

/**
 * Header-only frame that keeps the authenticated connection open.
 */
public class SecureTargetKeepAlive extends SecureTargetOutgoingFrame {

	public SecureTargetKeepAlive(ISecureTargetSetting settings) {
		super(settings, ISecureTargetConnection.TARGET_CODE_KEEP_ALIVE, new byte[0]);
	}
}
