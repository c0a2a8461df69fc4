package com.brarovia.tad.tools.qml.core.uia;

/**
 * Static selector matching a screen resolution such as "720x720".
 */
public class DeviceResolutionSelector extends AbstractSelector {

	private final String resolution;

	protected DeviceResolutionSelector(String resolution) {
		super(Kind.STATIC);
		this.resolution = resolution;
	}

	@Override
	public boolean isApplicable(String string) {
		// Unlike the kind and density selectors, this match is case-sensitive: "720X720" does not
		// match "720x720". A null string never matches.
		return resolution.equals(string);
	}

	@Override
	public String getValue() {
		return resolution;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		DeviceResolutionSelector that = (DeviceResolutionSelector) o;
		return resolution != null ? resolution.equals(that.resolution) : that.resolution == null;
	}

	@Override
	public int hashCode() {
		return resolution != null ? resolution.hashCode() : 0;
	}
}
