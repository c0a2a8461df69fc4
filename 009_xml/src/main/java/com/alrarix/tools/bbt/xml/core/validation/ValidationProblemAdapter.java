/*
 * Stores extra validation problems on an EMF object as an adapter, which BBTXMLDiagnostician reads
 * back when validating that object.
 */
package com.alrarix.tools.bbt.xml.core.validation;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class ValidationProblemAdapter extends AdapterImpl {

	private final List<Diagnostic> problems = Lists.newArrayListWithExpectedSize(2);

	@Override
	public boolean isAdapterForType(Object type) {
		// Answering for ValidationProblemMarker.class too lets a lookup by that class find this
		// adapter.
		return type == ValidationProblemAdapter.class || type == ValidationProblemMarker.class;
	}

	public static ValidationProblemAdapter get(EObject eobject) {
		return (ValidationProblemAdapter) EcoreUtil.getExistingAdapter(eobject, ValidationProblemAdapter.class);
	}

	/**
	 * Returns the attached adapter, attaching a new one first if there is none, so repeated calls
	 * share one problem list.
	 */
	public static ValidationProblemAdapter demand(EObject eobject) {
		ValidationProblemAdapter result = get(eobject);
		if (result == null) {
			result = new ValidationProblemAdapter();
			eobject.eAdapters().add(result);
		}
		return result;
	}

	public void addProblem(Diagnostic problem) {
		problems.add(problem);
	}

	public Iterable<Diagnostic> getProblems() {
		return Collections.unmodifiableList(problems);
	}

	public void dispose() {
		if (getTarget() != null) {
			getTarget().eAdapters().remove(this);
		}
	}

	@Override
	public void unsetTarget(Notifier oldTarget) {
		super.unsetTarget(oldTarget);
		// Detaching, whether through dispose or otherwise, discards the stored problems.
		problems.clear();
	}
}
