/*
 * Builds an EMF AppDescriptor from an XML document with a SAX parser, using an XMLPropertyMapping
 * to decide which model feature each element, attribute and body text maps to. load configures the
 * parser and drives the callbacks. startElement and endElement keep a stack of model objects, and
 * its top, skipping shims, receives new children, converted values and accumulated text. Elements
 * that are unknown or repeat an attribute-mapped element get a dummy pushed so that their subtree
 * is skipped. Problems become ResourceDiagnostics on the resource, stamped with the last tracked
 * position, and endDocument swaps the root shim for the first object it collected.
 */
package com.alrarix.tools.bbt.appdescriptor.internal.resource;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.internal.AppDescriptorModelPlugin;
import com.alrarix.tools.bbt.appdescriptor.util.LocationAdapter;
import com.alrarix.tools.bbt.appdescriptor.util.XMLPropertyMapping;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.FeatureMapUtil;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Fields hold the state of a single parse, and load does not reset them.
 */
public class SAXBBTXMLLoader extends DefaultHandler2 {
	
	// ResourceDiagnostic codes.
	
	public static final int FATAL_PARSE_ERROR = 1;
	
	public static final int UNKNOWN_ELEMENT = 2;
	
	public static final int UNKNOWN_ATTRIBUTE = 3;
	
	public static final int INVALID_ATTRIBUTE_VALUE = 4;
	
	public static final int DUPLICATE = 5;

	public static final int DEPRECATED = 6;
	
	/**
	 * Marks a text entry whose XML name means the element's own body text rather than a child
	 * element mapped to an attribute; endElement must pop for it.
	 */
	public static final String BODY_TEXT = "__.__";
	
	private final Resource resource;
	private final XMLPropertyMapping properties;
	private final LocationAdapter.Range.Factory rangeFactory;
	
	/**
	 * Starts as a shim that collects the top-level object; endDocument replaces it with its first
	 * content, and getDescriptor accepts it only if that is an AppDescriptor.
	 */
	private EObject documentRoot = null;
	/**
	 * Open model objects, one per open XML element, including shims and dummies, so each end tag
	 * has exactly one entry to pop.
	 */
	private final List<EObject> stack = new ArrayList<EObject>();

