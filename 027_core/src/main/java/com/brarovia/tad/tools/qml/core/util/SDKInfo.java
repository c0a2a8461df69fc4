package com.brarovia.tad.tools.qml.core.util;

import com.alrarix.tools.ide.core.ISDKDescriptor;
import com.alrarix.tools.utils.ExtendedVersion;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;

/**
 * Version-derived SDK facts for a project; flavor and capabilities are computed lazily and cached
 * per instance.
 */
public class SDKInfo {

	/**
	 * Used when the project has no SDK, so it always maps to UNSUPPORTED.
	 */
	private static final ExtendedVersion NO_VERSION = ExtendedVersion.parseString("0.0.0.0");

	private ExtendedVersion version;

	private Flavor flavor;
	private Set<Capability> capabilities;

	private SDKInfo(ISDKDescriptor sdk) {
		if (sdk != null)
			version = ExtendedVersion.parseString(sdk.getVersion());
		else
			version = NO_VERSION;
	}

	public static SDKInfo get(IProject project) {
		ISDKDescriptor.IRegistry registry = ISDKDescriptor.IRegistry.INSTANCE;
		ISDKDescriptor sdk = registry.getSDK(project);
		return new SDKInfo(sdk);
	}

	public ExtendedVersion getVersion() {
		return version;
	}

	public Flavor getFlavor() {
		if (flavor == null) {
			flavor = getFlavorImpl(version);
		}
		return flavor;
	}

	private static Flavor getFlavorImpl(ExtendedVersion version) {
		if (version != null && version.compareTo(Flavor.R9.version) >= 0) {
			if (version.compareTo(Flavor.R10.version) < 0) {
				return Flavor.R9;
			}
			return Flavor.R10;
		} else {
			return Flavor.UNSUPPORTED;
		}
	}

	public Set<Capability> getCapabilities() {
		if (capabilities == null) {
			capabilities = getCapabilitiesImpl();
		}
		return capabilities;
	}

	private Set<Capability> getCapabilitiesImpl() {
		if (capabilities == null) {
			Flavor flavor = getFlavor();
			Set<Capability> cap = new HashSet<SDKInfo.Capability>();
			if (flavor.equals(Flavor.R10)) {
				// R10 gets every capability, including values added to the enum later.
				cap.addAll(Arrays.asList(Capability.values()));
			} else if (flavor.equals(Flavor.R9)) {
				// R9 lacks UI_ADAPTABILITY and CHANGE_THEME, so UIAdaptability.get picks
				// NoUIAResolver for it.
				cap.add(Capability.ZOOM_CHANGE);
				cap.add(Capability.CHANGE_ORIENTATION);
			}
			// Callers get a read-only set.
			capabilities = Collections.unmodifiableSet(cap);
		}
		return capabilities;
	}

	public String getExactVersion() {
		// version is set in the constructor, so this branch is reached only if parseString
		// returned null.
		if (version == null) {
			return "Unknown";
		}
		return version.toString();
	}

	public boolean hasCapability(Capability capability) {
		return getCapabilities().contains(capability);
	}

	public static enum Flavor {
		UNSUPPORTED(NO_VERSION), R9(ExtendedVersion.parseString("10.0.9.1673")), //$NON-NLS-1$
		R10(ExtendedVersion.parseString("10.1.0.0")); //$NON-NLS-1$

		private final ExtendedVersion version;

		private Flavor(ExtendedVersion version) {
			this.version = version;
		}
	}

	public static enum Capability {
		CHANGE_THEME, UI_ADAPTABILITY, CHANGE_ORIENTATION, ZOOM_CHANGE
	}
}
