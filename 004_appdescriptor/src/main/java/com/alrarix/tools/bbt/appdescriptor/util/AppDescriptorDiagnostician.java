/*
 * Validates app descriptor resources with EMF's Diagnostician and adds two behaviours. When a
 * configuration is validated and no descriptor has claimed the assets yet, the assets of its
 * containing descriptor are validated too, once per context map. An EValidator stored in the
 * context under ADDITIONAL_VALIDATOR runs after the standard checks for every class and data type.
 * The resource-level validate puts the resource's load errors and warnings and the results for all
 * its root objects into one chain. All of these calls share the context map, which carries the
 * assets flag between them.
 */
package com.alrarix.tools.bbt.appdescriptor.util;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.DiagnosticChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.Diagnostician;

public class AppDescriptorDiagnostician extends Diagnostician {
	
	/**
	 * Context key for an extra EValidator. A value of any other type is ignored.
	 */
	public static final String ADDITIONAL_VALIDATOR = "com.alrarix.tools.bbt.appdescriptor:additionalValidator";
	
	/**
	 * Context flag that is set once a descriptor or configuration has taken charge of the assets,
	 * so they are not validated twice.
	 */
	private static final String CTX_APPDESCRIPTOR_ASSETS_CHECKED = "__app_descriptor_assets_checked";

	public static final AppDescriptorDiagnostician INSTANCE = new AppDescriptorDiagnostician();

	public AppDescriptorDiagnostician() {
		super();
	}

	public AppDescriptorDiagnostician(EValidator.Registry eValidatorRegistry) {
		super(eValidatorRegistry);
	}
	
	/**
	 * Same as the two-argument form with an empty caller context.
	 */
	public Diagnostic validate(Resource resource) {
		return validate(resource, Collections.emptyMap());
	}
	
	public Diagnostic validate(Resource resource, Map<?, ?> context) {
		final Diagnostic result;
	    Iterator<EObject> targets = resource.getContents().iterator();

	    if (targets.hasNext()) {
	      EObject rootObject = targets.next();

	      BasicDiagnostic diagnostics = createDefaultDiagnostic(rootObject);
	      result = diagnostics;
	      // The default context is filled first and the caller's entries are copied over it, so
	      // the caller's values win on a shared key.
	      Map<Object, Object> childContext = createDefaultContext();
	      childContext.putAll(context);

	      // Only load problems that also implement Diagnostic can join the chain; the others are
	      // dropped.
	      for (Resource.Diagnostic next : resource.getErrors()) {
	        if (next instanceof Diagnostic) {
	          diagnostics.add((Diagnostic)next);
	        }
	      }

	      for (Resource.Diagnostic next : resource.getWarnings()) {
	        if (next instanceof Diagnostic) {
	          diagnostics.add((Diagnostic)next);
	        }
	      }

	      validate(rootObject, diagnostics, childContext);

	      while (targets.hasNext()) {
	        validate(targets.next(), diagnostics, childContext);
	      }
	    } else {
	    	// A resource with no contents yields OK without running any checks.
	    	result = Diagnostic.OK_INSTANCE;
	    }
	    return result;
	}
	
	@Override
	protected boolean doValidateContents(EObject eObject,
			DiagnosticChain diagnostics, Map<Object, Object> context) {

		boolean result = true;
		
		if (context != null){
			// A descriptor validates its assets as its own contents, so the flag keeps its
			// configurations from repeating that work.
			if (eObject.eClass() == AppDescriptorPackage.Literals.APP_DESCRIPTOR){
				context.put(CTX_APPDESCRIPTOR_ASSETS_CHECKED, true);
			}
			else if (eObject.eClass() == AppDescriptorPackage.Literals.CONFIGURATION){
				Boolean assetsChecked = (Boolean)context.get(CTX_APPDESCRIPTOR_ASSETS_CHECKED);
				
				if (assetsChecked == null || !assetsChecked){
					context.put(CTX_APPDESCRIPTOR_ASSETS_CHECKED, true);
					
					EObject descriptor = eObject.eContainer();
					
					if (descriptor != null && descriptor.eClass() == AppDescriptorPackage.Literals.APP_DESCRIPTOR){
						@SuppressWarnings("unchecked")
						List<? extends EObject> asset = (List<? extends EObject>)descriptor.eGet(AppDescriptorPackage.Literals.CONTAINER__ASSETS);
						
						if (!asset.isEmpty()){
							Iterator<? extends EObject> iter = asset.iterator();
							
							// With no chain to collect reports, the loop stops at the first
							// failing asset. With a chain, every asset is validated.
							do {
								result &= validate(iter.next(), diagnostics, context);
							} while (iter.hasNext() && (result || diagnostics != null));
						}
					}	
				}
			}
		}
		
	    if (result || context != null) {
	    	result &= super.doValidateContents(eObject, diagnostics, context);
	    }

	    return result;
		
	}
	
	@SuppressWarnings("unchecked")
	protected final <T> T getContext(Map<?, ?> context, Object key, Class<? extends T> contextClass){
		T result = null;
		if (context != null){
			Object value = context.get(key);
			if (contextClass.isInstance(value)){
				result = (T)value;
			}
		}
		return result;
	}
	
	@Override
	public boolean validate(EClass eClass, EObject eObject,
			DiagnosticChain diagnostics, Map<Object, Object> context) {
		
		boolean result = super.validate(eClass, eObject, diagnostics, context);
		
		// The delegate runs after the standard checks and its result is ANDed in. A standard true
		// with a delegate false gives false.
		EValidator delegate = getContext(context, ADDITIONAL_VALIDATOR, EValidator.class);
		
		if (delegate != null){
			result &= delegate.validate(eClass, eObject, diagnostics, context);
		}
		
		return result;
	}

	@Override
	public boolean validate(EDataType eDataType, Object value,
			DiagnosticChain diagnostics, Map<Object, Object> context) {
		
		boolean result = super.validate(eDataType, value, diagnostics, context);
		
		// Data values get the same two-stage check as objects.
		EValidator delegate = getContext(context, ADDITIONAL_VALIDATOR, EValidator.class);
		
		if (delegate != null){
			result &= delegate.validate(eDataType, value, diagnostics, context);
		}
		return result;
	}

}
