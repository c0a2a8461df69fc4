package com.alrarix.tools.bbt.appdescriptor.impl;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Localized;

import java.util.Locale;
import java.util.Map;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Localized</b></em>': a text with a default
 * value and translations keyed by locale.
 *
 * @generated
 */
public class LocalizedImpl extends EObjectImpl implements Localized {
	protected static final String DEFAULT_VALUE_EDEFAULT = null;

	protected String defaultValue = DEFAULT_VALUE_EDEFAULT;

	protected EMap<String, String> values;

	protected LocalizedImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.LOCALIZED;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String newDefaultValue) {
		String oldDefaultValue = defaultValue;
		defaultValue = newDefaultValue;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, AppDescriptorPackage.LOCALIZED__DEFAULT_VALUE, oldDefaultValue, defaultValue));
	}

	public EMap<String, String> getValues() {
		if (values == null) {
			values = new EcoreEMap<String,String>(AppDescriptorPackage.Literals.LOCAL_TEXT, LocalTextImpl.class, this, AppDescriptorPackage.LOCALIZED__VALUES);
		}
		return values;
	}

	/**
	 * The derived value is the translation for the default locale of this Java runtime, if there
	 * is one.
	 *
	 * @generated NOT
	 */
	public Map.Entry<String, String> getValue() {
		int index = getValues().indexOfKey(Locale.getDefault().toString());
		return (index < 0) ? null : getValues().get(index);
	}

	/**
	 * Puts the entry's text under its locale, replacing any earlier translation for that locale.
	 *
	 * @generated NOT
	 */
	public void setValue(Map.Entry<String, String> entry) {
		if (entry != null) {
			getValues().put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case AppDescriptorPackage.LOCALIZED__VALUES:
				return ((InternalEList<?>)getValues()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case AppDescriptorPackage.LOCALIZED__DEFAULT_VALUE:
				return getDefaultValue();
			case AppDescriptorPackage.LOCALIZED__VALUES:
				if (coreType) return getValues();
				else return getValues().map();
			case AppDescriptorPackage.LOCALIZED__VALUE:
				return getValue();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case AppDescriptorPackage.LOCALIZED__DEFAULT_VALUE:
				setDefaultValue((String)newValue);
				return;
			case AppDescriptorPackage.LOCALIZED__VALUES:
				((EStructuralFeature.Setting)getValues()).set(newValue);
				return;
			case AppDescriptorPackage.LOCALIZED__VALUE:
				setValue((Map.Entry<String, String>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case AppDescriptorPackage.LOCALIZED__DEFAULT_VALUE:
				setDefaultValue(DEFAULT_VALUE_EDEFAULT);
				return;
			case AppDescriptorPackage.LOCALIZED__VALUES:
				getValues().clear();
				return;
			case AppDescriptorPackage.LOCALIZED__VALUE:
				setValue((Map.Entry<String, String>)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case AppDescriptorPackage.LOCALIZED__DEFAULT_VALUE:
				return defaultValue != null;
			case AppDescriptorPackage.LOCALIZED__VALUES:
				return values != null && !values.isEmpty();
			case AppDescriptorPackage.LOCALIZED__VALUE:
				return getValue() != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();
		return super.toString() + " (defaultValue: " + defaultValue + ')'; //$NON-NLS-1$
	}

} //LocalizedImpl
