package com.alrarix.bbt.bar.validation;

import java.util.Collection;

public interface IAttributeValidator {

	/**
	 * Checks attribute content and throws exceptions or returns false
	 * if it is not possible to continue creating BAR file
	 * @param att attribute name
	 * @param value attribute value
	 * @return true if pack process can continue, false is not.
	 * @throws IllegalArgumentException thrown also if pack process cannot continue
	 */
	boolean validate(String att, String value) throws IllegalArgumentException;

	/**
	 * May return null when no warnings were recorded.
	 */
	Collection<IllegalArgumentException> getWarnings();

}
