package com.alrarix.tools.bbt.appdescriptor.impl;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Property</b></em>': one entry of a filter's
 * property map. Its key and value features have the same IDs as those of Local Text, so it
 * shares that map entry implementation.
 *
 * @generated NOT
 */
public class PropertyImpl extends LocalTextImpl {
	protected PropertyImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.PROPERTY;
	}

} //PropertyImpl
