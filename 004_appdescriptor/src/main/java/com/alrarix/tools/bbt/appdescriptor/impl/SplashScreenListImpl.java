package com.alrarix.tools.bbt.appdescriptor.impl;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.SplashScreenList;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Splash Screen List</b></em>'.
 *
 * @generated
 */
public class SplashScreenListImpl extends ImageListImpl implements SplashScreenList {
	protected SplashScreenListImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.SPLASH_SCREEN_LIST;
	}

} //SplashScreenListImpl
