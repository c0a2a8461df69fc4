package com.alrarix.tools.bbt.core.deployment;

import java.util.Collections;
import java.util.Map;

/**
 * What a device reports about itself (the deploy tool's <code>-listDeviceInfo</code>): its values
 * by name, such as devicepin, scmbundle (the OS version) and simulator.
 */
public class DeviceInfo {

	/** What kind of hardware a device is. */
	public enum HardwareType {
		DEVELOPMENT, PRODUCTION, SIMULATOR
	}

	private final Map<String, String> values;

	public DeviceInfo(Map<String, String> values) {
		// A read-only view of the map passed in, not a copy, so later changes to that map show
		// here.
		this.values = Collections.unmodifiableMap(values);
	}

	/** A value by name, or <code>null</code>. */
	public String getValue(String name) {
		return values.get(name);
	}

	/** The version of the device's OS. */
	public String getOsVersion() {
		return values.get("scmbundle"); //$NON-NLS-1$
	}

	/** The device PIN as the device prints it (hexadecimal, 0x first), or <code>null</code>. */
	public String getDevicePin() {
		return values.get("devicepin"); //$NON-NLS-1$
	}

	/** A simulator says so; other devices are development devices when in development mode. */
	public HardwareType getHardwareType() {
		// parseBoolean is true only for "true" in any case; a missing or other value counts as
		// false. A simulator is reported as such even in development mode.
		if (Boolean.parseBoolean(values.get("simulator"))) { //$NON-NLS-1$
			return HardwareType.SIMULATOR;
		}
		return Boolean.parseBoolean(values.get("devmode")) ? HardwareType.DEVELOPMENT : HardwareType.PRODUCTION; //$NON-NLS-1$
	}
}
