/*
 * Opaque flag type without members, returned by models, components, properties and values.
 */
package com.brarovia.tad.tools.qml.core.model;

public interface IFlag {

}
