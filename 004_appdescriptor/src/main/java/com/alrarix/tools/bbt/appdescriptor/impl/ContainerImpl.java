package com.alrarix.tools.bbt.appdescriptor.impl;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.EntryPoint;
import com.alrarix.tools.bbt.appdescriptor.InvokeTarget;
import com.alrarix.tools.bbt.appdescriptor.Localized;
import com.alrarix.tools.bbt.appdescriptor.PlatformArchKind;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Container</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.ContainerImpl#getAppDescription <em>App Description</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.ContainerImpl#getPlatformVersion <em>Platform Version</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.ContainerImpl#getPlatformArchitecture <em>Platform Architecture</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.ContainerImpl#getCategory <em>Category</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.ContainerImpl#getAssets <em>Assets</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.ContainerImpl#getInvokeTargets <em>Invoke Targets</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.ContainerImpl#getEntryPoints <em>Entry Points</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public abstract class ContainerImpl extends BaseContainerImpl implements Container {
	/**
	 * The cached value of the '{@link #getAppDescription() <em>App Description</em>}' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getAppDescription()
	 * @generated
	 * @ordered
	 */
	protected Localized appDescription;

	/**
	 * The default value of the '{@link #getPlatformVersion() <em>Platform Version</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getPlatformVersion()
	 * @generated
	 * @ordered
	 */
	protected static final String PLATFORM_VERSION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getPlatformVersion() <em>Platform Version</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getPlatformVersion()
	 * @generated
	 * @ordered
	 */
	protected String platformVersion = PLATFORM_VERSION_EDEFAULT;

	/**
	 * The default value of the '{@link #getPlatformArchitecture() <em>Platform Architecture</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getPlatformArchitecture()
	 * @generated NOT
	 * @ordered
	 */
	protected static final PlatformArchKind PLATFORM_ARCHITECTURE_EDEFAULT = PlatformArchKind.X86;

	/**
	 * The flag offset for the '{@link #getPlatformArchitecture() <em>Platform Architecture</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getPlatformArchitecture()
	 * @generated
	 * @ordered
	 */
	protected static final int PLATFORM_ARCHITECTURE_EFLAG_OFFSET = 8;

	/**
	 * The flags representing the default value of the '{@link #getPlatformArchitecture() <em>Platform Architecture</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getPlatformArchitecture()
	 * @generated
	 * @ordered
	 */
	protected static final int PLATFORM_ARCHITECTURE_EFLAG_DEFAULT = PLATFORM_ARCHITECTURE_EDEFAULT.ordinal() << PLATFORM_ARCHITECTURE_EFLAG_OFFSET;

	// begin bbt-generated
	/** Mapping from flag bits to enum values. */
	private static final PlatformArchKind[] PLATFORM_ARCHITECTURE_EFLAG_VALUES = PlatformArchKind.values();
	// end bbt-generated

	/**
	 * The flags representing the value of the '{@link #getPlatformArchitecture() <em>Platform Architecture</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getPlatformArchitecture()
	 * @generated
	 * @ordered
	 */
	protected static final int PLATFORM_ARCHITECTURE_EFLAG = 0x1 << PLATFORM_ARCHITECTURE_EFLAG_OFFSET;

	/** The flags representing whether the value of the '{@link #getPlatformArchitecture() <em>Platform Architecture</em>}' attribute has been set. */
	protected static final int PLATFORM_ARCHITECTURE_ESETFLAG = 0x1 << 9;

	/**
	 * The default value of the '{@link #getCategory() <em>Category</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getCategory()
	 * @generated
	 * @ordered
	 */
	protected static final String CATEGORY_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getCategory() <em>Category</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getCategory()
	 * @generated
	 * @ordered
	 */
	protected String category = CATEGORY_EDEFAULT;

	/**
	 * The cached value of the '{@link #getAssets() <em>Assets</em>}' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getAssets()
	 * @generated
	 * @ordered
	 */
	protected EList<Asset> assets;

	/**
	 * The cached value of the '{@link #getInvokeTargets() <em>Invoke Targets</em>}' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getInvokeTargets()
	 * @generated
	 * @ordered
	 */
	protected EList<InvokeTarget> invokeTargets;

	/**
	 * The cached value of the '{@link #getEntryPoints() <em>Entry Points</em>}' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getEntryPoints()
	 * @generated
	 * @ordered
	 */
	protected EList<EntryPoint> entryPoints;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected ContainerImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.CONTAINER;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public Localized getAppDescription() {
		return appDescription;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public NotificationChain basicSetAppDescription(Localized newAppDescription, NotificationChain msgs) {
		Localized oldAppDescription = appDescription;
		appDescription = newAppDescription;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 11, oldAppDescription, newAppDescription);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setAppDescription(Localized newAppDescription) {
		if (newAppDescription != appDescription) {
			NotificationChain msgs = null;
			if (appDescription != null)
				msgs = ((InternalEObject)appDescription).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 11, null, msgs);
			if (newAppDescription != null)
				msgs = ((InternalEObject)newAppDescription).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 11, null, msgs);
			msgs = basicSetAppDescription(newAppDescription, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 11, newAppDescription, newAppDescription));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getPlatformVersion() {
		return platformVersion;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setPlatformVersion(String newPlatformVersion) {
		String oldPlatformVersion = platformVersion;
		platformVersion = newPlatformVersion;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 12, oldPlatformVersion, platformVersion));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public PlatformArchKind getPlatformArchitecture() {
		return PLATFORM_ARCHITECTURE_EFLAG_VALUES[(eFlags & PLATFORM_ARCHITECTURE_EFLAG) >>> PLATFORM_ARCHITECTURE_EFLAG_OFFSET];
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setPlatformArchitecture(PlatformArchKind newPlatformArchitecture) {
		PlatformArchKind oldPlatformArchitecture = PLATFORM_ARCHITECTURE_EFLAG_VALUES[(eFlags & PLATFORM_ARCHITECTURE_EFLAG) >>> PLATFORM_ARCHITECTURE_EFLAG_OFFSET];
		if (newPlatformArchitecture == null) {
			newPlatformArchitecture = PLATFORM_ARCHITECTURE_EDEFAULT;
		}
		eFlags = (eFlags & ~PLATFORM_ARCHITECTURE_EFLAG) | (newPlatformArchitecture.ordinal() << PLATFORM_ARCHITECTURE_EFLAG_OFFSET);
		boolean oldPlatformArchitectureESet = (eFlags & PLATFORM_ARCHITECTURE_ESETFLAG) != 0;
		eFlags |= PLATFORM_ARCHITECTURE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 13, oldPlatformArchitecture, newPlatformArchitecture, !oldPlatformArchitectureESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetPlatformArchitecture() {
		PlatformArchKind oldPlatformArchitecture = PLATFORM_ARCHITECTURE_EFLAG_VALUES[(eFlags & PLATFORM_ARCHITECTURE_EFLAG) >>> PLATFORM_ARCHITECTURE_EFLAG_OFFSET];
		boolean oldPlatformArchitectureESet = (eFlags & PLATFORM_ARCHITECTURE_ESETFLAG) != 0;
		eFlags =  (eFlags & ~PLATFORM_ARCHITECTURE_EFLAG) | PLATFORM_ARCHITECTURE_EFLAG_DEFAULT;
		eFlags &= ~PLATFORM_ARCHITECTURE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 13, oldPlatformArchitecture, PLATFORM_ARCHITECTURE_EDEFAULT, oldPlatformArchitectureESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isSetPlatformArchitecture() {
		return (eFlags & PLATFORM_ARCHITECTURE_ESETFLAG) != 0;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setCategory(String newCategory) {
		String oldCategory = category;
		category = newCategory;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 14, oldCategory, category));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EList<Asset> getAssets() {
		if (assets == null) {
			assets = new EObjectContainmentWithInverseEList<Asset>(Asset.class, this, 15, 4);
		}
		return assets;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EList<InvokeTarget> getInvokeTargets() {
		if (invokeTargets == null) {
			invokeTargets = new EObjectContainmentEList<InvokeTarget>(InvokeTarget.class, this, 16);
		}
		return invokeTargets;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EList<EntryPoint> getEntryPoints() {
		if (entryPoints == null) {
			entryPoints = new EObjectContainmentEList<EntryPoint>(EntryPoint.class, this, 17);
		}
		return entryPoints;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 15:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getAssets()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 11:
				return basicSetAppDescription(null, msgs);
			case 15:
				return ((InternalEList<?>)getAssets()).basicRemove(otherEnd, msgs);
			case 16:
				return ((InternalEList<?>)getInvokeTargets()).basicRemove(otherEnd, msgs);
			case 17:
				return ((InternalEList<?>)getEntryPoints()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 11:
				return getAppDescription();
			case 12:
				return getPlatformVersion();
			case 13:
				return getPlatformArchitecture();
			case 14:
				return getCategory();
			case 15:
				return getAssets();
			case 16:
				return getInvokeTargets();
			case 17:
				return getEntryPoints();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 11:
				setAppDescription((Localized)newValue);
				return;
			case 12:
				setPlatformVersion((String)newValue);
				return;
			case 13:
				setPlatformArchitecture((PlatformArchKind)newValue);
				return;
			case 14:
				setCategory((String)newValue);
				return;
			case 15:
				getAssets().clear();
				getAssets().addAll((Collection<? extends Asset>)newValue);
				return;
			case 16:
				getInvokeTargets().clear();
				getInvokeTargets().addAll((Collection<? extends InvokeTarget>)newValue);
				return;
			case 17:
				getEntryPoints().clear();
				getEntryPoints().addAll((Collection<? extends EntryPoint>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 11:
				setAppDescription((Localized)null);
				return;
			case 12:
				setPlatformVersion(PLATFORM_VERSION_EDEFAULT);
				return;
			case 13:
				unsetPlatformArchitecture();
				return;
			case 14:
				setCategory(CATEGORY_EDEFAULT);
				return;
			case 15:
				getAssets().clear();
				return;
			case 16:
				getInvokeTargets().clear();
				return;
			case 17:
				getEntryPoints().clear();
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 11:
				return appDescription != null;
			case 12:
				return PLATFORM_VERSION_EDEFAULT == null ? platformVersion != null : !PLATFORM_VERSION_EDEFAULT.equals(platformVersion);
			case 13:
				return isSetPlatformArchitecture();
			case 14:
				return CATEGORY_EDEFAULT == null ? category != null : !CATEGORY_EDEFAULT.equals(category);
			case 15:
				return assets != null && !assets.isEmpty();
			case 16:
				return invokeTargets != null && !invokeTargets.isEmpty();
			case 17:
				return entryPoints != null && !entryPoints.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (platformVersion: "); //$NON-NLS-1$
		result.append(platformVersion);
		result.append(", platformArchitecture: "); //$NON-NLS-1$
		if ((eFlags & PLATFORM_ARCHITECTURE_ESETFLAG) != 0) result.append(PLATFORM_ARCHITECTURE_EFLAG_VALUES[(eFlags & PLATFORM_ARCHITECTURE_EFLAG) >>> PLATFORM_ARCHITECTURE_EFLAG_OFFSET]); else result.append("<unset>"); //$NON-NLS-1$
		result.append(", category: "); //$NON-NLS-1$
		result.append(category);
		result.append(')');
		return result.toString();
	}

} //ContainerImpl
