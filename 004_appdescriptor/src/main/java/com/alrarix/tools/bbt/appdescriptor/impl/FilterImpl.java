package com.alrarix.tools.bbt.appdescriptor.impl;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Filter;
import com.alrarix.tools.bbt.appdescriptor.StringValue;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Filter</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.FilterImpl#getMimeTypes <em>Mime Types</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.FilterImpl#getMimeTypeValues <em>Mime Type Values</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.FilterImpl#getActions <em>Actions</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.FilterImpl#getActionValues <em>Action Values</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.FilterImpl#getProperties <em>Properties</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class FilterImpl extends EObjectImpl implements Filter {
	/**
	 * The cached value of the '{@link #getMimeTypes() <em>Mime Types</em>}' attribute list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getMimeTypes()
	 * @generated
	 * @ordered
	 */
	protected EList<String> mimeTypes;

	/**
	 * The cached value of the '{@link #getMimeTypeValues() <em>Mime Type Values</em>}' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getMimeTypeValues()
	 * @generated
	 * @ordered
	 */
	protected EList<StringValue> mimeTypeValues;

	/**
	 * The cached value of the '{@link #getActions() <em>Actions</em>}' attribute list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getActions()
	 * @generated
	 * @ordered
	 */
	protected EList<String> actions;

	/**
	 * The cached value of the '{@link #getActionValues() <em>Action Values</em>}' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getActionValues()
	 * @generated
	 * @ordered
	 */
	protected EList<StringValue> actionValues;

	/**
	 * The cached value of the '{@link #getProperties() <em>Properties</em>}' map.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getProperties()
	 * @generated
	 * @ordered
	 */
	protected EMap<String, String> properties;

	/** A flag used to synchronize the {@link #mimeTypes} and {@link #mimeTypeValues} lists. */
	private final AtomicBoolean syncingMimeTypes = new AtomicBoolean();

	/** A flag used to synchronize the {@link #actions} and {@link #actionValues} lists. */
	private final AtomicBoolean syncingActions = new AtomicBoolean();




	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected FilterImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.FILTER;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public EList<String> getMimeTypes() {
		if( this.mimeTypes == null ) {
			this.mimeTypes = new DerivedStringList( this, 0, this.syncingMimeTypes );
			((DerivedStringList)this.mimeTypes).setStringValues( this.getMimeTypeValues());
		}
		return this.mimeTypes;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public EList<StringValue> getMimeTypeValues() {
		if (mimeTypeValues == null) {
			mimeTypeValues = new StringValueList(this, 1, this.syncingMimeTypes );
			((StringValueList)mimeTypeValues).setStrings( this.getMimeTypes());
		}
		return mimeTypeValues;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public EList<String> getActions() {
		if( this.actions == null ) {
			this.actions = new DerivedStringList( this, 2, this.syncingActions );
			((DerivedStringList)this.actions).setStringValues( this.getActionValues());
		}
		return this.actions;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public EList<StringValue> getActionValues() {
		if (actionValues == null) {
			actionValues = new StringValueList(this, 3, this.syncingActions );
			((StringValueList)actionValues).setStrings( this.getActions());
		}
		return actionValues;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EMap<String, String> getProperties() {
		if (properties == null) {
			properties = new EcoreEMap<String,String>(AppDescriptorPackage.Literals.PROPERTY, PropertyImpl.class, this, 4);
		}
		return properties;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 1:
				return ((InternalEList<?>)getMimeTypeValues()).basicRemove(otherEnd, msgs);
			case 3:
				return ((InternalEList<?>)getActionValues()).basicRemove(otherEnd, msgs);
			case 4:
				return ((InternalEList<?>)getProperties()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				return getMimeTypes();
			case 1:
				return getMimeTypeValues();
			case 2:
				return getActions();
			case 3:
				return getActionValues();
			case 4:
				if (coreType) return getProperties();
				else return getProperties().map();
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
			case 0:
				getMimeTypes().clear();
				getMimeTypes().addAll((Collection<? extends String>)newValue);
				return;
			case 1:
				getMimeTypeValues().clear();
				getMimeTypeValues().addAll((Collection<? extends StringValue>)newValue);
				return;
			case 2:
				getActions().clear();
				getActions().addAll((Collection<? extends String>)newValue);
				return;
			case 3:
				getActionValues().clear();
				getActionValues().addAll((Collection<? extends StringValue>)newValue);
				return;
			case 4:
				((EStructuralFeature.Setting)getProperties()).set(newValue);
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
				getMimeTypes().clear();
				return;
			case 1:
				getMimeTypeValues().clear();
				return;
			case 2:
				getActions().clear();
				return;
			case 3:
				getActionValues().clear();
				return;
			case 4:
				getProperties().clear();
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
				return mimeTypes != null && !mimeTypes.isEmpty();
			case 1:
				return mimeTypeValues != null && !mimeTypeValues.isEmpty();
			case 2:
				return actions != null && !actions.isEmpty();
			case 3:
				return actionValues != null && !actionValues.isEmpty();
			case 4:
				return properties != null && !properties.isEmpty();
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
		result.append(" (mimeTypes: ");
		result.append(mimeTypes);
		result.append(", actions: ");
		result.append(actions);
		result.append(')');
		return result.toString();
	}

} //FilterImpl
