package com.alrarix.tools.bbt.appdescriptor.util;

import com.alrarix.tools.bbt.appdescriptor.Asset;

/**
 * Detector for derived files among the assets of an application model.
 */
public interface DerivedAssetDetector {
	/**
	 * Checks whether the file of an asset is derived.
	 *
	 * @param asset Model asset which may represent a derived artifact
	 * @param location Location of the asset's file
	 * @return true if file is derived asset, otherwise false
	 */
	public boolean isDerived(Asset asset, String location);
}
