/*
 * Takes the entry point path and type from the QNX descriptor. The entry point is not treated as
 * an asset, and the assets folder is "assets/".
 */
package com.alrarix.bbt.custompackager;

import com.alrarix.bbt.packager.BbtBarValueProvider;

public class CustomValueProvider extends BbtBarValueProvider {

    public boolean isEntryPointAnAsset() {
    	return false;
    }

	@Override
	public String getEntryPointPath() {
		return qnxDescriptor.getUri();
	}

	@Override
	public String getAssetsFolder() {
		return "assets/"; //$NON-NLS-1$
	}

	@Override
	public String getEntryPointType() {
		return qnxDescriptor.getEntryPointType();
	}

}
