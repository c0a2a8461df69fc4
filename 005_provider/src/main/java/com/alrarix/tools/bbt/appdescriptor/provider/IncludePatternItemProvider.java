package com.alrarix.tools.bbt.appdescriptor.provider;

import com.alrarix.tools.bbt.appdescriptor.IncludePattern;

import org.eclipse.emf.common.notify.AdapterFactory;

/**
 * This is the item provider adapter for a {@link com.alrarix.tools.bbt.appdescriptor.IncludePattern} object.
 * @generated
 */
public class IncludePatternItemProvider
	extends AssetFilterItemProvider {
	public IncludePatternItemProvider(AdapterFactory adapterFactory) {
		super(adapterFactory);
	}

	@Override
	public Object getImage(Object object) {
		return overlayImage(object, getResourceLocator().getImage("full/obj16/IncludePattern"));
	}

	@Override
	public String getText(Object object) {
		String label = ((IncludePattern)object).getName();
		return label == null || label.length() == 0 ?
			getString("_UI_IncludePattern_type") :
			getString("_UI_IncludePattern_type") + " " + label; //$NON-NLS-1$
	}

}
