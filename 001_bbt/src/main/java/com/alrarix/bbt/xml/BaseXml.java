/*
 * Wraps a parsed DOM document and looks up elements, taking into account an optional selected
 * configuration and a preferred language. Parsing stores the document, takes its first element as
 * root and then resolves the configuration; changing the configuration id repeats that search.
 * Text lookups by name try the selected configuration, then the root, then the first configuration
 * element, while node lookups try only the selected configuration and the root. Localizable text
 * is chosen among xml:lang variants, and each locale seen is recorded. writeXml writes a
 * document's root element back to a UTF-8, indented file.
 */
package com.alrarix.bbt.xml;

import com.alrarix.bbt.packager.Messages;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Base class for Manifest files */
public class BaseXml {
	private static final String CONFIGURATION = "configuration";
	private static final String CONFIGURATION_ID = "id";
	private static final String CONFIGURATION_NAME = "name";

	/**
	 * Holds only the last path segment of the parsed file, or "mem" for string input;
	 * getDescriptorFile returns it.
	 */
	protected String myFile;
	protected Document doc;
	protected Node rootNode;
	/**
	 * The configuration matched by configurationId; it stays null when no id is set.
	 */
	protected Node configurationNode;
	/**
	 * The first configuration element in document order, used by the text lookups as their last
	 * fallback even when no id is set.
	 */
	protected Node firstConfigurationNode;
	
	private String configurationId;
	

	public BaseXml() {
	}
	
	/**
	 * rootNode is still null here, so the search does nothing until parsing calls setRoot.
	 */
	public BaseXml(String configurationId) {
		setConfigurationId(configurationId);
	}
	
	public String getConfigurationId() {
		return configurationId;
	}
	
