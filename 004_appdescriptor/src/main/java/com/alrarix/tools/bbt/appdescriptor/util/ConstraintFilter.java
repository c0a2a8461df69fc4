package com.alrarix.tools.bbt.appdescriptor.util;

import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;

/**
 * Interface definition for a filter applied on top of Model Validator to
 * suppress validation constraint checks based on some condition set outside
 * of the model but potentially involving the state of the objects being
 * validated.
 */
public interface ConstraintFilter {
	/**
	 * Queries the filter about whether some constraint should be checked in
	 * validation.
	 * 
	 * @param target
	 *            Object that will be the subject of constraint validation
	 * @param targetClass
	 *            The class of the subject
	 * @param constraintName
	 *            Name that identifies the constraint
	 * @return <code>true</code> if the constraint should be checked
	 */
	public boolean shouldCheck(EObject target, EClassifier targetClass, String constraintName);
}