	/**
	 * Non-null only while an element's text is being collected; buf is created and cleared
	 * together with it.
	 */
	private XMLPropertyMapping.Entry textProperty = null;
	private StringBuilder buf = null;
	/**
	 * Zero-based start position of the text, recorded only for entries that report isText.
	 */
	private int textLine = 0, textColumn = 0;
	private Locator locator;
	private String resourceURI;
	/**
	 * Zero-based position of the latest characters, whitespace, comment or processing-instruction
	 * event. It is used as the start of the next element and as the position of every
	 * ResourceDiagnostic.
	 */
	private int lastLine = 0, lastColumn = 0; 
	/**
	 * Set by the fatalError callback; load uses it to decide whether to swallow the parse
	 * exception and report an error.
	 */
	private SAXException fatalError;
	/**
	 * Stays OK unless a fatal parse error was recorded during load.
	 */
	private Diagnostic parseDiagnostic = Diagnostic.OK_INSTANCE;

public SAXBBTXMLLoader(Resource resource, XMLPropertyMapping xmlMapping, LocationAdapter.Range.Factory rangeFactory) {
	this.resource = resource;
	this.properties = xmlMapping;
	this.rangeFactory = rangeFactory;
	this.resourceURI = resource.getURI().toString();
}

public void     setDocumentLocator( Locator locator ){
	super.setDocumentLocator( locator );
	// SAX parsers may never supply a locator, so every location step checks it for null.
	this.locator = locator;
}

/**
 * Turns off a parser feature, keeping the parser's default if it does not know the feature.
 */
private static void disableFeature(SAXParserFactory parsers, String feature) {
	try {
		parsers.setFeature(feature, false);
	} catch( Exception e ){
		// feature not supported by this parser; keep its default
	}
}

public AppDescriptor load(InputSource source) throws IOException {
	SAXParserFactory parsers = SAXParserFactory.newInstance();
	// A validating, namespace-aware parser. Only fatal errors are recorded, while validation
	// errors and warnings are just traced.
	parsers.setNamespaceAware(true);
	parsers.setValidating(true);
	// External entities are turned off where the parser supports it; an unsupported feature is
	// silently ignored by disableFeature.
	disableFeature(parsers, "http://xml.org/sax/features/external-general-entities");
	disableFeature(parsers, "http://xml.org/sax/features/external-parameter-entities");
	
	try {
		SAXParser parser = parsers.newSAXParser();
		// Registers this handler for lexical events so comment() is called and keeps the tracked
		// position current.
		parser.setProperty("http://xml.org/sax/properties/lexical-handler", this);
		
		parser.getXMLReader().setErrorHandler(this);

		parser.parse(source, this);
	} catch( SAXException e ){
		// the parse was aborted, so endDocument was not called; collapse the stack and end the
		// document here. A fatal error already reported through fatalError() is not rethrown.
		stack.clear();
		// The stack is empty, so pop does nothing here and endDocument only promotes the root's
		// first child, keeping any partial model built so far.
		endDocument();
		if( fatalError == null ) {
			throw new Resource.IOWrappedException(e);
		}
		
	} catch( Exception e ){
		stack.clear();
		endDocument();
		throw new Resource.IOWrappedException(e);
	}
	// parseDiagnostic is set before the missing-descriptor case below, so a document with no
	// descriptor and no parse error still leaves it OK.
	if( fatalError != null ){
		parseDiagnostic = new BasicDiagnostic( Diagnostic.ERROR, SAXBBTXMLLoader.class.getName(), FATAL_PARSE_ERROR, 
				fatalError.getLocalizedMessage(), new Object[] {fatalError } );
	}
	AppDescriptor result = getDescriptor();
	// Nothing usable was parsed, for example an empty root shim or a root of another type. An
	// empty descriptor is returned and the failure is reported through fatalError.
	if (result == null) {
		result = AppDescriptorFactory.eINSTANCE.createAppDescriptor();
		if (fatalError == null) {
			fatalError = new SAXException(AppDescriptorModelPlugin.nls(
					"SAXBBTXMLLoader_noSuchFile" ));
		}
	}

	if( fatalError != null ){
		resource.getErrors().add( new ResourceDiagnostic( Diagnostic.ERROR,	//severity
				SAXBBTXMLLoader.class.getName(),// source
				FATAL_PARSE_ERROR, // code 
				AppDescriptorModelPlugin.nls("SAXBBTXMLLoader_fatalError", fatalError.getLocalizedMessage()),	// message 
				new Object[] { result } ));	// data
	}
	
	return result;
}

public Diagnostic getParseDiagnostic(){
	return parseDiagnostic;
}

private AppDescriptor getDescriptor() {
	return ( documentRoot instanceof AppDescriptor ) ? (AppDescriptor )documentRoot : null;
}

@Override
public void startDocument() throws SAXException {
	// Everything built hangs below this shim; isShim excludes documentRoot, so top() can return
	// it.
	documentRoot = properties.createShim();
	push(documentRoot);
}

@Override
public void endDocument() {
	pop();
	// The root shim was popped above; only its first content object becomes the result, and any
	// others are dropped.
	if( documentRoot != null && !documentRoot.eContents().isEmpty() ){
		documentRoot = (EObject )documentRoot.eContents().get(0);
	}
}

@Override
public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
	EObject element = top();
	// Elements under a dummy are not parsed; the nesting counter lets endElement know when the
	// dummy's own end tag arrives.
	if (isDummy(element)) { // anything under a dummy gets ignored
		properties.incrDummyNesting(element);
		return;
	}

	// Computed before handleAccumulatedText clears textProperty. It is true when a child element
	// starts inside an element that maps to an attribute.
	boolean inAttributeElement = textProperty != null && !BODY_TEXT.equals(textProperty.getXMLName());
	handleAccumulatedText();
	if (inAttributeElement) {
		// The enclosing element mapped to an attribute was never pushed; a shim stands in for it
		// so that its end tag has an entry to pop.
		push(properties.createShim());
	}

	// localName may be empty when the parser reports only qualified names.
	String name = (localName != null && localName.length() > 0)? localName : qName;
	XMLPropertyMapping.Entry descriptor = properties.findElement(name, element);