	protected void findConfigurationNode() {
		if (rootNode != null) {
			// configurations are looked up first by their CONFIGURATION_ID attribute,
			// then by their CONFIGURATION_NAME attribute
			
			firstConfigurationNode = null;
			configurationNode = null;
			
			NodeList childNodes = rootNode.getChildNodes();
			int len = childNodes.getLength();
			// Configurations that do not match are collected so the name pass can run without
			// scanning the children again.
			List<Element> configurationElements = new ArrayList<Element>();
			for (int i = 0; i < len; i++) {
				Node node = childNodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE && CONFIGURATION.equals(node.getNodeName())) {
					Element config = (Element) node;
					
					if(firstConfigurationNode == null) {
						firstConfigurationNode = node;
					}
					
					// An id match returns at once; firstConfigurationNode is already set because
					// the first configuration is either this one or an earlier one.
					if (configurationId!=null && configurationId.equals(config.getAttribute(CONFIGURATION_ID))) {
						configurationNode = node;
						return;
					} else {
						configurationElements.add(config);
					}
				}
			}
			
			
			// configurationNode is cleared at the start of each call, so no id match was found
			// above; fall back to the name search and the error.
			if(configurationId!=null && configurationNode == null) {
				for(Element config : configurationElements) {
					if(configurationId.equals(config.getAttribute(CONFIGURATION_NAME))) {
						configurationNode = config;
						break;
					}
				}
				
				// An id that matches neither attribute throws, and the exception leaves
				// parseXmlFromFile, parseXmlFromString or setConfigurationId. A null id never
				// throws and leaves configurationNode null.
				if(configurationNode == null) {
					throw new IllegalArgumentException("Cannot find configuration: "+configurationId);
				}
			}
		}
	}
	

	/**
	 * DEFAULT_LOCALE is read when the instance is created, so reassigning it later affects only
	 * new instances.
	 */
	private Locale languageLocale = DEFAULT_LOCALE;
	/**
	 * Collects each xml:lang locale met during localizable lookups, in first-seen order and
	 * without duplicates; nothing ever removes entries.
	 */
	private Set<Locale> usedLocales = new LinkedHashSet<Locale>();
	public static Locale DEFAULT_LOCALE = Locale.ENGLISH;

	public Locale getLanguageLocale() {
		return languageLocale;
	}
	
	public void setLanguageLocale(Locale languageLocale) {
		this.languageLocale = languageLocale;
	}

	/** Keeps the parser from resolving external entities and DTDs */
	private static void disableExternalEntities(DOMParser parser) throws SAXException {
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	public Node parseXmlFromFile(String file) throws SAXException, IOException {
		myFile = file;
		// Both separators count, so "a\b/c.xml" keeps "c.xml".
		int slash = myFile.replace('\\', '/').lastIndexOf('/');
		if (slash >= 0) {
			myFile = myFile.substring(slash + 1);
		}
		DOMParser parser = new DOMParser();
		disableExternalEntities(parser);
		FileReader reader = new FileReader(file);
		InputSource source = new InputSource(reader);
		source.setEncoding("UTF-8");
		parser.parse(file);
		doc = parser.getDocument();
		// setRoot also resolves the configuration, so an unknown configuration id fails during
		// parsing.
		setRoot();
		reader.close();
		return rootNode;
	}

	public Node parseXmlFromString(String content) throws SAXException, IOException {
		myFile = "mem";
		DOMParser parser = new DOMParser();
		disableExternalEntities(parser);
		StringReader strReader = new StringReader(content);
		InputSource source = new InputSource(strReader);
		parser.parse(source);
		source.setEncoding("UTF-8");
		doc = parser.getDocument();
		setRoot();
		return rootNode;
	}

	/**
	 * Comments, processing instructions and the doctype have no local name, so the first element
	 * child becomes the root.
	 */
	protected Node setRoot() throws SAXException {
		NodeList nodes = doc.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String localName = node.getLocalName();
			if (localName != null) {
				rootNode = nodes.item(i);
				//find configuration node
				findConfigurationNode();
				
				return rootNode;
			}
		}
		throw new SAXException(Messages.getString("BaseXml.NoRootTag"));
	}

	public String getDescriptorFile() {
		return myFile;
	}

	/**
	 * Returns the first child whose node name, including any prefix, equals name exactly. mustHave
	 * chooses between an IllegalArgumentException and null when none matches.
	 */
	protected Node getChild(NodeList childNodes, String name, boolean mustHave) {
		int len = childNodes.getLength();

		Node found = null;
		for (int i = 0; i < len; i++) {

			Node node = childNodes.item(i);
			if (node.getNodeName().equals(name)) {
				found = node;
				break;
			}
		}
		if (found != null) {
			return found;
		}
		if (mustHave) {
			throw new IllegalArgumentException(Messages.getString("BaseXml.CannotFindTag", name));
		}
		return null;
	}

	public String getChildText(Node node, String name) {
		NodeList childNodes = node.getChildNodes();
		return getTextContent(getChild(childNodes, name, true));
	}

	public String getChildTextLocalizable(Node node, String name) {
		NodeList childNodes = node.getChildNodes();
		return getTextContentLocalizable(getChild(childNodes, name, true));
	}

	protected String getTextContent(Node child) {
		return child.getTextContent();
	}

	/**
	 * Ranks the candidates in this order: a text child whose xml:lang equals the preferred locale,
	 * then one matching by language, then the first non-blank direct text, then the first
	 * other-language text, and finally the element's whole text content. With preferred fr and
	 * variants en then fr-CA, en becomes first, fr-CA becomes the match, and the fr-CA text is
	 * returned.
	 */
	protected String getTextContentLocalizable(Node child) {
		String mtext = null;
		String ideal = null;
		String first = null;
		String ctext = null;
		if (child.hasChildNodes()) {
			NodeList childNodes = child.getChildNodes();
			int len = childNodes.getLength();
			for (int i = 0; i < len; i++) {

				Node node = childNodes.item(i);
				if (node.getNodeName().equals("text")) {

					NamedNodeMap attributes = node.getAttributes();
					Node attr = attributes.getNamedItem("xml:lang");

					String lang = attr.getTextContent();
					Locale locale = createLocale(lang);
					usedLocales.add(locale);
					String cur = node.getTextContent();
					// Later exact or matching variants overwrite earlier ones, while first keeps
					// only the earliest text in another language.
					if (languageLocale.equals(locale)) {
						ideal = cur;
					} else if (isMatchingLocale(locale)) {
						mtext = cur;
					} else if (first == null) {
						first = cur;
					}

				} else {
					short type = node.getNodeType();
					// Plain text beside the text elements ranks above unmatched variants, so
					// untagged content beats a foreign language.
					if (type == Node.TEXT_NODE && ctext == null) {
						String c =  node.getTextContent();
						if(c!=null&& c.trim().length()>0) {
							ctext = c.trim();
						}
					}
				}
			}
		}
		if (ideal != null) {
			return ideal;
		} else if (mtext != null) {
			return mtext;
		} else if (ctext != null) {
			return ctext;
		} else if (first != null) {
			return first;
		} else {
			// it seems there is no localization
			String def = child.getTextContent();
			return def;
		}

	}
	/*locale xml:lang="fr_fr"  xml:lang="fr-ca"*/
	protected Locale createLocale(String lang) {
		// "fr_fr" and "fr-ca" both split into language and country, while "fr" stays
		// language-only. Parts after the second are dropped. Locale lower-cases the language and
		// upper-cases the country, so "fr_fr" equals fr_FR.
		String[] parts = lang.split("[-_]");
		Locale locale;
		if (parts.length<= 1) {
			locale = new Locale(lang);
		} else {
			locale = new Locale(parts[0], parts[1]);
		}
		return locale;
	}

	/** Matching locale would return true if it is more specific as the requiested one 
	 * mtching(fr_ca generic(fr)) - true
	 * matching (en_us generic(fr)) - never
	 */
	private boolean isMatchingLocale(Locale locale) {
		if (languageLocale.equals(locale)) {
			return true;
		}
		
		// Only a preferred locale without a country matches more specific ones; a preferred fr_CA
		// never matches plain fr.
		if(languageLocale.getCountry().length()==0) {
			return languageLocale.getLanguage().equals(locale.getLanguage());
		}
		return false;
	}
	

	
	
	
	public String getChildTextOptionalLocalizable(Node node, String name) {
		NodeList childNodes = node.getChildNodes();
		Node res = getChild(childNodes, name, false);
		if (res != null) {
			return getTextContentLocalizable(res);
		}
		return null;
	}

	public String getChildTextOptional(Node node, String name) {
		NodeList childNodes = node.getChildNodes();
		Node res = getChild(childNodes, name, false);
		if (res != null) {
			return getTextContent(res);
		}
		return null;
	}

	public Node getChild(Node node, String name) {
		NodeList childNodes = node.getChildNodes();
		return getChild(childNodes, name, true);

	}

	/**
	 * Throws when the name is found in none of the three places that
	 * getChildTextOptionalLocalizable searches.
	 */
	public String getChildTextLocalizable(String name) {
		String result = getChildTextOptionalLocalizable(name);
		if (result == null) {
			throw new IllegalArgumentException(Messages.getString("BaseXml.CannotFindTag", name));
		}
		return result;
	}

	/**
	 * The first non-null result wins, so a root-level value overrides one that exists only in a
	 * configuration that was not selected.
	 */
	public String getChildTextOptionalLocalizable(String name) {
		String result = null;
		
		if(configurationNode!=null) {
			result = getChildTextOptionalLocalizable(configurationNode, name);
		}
		if(result ==null) {
			result = getChildTextOptionalLocalizable(rootNode, name);
		}
		if(result==null && firstConfigurationNode!=null) {
			result = getChildTextOptionalLocalizable(firstConfigurationNode, name);
		}
		
		return result;
	}
	/**
	 * Only null falls through, so an empty element yields "" and ends the search.
	 */
	public String getChildTextOptional(String name) {
		String result = null;
		
		if(configurationNode!=null) {
			result = getChildTextOptional(configurationNode, name);
		}
		if(result ==null) {
			result = getChildTextOptional(rootNode, name);
		}
		if(result==null && firstConfigurationNode!=null) {
			result = getChildTextOptional(firstConfigurationNode, name);
		}
		
		return result;
	}

	public String getChildText(String name) {
		String result = getChildTextOptional(name);
		if (result == null) {
			throw new IllegalArgumentException(Messages.getString("BaseXml.CannotFindTag", name));
		}
		return result;
	}

	/**
	 * Node lookups skip the first-configuration fallback that the text lookups use.
	 */
	public Node getChildOptional(String name) {
		Node result = null;
		if(configurationNode!=null) {
			result = getChildOptional(configurationNode, name);
		}
		return result!=null?result:getChildOptional(this.rootNode, name);
	}

	/**
	 * A miss in the selected configuration is not an error; only a miss at the root throws.
	 */
	public Node getChild(String name){
		Node result = null;
		if(configurationNode!=null) {
			result = getChildOptional(configurationNode, name);
		}
		return result!=null?result:getChild(this.rootNode, name);
	}
	/**
	 * Unlike getChild, every match is returned in document order, and the list is empty when none
	 * match.
	 */
	public List<Node> getChildrenList(Node root, String name) {
		ArrayList <Node> list = new ArrayList<Node>();
		NodeList childNodes = root.getChildNodes();
		int len = childNodes.getLength();
		for (int i = 0; i < len; i++) {
			Node node = childNodes.item(i);
			if (node.getNodeName().equals(name)) {
				list.add(node);
			}
		}
		return list;
	}
	
	public Node getChildOptional(Node node, String name) {
		NodeList childNodes = node.getChildNodes();
		return getChild(childNodes, name, false);

	}
	
	/**
	 * Only the document element and its subtree go to the serializer, with UTF-8 encoding and a
	 * one-space indent; the stream is closed after serialisation.
	 */
	public static void writeXml(Document doc, File output) throws FileNotFoundException, IOException {
		FileOutputStream fos = new FileOutputStream(output);       
        OutputFormat of = new OutputFormat("XML","UTF-8",true);       
        of.setIndent(1);       
        of.setIndenting(true);   
        XMLSerializer serializer = new XMLSerializer(fos,of);       
        // As a DOM Serializer       
        serializer.asDOMSerializer();    
        serializer.serialize( doc.getDocumentElement() );
        
        
        fos.close();
	}
	
	/**
	 * Returns the field itself, so callers see locales added by later lookups.
	 */
	public Set getUsedLocales() {
		return usedLocales ;
	}

	/**
	 * Repeats the search at once, so an unknown id throws here once a document has been loaded.
	 */
	public void setConfigurationId(String configurationId) {
		this.configurationId = configurationId;
		findConfigurationNode();
	}

	/**
	 * Returns null for nodes without attributes, such as text nodes, or when the attribute is
	 * absent.
	 */
	public String getAttributeOptional(Node node , String att) {
		String value = null;
		NamedNodeMap attributes = node.getAttributes();
		if(attributes!=null) {
			Node attr = attributes.getNamedItem(att);
			if(attr!=null) {
				value = attr.getNodeValue();
			}
		}
		return value;
	};
}
