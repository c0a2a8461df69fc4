package com.alrarix.tools.bbt.internal.core.utils;

import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.sdk.ISDKKind;
import com.alrarix.tools.bbt.internal.core.sdk.SDKRegistry;
import com.alrarix.tools.utils.ExtendedVersion;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Version;

/**
 * Version rules of the SDKs and their tools: versions are compared segment by segment, as numbers
 * where both segments are numbers (so 1.10 is newer than 1.6), a missing segment counting as 0.
 */
public final class BlackberryTabletSDKUtils {

	private BlackberryTabletSDKUtils() {
	}

	/**
	 * Compares two versions; a version that is missing or not one counts as older than any other.
	 *
	 * @return a negative number, 0 or a positive number as the first is older, the same or newer
	 */
	public static int compareVersions(String version, String other) {
		ExtendedVersion first = ExtendedVersion.parseString(version);
		ExtendedVersion second = ExtendedVersion.parseString(other);
		if (first == null || second == null) {
			// Two unparsable versions are equal, and otherwise the unparsable side is older. For
			// example, (null, "1.6") gives -1 and ("1.6", "not a version") gives 1.
			return first == second ? 0 : first == null ? -1 : 1;
		}
		return first.compareTo(second);
	}

	/** Whether a version is the minimum or newer; a missing or malformed version is not. */
	public static boolean isVersionAtLeast(String version, Version minimum) {
		ExtendedVersion parsed = ExtendedVersion.parseString(version);
		// The minimum goes through its string form so both sides follow the same segment rules.
		// For example, "2.0.0.1234" against 2.0.0 counts, "10.2" counts, and "1.9.9" does not.
		return parsed != null && parsed.compareTo(ExtendedVersion.parseString(minimum.toString())) >= 0;
	}

	/** The platform versions the valid SDKs of a kind target, each once, in the registry's order. */
	public static List<String> getAvailableTargetPlatformVersions(ISDKKind kind) {
		List<String> result = new ArrayList<String>();
		for (IBlackBerryTabletSDKDescriptor next : SDKRegistry.INSTANCE.getValidSDKs(kind)) {
			// Only descriptors implementing Extension1 know their platform version; the others add
			// nothing.
			if (next instanceof IBlackBerryTabletSDKDescriptor.Extension1) {
				String version = ((IBlackBerryTabletSDKDescriptor.Extension1) next).getTargetPlatformVersion();
				// A missing version is skipped, and a repeated one keeps its first place.
				if (version != null && !result.contains(version)) {
					result.add(version);
				}
			}
		}
		return result;
	}
}