	if (descriptor != null) {
		// A non-attribute feature is treated as a containment reference: a new object of the
		// reference type is created and becomes the new stack top.
		if (!(descriptor.getFeature() instanceof EAttribute)) { // aka EReference
			EObject child = create(((EReference )descriptor.getFeature()).getEReferenceType());
			
			// A shim child is pushed but not attached, so top() skips it and its attributes and
			// children land on the enclosing object instead.
			if (!isShim(child)) { // shims are not tracked
				if( locator != null ) {
					LocationAdapter loc = adapt(child);
					// The element starts at the end of the previous tracked event, and the
					// locator's current line is also passed, converted to zero-based.
					loc.start( lastLine, lastColumn, locator.getLineNumber() -1 );
				}
				eAddOrSet(element, descriptor.getFeature(), child);
			}

			push(child); // shims get recorded in the stack too, but don't get added to the parent
			
			// Re-read rather than using child, because a shim child resolves to its parent.
			element = top();
			
			// If this object has a body-text mapping, text collection starts now and ends at the
			// next child start or at this element's end.
			XMLPropertyMapping.Entry bodyText = properties.findText(element);

			if( bodyText != null ){
				accumulateText(bodyText);
			}
			// Each attribute is converted to its feature's type and stored; anything else,
			// including attributes mapped to references, is only warned about.
			for(int i = 0, nAttributes = attributes.getLength(); i < nAttributes; ++i) {
				String attrName = attributes.getLocalName(i);
				if (attrName == null || attrName.length() == 0) {
					attrName = attributes.getQName(i);
				}

				XMLPropertyMapping.Entry attrDesc = properties.findAttribute(attrName, element);

				if (attrDesc != null && (attrDesc.getFeature() instanceof EAttribute)) {
					eAddOrSet(element, attrDesc.getFeature(), attrDesc.getFeature().getEType(), attributes.getValue(i).trim());
				} else {
					// A deprecated attribute without a replacement gets a DEPRECATED warning
					// instead of UNKNOWN_ATTRIBUTE.
					if (isDeprecatedAttribute(name, attrName) ) {
						resource.getWarnings().add( new ResourceDiagnostic( Diagnostic.WARNING, SAXBBTXMLLoader.class.getName(), 
								DEPRECATED, AppDescriptorModelPlugin.nls("SAXBBTXMLLoader_deprAttrNoReplacement", attrName), 
								 new Object[] { element } ));
					
					} else {
						resource.getWarnings().add( new ResourceDiagnostic( Diagnostic.WARNING, SAXBBTXMLLoader.class.getName(), 
								UNKNOWN_ATTRIBUTE, AppDescriptorModelPlugin.nls("SAXBBTXMLLoader_unkAttr", attrName), 
								 new Object[] { element } ));
					}
				}
			}
			
			// Deprecation is checked after the child is attached, so handleDeprecation can resolve
			// its container and containment feature.
			handleDeprecation(descriptor, element, null);
			return;	
		} else {
			
			boolean shouldParse = true;
			/* element mapped to an attribute: record its location, or flag it as
			   a duplicate if the attribute was already seen */
			if( locator != null ) {
				LocationAdapter loc = adapt(element);
				LocationAdapter.Range existingRange = loc.getRange(descriptor.getFeature());

				if( existingRange == null ) {
					loc.start(descriptor.getFeature(), lastLine, lastColumn, locator.getLineNumber() -1 );
					handleDeprecation(descriptor, element, null);
				} else {
					// Second occurrence: an existing range means the attribute was already read,
					// so this element's content is skipped under a dummy. Without a locator no
					// range exists, and every occurrence is parsed.
					shouldParse = false;
					EObject dummy = properties.createDummy();
					if (element != null && locator != null) {
						loc = adapt(dummy);
						loc.start( lastLine, lastColumn, locator.getLineNumber() -1 );
						resource.getWarnings().add( new ResourceDiagnostic( Diagnostic.WARNING, SAXBBTXMLLoader.class.getName(), 
								DUPLICATE, AppDescriptorModelPlugin.nls("SAXBBTXMLLoader_dupElem", name), new Object[] { element, dummy} ));
					}
					push(dummy);
					handleDeprecation(descriptor, element, dummy);
				}	
			}
			if(shouldParse) {
				// The element's text becomes the attribute value when the next start tag or this
				// end tag arrives. Nothing is pushed, and endElement relies on that.
				accumulateText(descriptor);
				// Attributes on an attribute-mapped element have no feature to land in; each one
				// is reported against the feature's setting.
				if( attributes.getLength() > 0 ){
					EStructuralFeature.Setting setting = ((InternalEObject)element).eSetting(descriptor.getFeature());
					for(int i = 0, nAttributes = attributes.getLength(); i < nAttributes; ++i) {
						String attrName = attributes.getLocalName(i);
						if (attrName == null || attrName.length() == 0) {
							attrName = attributes.getQName(i);
						}
						resource.getWarnings().add( new ResourceDiagnostic( Diagnostic.WARNING, SAXBBTXMLLoader.class.getName(), 
								UNKNOWN_ATTRIBUTE, AppDescriptorModelPlugin.nls("SAXBBTXMLLoader_unkAttr", attrName), new Object[] { setting } ));
					}
					return;
				}
			}
		}
	} else {
		// An unknown element is warned about and replaced by a dummy that swallows its whole
		// subtree.
		EObject dummy = properties.createDummy();

		if (element != null && locator != null) {
			LocationAdapter loc = adapt(dummy);
			loc.start( lastLine, lastColumn, locator.getLineNumber() -1 );
			resource.getWarnings().add( new ResourceDiagnostic( Diagnostic.WARNING, SAXBBTXMLLoader.class.getName(), 
					UNKNOWN_ELEMENT, AppDescriptorModelPlugin.nls("SAXBBTXMLLoader_unkElem", name), new Object[] { element, dummy} ));
		}
		push(dummy);
	}
	//note the text may actually come with more than one characters() call, therefore only the end event would be accurate.
}

