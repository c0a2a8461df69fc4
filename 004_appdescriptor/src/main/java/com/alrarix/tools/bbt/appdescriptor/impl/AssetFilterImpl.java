package com.alrarix.tools.bbt.appdescriptor.impl;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.AssetFilter;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Asset Filter</b></em>': a file name pattern
 * of an asset, included or excluded by the subclass.
 *
 * @generated
 */
public abstract class AssetFilterImpl extends EObjectImpl implements AssetFilter {
	protected static final String NAME_EDEFAULT = null;

	protected String name = NAME_EDEFAULT;

	protected AssetFilterImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.ASSET_FILTER;
	}

	public String getName() {
		return name;
	}

	public void setName(String newName) {
		String oldName = name;
		name = newName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, AppDescriptorPackage.ASSET_FILTER__NAME, oldName, name));
	}

	/**
	 * Neither kind by default; IncludePatternImpl and ExcludePatternImpl each answer for their own.
	 */
	public boolean isInclusion() {
		return false;
	}

	public boolean isExclusion() {
		return false;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case AppDescriptorPackage.ASSET_FILTER__NAME:
				return getName();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case AppDescriptorPackage.ASSET_FILTER__NAME:
				setName((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case AppDescriptorPackage.ASSET_FILTER__NAME:
				setName(NAME_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case AppDescriptorPackage.ASSET_FILTER__NAME:
				return name != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();
		return super.toString() + " (name: " + name + ')'; //$NON-NLS-1$
	}

} //AssetFilterImpl
