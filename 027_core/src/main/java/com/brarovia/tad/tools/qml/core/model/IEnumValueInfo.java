/*
 * Describes one enum entry by its QML name and value string.
 */
package com.brarovia.tad.tools.qml.core.model;

public interface IEnumValueInfo extends IAtomInfo {

	String getQMLName();

	String getEnumValue();

}
