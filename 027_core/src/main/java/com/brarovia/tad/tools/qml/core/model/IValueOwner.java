package com.brarovia.tad.tools.qml.core.model;

/**
 * Marker for a value's owner, either an IProperty or an ISignal.
 */
public interface IValueOwner extends IAtom {
	
	
	// clients know whether the use the interface IProperty
	// or the interface ISignal to cast down
	
}
