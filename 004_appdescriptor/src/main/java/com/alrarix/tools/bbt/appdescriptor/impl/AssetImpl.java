package com.alrarix.tools.bbt.appdescriptor.impl;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.ExcludePattern;
import com.alrarix.tools.bbt.appdescriptor.IncludePattern;
import com.alrarix.tools.bbt.appdescriptor.internal.AppDescriptorModelPlugin;

import java.io.File;
import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.BasicFeatureMap;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Asset</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AssetImpl#getSourcePath <em>Source Path</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AssetImpl#getTargetPath <em>Target Path</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AssetImpl#isEntry <em>Entry</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AssetImpl#getType <em>Type</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AssetImpl#getContainer <em>Container</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AssetImpl#getEffectiveTargetPath <em>Effective Target Path</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AssetImpl#isDefaultExcludes <em>Default Excludes</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AssetImpl#getFilters <em>Filters</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AssetImpl#getEntryPointId <em>Entry Point Id</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AssetImpl#isPublic <em>Public</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AssetImpl#getIncludes <em>Includes</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AssetImpl#getExcludes <em>Excludes</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class AssetImpl extends EObjectImpl implements Asset {
	/**
	 * The default value of the '{@link #getSourcePath() <em>Source Path</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getSourcePath()
	 * @generated
	 * @ordered
	 */
	protected static final String SOURCE_PATH_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getSourcePath() <em>Source Path</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getSourcePath()
	 * @generated
	 * @ordered
	 */
	protected String sourcePath = SOURCE_PATH_EDEFAULT;

	/**
	 * The default value of the '{@link #getTargetPath() <em>Target Path</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getTargetPath()
	 * @generated
	 * @ordered
	 */
	protected static final String TARGET_PATH_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getTargetPath() <em>Target Path</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getTargetPath()
	 * @generated
	 * @ordered
	 */
	protected String targetPath = TARGET_PATH_EDEFAULT;

	/**
	 * The default value of the '{@link #isEntry() <em>Entry</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isEntry()
	 * @generated
	 * @ordered
	 */
	protected static final boolean ENTRY_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isEntry() <em>Entry</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isEntry()
	 * @generated
	 * @ordered
	 */
	protected static final int ENTRY_EFLAG = 1 << 8;

	/**
	 * The default value of the '{@link #getType() <em>Type</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getType()
	 * @generated
	 * @ordered
	 */
	protected static final String TYPE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getType() <em>Type</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getType()
	 * @generated
	 * @ordered
	 */
	protected String type = TYPE_EDEFAULT;

	/**
	 * The default value of the '{@link #getEffectiveTargetPath() <em>Effective Target Path</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getEffectiveTargetPath()
	 * @generated
	 * @ordered
	 */
	protected static final String EFFECTIVE_TARGET_PATH_EDEFAULT = null;

	/**
	 * The default value of the '{@link #isDefaultExcludes() <em>Default Excludes</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isDefaultExcludes()
	 * @generated
	 * @ordered
	 */
	protected static final boolean DEFAULT_EXCLUDES_EDEFAULT = true;

	/**
	 * The flag representing the value of the '{@link #isDefaultExcludes() <em>Default Excludes</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isDefaultExcludes()
	 * @generated
	 * @ordered
	 */
	protected static final int DEFAULT_EXCLUDES_EFLAG = 1 << 9;

	/**
	 * The cached value of the '{@link #getFilters() <em>Filters</em>}' attribute list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getFilters()
	 * @generated
	 * @ordered
	 */
	protected FeatureMap filters;

	/**
	 * The default value of the '{@link #getEntryPointId() <em>Entry Point Id</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getEntryPointId()
	 * @generated
	 * @ordered
	 */
	protected static final String ENTRY_POINT_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getEntryPointId() <em>Entry Point Id</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getEntryPointId()
	 * @generated
	 * @ordered
	 */
	protected String entryPointId = ENTRY_POINT_ID_EDEFAULT;

	/**
	 * The default value of the '{@link #isPublic() <em>Public</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isPublic()
	 * @generated
	 * @ordered
	 */
	protected static final boolean PUBLIC_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isPublic() <em>Public</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isPublic()
	 * @generated
	 * @ordered
	 */
	protected static final int PUBLIC_EFLAG = 1 << 10;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected AssetImpl() {
		super();
		setDefaultExcludes(true);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.ASSET;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public String getSourcePath() {
		return sourcePath;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void setSourcePath(String newSourcePath) {
		String oldSourcePath = sourcePath;
		sourcePath = newSourcePath;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldSourcePath, sourcePath));
	}
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public String getTargetPath() {
		return targetPath;
	}
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void setTargetPath(String newTargetPath) {
		String oldTargetPath = targetPath;
		targetPath = newTargetPath;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, oldTargetPath, targetPath));
	}
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public boolean isEntry() {
		return (eFlags & ENTRY_EFLAG) != 0;
	}
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void setEntry(boolean newEntry) {
		boolean oldEntry = (eFlags & ENTRY_EFLAG) != 0;
		if (newEntry) eFlags |= ENTRY_EFLAG; else eFlags &= ~ENTRY_EFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2, oldEntry, newEntry));
	}
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public String getType() {
		return type;
	}
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void setType(String newType) {
		String oldType = type;
		type = newType;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3, oldType, type));
	}
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public Container getContainer() {
		if (eContainerFeatureID() != 4) return null;
		return (Container)eContainer();
	}
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public NotificationChain basicSetContainer(Container newContainer, NotificationChain msgs) {
		msgs = eBasicSetContainer((InternalEObject)newContainer, 4, msgs);
		return msgs;
	}
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void setContainer(Container newContainer) {
		if (newContainer != eInternalContainer() || (eContainerFeatureID() != 4 && newContainer != null)) {
			if (EcoreUtil.isAncestor(this, newContainer))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newContainer != null)
				msgs = ((InternalEObject)newContainer).eInverseAdd(this, 15, Container.class, msgs);
			msgs = basicSetContainer(newContainer, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4, newContainer, newContainer));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	@Override
	public String getEffectiveTargetPath() {		
		String result = getTargetPath();
		if (AppDescriptorModelPlugin.isBlank(result) && !AppDescriptorModelPlugin.isBlank(getSourcePath())) {
			File path = new File(getSourcePath());
			result = path.getName();
		}
		return result;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public boolean isDefaultExcludes() {
		return (eFlags & DEFAULT_EXCLUDES_EFLAG) != 0;
	}
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void setDefaultExcludes(boolean newDefaultExcludes) {
		boolean oldDefaultExcludes = (eFlags & DEFAULT_EXCLUDES_EFLAG) != 0;
		if (newDefaultExcludes) eFlags |= DEFAULT_EXCLUDES_EFLAG; else eFlags &= ~DEFAULT_EXCLUDES_EFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 6, oldDefaultExcludes, newDefaultExcludes));
	}
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public FeatureMap getFilters() {
		if (filters == null) {
			filters = new BasicFeatureMap(this, 9);
		}
		return filters;
	}
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public String getEntryPointId() {
		return entryPointId;
	}
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void setEntryPointId(String newEntryPointId) {
		String oldEntryPointId = entryPointId;
		entryPointId = newEntryPointId;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 10, oldEntryPointId, entryPointId));
	}
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public boolean isPublic() {
		return (eFlags & PUBLIC_EFLAG) != 0;
	}
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void setPublic(boolean newPublic) {
		boolean oldPublic = (eFlags & PUBLIC_EFLAG) != 0;
		if (newPublic) eFlags |= PUBLIC_EFLAG; else eFlags &= ~PUBLIC_EFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 11, oldPublic, newPublic));
	}
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public EList<IncludePattern> getIncludes() {
		return getFilters().list(AppDescriptorPackage.Literals.ASSET__INCLUDES);
	}
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public EList<ExcludePattern> getExcludes() {
		return getFilters().list(AppDescriptorPackage.Literals.ASSET__EXCLUDES);
	}
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 4:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetContainer((Container)otherEnd, msgs);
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
			case 4:
				return basicSetContainer(null, msgs);
			case 7:
				return ((InternalEList<?>)getIncludes()).basicRemove(otherEnd, msgs);
			case 8:
				return ((InternalEList<?>)getExcludes()).basicRemove(otherEnd, msgs);
			case 9:
				return ((InternalEList<?>)getFilters()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case 4:
				return eInternalContainer().eInverseRemove(this, 15, Container.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				return getSourcePath();
			case 1:
				return getTargetPath();
			case 2:
				return isEntry();
			case 3:
				return getType();
			case 4:
				return getContainer();
			case 5:
				return getEffectiveTargetPath();
			case 6:
				return isDefaultExcludes();
			case 7:
				return getIncludes();
			case 8:
				return getExcludes();
			case 9:
				if (coreType) return getFilters();
				return ((FeatureMap.Internal)getFilters()).getWrapper();
			case 10:
				return getEntryPointId();
			case 11:
				return isPublic();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				setSourcePath((String)newValue);
				return;
			case 1:
				setTargetPath((String)newValue);
				return;
			case 2:
				setEntry((Boolean)newValue);
				return;
			case 3:
				setType((String)newValue);
				return;
			case 4:
				setContainer((Container)newValue);
				return;
			case 6:
				setDefaultExcludes((Boolean)newValue);
				return;
			case 7:
				getIncludes().clear();
				getIncludes().addAll((Collection<? extends IncludePattern>)newValue);
				return;
			case 8:
				getExcludes().clear();
				getExcludes().addAll((Collection<? extends ExcludePattern>)newValue);
				return;
			case 9:
				((FeatureMap.Internal)getFilters()).set(newValue);
				return;
			case 10:
				setEntryPointId((String)newValue);
				return;
			case 11:
				setPublic((Boolean)newValue);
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
			case 0:
				setSourcePath(SOURCE_PATH_EDEFAULT);
				return;
			case 1:
				setTargetPath(TARGET_PATH_EDEFAULT);
				return;
			case 2:
				setEntry(ENTRY_EDEFAULT);
				return;
			case 3:
				setType(TYPE_EDEFAULT);
				return;
			case 4:
				setContainer((Container)null);
				return;
			case 6:
				setDefaultExcludes(DEFAULT_EXCLUDES_EDEFAULT);
				return;
			case 7:
				getIncludes().clear();
				return;
			case 8:
				getExcludes().clear();
				return;
			case 9:
				getFilters().clear();
				return;
			case 10:
				setEntryPointId(ENTRY_POINT_ID_EDEFAULT);
				return;
			case 11:
				setPublic(PUBLIC_EDEFAULT);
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
			case 0:
				return SOURCE_PATH_EDEFAULT == null ? sourcePath != null : !SOURCE_PATH_EDEFAULT.equals(sourcePath);
			case 1:
				return TARGET_PATH_EDEFAULT == null ? targetPath != null : !TARGET_PATH_EDEFAULT.equals(targetPath);
			case 2:
				return ((eFlags & ENTRY_EFLAG) != 0) != ENTRY_EDEFAULT;
			case 3:
				return TYPE_EDEFAULT == null ? type != null : !TYPE_EDEFAULT.equals(type);
			case 4:
				return getContainer() != null;
			case 5:
				return EFFECTIVE_TARGET_PATH_EDEFAULT == null ? getEffectiveTargetPath() != null : !EFFECTIVE_TARGET_PATH_EDEFAULT.equals(getEffectiveTargetPath());
			case 6:
				return ((eFlags & DEFAULT_EXCLUDES_EFLAG) != 0) != DEFAULT_EXCLUDES_EDEFAULT;
			case 7:
				return !getIncludes().isEmpty();
			case 8:
				return !getExcludes().isEmpty();
			case 9:
				return filters != null && !filters.isEmpty();
			case 10:
				return ENTRY_POINT_ID_EDEFAULT == null ? entryPointId != null : !ENTRY_POINT_ID_EDEFAULT.equals(entryPointId);
			case 11:
				return ((eFlags & PUBLIC_EFLAG) != 0) != PUBLIC_EDEFAULT;
		}
		return super.eIsSet(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (sourcePath: ");
		result.append(sourcePath);
		result.append(", targetPath: ");
		result.append(targetPath);
		result.append(", entry: ");
		result.append((eFlags & ENTRY_EFLAG) != 0);
		result.append(", type: ");
		result.append(type);
		result.append(", defaultExcludes: ");
		result.append((eFlags & DEFAULT_EXCLUDES_EFLAG) != 0);
		result.append(", filters: ");
		result.append(filters);
		result.append(", entryPointId: ");
		result.append(entryPointId);
		result.append(", public: ");
		result.append((eFlags & PUBLIC_EFLAG) != 0);
		result.append(')');
		return result.toString();
	}

} //AssetImpl
