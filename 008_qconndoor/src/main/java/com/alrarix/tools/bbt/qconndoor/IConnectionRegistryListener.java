package com.alrarix.tools.bbt.qconndoor;

import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

/**
 * Told by {@link IConnectionRegistry} when a target connection is registered or closed.
 */
public interface IConnectionRegistryListener {

	/**
	 * Called once the connection to the setting's target is registered.
	 */
	void connectionCreated(ISecureTargetSetting setting, ISecureTargetConnection connection);

	/**
	 * Called when that connection closes; only its setting is passed.
	 */
	void connectionClosed(ISecureTargetSetting setting);
}