private boolean isDeprecatedAttribute(String tagName, String attrName) {
	boolean deprecated = false;
	
	// Only the id attribute of a configuration element counts as deprecated here.
	if( tagName.equals("configuration") ){
		if( attrName.equals("id" )){
			deprecated = true;
		}
	}
	return deprecated;
}

/**
 * Reports a warning if the given property is deprecated, naming the property to use instead.
 *
 * @param descriptor	the property found
 * @param owner	the object holding the property
 * @param dataSource	can be null, meaning use owner for range and setting
 */
private void handleDeprecation(XMLPropertyMapping.Entry descriptor, EObject owner, Object dataSource) {
	// data points the diagnostic at the duplicate dummy when one exists; otherwise it points at
	// the attribute setting, or at the object for an element.
	if (descriptor.isDeprecated()) {
		final Object[] data;
		if (dataSource != null) {
			data = new Object[] {owner, dataSource};
		} else {
			if (descriptor.getFeature() instanceof EAttribute)  {
				data = new Object[] {((InternalEObject)owner).eSetting(descriptor.getFeature())};
			} else {
				data = new Object[] {owner};
			}
		}
		XMLPropertyMapping.Entry useInstead;
		
		// Without an explicit replacement, the current mapping of the same feature is looked up,
		// or for an element the owner's containment feature in its container.
		if (descriptor.getUseInstead() == null) {
			if (descriptor.getFeature() instanceof EAttribute) {
				useInstead = properties.getMapping(owner, descriptor.getFeature());
			} else {
				useInstead = properties.getMapping(owner.eContainer(), owner.eContainmentFeature());
			}
		} else {
			useInstead = properties.getMapping(descriptor.getUseInstead());
		}
		String useInsteadQualifiedName = null;
		
		if (useInstead != null) {
			useInsteadQualifiedName = useInstead.getXMLQualifiedName();
		} else {
			(new RuntimeException(new StringBuilder("Failed to find property that should be used instead of ")
					.append(descriptor.getXMLQualifiedName()).toString())).printStackTrace();
		}

		// The pattern takes the deprecated name and the replacement name, which may be null if no
		// mapping was found.
		String pattern = descriptor.isAttribute()? AppDescriptorModelPlugin.INSTANCE.getString("SAXBBTXMLLoader_deprAttr") : AppDescriptorModelPlugin.INSTANCE.getString("SAXBBTXMLLoader_deprElem");

		resource.getWarnings().add( new ResourceDiagnostic( Diagnostic.WARNING, SAXBBTXMLLoader.class.getName(), 
				DEPRECATED, MessageFormat.format(pattern, descriptor.getXMLQualifiedName(), useInsteadQualifiedName), data));
	}
}

