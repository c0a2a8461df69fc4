/*
 * Function objects for reading the LocationAdapter attached to an EMF object. GET looks up that
 * adapter. GET_RANGE and GET_PROPERTY_RANGE go through GET and return either the whole object's
 * range or one feature's range.
 */
package com.alrarix.tools.bbt.xml.core.model;

import com.google.common.base.Function;
import com.alrarix.tools.bbt.appdescriptor.util.LocationAdapter;
import com.alrarix.tools.utils.collect.BinaryFunction;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class AppDescriptorFunctions {

	public static final Function<EObject, LocationAdapter> GET = new Function<EObject, LocationAdapter>() {
		@Override
		public LocationAdapter apply(EObject input) {
			// getExistingAdapter only looks up an adapter already attached and returns null if
			// there is none; it never creates one.
			return (LocationAdapter) EcoreUtil.getExistingAdapter(input, LocationAdapter.class);
		}
	};

	public static final Function<EObject, LocationAdapter.Range> GET_RANGE = new Function<EObject, LocationAdapter.Range>() {
		@Override
		public LocationAdapter.Range apply(EObject input) {
			final LocationAdapter loc = GET.apply(input);
			// An object with no location adapter gives a null range instead of failing.
			return loc == null ? null
					: loc.getRange();
		}
	};

	public static final BinaryFunction<EObject, EStructuralFeature, LocationAdapter.Range> GET_PROPERTY_RANGE = new BinaryFunction<EObject, EStructuralFeature, LocationAdapter.Range>() {
		@Override
		public LocationAdapter.Range apply(EObject input1, EStructuralFeature input2) {
			final LocationAdapter loc = GET.apply(input1);
			return loc == null ? null
					: loc.getRange(input2);
		}
	};

	private AppDescriptorFunctions() {
	}

}
