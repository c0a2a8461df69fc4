package com.alrarix.tools.bbt.appdescriptor.impl;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.IncludePattern;

import org.eclipse.emf.ecore.EClass;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Include Pattern</b></em>'.
 * <!-- end-user-doc -->
 *
 * @generated
 */
public class IncludePatternImpl extends AssetFilterImpl implements IncludePattern {
	protected IncludePatternImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.INCLUDE_PATTERN;
	}

	public boolean isInclusion() {
		return true;
	}

} //IncludePatternImpl
