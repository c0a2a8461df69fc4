package com.brarovia.tad.tools.qml.core.uia;

/**
 * Static selector matching a device kind such as "phone".
 */
public class DeviceKindSelector extends AbstractSelector {

	private final String deviceKind;

	protected DeviceKindSelector(String deviceKind) {
		super(Kind.STATIC);
		this.deviceKind = deviceKind;
	}

	@Override
	public boolean isApplicable(String string) {
		// Matching ignores case, and a null string never matches. Equality below is
		// case-sensitive, so "Phone" and "phone" are two selectors.
		return deviceKind.equalsIgnoreCase(string);
	}

	@Override
	public String getValue() {
		return deviceKind;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		DeviceKindSelector that = (DeviceKindSelector) o;
		return deviceKind != null ? deviceKind.equals(that.deviceKind) : that.deviceKind == null;
	}

	@Override
	public int hashCode() {
		return deviceKind != null ? deviceKind.hashCode() : 0;
	}
}
