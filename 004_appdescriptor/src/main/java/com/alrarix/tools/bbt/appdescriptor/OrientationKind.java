package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.common.util.Enumerator;

/**
 * A representation of the literals of the enumeration '<em><b>Orientation Kind</b></em>'.
 * @generated
 */
public enum OrientationKind implements Enumerator {
	DEFAULT(0, "default", "default"),
	LANDSCAPE(1, "landscape", "landscape"),
	PORTRAIT(2, "portrait", "portrait");

	private final int value;

	private final String name;

	private final String literal;

	private OrientationKind(int value, String name, String literal) {
		this.value = value;
		this.name = name;
		this.literal = literal;
	}

	/**
	 * Returns the '<em><b>Orientation Kind</b></em>' literal with the specified literal value, or
	 * <code>null</code> if there is none.
	 */
	public static OrientationKind get(String literal) {
		for (OrientationKind result : values()) {
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public String getLiteral() {
		return literal;
	}

	@Override
	public String toString() {
		return literal;
	}
}
