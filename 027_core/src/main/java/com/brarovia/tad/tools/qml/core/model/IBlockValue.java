/*
 * Value kind that adds only an overriding getDirectFlag declaration.
 */
package com.brarovia.tad.tools.qml.core.model;

public interface IBlockValue extends IValue {

	@Override
	public IFlag getDirectFlag();

}
