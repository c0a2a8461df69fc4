/*
 * Reads a packaging descriptor whose single "qnx" element becomes the root, and answers queries
 * about the application: identity text, icon, splash screen, environment, arguments, permissions,
 * asset types, asset groups and the entry point. Queries look at direct children of the root and,
 * when set, of configurationNode or firstConfigurationNode. The two levels are merged in a
 * different order per query. Environment values from the configuration override the root.
 * Arguments and permissions from the configuration come first. Asset-path conflicts across both
 * levels throw.
 */
package com.alrarix.bbt.xml;

import com.alrarix.bbt.packager.AssetGroup;
import com.alrarix.bbt.packager.Messages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BbtExtensionXml extends BaseXml {
	
	private static final String ICON = "icon"; //$NON-NLS-1$
	private static final String ENV = "env"; //$NON-NLS-1$
	private static final String ARG = "arg"; //$NON-NLS-1$
	private static final String ROOT_NODE = "qnx"; //$NON-NLS-1$
	private static final String ASSET = "asset"; //$NON-NLS-1$
	private static final String SPLASHSCREEN = "splashscreen"; //$NON-NLS-1$
	private static final String ACTION = "action"; //$NON-NLS-1$
	private static final String AUTHOR = "author"; //$NON-NLS-1$
	private static final String CATEGORY = "category"; //$NON-NLS-1$
	private static final String PACKAGE_ID = "packageId"; //$NON-NLS-1$
	private static final String AUTHOR_ID = "authorId"; //$NON-NLS-1$

	/**
	 * Builds an empty document with a detached "qnx" element as root; createElement does not
	 * append it to the document. A ParserConfigurationException is only printed, leaving doc and
	 * rootNode unassigned.
	 */
	public BbtExtensionXml() {
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    try {
	        doc = factory.newDocumentBuilder().newDocument();
	        rootNode = doc.createElement(ROOT_NODE);
	    } catch (ParserConfigurationException e) {
	        e.printStackTrace();
	    }

	}
	
	/**
	 * Parsing must run first so that doc and rootNode are set before findConfigurationNode runs.
	 */
	public BbtExtensionXml(String file) throws SAXException,IOException {
		parseBttExtensionXml(file);
		findConfigurationNode();
	}
	
	/**
	 * getElementsByTagName searches every depth, so the document must hold exactly one "qnx"
	 * element anywhere. None, or two or more, raises a SAXException with a localized message.
	 */
	private Node parseBttExtensionXml(String file) throws SAXException, IOException {
		parseXmlFromFile(file);
		
		NodeList nodeList = doc.getElementsByTagName(ROOT_NODE);
		if (nodeList.getLength() == 0) {
			throw new SAXException(Messages.getString("BbtExtensionXml.ExpectedQnxTag")); //$NON-NLS-1$
		}
		if (nodeList.getLength() == 1) {
			rootNode = nodeList.item(0);
			return rootNode;
		}
		throw new SAXException(Messages.getString("BbtExtensionXml.TooManyQnxTags")); //$NON-NLS-1$
	}

	public Node getRoot() {
		return rootNode;		
	}

	/**
	 * Falls back to a "publisher" child only when "author" is absent.
	 */
	public String getAuthor() {
		String pub = getChildTextOptional(AUTHOR);
		if (pub == null) {
			pub = getChildTextOptional("publisher"); //$NON-NLS-1$
		}
		return pub;
	}
	public String getAuthorId() {
		return getChildTextOptional(AUTHOR_ID);
	}
	public String getPackageId() {
		return getChildTextOptional(PACKAGE_ID);
	}
	public String getBuildId() {
		return getChildTextOptional("buildId"); //$NON-NLS-1$
	}
	public String getBuildIdFile() {
		return getChildTextOptional("buildIdFile"); //$NON-NLS-1$
	}
	public String getPlatformArchitecture() {
		return getChildTextOptional("platformArchitecture"); //$NON-NLS-1$
	}
	public String getPlatformVersion() {
		return getChildTextOptional("platformVersion"); //$NON-NLS-1$
	}
	
	/**
	 * Starts from the set returned by getUsedLocales and adds each comma-separated entry of
	 * "packageLocale". For example, "en,fr" adds createLocale("en") and createLocale("fr"). No
	 * trimming is done here, so "en, fr" passes " fr".
	 */
	public Set<Locale> getPackageLocales() {
	    String locale = getChildTextOptional("packageLocale"); //$NON-NLS-1$
	    Set<Locale> set = getUsedLocales();
	    if (locale != null) {
	        String[] locales = locale.split(","); //$NON-NLS-1$
	        for (int i = 0; i < locales.length; i++) {
	            set.add(createLocale(locales[i]));
            }
	    }
	    return set;
	}

	public String getCategory() {
		return getChildTextOptional(CATEGORY);
	}

	/**
	 * Returns the trimmed text of the icon's "image" child, or null if the icon, the image or its
	 * text is missing.
	 */
	public String getIcon() {
		Node icon = getChildOptional(ICON);
		if (icon != null) {
			Node image = getChildOptional(icon, "image"); //$NON-NLS-1$
			if (image != null) {
				String text = getTextContentLocalizable(image);
				if (text != null) {
					return text.trim();
				}
			}
		}
		return null;
	}

	/**
	 * Root entries go in first and configuration entries second, so a put for the same name
	 * replaces the global value. The LinkedHashMap keeps the position where the name first
	 * appeared.
	 */
	public Map<String, String> getEnv() {
		// Collect all environment variables set in the descriptor
		Map<String, String> map = new LinkedHashMap<String,String>();
		getEnv(map, rootNode);
		// Entry point values (if any) override globals
		if (configurationNode != null) {
			getEnv(map, configurationNode);
		}
		return map;
	}
	
	/**
	 * Only direct "env" children are read. Both "var" and "value" attributes are required:
	 * getNamedItem returns null for a missing one, and the following getNodeValue call would throw
	 * NullPointerException. A later element with the same var wins.
	 */
	private void getEnv(Map<String, String> map, Node parentNode) {
		NodeList nodeList = parentNode.getChildNodes();
		int len = nodeList.getLength();
		for (int i = 0; i < len; i++) {
			Node node = nodeList.item(i);
			if (node.getNodeName().equals(ENV)) {
				NamedNodeMap attrs = node.getAttributes();
				Node var = attrs.getNamedItem("var"); //$NON-NLS-1$
				String varName = var.getNodeValue();
				Node value = attrs.getNamedItem("value"); //$NON-NLS-1$
				String valueStr = value.getNodeValue();
				map.put(varName, valueStr);
			}
		}
	}
	
	/**
	 * Duplicates are kept. Configuration arguments precede root arguments, e.g. config "-a" and
	 * root "-b" give ["-a", "-b"].
	 */
	public List<String> getArguments() {
		ArrayList<String> list = new ArrayList<String>(); 
		// Arguments from entry point come before globals
		if (configurationNode != null) {
			getArguments(list, configurationNode);
		}
		getArguments(list, rootNode);
		return list;
	}

    private void getArguments(List<String> list, Node parentNode) {
		List<Node> argList = getChildrenList(parentNode, ARG);
		for (Node node : argList) {
			String text = getTextContent(node);
			list.add(text);
		}
	}

	/**
	 * The LinkedHashSet drops a permission already seen, keeping the first position, so
	 * configuration entries come before root entries.
	 */
	public Collection<String> getPermissions(boolean user, boolean system) {
		HashSet<String> set = new LinkedHashSet<String>();
		if (configurationNode != null) {
			getPermissions(set, configurationNode,user,system);
		}
		getPermissions(set, rootNode,user,system);
		return set;
	}
	
	/**
	 * Both "permission" and "action" elements count. Only a "system" attribute exactly equal to
	 * "true" marks a system permission. With user=true and system=false, only entries lacking
	 * system="true" are added. With both true, every entry is added.
	 */
	private void getPermissions(Collection<String> list, Node parentNode, boolean user, boolean system) {
		NodeList nodeList = parentNode.getChildNodes();
		int len = nodeList.getLength();
		for (int i = 0; i < len; i++) {
			Node node = nodeList.item(i);
			String nodeName = node.getNodeName();
			if (nodeName.equals("permission") || nodeName.equals(ACTION)) { //$NON-NLS-1$
				
				String perm = getTextContent(node);
				NamedNodeMap attrs = node.getAttributes();
				Node isSystemNode = attrs.getNamedItem("system"); //$NON-NLS-1$
				boolean isSystemPermission = false;
				
				if (isSystemNode != null) {
					String nodeValue = isSystemNode.getTextContent();
					if (nodeValue.equals("true")) { //$NON-NLS-1$
						isSystemPermission = true;
					}
				}

				if (user && !isSystemPermission) {
					list.add(perm);
				} else if (system && isSystemPermission) {
					list.add(perm);
				}
			}
		}
	}

	/**
	 * Takes a descriptor path as the first argument and prints its environment and icon; any
	 * exception, including a missing argument, is printed instead.
	 */
	public static void main(String args[]) {
		try {
			BbtExtensionXml bbtExtensionXml = new BbtExtensionXml(args[0]);
			System.out.println("Node: " + bbtExtensionXml.getEnv()); //$NON-NLS-1$
			System.out.println("Icon: " + bbtExtensionXml.getIcon()); //$NON-NLS-1$
			bbtExtensionXml.doc.createElement("foo"); //$NON-NLS-1$
		} catch (Exception ex) {
			System.out.println(ex);
		}
	}

	public String getSplashScreen() {
		String text = getChildTextOptionalLocalizable(SPLASHSCREEN);
		if (text != null) {
			return text.trim();
		}
		return null;
	}

	/**
	 * For given file return its type.
	 * 
	 * @param nameWithDir
	 *            Name of the file to be checked. Can contain directory.
	 * @return Type of file.
	 */
	public String getAssetType(String nameWithDir) {
		String retVal = null;
		if (configurationNode != null) {
			retVal = getAssetType(configurationNode, nameWithDir);
		}
		return retVal != null ? retVal : getAssetType(rootNode, nameWithDir);
	}

	/**
	 * The first asset whose text equals nameWithDir exactly decides the result; later matches are
	 * ignored even if they carry a type.
	 */
	private String getAssetType(Node parentNode, String nameWithDir) {
		NodeList nodeList = parentNode.getChildNodes();
		int len = nodeList.getLength();
		for (int i = 0; i < len; i++) {
			Node node = nodeList.item(i);
			if (node.getNodeName().equals(ASSET)) {
				NamedNodeMap attrs = node.getAttributes();
				String val = getTextContent(node);
				if (nameWithDir.equals(val)) {
					Node type = attrs.getNamedItem("type"); //$NON-NLS-1$
					if (type == null) {
						return null;
					}
					return type.getNodeValue();
				}
			}
		}
		return null;
	}
	
	/**
	 * Sources are tried in order: the current configuration, the root, a "filename" child, then
	 * firstConfigurationNode. If all are empty, an IllegalArgumentException is thrown.
	 */
	public String getEntryPointName() {
		String retVal = null;
		// Name from entry point configuration
		if (configurationNode != null) {
			retVal = getEntryPointName(configurationNode);
		}
		if (retVal == null) {
			retVal = getEntryPointName(rootNode);
		}
		if (retVal == null) {
			retVal = getChildTextOptional("filename"); //$NON-NLS-1$
		}
		// Try known configurations
		if (retVal == null ) {
			if (firstConfigurationNode != null) {
				retVal = getEntryPointName(firstConfigurationNode);
			}
		}
		if (retVal == null) {
			throw new IllegalArgumentException("Cannot find application entry point"); //$NON-NLS-1$
		}
		return retVal;
	}

	/**
	 * The entry asset is the first "asset" child whose "entry" attribute parses as true with
	 * Boolean.valueOf, which ignores case. Its target path is returned: the "dest" attribute as
	 * getAssetTargetPath prefers it, else the untrimmed text.
	 */
	private String getEntryPointName(Node parentNode) {
		NodeList nodeList = parentNode.getChildNodes();
		int len = nodeList.getLength();
		for (int i = 0; i < len; i++) {
			Node node = nodeList.item(i);
			if (node.getNodeName().equals(ASSET)) {
				NamedNodeMap attrs = node.getAttributes();
				Node isEntryPoint = attrs.getNamedItem("entry"); //$NON-NLS-1$
				if (isEntryPoint != null) {
					String val = isEntryPoint.getNodeValue();
					if (Boolean.valueOf(val)) {
						String dest = getAttributeOptional(node, "dest"); //$NON-NLS-1$
						return dest != null ? dest : getTextContent(node);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * "name" is required and trimmed; uri, versionNumber and id below are returned as read.
	 */
	public String getName() {
		return getChildTextLocalizable("name").trim(); //$NON-NLS-1$
	}
	public String getUri() {
		return getChildText("uri"); //$NON-NLS-1$
	}
	public String getVersion() {
		return getChildText("versionNumber"); //$NON-NLS-1$
	}
	public String getApplicationId() {
		return getChildText("id"); //$NON-NLS-1$
	}
	/**
	 * An "autoOrients" value of exactly "true" yields "auto" and takes precedence over
	 * "aspectRatio". Without an "initialWindow" child the result is null.
	 */
	public String getOrientation() {
        Node win = getChildOptional("initialWindow"); //$NON-NLS-1$
        if (win == null) return null;
		String value = getChildTextOptional(win, "autoOrients"); //$NON-NLS-1$
		if (value != null && value.equals("true")) { //$NON-NLS-1$
			return "auto"; //$NON-NLS-1$
		}
        
        value = getChildTextOptional(win, "aspectRatio"); //$NON-NLS-1$
        if (value != null) {
            return value;
        }
		return null;
	}
	public String getDescription() {
		String text = getChildTextOptionalLocalizable("description"); //$NON-NLS-1$
		return (text == null) ? null : text.trim();
	}
	
	/**
	 * Maps target path to local path. The current configuration, or else the first configuration,
	 * is scanned before the root, so its entries are recorded first and the root must agree with
	 * them.
	 */
	public HashMap<String,String> getAssetPaths() {
		HashMap<String,String> result = new HashMap<String,String>();
		if (configurationNode != null) {
			getAssetPaths(configurationNode,result);	
		}
		else if (firstConfigurationNode != null) {
			getAssetPaths(firstConfigurationNode,result);
		}
		getAssetPaths(rootNode,result);
		
		return result;
	}

	/**
	 * Root asset groups come first, then those of the current configuration or, failing that, the
	 * first configuration. Unlike getAssetPaths, no conflict check is made.
	 */
	public Collection<AssetGroup> getAssets() {
		Collection<AssetGroup> result = new ArrayList<AssetGroup>();
		getAsset(rootNode, result);
		
		if (configurationNode != null) {
			getAsset(configurationNode,result);	
		}
		else if (firstConfigurationNode != null) {
			getAsset(firstConfigurationNode,result);
		}
		return result;
	}

    /**
     * Every asset element yields an AssetGroup, even without a "path", in which case LocalPath may
     * be null.
     */
    private void getAsset(Node parentNode, Collection<AssetGroup> result) {
		NodeList nodeList = parentNode.getChildNodes();
		int len = nodeList.getLength();
		for (int i = 0; i < len; i++) {
			Node node = nodeList.item(i);
			if (node.getNodeName().equals(ASSET)) {
				String LocalPath = getAttributeOptional(node, "path"); //$NON-NLS-1$
				String targetPathFromPathAttribute = getAssetTargetPath(node);
				// A non-empty path with no dest and no text takes its last segment as target. For
				// example, path "res\\img\\a.png" becomes "res/img/a.png", and File.getName gives
				// "a.png".
				if (LocalPath != null && LocalPath.length() > 0 && targetPathFromPathAttribute == null) {
					// path without a pointed destination is the target path!
					targetPathFromPathAttribute = new File(LocalPath.replaceAll("\\\\", "/")).getName(); //$NON-NLS-1$ //$NON-NLS-2$
				}
				AssetGroup asset = new AssetGroup(LocalPath, targetPathFromPathAttribute);
				result.add(asset);
				// Patterns from each "includes" and "excludes" child are joined with "|" into one
				// filter string per kind.
				String includes = ""; //$NON-NLS-1$
				String excludes = ""; //$NON-NLS-1$
				NodeList assetNodeList = node.getChildNodes();
				for (int j=0; j<assetNodeList.getLength(); j++) {
				    Node item = assetNodeList.item(j);
				    if (item == null) continue;
				    if (item.getNodeName().equals("includes")) { //$NON-NLS-1$
				        String pattern = getAttributeOptional(item, "name"); //$NON-NLS-1$
				        includes = join(includes,pattern,"|"); //$NON-NLS-1$
				    }
                    if (item.getNodeName().equals("excludes")) { //$NON-NLS-1$
                        String pattern = getAttributeOptional(item, "name"); //$NON-NLS-1$
                        excludes = join(excludes,pattern,"|"); //$NON-NLS-1$
                    }

				}
				asset.setFilters(includes, excludes);
			}
		}
	}
    
    /**
     * Example: join("", "*.png", "|") gives "*.png" and join("*.png", "*.jpg", "|") gives
     * "*.png|*.jpg". The separator is added whenever current is non-empty, even if name is null or
     * blank.
     */
    private String join(String current, String name, String sep) {
        String res = current;
        if (current.length() > 0) {
            res += sep;
        }
        if (name != null && name.trim().length() > 0) {
            res += name;
        }
        return res;
    }

	/**
	 * Assets without a non-empty "path" are skipped.
	 */
	private void getAssetPaths(Node parentNode, HashMap<String,String> result) {
		NodeList nodeList = parentNode.getChildNodes();
		int len = nodeList.getLength();
		for (int i = 0; i < len; i++) {
			Node node = nodeList.item(i);
			if (node.getNodeName().equals(ASSET)) {
				String LocalPath = getAttributeOptional(node, "path"); //$NON-NLS-1$
				String targetPathFromPathAttribute = getAssetTargetPath(node);
				if (LocalPath != null && LocalPath.length() > 0) {
					if (targetPathFromPathAttribute == null) {
						// path without a pointed destination is the target path!
						targetPathFromPathAttribute = new File(LocalPath.replaceAll("\\\\", "/")).getName();//$NON-NLS-1$ //$NON-NLS-2$
					}
					// A target seen before is accepted only with the same local path. A different
					// one throws an IllegalArgumentException naming both paths. The first mapping
					// is never replaced.
					if (targetPathFromPathAttribute != null) {
						if (result.containsKey(targetPathFromPathAttribute)) {
							if (!LocalPath.equals(result.get(targetPathFromPathAttribute))) {
								throw new IllegalArgumentException(Messages.getString("BARPackager.Conflicting", result.get(targetPathFromPathAttribute), LocalPath)); //$NON-NLS-1$
							}
						} else {
							result.put(targetPathFromPathAttribute, LocalPath);
						}
					}
				}
			}
		}
	}

	/**
	 * A "dest" attribute is returned as read. Otherwise the element text is trimmed, and
	 * whitespace-only text becomes null so that callers fall back to the path's file name.
	 */
	private String getAssetTargetPath(Node node) {
		String targetPathFromPathAttribute = getAttributeOptional(node, "dest"); //$NON-NLS-1$
		if (targetPathFromPathAttribute != null) {
			return targetPathFromPathAttribute;
		}
		targetPathFromPathAttribute = getTextContent(node);
		if (targetPathFromPathAttribute != null) {
			targetPathFromPathAttribute = targetPathFromPathAttribute.trim();
			if (targetPathFromPathAttribute.length() == 0) {
				targetPathFromPathAttribute = null;
			}
		}
		return targetPathFromPathAttribute;
	}
	
	/**
	 * "entryPointType" is required and its text is trimmed.
	 */
	public String getEntryPointType() {
		return getChildText("entryPointType").trim(); //$NON-NLS-1$
	}

}
