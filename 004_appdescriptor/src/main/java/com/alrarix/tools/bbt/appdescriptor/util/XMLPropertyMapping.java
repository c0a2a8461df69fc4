package com.alrarix.tools.bbt.appdescriptor.util;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.internal.AppDescriptorModelPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.BasicExtendedMetaData;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.util.FeatureMapUtil;
import org.eclipse.emf.mapping.ecore2xml.XMLInfo;
import org.eclipse.emf.mapping.ecore2xml.XMLMap;

/**
 * Indexes XML names from the Ecore2XML mapping model to model features. Entries sharing a name
 * form a chain through Entry.next, with the most recently mapped entry at the head.
 */
public class XMLPropertyMapping {

	static final String SHIM_MODEL_NSURI = "http://www.alrarix.com/schemas/xmlshim/1.0"; //$NON-NLS-1$
	static final String MAPPING_MODEL_NSURI =
			"http://www.alrarix.com/mappings/blackberry-tablet/1.0"; //$NON-NLS-1$
	
    private final ResourceSet rset;
    private final EClass dummyClass;
    private final EAttribute dummyNesting;
    private final EClass shimClass;
    private final EAttribute shimAny;
    private final EFactory factory;
    private final ExtendedMetaData metaData;

    public enum XMLKind {
        ELEMENT,
        ATTRIBUTE,
        TEXT
    }

    public static final class Entry {
        private final String xmlName;
        // possible xmlns: prefix on attributes
        // example : xsi: or ns2:
        private String xmlNamespace;
        private final XMLKind kind;
        private final EStructuralFeature feature;
        private final EClass owner;
        private boolean deprecated;
        private EStructuralFeature useInstead;
        private final Entry next;

        Entry(String xmlName, XMLKind kind, EStructuralFeature feature, EClass owner, Entry next) {
            super();

            this.kind = kind;
            this.feature = feature;
            this.owner = owner;
            this.next = next;
            this.xmlName = parse(xmlName);            
        }

        public String getXMLName() {
            return xmlName;
        }
        
        /**
		 * Retrieves the XML namespace prefix for this mapping, if it is an attribute
		 * and was declared in the <code>blackberry-tablet.ecore2xml</code> mapping
		 * model as occurring in some other namespace.
		 * 
		 * @return the XML namespace, or <code>null</code> if it is not namespaced
		 */
        public String getXMLNamespace() {
        	return xmlNamespace;
        }
        
        /**
         * Retrieves the fully qualified XML node name.  If the XML namespace is
		 * <code>null</code> or blank, then the <em>fully qualified</em> name is
		 * the same as the "local" name.  Otherwise, the fully qualified name is
		 * derived by prefixing the "local" name with the namespace followed by a
		 * colon.
		 * 
         * @return the fully qualified XML name
         * 
         * @see #getXMLNamespace()
         */
        public String getXMLQualifiedName() {
        	String result = getXMLName();
        	if (!AppDescriptorModelPlugin.isBlank(getXMLNamespace())) {
        		result = new StringBuilder(getXMLNamespace()).append(':').append(result).toString();
        	}
        	
        	return result;
        }

        public XMLKind getKind() {
            return kind;
        }

        public EStructuralFeature getFeature() {
            return feature;
        }

        public EClass getOwner() {
            return owner;
        }
        
        /**
         * Queries whether this is a <tt>bar-descriptor.xml:Attribute</tt> mapping.
         * 
         * @return <tt>true</tt> if it is an attribute mapping;
         * 		   <tt>false</tt> otherwise
         */
        public boolean isAttribute() {
        	return (kind == XMLKind.ATTRIBUTE);
        }
        
        /**
         * Queries whether this is a <tt>bar-descriptor.xml:Element</tt> mapping.
         * 
         * @return <tt>true</tt> if it is an element mapping;
         * 		   <tt>false</tt> otherwise
         */
        public boolean isElement() {
        	return (kind == XMLKind.ELEMENT);
        }
        
        /**
         * Queries whether this is a <tt>bar-descriptor.xml:Text</tt> mapping.
         * 
         * @return <tt>true</tt> if it is a text mapping;
         * 		   <tt>false</tt> otherwise
         */
        public boolean isText() {
        	return (kind == XMLKind.TEXT);
        }
        
