/*
 * Marker interface with no methods, extended by IModel and IComponentValue.
 */
package com.brarovia.tad.tools.qml.core.model;

public interface IComponentOwner extends IAtom {

}
