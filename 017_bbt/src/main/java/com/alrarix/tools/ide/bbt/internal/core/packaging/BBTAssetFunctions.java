/*
 * Supplies a Guava Function mapping a BBTAsset to its BBTAssetType, which BBTAssetPredicates uses
 * to filter assets by type.
 */
package com.alrarix.tools.ide.bbt.internal.core.packaging;

import com.google.common.base.Function;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.packaging.BBTAsset.BBTAssetType;

public class BBTAssetFunctions {

	private BBTAssetFunctions() {
	}

	private static Function<BBTAsset, BBTAssetType> typeFunction;

	public static Function<BBTAsset, BBTAssetType> getType() {
		// Created on the first call, after which the cached instance is returned.
		if (typeFunction == null) {
			typeFunction = new Function<BBTAsset, BBTAsset.BBTAssetType>() {

				@Override
				public BBTAssetType apply(BBTAsset input) {
					return input.getType();
				}
			};
		}
		return typeFunction;
	}

}
