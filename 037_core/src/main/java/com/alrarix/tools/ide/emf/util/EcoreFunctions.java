package com.alrarix.tools.ide.emf.util;

import com.google.common.base.Function;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/** Functions over EMF objects. */
public final class EcoreFunctions {

	private EcoreFunctions() {
	}

	/** The value of a single-valued feature of each object. */
	public static Function<EObject, Object> eGetSingle(final EStructuralFeature feature) {
		return new Function<EObject, Object>() {
			@Override
			public Object apply(EObject input) {
				// For a many-valued feature this returns the whole list, not one value.
				return input.eGet(feature);
			}
		};
	}
}
