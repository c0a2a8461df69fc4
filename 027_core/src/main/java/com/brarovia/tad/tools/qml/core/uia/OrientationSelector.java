package com.brarovia.tad.tools.qml.core.uia;

import java.util.regex.Pattern;

/**
 * Dynamic selector matching file names of one orientation, such as "icon-landscape.png" for "landscape".
 */
public class OrientationSelector extends AbstractSelector {

	private final String orientation;

	protected OrientationSelector(String orientation) {
		super(Kind.DYNAMIC);
		this.orientation = orientation;
	}

	@Override
	public boolean isApplicable(String string) {
		// Both sides are lowercased, and the orientation is quoted so its characters match
		// literally. A name needs text before the hyphen and after the dot: "Icon-LANDSCAPE.png"
		// matches, but "landscape.png" does not.
		return string != null && string.toLowerCase().matches("^.+-" + Pattern.quote(orientation.toLowerCase()) + "\\..+$");
	}

	@Override
	public String getValue() {
		return orientation;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		OrientationSelector that = (OrientationSelector) o;
		return orientation != null ? orientation.equals(that.orientation) : that.orientation == null;
	}

	@Override
	public int hashCode() {
		return orientation != null ? orientation.hashCode() : 0;
	}
}
