package com.brarovia.tad.tools.qml.core.model;

import java.util.List;

/**
 * Structural description of an enum type and the values it offers.
 */
public interface IEnumInfo extends IAtomInfo {

	String getQMLName();

	/** a uid */
	String getEnumID();

	/**
	 * @return CPP class name or <code>null</code>
	 */
	String getCPPClassName();

	/**
	 * The values declared by this enum, each with its QML name.
	 */
	List<? extends IEnumValueInfo> getEnumValueInfoList();

	/**
	 * @return An IEnumValueInfo object or <code>null</code> if not found
	 */
	IEnumValueInfo getEnumValueFor(String qmlName);

}
