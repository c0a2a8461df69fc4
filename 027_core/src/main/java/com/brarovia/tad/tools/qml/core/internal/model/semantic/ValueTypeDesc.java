/*
 * Holds a declared type name together with its optional comma-separated variant list, and works
 * out how the pair splits into concrete type names and whether it is too generic. Equality and
 * hashing cover both fields, so ValueTypeRegistry can use it as a map key.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.util.TypeUtil;

/**
 * A class which represent a certain value type description, extracted from component's property or signal
 */
public final class ValueTypeDesc {
	
	private final String type;
	private final String variant;
	
	public ValueTypeDesc(String type, String variant) {
		this.type = type;
		this.variant = variant;
	}

	public String getType() {
		return type;
	}

	/**
	 * A QVariant counts as too generic only when splitting leaves no names, e.g. with a null
	 * variant, and a QObject always counts as too generic.
	 */
	public boolean isTooGenericType() {
		if (ValueType.QVARIANT.equals(type)) {
			String[] parts = variant != null ? variant.split(",") : null;
			return parts == null || parts.length == 0;
		} else if (ValueType.QOBJECT.equals(type)) {
			return true;
		} else {
			return false;
		}
	}

	public String[] getDecodedTypes() {
		if (ValueType.QVARIANT.equals(type)) {
			return variant != null ? variant.split(",") : new String[0];
		} else {
			return new String[] { type };
		}
	}

	@Override
	public int hashCode() {
		// Combines both fields, counting null as 0, so equal descriptions hash alike as equals
		// requires.
		return (type != null ? type.hashCode() : 0)*29 + (variant != null ? variant.hashCode() : 0);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		} else if (!(o instanceof ValueTypeDesc)) {
			return false;
		}

		ValueTypeDesc other = (ValueTypeDesc) o;
		return TypeUtil.equals(type, other.type) && TypeUtil.equals(variant, other.variant);
	}

	@Override
	public String toString() {
		if (variant == null) {
			return type;
		} else {
			return type + "[" + variant + "]";
		}
	}
}
