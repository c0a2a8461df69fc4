/*
 * Base of all binding values. Each value reports its Kind, its direct flag and the owning property
 * or signal.
 */
package com.brarovia.tad.tools.qml.core.model;

/**
 * Represents structural information for a binding.
 *
 */
public interface IValue extends IAtom {

	/**
	 * Each kind records where it may appear: BLOCK is the only kind allowed as a signal value, and
	 * ARRAY and BLOCK are the only kinds not allowed as array items.
	 */
	enum Kind {
		ARRAY(false,false),
		SIMPLE(false,true),
		COMPONENT(false,true),
		ENUM(false,true),
		REFERENCE(false,true),
		BLOCK(true,false);

		private final boolean allowedAsSignalValue;
		private final boolean allowedAsArrayItemValue;
		Kind(boolean allowedAsSignalValue, boolean allowedAsArrayItemValue) {
			this.allowedAsSignalValue=allowedAsSignalValue;
			this.allowedAsArrayItemValue=allowedAsArrayItemValue;
		}
		public boolean isAllowedAsSignalValue() {
			return allowedAsSignalValue;
		}
		public boolean isAllowedAsArrayItemValue() {
			return allowedAsArrayItemValue;
		}
	}

	Kind getKind();

	IFlag getDirectFlag();

	/**
	 * @return {@link IValueOwner} instance
	 */
	IValueOwner getOwner();


}
