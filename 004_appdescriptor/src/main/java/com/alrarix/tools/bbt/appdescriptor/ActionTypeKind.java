package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.common.util.Enumerator;

/**
 * A representation of the literals of the enumeration '<em><b>Action Type Kind</b></em>'.
 * @generated
 */
public enum ActionTypeKind implements Enumerator {
	USER(0, "user", "user"),
	SYSTEM(1, "system", "system");

	private final int value;

	private final String name;

	private final String literal;

	private ActionTypeKind(int value, String name, String literal) {
		this.value = value;
		this.name = name;
		this.literal = literal;
	}

	/**
	 * Returns the '<em><b>Action Type Kind</b></em>' literal with the specified literal value, or
	 * <code>null</code> if there is none.
	 */
	public static ActionTypeKind get(String literal) {
		for (ActionTypeKind result : values()) {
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
