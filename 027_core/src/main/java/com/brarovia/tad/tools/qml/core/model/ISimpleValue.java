/*
 * A plain value tagged with a SimpleValueKind and held as an untyped Object.
 */
package com.brarovia.tad.tools.qml.core.model;

public interface ISimpleValue extends IValue {

	SimpleValueKind getSimpleValueKind();

	@Override
	IFlag getDirectFlag();

	Object getValue();
}
