package com.alrarix.tools.bbt.appdescriptor.util;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.internal.constraints.SimpleConstraints;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;
import org.eclipse.emf.mapping.ecore2xml.Ecore2XMLPackage;
import org.eclipse.emf.mapping.ecore2xml.util.Ecore2XMLResourceFactoryImpl;

/**
 * Initializes support for working with an <code>bar-descriptor.xml</code>
 * document in stand-alone mode, without the Eclipse (specifically, the Platform)
 * runtime.
 */
public class StandAloneSetup {

	static {
        // register our namespace URI in the global package registry
        EPackage.Registry.INSTANCE.put(
                "http://www.alrarix.com/schemas/application/1.0", AppDescriptorPackage.eINSTANCE);

        // register models on which we depend
        EPackage.Registry.INSTANCE.put(EcorePackage.eNS_URI, EcorePackage.eINSTANCE);
        EPackage.Registry.INSTANCE.put(Ecore2XMLPackage.eNS_URI, Ecore2XMLPackage.eINSTANCE);
        EPackage.Registry.INSTANCE.put(XMLTypePackage.eNS_URI, XMLTypePackage.eINSTANCE);
        
        // register our EValidator.ValidationDelegate in the global registry
        EValidator.ValidationDelegate.Registry.INSTANCE.put(
                "http://www.alrarix.com/schemas/application/1.0/constraints",
                new SimpleConstraints());

        // register our EMF resource factory implementations
        Map<String, Object> map = Resource.Factory.Registry.INSTANCE.getContentTypeToFactoryMap();
        // Content types map resources to factories by content type; the extension map below covers
        // plain file names ending in .ecore and .ecore2xml.
        map.put("com.alrarix.tools.bbt.core.bbtxml", new AppDescriptorResourceFactoryImpl());
        map.put("org.eclipse.emf.ecore", new EcoreResourceFactoryImpl());
        map.put("org.eclipse.emf.mapping.ecore2xml", new Ecore2XMLResourceFactoryImpl());
        map = Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap();
        map.put("ecore", new EcoreResourceFactoryImpl());
        map.put("ecore2xml", new Ecore2XMLResourceFactoryImpl());

        // register the project-internal model files
        URIConverter.INSTANCE.getURIMap().put(
        		URI.createURI(XMLPropertyMapping.SHIM_MODEL_NSURI),
        		URI.createURI("model/xmlshim.ecore"));
        // Maps the mapping model namespace URI to the bundled file, so getResource on that URI in
        // XMLPropertyMapping can demand-load it.
        URIConverter.INSTANCE.getURIMap().put(
        		URI.createURI(XMLPropertyMapping.MAPPING_MODEL_NSURI),
        		URI.createURI("model/blackberry-tablet.ecore2xml"));
	}

	/**
	 * Only static members are used, so instances are never created.
	 */
	private StandAloneSetup() {
		super();
	}
	
	/**
	 * Loads the resource containing the shim EPackage defining the
	 * additional types used by the mapping model into a resource set.
	 * 
	 * @param resourceSet to which to add the <code>xmlshim.ecore</code> model
	 * 
	 * @throws IOException if the resource fails to load
	 */
	private static void loadShimPackage(ResourceSet resourceSet)
			throws IOException {
		
        // The resource is created under the shim namespace URI, so later lookups of that URI in
        // this resource set resolve to it rather than to a file.
        Resource res = resourceSet.createResource(
        		URI.createURI(XMLPropertyMapping.SHIM_MODEL_NSURI),
        		EcorePackage.eCONTENT_TYPE);

        InputStream modelStream = StandAloneSetup.class.getClassLoader()
        		.getResourceAsStream("model/xmlshim.ecore");
        // Loading from a class loader stream makes this work without the Platform runtime; the URI
        // map entry in the static block covers lookups by namespace URI.
        res.load(modelStream, Collections.EMPTY_MAP);
        
        // Only the first EPackage in the resource contents is registered; if the file holds none,
        // the registry is left unchanged.
        EPackage ePackage = (EPackage) EcoreUtil.getObjectByType(
        		res.getContents(),
        		EcorePackage.Literals.EPACKAGE);
        if (ePackage != null) {
        	// stash it in the registry so we can easily work with instances
        	resourceSet.getPackageRegistry().put(
        			XMLPropertyMapping.SHIM_MODEL_NSURI, ePackage);
        }
        
        // The stream is closed only after a successful load; if load throws, it stays open and the
        // exception propagates.
        try {
	        modelStream.close();
        } catch (IOException e) {
        	// ignore
        }
	}
	
	/**
	 * Loads the resource containing the mapping model that defines the
	 * structure of the <code>bar-descriptor.xml</code> format using the
	 * model elements of <em>the</em> model into a resource set.
	 * 
	 * @param resourceSet to which to add the <code>blackberry-tablet.ecore2xml</code> mapping
	 * 
	 * @throws IOException if the resource fails to load
	 */
	private static void loadMappingModel(ResourceSet resourceSet)
			throws IOException {
        
        // The content type string selects the Ecore2XML factory registered in the static block, so
        // this must stay in step with that registration.
        Resource res = resourceSet.createResource(
        		URI.createURI(XMLPropertyMapping.MAPPING_MODEL_NSURI),
        		"org.eclipse.emf.mapping.ecore2xml");

        InputStream xmlStream = StandAloneSetup.class.getClassLoader()
        		.getResourceAsStream("model/blackberry-tablet.ecore2xml");
        // The shim package must already be registered, because the mapping model refers to its
        // types; createResourceSet loads it first for that reason.
        res.load(xmlStream, Collections.EMPTY_MAP);
        
        try {
	        xmlStream.close();
        } catch (IOException e) {
        	// ignore
        }
	}
	
	/**
	 * Creates a pre-configured ResourceSet that can be used to load, process,
	 * and update <code>bar-descriptor.xml</code> documents.
	 * 
	 * @return the configured ResourceSet
	 */
	public static ResourceSet createResourceSet() {
		ResourceSet result = new ResourceSetImpl();
		
		// A failure is reported but not rethrown, so callers may get a resource set missing the
		// shim package or mapping model, and XMLPropertyMapping construction will then fail on the
		// missing package.
		try {
			loadShimPackage(result);
			loadMappingModel(result);
		} catch (IOException e) {
			System.err.println(
					"Failed to set up stand-alone bar-descriptor.xml resource set.");
			e.printStackTrace(System.err);
		}
		
		return result;
	}
}
