package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

/**
 * Header-only frame that asks the target to start its debug services (ssh).
 */
public class SecureTargetStartServices extends SecureTargetOutgoingFrame {

	public SecureTargetStartServices(ISecureTargetSetting settings) {
		super(settings, ISecureTargetConnection.TARGET_CODE_START_SERVICES, new byte[0]);
	}
}
