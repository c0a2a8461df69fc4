package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.common.util.Enumerator;

/**
 * A representation of the literals of the enumeration '<em><b>Platform Arch Kind</b></em>'.
 * @generated
 */
public enum PlatformArchKind implements Enumerator {
	X86(0, "x86", "x86"),
	ARMLEV7(1, "armle-v7", "armle-v7");

	private final int value;

	private final String name;

	private final String literal;

	private PlatformArchKind(int value, String name, String literal) {
		this.value = value;
		this.name = name;
		this.literal = literal;
	}

	/**
	 * Returns the '<em><b>Platform Arch Kind</b></em>' literal with the specified literal value, or
	 * <code>null</code> if there is none.
	 */
	public static PlatformArchKind get(String literal) {
		for (PlatformArchKind result : values()) {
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
