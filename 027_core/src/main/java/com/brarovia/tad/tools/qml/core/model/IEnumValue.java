/*
 * A value holding one enum entry together with its enum description.
 */
package com.brarovia.tad.tools.qml.core.model;

public interface IEnumValue extends IValue {

	IEnumInfo getEnumInfo();

	@Override
	IFlag getDirectFlag();

	IEnumValueInfo getEnumValue();
}
