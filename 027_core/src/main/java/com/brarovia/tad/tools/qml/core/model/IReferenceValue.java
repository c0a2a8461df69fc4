/*
 * A value that points to a component by instance id, and getReference exposes the resolved
 * IReference with its allowed component types.
 */
package com.brarovia.tad.tools.qml.core.model;

import java.util.List;

public interface IReferenceValue  extends IValue {

	/**
	 * @see IReference#getAllowedComponentInfoList()
	 * @see #getInstanceID()
	 */
	List<? extends IComponentInfo> getAllowedComponentInfoList();

	@Override
	IFlag getDirectFlag();

	/**
	 * @see IReference#getReferenceID()
	 */
	String getInstanceID();

	IReference getReference();

}
