package com.alrarix.tools.bbt.qconndoor.internal.settings;

import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISettingsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsManager implements ISettingsManager {

	private final Map<String, ISecureTargetSetting> targetSettings = new HashMap<String, ISecureTargetSetting>();
	private final List<IRTASSetting> rtasSettings = new ArrayList<IRTASSetting>();

	public synchronized ISecureTargetSetting addTargetSetting(String hostname, int port, int version, String devicePassword, boolean reuse) {
		String key = hostname + ':' + port;
		ISecureTargetSetting setting = targetSettings.get(key);
		if (setting == null || !reuse) {
			setting = new SecureTargetSetting(hostname, port, version, devicePassword);
			targetSettings.put(key, setting);
		}
		return setting;
	}

	public synchronized void addRTASSetting(String hostname, int port) {
		rtasSettings.add(new RTASSetting(hostname, port));
	}

	/** A copy, so a redirect may add a server while the caller goes through the list. */
	public synchronized Collection<IRTASSetting> getRTASSettings() {
		return new ArrayList<IRTASSetting>(rtasSettings);
	}
}
