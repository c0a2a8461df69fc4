package com.alrarix.tools.bbt.appdescriptor.impl;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Configuration;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * An implementation of the model object '<em><b>Configuration</b></em>': a named build
 * configuration of the application, held in its descriptor's configurations list (the
 * <code>app</code> reference is the container end of that list).
 *
 * @generated
 */
public class ConfigurationImpl extends ContainerImpl implements Configuration {
	protected static final String NAME_EDEFAULT = null;

	protected String name = NAME_EDEFAULT;

	protected static final String DESCRIPTION_EDEFAULT = null;

	protected String description = DESCRIPTION_EDEFAULT;

	protected ConfigurationImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.CONFIGURATION;
	}

	public AppDescriptor getApp() {
		if (eContainerFeatureID() != AppDescriptorPackage.CONFIGURATION__APP) return null;
		return (AppDescriptor)eContainer();
	}

	public NotificationChain basicSetApp(AppDescriptor newApp, NotificationChain msgs) {
		return eBasicSetContainer((InternalEObject)newApp, AppDescriptorPackage.CONFIGURATION__APP, msgs);
	}

	public void setApp(AppDescriptor newApp) {
		if (newApp != eInternalContainer() || (eContainerFeatureID() != AppDescriptorPackage.CONFIGURATION__APP && newApp != null)) {
			if (EcoreUtil.isAncestor(this, newApp))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString()); //$NON-NLS-1$
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newApp != null)
				msgs = ((InternalEObject)newApp).eInverseAdd(this, AppDescriptorPackage.APP_DESCRIPTOR__CONFIGURATIONS, AppDescriptor.class, msgs);
			msgs = basicSetApp(newApp, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, AppDescriptorPackage.CONFIGURATION__APP, newApp, newApp));
	}

	public String getName() {
		return name;
	}

	public void setName(String newName) {
		String oldName = name;
		name = newName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, AppDescriptorPackage.CONFIGURATION__NAME, oldName, name));
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String newDescription) {
		String oldDescription = description;
		description = newDescription;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, AppDescriptorPackage.CONFIGURATION__DESCRIPTION, oldDescription, description));
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case AppDescriptorPackage.CONFIGURATION__APP:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetApp((AppDescriptor)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case AppDescriptorPackage.CONFIGURATION__APP:
				return basicSetApp(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case AppDescriptorPackage.CONFIGURATION__APP:
				return eInternalContainer().eInverseRemove(this, AppDescriptorPackage.APP_DESCRIPTOR__CONFIGURATIONS, AppDescriptor.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case AppDescriptorPackage.CONFIGURATION__APP:
				return getApp();
			case AppDescriptorPackage.CONFIGURATION__NAME:
				return getName();
			case AppDescriptorPackage.CONFIGURATION__DESCRIPTION:
				return getDescription();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case AppDescriptorPackage.CONFIGURATION__APP:
				setApp((AppDescriptor)newValue);
				return;
			case AppDescriptorPackage.CONFIGURATION__NAME:
				setName((String)newValue);
				return;
			case AppDescriptorPackage.CONFIGURATION__DESCRIPTION:
				setDescription((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case AppDescriptorPackage.CONFIGURATION__APP:
				setApp((AppDescriptor)null);
				return;
			case AppDescriptorPackage.CONFIGURATION__NAME:
				setName(NAME_EDEFAULT);
				return;
			case AppDescriptorPackage.CONFIGURATION__DESCRIPTION:
				setDescription(DESCRIPTION_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case AppDescriptorPackage.CONFIGURATION__APP:
				return getApp() != null;
			case AppDescriptorPackage.CONFIGURATION__NAME:
				return name != null;
			case AppDescriptorPackage.CONFIGURATION__DESCRIPTION:
				return description != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();
		return super.toString() + " (name: " + name + ", description: " + description + ')'; //$NON-NLS-1$ //$NON-NLS-2$
	}

} //ConfigurationImpl
