package com.alrarix.tools.ide.emf.util;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/** EMF helpers beside EcoreUtil. */
public final class EcoreUtil2 {

	private EcoreUtil2() {
	}

	/** The object itself or its nearest container that is an instance of the type, or <code>null</code>. */
	public static EObject getAncestorOfType(EObject object, EClass type) {
		// Starts with the object itself. A null object gives null.
		for (EObject next = object; next != null; next = next.eContainer()) {
			if (type.isInstance(next)) {
				return next;
			}
		}
		return null;
	}
}
