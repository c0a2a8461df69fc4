/*
 * Gives every IValidationContextProvider method a no-op default: the context map is left untouched
 * and the input, text location resolver and executor are all null, so subclasses override only
 * what they supply.
 */
package com.alrarix.tools.bbt.xml.core.validation;

import com.alrarix.tools.bbt.appdescriptor.util.TextLocationResolver;

import java.util.Map;
import java.util.concurrent.Executor;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.ecore.EObject;

public abstract class AbstractValidationContextProvider implements IValidationContextProvider {

	@Override
	public void updateValidationContext(IFile resource, Map<Object, Object> context) {
		// empty
	}

	@Override
	public EObject provideValidationInput(IFile resource) {
		return null;
	}

	@Override
	public TextLocationResolver getTextLocationResolver(IFile resource) {
		return null;
	}

	@Override
	public Executor getValidationExecutor(IFile resource) {
		return null;
	}
}