private void accumulateText(XMLPropertyMapping.Entry property) {
	textProperty = property;
	buf = new StringBuilder(8);
	// For isText entries the start is taken from the locator at the start tag, converted to
	// zero-based.
	if( property.isText() && locator != null ){
		textLine = locator.getLineNumber() -1;
		textColumn = locator.getColumnNumber() -1;
	}	
}

private boolean handleAccumulatedText() {
	// Returns whether a text collection was active, even if the text was blank. endElement uses
	// this to tell an attribute-mapped element, which was never pushed, from a pushed one.
	boolean result = textProperty != null && buf != null;

	if( result ) {
		// Whitespace-only text is ignored, so an empty element leaves the feature untouched.
		String text = buf.toString().trim();
		if( text.length() > 0 ){
			EObject element = top();

			// The value goes to the current top, which for an attribute element is the enclosing
			// object since nothing was pushed for it.
			eAddOrSet(element, textProperty.getFeature(), textProperty.getFeature().getEType(), text);

			if( textProperty.isText() && locator != null ) {
				LocationAdapter loc = adapt(element);
				// The text range runs from the recorded start to the last tracked position, for
				// example (4,10) to (4,25) for text on one line.
				loc.start( textProperty.getFeature(), textLine, textColumn, textLine );
				loc.end( textProperty.getFeature(), lastLine, lastColumn );
			} 
		}
	}
	textProperty = null;
	buf = null;
	return result;
}

// text is collected into buf while a text property is being accumulated
@Override
public void characters(char[] ch, int start, int length) throws SAXException {
	// Text is kept only while a property is collecting it; SAX may deliver one run of text in
	// several calls.
	if( buf != null ) {
		buf.append(ch, start, length );
	}
	trackLastPos();
}

@Override
public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	trackLastPos();
}

@Override
public void processingInstruction(String target, String data) throws SAXException {
	trackLastPos();
}

@Override
public void comment(char[] ch, int start, int length) throws SAXException {
	trackLastPos();
}

void trackLastPos() {
	if( locator != null ){
		lastLine = locator.getLineNumber() -1;
		lastColumn = locator.getColumnNumber() -1;
	}
}

@Override
public void endElement(String uri, String localName, String qName) throws SAXException {
	// Body text belongs to a pushed element, so its end tag must still pop even though
	// handleAccumulatedText returns true.
	boolean force = textProperty != null && BODY_TEXT.equals(textProperty.getXMLName());	
		
	EObject element = top();

	if( locator != null ){
		LocationAdapter loc = adapt(element);
		// For an attribute-mapped element the end is recorded on that feature's range of the
		// enclosing object, not on the object's own range.
		if( textProperty != null && !force ){
			loc.end( textProperty.getFeature(), locator.getLineNumber() - 1, locator.getColumnNumber() - 1 );
		} else {
			loc.end( locator.getLineNumber() - 1, locator.getColumnNumber() - 1 );
		}
	}
	
	// handleAccumulatedText always runs first. A true result for attribute text means no entry was
	// pushed and none is popped.
	if( !handleAccumulatedText() || force ) {
		if (!isDummy(element)) {
			pop();
		} else { // only pop the dummy once its nested elements are closed
			// A dummy is popped only when the mapping reports that its nested elements are all
			// closed.
			if( properties.decrDummyNesting(element) ){
				pop();
			}
		}
	}
}

@Override
public void warning(SAXParseException e) throws SAXException {
	if( AppDescriptorModelPlugin.isTracing() ) {
		AppDescriptorModelPlugin.tracef( AppDescriptorModelPlugin.CTX_BBTXML,  "[bbt.xml] Warning: (%3d,%3d) %s%n", 
				locator.getLineNumber(), locator.getColumnNumber(), e.getLocalizedMessage() );
	}
}

@Override
public void error(SAXParseException e) throws SAXException {
	if( AppDescriptorModelPlugin.isTracing() ) {
		AppDescriptorModelPlugin.tracef( AppDescriptorModelPlugin.CTX_BBTXML,  "[bbt.xml] ERROR: (%3d,%3d) %s%n", 
				locator.getLineNumber(), locator.getColumnNumber(), e.getLocalizedMessage() );
	}
}

