package com.alrarix.tools.bbt.appdescriptor.impl;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Filter;
import com.alrarix.tools.bbt.appdescriptor.IconList;
import com.alrarix.tools.bbt.appdescriptor.InvokeTarget;
import com.alrarix.tools.bbt.appdescriptor.Localized;
import com.alrarix.tools.bbt.appdescriptor.SplashScreenList;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Invoke Target</b></em>': a target through which
 * other applications invoke this one, with its filters, icons and splash screens.
 *
 * @generated
 */
public class InvokeTargetImpl extends EObjectImpl implements InvokeTarget {
	protected String id;

	protected Localized name;

	protected String type;

	protected String entryPointId;

	protected String require;

	protected Filter filters;

	protected IconList iconList;

	protected SplashScreenList splashScreenList;

	protected InvokeTargetImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.INVOKE_TARGET;
	}

	public String getId() {
		return id;
	}

	public void setId(String newId) {
		String oldId = id;
		id = newId;
		notifySet(AppDescriptorPackage.INVOKE_TARGET__ID, oldId, id);
	}

	public Localized getName() {
		return name;
	}

	public void setName(Localized newName) {
		setContained(AppDescriptorPackage.INVOKE_TARGET__NAME, name, newName);
	}

	public String getType() {
		return type;
	}

	public void setType(String newType) {
		String oldType = type;
		type = newType;
		notifySet(AppDescriptorPackage.INVOKE_TARGET__TYPE, oldType, type);
	}

	public String getEntryPointId() {
		return entryPointId;
	}

	public void setEntryPointId(String newEntryPointId) {
		String oldEntryPointId = entryPointId;
		entryPointId = newEntryPointId;
		notifySet(AppDescriptorPackage.INVOKE_TARGET__ENTRY_POINT_ID, oldEntryPointId, entryPointId);
	}

	public String getRequire() {
		return require;
	}

	public void setRequire(String newRequire) {
		String oldRequire = require;
		require = newRequire;
		notifySet(AppDescriptorPackage.INVOKE_TARGET__REQUIRE, oldRequire, require);
	}

	public Filter getFilters() {
		return filters;
	}

	public void setFilters(Filter newFilters) {
		setContained(AppDescriptorPackage.INVOKE_TARGET__FILTERS, filters, newFilters);
	}

	public IconList getIconList() {
		return iconList;
	}

	public void setIconList(IconList newIconList) {
		setContained(AppDescriptorPackage.INVOKE_TARGET__ICON_LIST, iconList, newIconList);
	}

	public SplashScreenList getSplashScreenList() {
		return splashScreenList;
	}

	public void setSplashScreenList(SplashScreenList newSplashScreenList) {
		setContained(AppDescriptorPackage.INVOKE_TARGET__SPLASH_SCREEN_LIST, splashScreenList, newSplashScreenList);
	}

	private void notifySet(int featureID, Object oldValue, Object newValue) {
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, featureID, oldValue, newValue));
	}

	/**
	 * Replaces a single-valued containment: the old child is detached and the new one attached
	 * before the field changes, and all notifications go out together.
	 */
	private void setContained(int featureID, EObject oldValue, EObject newValue) {
		if (newValue != oldValue) {
			NotificationChain msgs = null;
			if (oldValue != null)
				msgs = ((InternalEObject)oldValue).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - featureID, null, msgs);
			if (newValue != null)
				msgs = ((InternalEObject)newValue).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - featureID, null, msgs);
			msgs = basicSetContained(featureID, newValue, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else notifySet(featureID, newValue, newValue);
	}

	private NotificationChain basicSetContained(int featureID, EObject newValue, NotificationChain msgs) {
		Object oldValue = eGet(featureID, false, true);
		switch (featureID) {
			case AppDescriptorPackage.INVOKE_TARGET__NAME: name = (Localized)newValue; break;
			case AppDescriptorPackage.INVOKE_TARGET__FILTERS: filters = (Filter)newValue; break;
			case AppDescriptorPackage.INVOKE_TARGET__ICON_LIST: iconList = (IconList)newValue; break;
			default: splashScreenList = (SplashScreenList)newValue; break;
		}
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, featureID, oldValue, newValue);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case AppDescriptorPackage.INVOKE_TARGET__NAME:
			case AppDescriptorPackage.INVOKE_TARGET__FILTERS:
			case AppDescriptorPackage.INVOKE_TARGET__ICON_LIST:
			case AppDescriptorPackage.INVOKE_TARGET__SPLASH_SCREEN_LIST:
				return basicSetContained(featureID, null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case AppDescriptorPackage.INVOKE_TARGET__ID:
				return getId();
			case AppDescriptorPackage.INVOKE_TARGET__NAME:
				return getName();
			case AppDescriptorPackage.INVOKE_TARGET__TYPE:
				return getType();
			case AppDescriptorPackage.INVOKE_TARGET__ENTRY_POINT_ID:
				return getEntryPointId();
			case AppDescriptorPackage.INVOKE_TARGET__REQUIRE:
				return getRequire();
			case AppDescriptorPackage.INVOKE_TARGET__FILTERS:
				return getFilters();
			case AppDescriptorPackage.INVOKE_TARGET__ICON_LIST:
				return getIconList();
			case AppDescriptorPackage.INVOKE_TARGET__SPLASH_SCREEN_LIST:
				return getSplashScreenList();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case AppDescriptorPackage.INVOKE_TARGET__ID:
				setId((String)newValue);
				return;
			case AppDescriptorPackage.INVOKE_TARGET__NAME:
				setName((Localized)newValue);
				return;
			case AppDescriptorPackage.INVOKE_TARGET__TYPE:
				setType((String)newValue);
				return;
			case AppDescriptorPackage.INVOKE_TARGET__ENTRY_POINT_ID:
				setEntryPointId((String)newValue);
				return;
			case AppDescriptorPackage.INVOKE_TARGET__REQUIRE:
				setRequire((String)newValue);
				return;
			case AppDescriptorPackage.INVOKE_TARGET__FILTERS:
				setFilters((Filter)newValue);
				return;
			case AppDescriptorPackage.INVOKE_TARGET__ICON_LIST:
				setIconList((IconList)newValue);
				return;
			case AppDescriptorPackage.INVOKE_TARGET__SPLASH_SCREEN_LIST:
				setSplashScreenList((SplashScreenList)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case AppDescriptorPackage.INVOKE_TARGET__ID:
			case AppDescriptorPackage.INVOKE_TARGET__NAME:
			case AppDescriptorPackage.INVOKE_TARGET__TYPE:
			case AppDescriptorPackage.INVOKE_TARGET__ENTRY_POINT_ID:
			case AppDescriptorPackage.INVOKE_TARGET__REQUIRE:
			case AppDescriptorPackage.INVOKE_TARGET__FILTERS:
			case AppDescriptorPackage.INVOKE_TARGET__ICON_LIST:
			case AppDescriptorPackage.INVOKE_TARGET__SPLASH_SCREEN_LIST:
				// every feature defaults to null
				eSet(featureID, null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case AppDescriptorPackage.INVOKE_TARGET__ID:
			case AppDescriptorPackage.INVOKE_TARGET__NAME:
			case AppDescriptorPackage.INVOKE_TARGET__TYPE:
			case AppDescriptorPackage.INVOKE_TARGET__ENTRY_POINT_ID:
			case AppDescriptorPackage.INVOKE_TARGET__REQUIRE:
			case AppDescriptorPackage.INVOKE_TARGET__FILTERS:
			case AppDescriptorPackage.INVOKE_TARGET__ICON_LIST:
			case AppDescriptorPackage.INVOKE_TARGET__SPLASH_SCREEN_LIST:
				return eGet(featureID, false, true) != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();
		return super.toString() + " (id: " + id + ", type: " + type + ", entryPointId: " + entryPointId //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ ", require: " + require + ')'; //$NON-NLS-1$
	}

} //InvokeTargetImpl
