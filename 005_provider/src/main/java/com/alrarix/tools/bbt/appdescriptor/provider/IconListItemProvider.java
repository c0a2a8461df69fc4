package com.alrarix.tools.bbt.appdescriptor.provider;

import org.eclipse.emf.common.notify.AdapterFactory;

/**
 * This is the item provider adapter for a {@link com.alrarix.tools.bbt.appdescriptor.IconList} object.
 * @generated
 */
public class IconListItemProvider
	extends ImageListItemProvider {
	public IconListItemProvider(AdapterFactory adapterFactory) {
		super(adapterFactory);
	}

	@Override
	public Object getImage(Object object) {
		return overlayImage(object, getResourceLocator().getImage("full/obj16/IconList"));
	}

	@Override
	public String getText(Object object) {
		return getString("_UI_IconList_type");
	}

}
