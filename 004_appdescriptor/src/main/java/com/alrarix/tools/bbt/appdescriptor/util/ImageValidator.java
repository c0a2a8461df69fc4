package com.alrarix.tools.bbt.appdescriptor.util;

import org.eclipse.emf.common.util.DiagnosticChain;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Checker interface for images referenced by features of model objects.
 */
public interface ImageValidator {

	/**
	 * Validation error code for an image whose format is not recognized.
	 */
	static final int IMAGE_FORMAT_INVALID_CODE = 1;

	/**
	 * Validation error code for an image that cannot be found.
	 */
	static final int IMAGE_NOT_FOUND_CODE = 2;

	/**
	 * Validation error code for an image of unsuitable size.
	 */
	static final int IMAGE_SIZE_CODE = 3;

	/**
	 * Validates the image referenced by a feature of an object.
	 *
	 * @param eObject target (container) object
	 * @param eStructuralFeature image feature
	 * @param uri resolved image URI for feature
	 * @param diagnostics collects validation errors
	 * @return true, if validation is <b>successful</b>; false otherwise
	 */
	public boolean validateImage(EObject eObject, EStructuralFeature eStructuralFeature, String uri, DiagnosticChain diagnostics);

	/**
	 * Obtains the size of the image referenced by a feature of an object.
	 *
	 * @param eObject target (container) object
	 * @param eStructuralFeature image feature
	 * @param uri resolved image URI for feature
	 * @return size of the image
	 */
	public Size getSize(EObject eObject, EStructuralFeature eStructuralFeature, String uri);

	/**
	 * Pixel dimensions reported by getSize().
	 */
	public interface Size {
		int getWidth();

		int getHeight();
	}
}