        /**
         * Queries whether this mapping represents a feature that has been deprecated.
         * 
         * @return whether this mapping is deprecated
         * 
         * @see #getUseInstead()
         */
        public boolean isDeprecated() {
        	return deprecated;
        }
        
        /**
         * Gets the feature that replaces the deprecated feature that this mapping
         * represents.
         * 
         * @return the feature that replaces my feature, or <code>null</code>
         * 		   if none is declared
         */
        public EStructuralFeature getUseInstead() {
        	return useInstead;
        }
        
        /**
         * Strips an optional flag list, as in "name[deprecated=>fragment]". The result "name" is
         * stored as the XML name, the entry is marked deprecated, and useInstead is resolved as a
         * URI fragment within the owner's resource. An opening '[' with no matching ']' gives
         * close = -1, and substring throws.
         */
        private String parse(String xmlName) {
            final int brack = xmlName.indexOf('[');
            String result;
            
            if (brack >= 0) {
                result = xmlName.substring(0, brack);
                
                final int close = xmlName.indexOf(']', brack);
                String[] flags = xmlName.substring(brack + 1, close).split(",");
                
                for (int i = 0; i < flags.length; i++) {
                    String flag = flags[i].trim();
                    
                    if (flag.startsWith("deprecated")) {
                        deprecated = true;
                        
                        String[] params = flag.split("=>");
                        if (params.length > 1) {
                            // owner must already be set, since this runs from the constructor
                            // after the owner field is assigned; a fragment that resolves to
                            // nothing leaves useInstead null.
                            useInstead = (EStructuralFeature)owner.eResource().getEObject(
                                params[1].trim());
                        }
                    }
                }
            } else {
                result = xmlName;
            }

            return result;
        }
    }

    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
    private final Map<EClass, List<? extends EStructuralFeature>> allMappedFeatures =
    		new HashMap<EClass, List<? extends EStructuralFeature>>();
    
    public XMLPropertyMapping(ResourceSet rset) {
        this.rset = rset;

        // Demanding features through ExtendedMetaData and adding features to the shim class change
        // shared package state, so construction is serialized on the global registry.
        synchronized (EPackage.Registry.INSTANCE) {

	        // demand the miscellaneous support features necessary to parse XML
	        EPackage.Registry reg = this.rset.getPackageRegistry();
	        EPackage shimPackage = reg.getEPackage(SHIM_MODEL_NSURI);
	        factory = shimPackage.getEFactoryInstance();
	        metaData = new BasicExtendedMetaData(reg);
	        
	        // use this context class to hold understood additional attributes, elements, etc.
	        shimClass = (EClass) shimPackage.getEClassifier("$Shim");
	        shimAny = (EAttribute) shimClass.getEStructuralFeature("$any");
	
	        // use this context to hold attributes and elements that are ruled inappropriately in this context
	        dummyClass = (EClass) shimPackage.getEClassifier("$Dummy");
	        dummyNesting = (EAttribute) dummyClass.getEStructuralFeature("$nesting");
	
	        // load the mapping model
	        Resource mappingRes = rset.getResource(URI.createURI(MAPPING_MODEL_NSURI), true);
	        // The mapping model is expected as the first root object of its resource.
	        XMLMap xmlMap = (XMLMap) mappingRes.getContents().get(0);
	
	        // create the property mappings
	        createPropertyMappings(xmlMap);
        }
    }
    
    ResourceSet getResourceSet() {
    	return rset;
    }

    public Entry findElement(String xmlName, EObject context) {
        Entry result = find(xmlName, XMLKind.ELEMENT, context);
        
        if (result == null) {
	        EStructuralFeature feature = context.eClass().getEStructuralFeature(xmlName);
	        
	        // Only containment references are synthesized as elements, and only when no mapping
	        // exists for this context, so explicit mappings take precedence.
	        if ( (feature instanceof EReference) && ((EReference) feature).isContainment()) {
	        	// we haven't already mapped this feature?
	        	if (getMapping(context, feature, false) == null) {
	        		result = element(xmlName, feature);
	        	}
	        }
        }

        return result;
    }

