package com.alrarix.tools.ide.target.core;

import org.eclipse.core.runtime.CoreException;

/**
 * A kind of target connection, registered on the connectionTypes extension point. A type may
 * extend another one (its parent): it then matches the parent's id too.
 */
public interface ITargetConnectionType {

	/**
	 * This is the key in the registry's type map. A later type with the same id replaces an
	 * earlier one.
	 */
	String getId();

	/** @return whether this type is the one with the given id or extends it */
	boolean matchesType(String id);

	/** @return the type's delegate, created on the first call */
	ITargetConnectionDelegate getDelegate() throws CoreException;
}
