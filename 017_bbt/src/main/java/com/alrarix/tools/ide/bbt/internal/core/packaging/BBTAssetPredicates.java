/*
 * Builds BBTAsset predicates from the shared type-extracting function.
 */
package com.alrarix.tools.ide.bbt.internal.core.packaging;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.packaging.BBTAsset.BBTAssetType;

public class BBTAssetPredicates {

	private BBTAssetPredicates() {
	}

	/**
	 * Applies getType, then equals(type), so an asset matches only when its type equals the
	 * argument.
	 */
	public static Predicate<BBTAsset> isA(BBTAssetType type) {
		return Predicates.compose(Predicates.equalTo(type),
				BBTAssetFunctions.getType());
	}

}
