package com.brarovia.tad.tools.qml.core.model;

/**
 * Description of an invokable slot.
 */
public interface ISlotInfo extends IInvokableInfo {

	/**
	 * The qml name of the slot, may differ from {@link IInvokableInfo#getID()}
	 */
	@Override
	String getQMLName();

}