    public Entry findAttribute(String xmlName, EObject context) {
        Entry result = find(xmlName, XMLKind.ATTRIBUTE, context);
        
        if (result == null) {
	        EStructuralFeature feature = context.eClass().getEStructuralFeature(xmlName);
	        
	        if (feature instanceof EAttribute) {
	        	// we haven't already mapped this feature?
	        	if (getMapping(context, feature, false) == null) {
		        	result = attribute(xmlName, null, feature);
	        	}
	        }
        }

        return result;
    }

    public Entry findText(EObject context) {
        // "__.__" is the fixed key under which all text mappings are stored, as text() registers
        // them.
        return find("__.__", XMLKind.TEXT, context);
    }
    
    /**
     * Gets an entry mapping the specified {@linkplain EStructuralFeature} to the XML schema.
     * 
     * @param feature the feature whose mapping to find
     * 
     * @return the first-found mapping of the {@linkplain EStructuralFeature} to an XML
     * 		property, if it is mapped; <tt>null</tt> otherwise
     */
    public Entry getMapping(EStructuralFeature feature) {
    	Entry result = null;
    	
    	for (Entry next : entries.values()) {
    		while ((result == null) && (next != null)) {
    			if (next.getFeature() == feature) {
    				result = next;
    			}
    			next = next.next;
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Gets an entry mapping the specified {@linkplain EStructuralFeature}
     * to the XML schema for instances of a particular {@linkplain EClass}.
     * If none is found, a simple mapping is synthesized for mappable features.
     * 
     * @param owner an object for which to find the appropriate mapping
     * @param feature the feature whose mapping to find
     * 
     * @return the first-found mapping of the structural feature, or
     * 		   <code>null</code> if it is not mapped in the context of the
     * 		   specified object
     */
    public Entry getMapping(EObject owner, EStructuralFeature feature) {
    	return getMapping(owner, feature, true);
    }
    
    private Entry getMapping(EObject owner, EStructuralFeature feature,
    		boolean synthesize) {
    	
    	Entry result = null;
    	
    	for (Entry next : entries.values()) {
    		while (next != null) {
    		
	    		// The first match in the mapping model's order wins. A text mapping is skipped for
	    		// an owner with contained children unless it is the last entry in its chain.
	    		if ( (next.getFeature() == feature)
	    			&& (next.getOwner().isInstance(owner))
	    			&& !next.isDeprecated()
	    			&& !(next.isText() && !owner.eContents().isEmpty()
	    				&& (next.next != null)) /*- don't map text to things with content unless it is the last resort */
	    		) {
	    			result = next;
	    			break;
	    		}
	    		
	    		next = next.next;
    		}
    		
    		if (result != null) {
    			break;
    		}
    	}
    	
    	// Synthesized entries go through map(), so they are added to entries and are found
    	// directly on later calls.
    	if ((result == null) && synthesize && isMappable(owner, feature)) {
    		// synthesize a 1-1 mapping for simple attributes and dumb elements
    		
    		if (feature instanceof EAttribute) {
    			result = attribute(feature.getName(), null, feature);
    		} else {
    			result = element(feature.getName(), feature);
    		}
    	}
    	
    	return result;
    }
    
    private boolean isMappable(EObject owner, EStructuralFeature feature) {
    	boolean result = !feature.isTransient()
    			&& !FeatureMapUtil.isFeatureMap(feature);
    	
    	if (result) {
    		if (feature instanceof EAttribute) {
    			EAttribute attr = (EAttribute) feature;
    			
    			result = attr.getEAttributeType().isSerializable()
    					&& !attr.isMany();
    		} else {
    			EReference ref = (EReference) feature;
    			
    			// Container references point to the parent and are never serialized as children.
    			result = !ref.isContainer();
    		}
    	}
    	
    	return result;
    }

    public EObject createShim() {
        return factory.create(shimClass);
    }

    public EObject createDummy() {
        return factory.create(dummyClass);
    }

    public boolean isDummy(EObject element) {
        if (element.eClass() == dummyClass) {
            return true;
        }
        return false;
    }

    public boolean isShim(EObject element) {
        if (element.eClass() == shimClass) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when moving from depth 0, which is the outermost entry into the dummy.
     */
    public boolean incrDummyNesting(EObject dummy) {
        int old = (Integer) dummy.eGet(dummyNesting);
        
        dummy.eSet(dummyNesting, old + 1);
        
        if (old == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The count never goes below 0; true means the outermost level has been reached, including a
     * call made while already at 0.
     */
    public boolean decrDummyNesting(EObject dummy) {
        int old = (Integer) dummy.eGet(dummyNesting);
        
        if (old > 0) {
            dummy.eSet(dummyNesting, old - 1);
        }
        
        if (old == 0) {
            return true;
        } else {
            return false;
        }
    }

    private Entry find(String xmlName, XMLKind kind, EObject context) {
        Entry result, e = entries.get(xmlName);

        if (e != null) {
            EClass owner = context.eClass();
            
            // The search walks the chain for the first entry of the requested kind whose owner is
            // the context's class or a supertype of it; null means none applies.
            for (; (e != null) && ((e.kind != kind) || !e.owner.isSuperTypeOf(owner)); e = e.next) {
            	// pass
            }
            // the one in the desired context, if any
            result = e;
        } else {
        	result = e;
        }

        return result;
    }

    private Entry element(String name, EStructuralFeature feature) {
        return map(name, XMLKind.ELEMENT, feature, feature.getEContainingClass());
    }

    private Entry element(String name, EStructuralFeature feature, EClass owner) {
        return map(name, XMLKind.ELEMENT, feature, owner);
    }

    private Entry attribute(String name, String targetNamespace, EStructuralFeature feature) {
        Entry result = map(name, XMLKind.ATTRIBUTE, feature, feature.getEContainingClass());
        
        if (!AppDescriptorModelPlugin.isBlank(targetNamespace)) {
        	// A namespace is set only when it is not blank, so getXMLNamespace stays null for
        	// unqualified attributes.
        	result.xmlNamespace = targetNamespace;
        }
        
        return result;
    }

    private Entry text(EStructuralFeature feature) {
        return map("__.__", XMLKind.TEXT, feature, feature.getEContainingClass());
    }

    private Entry map(String name, XMLKind kind, EStructuralFeature feature, EClass owner) {
        // The new entry links to the current head for the same name, so earlier mappings stay
        // reachable through next. Both the chain head lookup and the key use the name without
        // any flag list.
        final int brack = name.indexOf('[');
        final String key = (brack >= 0) ? name.substring(0, brack) : name;
        Entry result = new Entry(name, kind, feature, owner, entries.get(key));
        
        entries.put(result.getXMLName(), result);
        
        if (AppDescriptorModelPlugin.isTracing()) {
	        String ownerName = (owner == null) ? "<none>" : owner.getName();
	        String featName = (feature == null) ? "<none>" : feature.getName();
	        
	        AppDescriptorModelPlugin.tracef(AppDescriptorModelPlugin.CTX_BBTXML, "[bbt.xml] Mapped: %s[%s] -> %s::%s %n", result.getXMLName(), kind, ownerName, featName); //$NON-NLS-1$
        }
        
        return result;
    }

    private void createPropertyMappings(XMLMap xmlMap) {
        // map each feature or class described by the mapping model
        for (Map.Entry<ENamedElement, XMLInfo> e : xmlMap.getEcoreToXMLInfo()) {
            XMLInfo info = e.getValue();
            
            if (e.getKey() instanceof EStructuralFeature) {
            	// simple attribute or element
            	
                EStructuralFeature feature = (EStructuralFeature) e.getKey();
                String name = (info.getName() == null)? feature.getName() : info.getName();
                
                // XML representation 1 maps to an attribute and 2 to text content; any other value
                // is treated as an element.
                switch (info.getXMLRepresentation()) {
                case 1: // attribute
                    attribute(name, info.getTargetNamespace(), feature);
                    break;
                case 2: // text content
                    text(feature);
                    break;
                default:
                    element(name, feature);
                    break;
                }
            } else if (e.getKey() instanceof EClass) {
            	// special handling for unmapped elements & attributes
            	
                EClass eclass = (EClass)e.getKey();
                // A blank target namespace means the element belongs to the shim class; otherwise
                // the namespace string is used as the name of an EClass in AppDescriptorPackage.
                EClass owner = AppDescriptorModelPlugin.isBlank(info.getTargetNamespace())? shimClass
                        : (EClass)AppDescriptorPackage.eINSTANCE.getEClassifier(info.getTargetNamespace());
                EStructuralFeature feature = metaData.demandFeature(
                    owner.getEPackage().getNsURI(), info.getName(), (info.getXMLRepresentation() == 0));

                // Which class should hold the element?
                if (owner == shimClass) {
                    // we need to create this feature ourselves in our shim class
                    feature = EcoreFactory.eINSTANCE.createEReference();
                    
                    feature.setName(info.getName());
                    feature.setEType(eclass);
                    ((EReference) feature).setContainment(true);
                    // An upper bound of -1 makes the feature unbounded, so repeated occurrences of
                    // the element are kept.
                    feature.setUpperBound(-1);
                    
                    shimClass.getEStructuralFeatures().add(feature);
                } else {
	                // Get the ExtendedMetaData for this element
	                feature = metaData.demandFeature(
	                    owner.getEPackage().getNsURI(), info.getName(), (info.getXMLRepresentation() == 0));
	                    // Grouping the demanded feature under the shim "$any" wildcard keeps such
	                    // content out of the owner's own features.
	                    metaData.setGroup(feature, shimAny);

	                // set the type of the element we find
	                if (feature instanceof EReference) {
	                    feature.setEType(eclass);
	                }
                }
                
                // register the element mapping in the owner's context
                element(info.getName(), feature, owner);
            }
        }
    }
    
    /**
     * Queries whether the specified feature is mapped to the XML schema in at
     * least one context.
     * 
     * @param feature the feature in question
     * 
     * @return <tt>true</tt> if the feature is mapped in some context,
     * 		   <tt>false</tt> otherwise
     */
    private boolean isMapped(EStructuralFeature feature) {
    	boolean result = false;
    	
    	for (Entry next : entries.values()) {
    		while (next != null) {
    			if ((next.getFeature() == feature) && !next.isDeprecated()) {
    				result = true;
    				break;
    			}
    			
    			next = next.next;
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Queries the set of features of the specified <code>eclass</code> that are
     * mapped to the XML schema.  The list is ordered such that multi-valued
     * containment references are positioned after other features.
     * 
     * @param eclass the class whose mapped features to query
     * 
     * @return the list of mapped features of the <code>eclass</code> (not an
     * 		   exhaustive list of all of its features, or even of its structural,
     * 		   features, but of those features that are mapped to the XML schema)
     */
    public List<? extends EStructuralFeature> allMappedFeatures(EClass eclass) {
    	List<? extends EStructuralFeature> result = allMappedFeatures.get(eclass);
    	
    	if (result == null) {
    		List<EStructuralFeature> listResult = new ArrayList<EStructuralFeature>();
    		
        	Queue<EClass> superclasses = new LinkedList<EClass>(Collections.singleton(eclass));
        	// This is a breadth-first walk over the class and all of its supertypes. A supertype
        	// reached along two paths is visited twice, and its features can appear twice in the
        	// list.
        	for (EClass nextSuperclass = superclasses.poll(); nextSuperclass != null;
        			nextSuperclass = superclasses.poll()) {
        		
        		superclasses.addAll(nextSuperclass.getESuperTypes());
        		
        		for (EStructuralFeature next : nextSuperclass.getEStructuralFeatures()) {
    	    		if (isMapped(next)) {
    	    			listResult.add(next);
    	    		}
        		}
        	}
        	        	
        	// sort multi-valued containment references after the other features
        	Collections.sort(listResult, new Comparator<EStructuralFeature>() {
				
				@Override
				public int compare(EStructuralFeature o1, EStructuralFeature o2) {
					boolean o1IsMVC = o1.isMany()
							&& (o1 instanceof EReference)
							&& ((EReference) o1).isContainment();
					boolean o2IsMVC = o2.isMany()
							&& (o2 instanceof EReference)
							&& ((EReference) o2).isContainment();
					
					// at this point, we don't care about the actual order in most cases
					return (o1IsMVC == o2IsMVC)? 0 : (o1IsMVC? 1 : -1);
				}
			});
        	
        	result = Collections.unmodifiableList(listResult);
        	// The result is cached per class without a lock; features mapped later by synthesis do
        	// not change a list that is already cached.
        	allMappedFeatures.put(eclass, result);
    	}
    	
    	return result;
    }
}