@Override
public void fatalError(SAXParseException e) throws SAXException {
	if( AppDescriptorModelPlugin.isTracing() ) {
		AppDescriptorModelPlugin.tracef( AppDescriptorModelPlugin.CTX_BBTXML,  "[bbt.xml] FATAL: (%3d,%3d) %s%n", 
				locator.getLineNumber(), locator.getColumnNumber(), e.getLocalizedMessage() );
	}
	// The exception is kept rather than thrown; load turns it into the FATAL_PARSE_ERROR
	// diagnostics.
	fatalError = e;
}

LocationAdapter adapt( EObject object) {
	// Reuses an existing location adapter, so start and end calls across callbacks update the same
	// ranges.
	LocationAdapter result = (LocationAdapter )EcoreUtil.getExistingAdapter(object, LocationAdapter.class);

	if( result == null ){
		result = new LocationAdapterImpl( rangeFactory, object );
		object.eAdapters().add( result );
	}
	
	return result;
}


private EObject top() {
	int i = stack.size() - 1;
	
	EObject result;
	
	if( i < 0 ) {
		result = null;
	} else {
		result = (EObject )stack.get(i);
		// Shims are transparent for attaching values. The bottom entry is returned even if it is a
		// shim, and the document root never counts as one.
		while (isShim(result) && i > 0) { // skip shims, but never past the bottom of the stack
			result = (EObject )stack.get(--i);
		}
	}
	return result;
}

private void push(EObject element) {
	stack.add(element);
}

private void pop() {
	if (!stack.isEmpty()) {
		stack.remove(stack.size() - 1);
	}
}

private boolean isDummy(EObject element) {
	if( element != null && properties.isDummy(element ) ){
		return true;
	}
	return false;
}

private boolean isShim(EObject element) {
	// Excluding documentRoot lets the root shim act as the real parent of the top-level object.
	if( element != null && properties.isShim(element ) && element != documentRoot ){
		return true;
	}
	return false;
}

/**
 * Converts the string value to the given data type using the package's factory.
 */
Object create(EClassifier dataType, String value) {
	return dataType.getEPackage().getEFactoryInstance().createFromString((EDataType )dataType, value);
}

EObject create(EClass eClass) {
	return eClass.getEPackage().getEFactoryInstance().create(eClass); // created through the package's factory
}

/**
 * Adds the value to a many-valued feature, or sets a single-valued one.
 * @param owner
 * @param feature
 * @param value
 */
void eAddOrSet(EObject owner, EStructuralFeature feature, Object value) {
	// Many-valued features are appended to, so repeated elements accumulate, while single-valued
	// ones are overwritten.
	if (FeatureMapUtil.isMany(owner, feature)) {
		((EList<Object> )owner.eGet(feature)).add(value);
	} else {
		owner.eSet(feature, value);
	}
}

/**
 * Converts the text to the data type and adds or sets it; an invalid value
 * is reported as an error on the resource.
 * 
 * @param owner
 * @param feature
 * @param dataType
 * @param stringValue
 */
void eAddOrSet(EObject owner, EStructuralFeature feature, EClassifier dataType, String stringValue) {
	try {
		eAddOrSet(owner, feature, create(dataType, stringValue));
	} catch( IllegalArgumentException e ){
		resource.getErrors().add( new ResourceDiagnostic( Diagnostic.ERROR, SAXBBTXMLLoader.class.getName(), INVALID_ATTRIBUTE_VALUE, 
												AppDescriptorModelPlugin.nls("SAXBBTXMLLoader_badAttr", feature.getName(), e.getLocalizedMessage()),	
												new Object[] { ((InternalEObject )owner).eSetting(feature) } ));
	}
}

private class ResourceDiagnostic extends BasicDiagnostic implements Resource.Diagnostic {

	private String location;
	private int line, column;
	
	ResourceDiagnostic(int severity,
		String source,
		int code,
		String message,
		Object[] data) {
		super( severity, source, code, message, data );
		init();
	}

	private void init(){
		// Location and position are copied when the diagnostic is created, so they reflect the
		// last event tracked before the problem was found.
		location = resourceURI;
		line = lastLine;
		column = lastColumn;
	}
	
	public String getLocation() {
		return location;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}
}
}
