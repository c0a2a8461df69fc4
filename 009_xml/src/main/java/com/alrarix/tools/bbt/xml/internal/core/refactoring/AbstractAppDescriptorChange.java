package com.alrarix.tools.bbt.xml.internal.core.refactoring;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorResource;
import com.alrarix.tools.utils.Reflector;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.ltk.core.refactoring.Change;

@SuppressWarnings("restriction")
public abstract class AbstractAppDescriptorChange extends Change {

	/**
	 * Set by isValid() and read by resolveElement(); until then every lookup yields null.
	 */
	private AppDescriptorResource resolvedResource;

	/**
	 * Record the resolved resource or resource container. To be called by 
	 * {@link #isValid(org.eclipse.core.runtime.IProgressMonitor)} implementations.
	 * 
	 * @param resource resolved resource or container
	 */
	protected final void setResolvedResource(AppDescriptorResource resource) {
		this.resolvedResource = resource;
	}

	/**
	 * Resolve a URI to a model element. The element is only resolved if the URI
	 * points to the same resource on which refactoring has been initialized, i.e.
	 * the refactoring asset.
	 * 
	 * @param uri Resource URI or container URI referencing the model element
	 * @param type Expected type of the model element
	 * @return This element if it could be resolved, otherwise null.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	protected final <T extends EObject> T resolveElement(URI uri, Class<? extends T> type) {
		T result = null;
		// Only URIs whose resource part matches the resolved resource are looked up, so elements
		// of other descriptors resolve to null.
		if (resolvedResource != null && uri.trimFragment().equals(resolvedResource.getURI())) {
			if (resolvedResource.isLoaded()) {
				// An element of the wrong type yields null, just as a missing one does.
				result = (T) Reflector.tryCast(resolvedResource.getEObject(uri.fragment()), type);
			}			
		}
		return result;
	}
	
	@Override
	public Object getModifiedElement() {
		return null;
	}
}
