/*
 * Extends the app descriptor diagnostician so that problems stored on an object by a
 * ValidationProblemAdapter count as validation results alongside those of the registered
 * validators.
 */
package com.alrarix.tools.bbt.xml.core.validation;

import com.alrarix.tools.bbt.appdescriptor.util.AppDescriptorDiagnostician;

import java.util.Map;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.DiagnosticChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EValidator;

public class BBTXMLDiagnostician extends AppDescriptorDiagnostician {

	public static final BBTXMLDiagnostician INSTANCE = new BBTXMLDiagnostician();

	public BBTXMLDiagnostician() {
	}

	public BBTXMLDiagnostician(EValidator.Registry eValidatorRegistry) {
		super(eValidatorRegistry);
	}

	@Override
	public boolean validate(EClass eClass, EObject eObject, DiagnosticChain diagnostics, Map<Object, Object> context) {
		boolean result = super.validate(eClass, eObject, diagnostics, context);
		// With no chain a failed super result is final; with a chain each attached problem is
		// added and forces false, and without one the object passes only if nothing is attached.
		if (result || (diagnostics != null)) {
			ValidationProblemAdapter adapter = ValidationProblemAdapter.get(eObject);
			if (adapter != null) {
				Iterable<Diagnostic> attached = adapter.getProblems();
				if (diagnostics != null) {
					for (Diagnostic next : attached) {
						result = false;
						diagnostics.add(next);
					}
				} else {
					result = !attached.iterator().hasNext();
				}
			}
		}
		return result;
	}
}
