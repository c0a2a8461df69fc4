package com.alrarix.tools.bbt.appdescriptor.provider;

import com.alrarix.tools.bbt.appdescriptor.ExcludePattern;

import org.eclipse.emf.common.notify.AdapterFactory;

/**
 * This is the item provider adapter for a {@link com.alrarix.tools.bbt.appdescriptor.ExcludePattern} object.
 * @generated
 */
public class ExcludePatternItemProvider
	extends AssetFilterItemProvider {
	public ExcludePatternItemProvider(AdapterFactory adapterFactory) {
		super(adapterFactory);
	}

	@Override
	public Object getImage(Object object) {
		return overlayImage(object, getResourceLocator().getImage("full/obj16/ExcludePattern"));
	}

	@Override
	public String getText(Object object) {
		String label = ((ExcludePattern)object).getName();
		return label == null || label.length() == 0 ?
			getString("_UI_ExcludePattern_type") :
			getString("_UI_ExcludePattern_type") + " " + label; //$NON-NLS-1$
	}

}
