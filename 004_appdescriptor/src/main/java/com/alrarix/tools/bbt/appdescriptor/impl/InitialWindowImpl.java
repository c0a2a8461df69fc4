package com.alrarix.tools.bbt.appdescriptor.impl;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.InitialWindow;
import com.alrarix.tools.bbt.appdescriptor.OrientationKind;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Initial Window</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.InitialWindowImpl#getOrientation <em>Orientation</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.InitialWindowImpl#isAutoOrients <em>Auto Orients</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.InitialWindowImpl#getSystemChrome <em>System Chrome</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.InitialWindowImpl#isTransparent <em>Transparent</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class InitialWindowImpl extends EObjectImpl implements InitialWindow {
	/**
	 * The default value of the '{@link #getOrientation() <em>Orientation</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getOrientation()
	 * @generated
	 * @ordered
	 */
	protected static final OrientationKind ORIENTATION_EDEFAULT = OrientationKind.DEFAULT;

	/**
	 * The offset of the flags representing the value of the '{@link #getOrientation() <em>Orientation</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @ordered
	 */
	protected static final int ORIENTATION_EFLAG_OFFSET = 8;

	/**
	 * The flags representing the default value of the '{@link #getOrientation() <em>Orientation</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @ordered
	 */
	protected static final int ORIENTATION_EFLAG_DEFAULT = ORIENTATION_EDEFAULT.ordinal() << ORIENTATION_EFLAG_OFFSET;

	/**
	 * The array of enumeration values for '{@link OrientationKind orientation kind}'
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @ordered
	 */
	private static final OrientationKind[] ORIENTATION_EFLAG_VALUES = OrientationKind.values();

	/**
	 * The flags representing the value of the '{@link #getOrientation() <em>Orientation</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @ordered
	 */
	protected static final int ORIENTATION_EFLAG = 3 << ORIENTATION_EFLAG_OFFSET;

	/**
	 * The flag representing whether the orientation attribute has been set.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @ordered
	 */
	protected static final int ORIENTATION_ESETFLAG = 1 << 10;

	/**
	 * The default value of the '{@link #isAutoOrients() <em>Auto Orients</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isAutoOrients()
	 * @generated
	 * @ordered
	 */
	protected static final boolean AUTO_ORIENTS_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isAutoOrients() <em>Auto Orients</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isAutoOrients()
	 * @ordered
	 */
	protected static final int AUTO_ORIENTS_EFLAG = 1 << 11;

	/**
	 * The flag representing whether the auto Orients attribute has been set.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @ordered
	 */
	protected static final int AUTO_ORIENTS_ESETFLAG = 1 << 12;

	/**
	 * The default value of the '{@link #getSystemChrome() <em>System Chrome</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getSystemChrome()
	 * @generated
	 * @ordered
	 */
	protected static final String SYSTEM_CHROME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getSystemChrome() <em>System Chrome</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getSystemChrome()
	 * @generated
	 * @ordered
	 */
	protected String systemChrome = SYSTEM_CHROME_EDEFAULT;

	/**
	 * The default value of the '{@link #isTransparent() <em>Transparent</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isTransparent()
	 * @generated
	 * @ordered
	 */
	protected static final boolean TRANSPARENT_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isTransparent() <em>Transparent</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isTransparent()
	 * @ordered
	 */
	protected static final int TRANSPARENT_EFLAG = 1 << 13;

	/**
	 * The flag representing whether the transparent attribute has been set.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @ordered
	 */
	protected static final int TRANSPARENT_ESETFLAG = 1 << 14;

	protected InitialWindowImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.INITIAL_WINDOW;
	}

	public OrientationKind getOrientation() {
		return ORIENTATION_EFLAG_VALUES[(eFlags & ORIENTATION_EFLAG) >>> ORIENTATION_EFLAG_OFFSET];
	}

	public void setOrientation(OrientationKind newOrientation) {
		OrientationKind oldOrientation = ORIENTATION_EFLAG_VALUES[(eFlags & ORIENTATION_EFLAG) >>> ORIENTATION_EFLAG_OFFSET];
		if (newOrientation == null) newOrientation = ORIENTATION_EDEFAULT;
		eFlags = (eFlags & ~ORIENTATION_EFLAG) | (newOrientation.ordinal() << ORIENTATION_EFLAG_OFFSET);
		boolean oldOrientationESet = (eFlags & ORIENTATION_ESETFLAG) != 0;
		eFlags |= ORIENTATION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, AppDescriptorPackage.INITIAL_WINDOW__ORIENTATION, oldOrientation, newOrientation, !oldOrientationESet));
	}

	public void unsetOrientation() {
		OrientationKind oldOrientation = ORIENTATION_EFLAG_VALUES[(eFlags & ORIENTATION_EFLAG) >>> ORIENTATION_EFLAG_OFFSET];
		boolean oldOrientationESet = (eFlags & ORIENTATION_ESETFLAG) != 0;
		eFlags = (eFlags & ~ORIENTATION_EFLAG) | ORIENTATION_EFLAG_DEFAULT;
		eFlags &= ~ORIENTATION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, AppDescriptorPackage.INITIAL_WINDOW__ORIENTATION, oldOrientation, ORIENTATION_EDEFAULT, oldOrientationESet));
	}

	public boolean isSetOrientation() {
		return (eFlags & ORIENTATION_ESETFLAG) != 0;
	}

	public boolean isAutoOrients() {
		return (eFlags & AUTO_ORIENTS_EFLAG) != 0;
	}

	public void setAutoOrients(boolean newAutoOrients) {
		boolean oldAutoOrients = (eFlags & AUTO_ORIENTS_EFLAG) != 0;
		if (newAutoOrients) eFlags |= AUTO_ORIENTS_EFLAG;
		else eFlags &= ~AUTO_ORIENTS_EFLAG;
		boolean oldAutoOrientsESet = (eFlags & AUTO_ORIENTS_ESETFLAG) != 0;
		eFlags |= AUTO_ORIENTS_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, AppDescriptorPackage.INITIAL_WINDOW__AUTO_ORIENTS, oldAutoOrients, newAutoOrients, !oldAutoOrientsESet));
	}

	public void unsetAutoOrients() {
		boolean oldAutoOrients = (eFlags & AUTO_ORIENTS_EFLAG) != 0;
		boolean oldAutoOrientsESet = (eFlags & AUTO_ORIENTS_ESETFLAG) != 0;
		eFlags &= ~AUTO_ORIENTS_EFLAG;
		eFlags &= ~AUTO_ORIENTS_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, AppDescriptorPackage.INITIAL_WINDOW__AUTO_ORIENTS, oldAutoOrients, AUTO_ORIENTS_EDEFAULT, oldAutoOrientsESet));
	}

	public boolean isSetAutoOrients() {
		return (eFlags & AUTO_ORIENTS_ESETFLAG) != 0;
	}

	public String getSystemChrome() {
		return systemChrome;
	}

	public void setSystemChrome(String newSystemChrome) {
		String oldSystemChrome = systemChrome;
		systemChrome = newSystemChrome;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, AppDescriptorPackage.INITIAL_WINDOW__SYSTEM_CHROME, oldSystemChrome, systemChrome));
	}

	public boolean isTransparent() {
		return (eFlags & TRANSPARENT_EFLAG) != 0;
	}

	public void setTransparent(boolean newTransparent) {
		boolean oldTransparent = (eFlags & TRANSPARENT_EFLAG) != 0;
		if (newTransparent) eFlags |= TRANSPARENT_EFLAG;
		else eFlags &= ~TRANSPARENT_EFLAG;
		boolean oldTransparentESet = (eFlags & TRANSPARENT_ESETFLAG) != 0;
		eFlags |= TRANSPARENT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, AppDescriptorPackage.INITIAL_WINDOW__TRANSPARENT, oldTransparent, newTransparent, !oldTransparentESet));
	}

	public void unsetTransparent() {
		boolean oldTransparent = (eFlags & TRANSPARENT_EFLAG) != 0;
		boolean oldTransparentESet = (eFlags & TRANSPARENT_ESETFLAG) != 0;
		eFlags &= ~TRANSPARENT_EFLAG;
		eFlags &= ~TRANSPARENT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, AppDescriptorPackage.INITIAL_WINDOW__TRANSPARENT, oldTransparent, TRANSPARENT_EDEFAULT, oldTransparentESet));
	}

	public boolean isSetTransparent() {
		return (eFlags & TRANSPARENT_ESETFLAG) != 0;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case AppDescriptorPackage.INITIAL_WINDOW__ORIENTATION:
				return getOrientation();
			case AppDescriptorPackage.INITIAL_WINDOW__AUTO_ORIENTS:
				return isAutoOrients();
			case AppDescriptorPackage.INITIAL_WINDOW__SYSTEM_CHROME:
				return getSystemChrome();
			case AppDescriptorPackage.INITIAL_WINDOW__TRANSPARENT:
				return isTransparent();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case AppDescriptorPackage.INITIAL_WINDOW__ORIENTATION:
				setOrientation((OrientationKind)newValue);
				return;
			case AppDescriptorPackage.INITIAL_WINDOW__AUTO_ORIENTS:
				setAutoOrients((Boolean)newValue);
				return;
			case AppDescriptorPackage.INITIAL_WINDOW__SYSTEM_CHROME:
				setSystemChrome((String)newValue);
				return;
			case AppDescriptorPackage.INITIAL_WINDOW__TRANSPARENT:
				setTransparent((Boolean)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case AppDescriptorPackage.INITIAL_WINDOW__ORIENTATION:
				unsetOrientation();
				return;
			case AppDescriptorPackage.INITIAL_WINDOW__AUTO_ORIENTS:
				unsetAutoOrients();
				return;
			case AppDescriptorPackage.INITIAL_WINDOW__SYSTEM_CHROME:
				setSystemChrome(SYSTEM_CHROME_EDEFAULT);
				return;
			case AppDescriptorPackage.INITIAL_WINDOW__TRANSPARENT:
				unsetTransparent();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case AppDescriptorPackage.INITIAL_WINDOW__ORIENTATION:
				return isSetOrientation();
			case AppDescriptorPackage.INITIAL_WINDOW__AUTO_ORIENTS:
				return isSetAutoOrients();
			case AppDescriptorPackage.INITIAL_WINDOW__SYSTEM_CHROME:
				return SYSTEM_CHROME_EDEFAULT == null ? systemChrome != null : !SYSTEM_CHROME_EDEFAULT.equals(systemChrome);
			case AppDescriptorPackage.INITIAL_WINDOW__TRANSPARENT:
				return isSetTransparent();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (orientation: ");
		if ((eFlags & ORIENTATION_ESETFLAG) != 0) result.append(ORIENTATION_EFLAG_VALUES[(eFlags & ORIENTATION_EFLAG) >>> ORIENTATION_EFLAG_OFFSET]); else result.append("<unset>");
		result.append(", autoOrients: ");
		if ((eFlags & AUTO_ORIENTS_ESETFLAG) != 0) result.append((eFlags & AUTO_ORIENTS_EFLAG) != 0); else result.append("<unset>");
		result.append(", systemChrome: ");
		result.append(systemChrome);
		result.append(", transparent: ");
		if ((eFlags & TRANSPARENT_ESETFLAG) != 0) result.append((eFlags & TRANSPARENT_EFLAG) != 0); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

} //InitialWindowImpl
