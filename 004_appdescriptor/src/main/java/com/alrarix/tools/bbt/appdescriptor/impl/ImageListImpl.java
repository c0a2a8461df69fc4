package com.alrarix.tools.bbt.appdescriptor.impl;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.ImageList;
import com.alrarix.tools.bbt.appdescriptor.Localized;

import java.util.Collection;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Image List</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.ImageListImpl#getImages <em>Images</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public abstract class ImageListImpl extends EObjectImpl implements ImageList {

	/**
	 * The cached value of the '{@link #getImages() <em>Images</em>}' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getImages()
	 * @generated
	 * @ordered
	 */
	protected EList<Localized> images;

	protected ImageListImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.IMAGE_LIST;
	}

	public EList<Localized> getImages() {
		if (images == null) {
			images = new EObjectContainmentEList<Localized>(Localized.class, this, AppDescriptorPackage.IMAGE_LIST__IMAGES);
		}
		return images;
	}
	
	
	public Localized addImage(String locale, String value) {
		Localized newImage = AppDescriptorFactory.eINSTANCE.createLocalized();
		
		if (locale == null) {
			newImage.setDefaultValue(value);
		} else {
			newImage.getValues().put(locale, value);
		}
		
		getImages().add(newImage);
		
		return newImage;
	}
	
	
	public Localized removeImage(String lang, String value) {
		Localized changed = null;
		
		// Take copy of the list
		EList<Localized> cloned = new BasicEList<Localized>(getImages());
		
		if (lang == null) {
			// Remove from localized default
			for (Localized lsd: cloned) {
				if ( ( (value == null) && (lsd.getDefaultValue() != null) ) ||
					 ( (value != null) && (value.equals(lsd.getDefaultValue()))) ) {
					lsd.eUnset(AppDescriptorPackage.Literals.LOCALIZED__DEFAULT_VALUE);
					
					changed = lsd;
					
					removeEmpty(changed);
				}
			}
		} else {
			if (value == null) {
				// Remove from any by local equality
				for (Localized lsd: cloned) {
					if (lsd.getValues().removeKey(lang) != null) {
						changed = lsd;

						removeEmpty(changed);
					}
				}
			} else {
				// remove from object with exact same lang + label combination
				for (Localized lsd: cloned) {
					String nameValue = lsd.getValues().get(lang);
					
					if (value.equals(nameValue)) {
						lsd.getValues().removeKey(lang); 
						
						changed = lsd;

						removeEmpty(changed);
					}
				}
			}
			
		}
		
		return changed;
	}
	
	
	private void removeEmpty(Localized changed) {
		if ( (changed.getDefaultValue() == null) && (changed.getValues().size() == 0) ) {
			getImages().remove(changed);
		}		
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case AppDescriptorPackage.IMAGE_LIST__IMAGES:
				return ((InternalEList<?>)getImages()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case AppDescriptorPackage.IMAGE_LIST__IMAGES:
				return getImages();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case AppDescriptorPackage.IMAGE_LIST__IMAGES:
				getImages().clear();
				getImages().addAll((Collection<? extends Localized>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case AppDescriptorPackage.IMAGE_LIST__IMAGES:
				getImages().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case AppDescriptorPackage.IMAGE_LIST__IMAGES:
				return images != null && !images.isEmpty();
		}
		return super.eIsSet(featureID);
	}

} //ImageListImpl
