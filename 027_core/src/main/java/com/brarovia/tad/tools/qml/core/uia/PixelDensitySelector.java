package com.brarovia.tad.tools.qml.core.uia;

/**
 * Static selector matching a pixel density such as "356ppi".
 */
public class PixelDensitySelector extends AbstractSelector {

	private final String density;

	protected PixelDensitySelector(String density) {
		super(Kind.STATIC);
		this.density = density;
	}

	@Override
	public boolean isApplicable(String string) {
		// Ignores case, so "356PPI" matches "356ppi", and a null string never matches. Equality
		// below is case-sensitive, so those two values make different selectors.
		return density.equalsIgnoreCase(string);
	}

	@Override
	public String getValue() {
		return density;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		PixelDensitySelector that = (PixelDensitySelector) o;
		return density != null ? density.equals(that.density) : that.density == null;
	}

	@Override
	public int hashCode() {
		return density != null ? density.hashCode() : 0;
	}
}
