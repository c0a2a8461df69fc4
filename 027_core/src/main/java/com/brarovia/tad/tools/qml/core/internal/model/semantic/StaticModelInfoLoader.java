/*
 * Builds a StaticModelInfo, the catalogue of components, enums, context properties, context
 * objects and attached properties, from one or more XML description sources. Loading has two
 * phases. The add methods parse each source and sort its top-level elements into per-kind node
 * lists on the loader instance, recording each source's revision. create() then parses enums first
 * and components next. A component's super components and the types of its grouped properties are
 * parsed on demand, so each one is finished before anything that depends on it. Attached
 * properties and context entries follow, and the result is then resolved and post-validated by
 * extension contributors. Both static factories build a fresh loader, add the built-in source
 * first, then call create() once; only the built-in-plus-target model is cached.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.PluginUtil;
import com.brarovia.tad.tools.qml.core.internal.QMLCoreOptions;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.TypeSystem;
import com.brarovia.tad.tools.qml.core.model.HardCodedModelData;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IBuiltInComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IExportInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfoContributor;
import com.brarovia.tad.tools.qml.core.model.IPaletteCategoryInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteItemInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.model.ISlotInfo;
import com.brarovia.tad.tools.qml.core.model.IValueType;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.core.util.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The loader accumulates raw DOM nodes and duplicate-member warnings across all added sources.
 * Only create() turns them into model objects, so every add call must happen before create().
 */
public class StaticModelInfoLoader {

    /**
     * These element-name constants are typed Object but hold strings. They are only ever the
     * receiver of equals() against a DOM node name, so the comparison still works per
     * String.equals.
     */
    private static final Object NODE_COMPONENT = "component";

    private static final Object NODE_PROPERTY = "property";

    private static final Object NODE_SIGNAL = "signal";

    private static final Object NODE_SLOT = "slot";

    private static final Object NODE_INVOKABLE = "invokable";

    private static final Object NODE_ENUM = "enum";

    private static final Object NODE_ENUM_VALUE = "enumValue";

    private static final Object NODE_CONTEXT_PROPERTY = "contextProperty";

    private static final Object NODE_CONTEXT_OBJECT = "contextObject";

    /**
     * "name" is read both as an attribute and as a child element name by createDesc. The attribute
     * wins when both are present.
     */
    private static final String NODE_NAME = "name";

    private static final String NODE_SHORTDESC = "shortdesc";

    private static final String NODE_LONGDESC = "longdesc";

    private static final String NODE_ATTACHED_PROPS = "attachedProperties";

    private static final String NODE_EXPORT = "export";

    private static final String NODE_DEPRECATED = "deprecated";

    private static final String ATTR_ENUM_ID = "enumID";

    private static final String ATTR_CPP_CLASS_NAME = "cppClassName";

    private static final String ATTR_VALUE = "value";

    private static final String ATTR_COMPONENT_ID = "componentID";

    private static final String ATTR_SUPER_COMPONENT_ID = "superComponentID";

    private static final String ATTR_ABSTRACT = "abstract";

    private static final String ATTR_QML_NAME = "qmlName";

    private static final String ATTR_DEFAULT_PROPERTY_ID = "defaultPropertyID";

    private static final String ATTR_PROPERTY_ID = "propertyID";

    private static final String ATTR_SIGNAL_ID = "signalID";

    private static final String ATTR_SLOT_ID = "slotID";

    private static final String ATTR_INVOKABLE_ID = "invokableID";

    private static final String ATTR_QML_FUNCTION_NAME = "qmlFunctionName";

    private static final String ATTR_CPP_FUNCTION_NAME = "cppFunctionName";

    private static final String ATTR_QML_FUNCTION_PARAMETERS = "qmlFunctionParameters";

    private static final String ATTR_CPP_FUNCTION_PARAMETERS = "cppFunctionParameters";

    private static final String ATTR_GROUPED_PROPERTY = "groupedProperty";

    private static final String ATTR_TYPE = "type";

    private static final String ATTR_VARIANT = "variant";

    private static final String ATTR_NAME = "name";

    private static final String ATTR_READABLE = "readable";

    private static final String ATTR_WRITABLE = "writable";

    private static final String ATTR_FINAL = "final";

    private static final String ATTR_VARARGS = "varargs";

    private static final String ATTR_INCLUDE_INVOKABLES = "includeInvokables";

    private static final String ATTR_RETTYPE = "retType";

    private static final String ATTR_EXPORT_PATH = "path";

    private static final String ATTR_EXPORT_MAJOR = "major";

    private static final String ATTR_EXPORT_MINOR = "minor";

    /**
     * A component with this ID must exist in every loaded model, or create() fails. Its declared
     * properties are also excluded when a context object is flattened into context properties.
     */
    static final String QOBJECT_COMPONENT_ID = "QObject";

    /**
     * Lazily builds the shared model once and returns the same instance afterwards. The lock on
     * builtInSync means concurrent first callers cannot build it twice. The built-in qt.xml is
     * always added first. After it comes either the single custom model file from the options or
     * every XML file in the target directory, never both.
     */
    public static StaticModelInfo createModelInfoFromBuiltInFile() {
        synchronized (builtInSync) {
            if (BUILT_IN == null) {
                StaticModelInfoLoader loader = new StaticModelInfoLoader();
                loader.addBuiltInFiles();

                String customXMLModelPath =
                        QMLCoreOptions.OPTION_MODEL_INFO_LOADER_CUSTOM_MODEL_XML;

                // A non-null custom path fully replaces the target-directory scan. The source name
                // is the path prefixed with "CUSTOM:" so its revision entry is distinguishable.
                if (customXMLModelPath != null) {
                    // Custom model file is used instead of the target directory
                    loader.addFile("CUSTOM:" + customXMLModelPath, customXMLModelPath);
                } else {
                    String configDir = PluginUtil.getQNXTargetFile("/usr/share/cascades/");
                    // Only regular files directly in that directory whose name ends in ".xml",
                    // ignoring case, are added. Each gets the "TARGET:" prefix plus its file name
                    // as source name.
                    loader.addDirectory("TARGET:", configDir);
                }
                // The assignment happens only if create() returns normally. If loading throws,
                // BUILT_IN stays null and the next caller retries the whole build.
                BUILT_IN = loader.create();
            }
            return BUILT_IN;
        }
    }

    /**
     * Reads the bundled model from the classpath. It is registered under the fixed source name
     * "BUILTIN:qt.xml" before any file or directory source.
     */
    private void addBuiltInFiles() {
        addInputStream("BUILTIN:qt.xml",
                 StaticModelInfoLoader.class.getResourceAsStream("/resources/model/qt.xml"));
    }

    /**
     * Not cached: each call parses the bundled model plus the given file again and returns a new
     * StaticModelInfo. The file's source name is its path prefixed with "FILE:".
     */
    public static StaticModelInfo createModelInfoFromFile(String xmlFilePath) {
        StaticModelInfoLoader loader = new StaticModelInfoLoader();
        loader.addBuiltInFiles();
        loader.addFile("FILE:" + xmlFilePath, xmlFilePath);
        return loader.create();
    }

    /**
     * The scan is not recursive. File.listFiles returns null when the path is not a readable
     * directory, and in that case nothing is added and no error is raised. Files are added in
     * whatever order listFiles returns them, and that order also decides which source's nodes come
     * first in the node lists.
     */
    private void addDirectory(String sourcePrefix, String directoryPath) {
        File f = new File(directoryPath);
        File[] files = f.listFiles();
        if (files != null) {
            for (File sf : files) {
                if (sf.isFile() && sf.getName().toLowerCase().endsWith(".xml")) {
                    addFile(sourcePrefix + sf.getName(), sf);
                }
            }
        }
    }

    private void addFile(String sourceName, String filePath) {
        addFile(sourceName, new File(filePath));
    }

    /**
     * A missing or unreadable file surfaces as the plugin error that wraps the
     * FileNotFoundException. No partial state is added for it, because parsing only starts in
     * addInputStream.
     */
    private void addFile(String sourceName, File file) {
        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw QMLCorePlugin.error(e);
        }
        addInputStream(sourceName, fis);
    }

    /**
     * Parses one source and only classifies its top-level children. Nothing is interpreted yet, so
     * a component in one file may name a super component defined in a file added later.
     */
    private void addInputStream(String sourceName, InputStream inputStream) {
        Node xml = XMLUtil.parseAndClose(inputStream);
        // The document's first child is treated as the description root. Its revision attribute
        // and its direct children are the only things read here.
        Node descriptionNode = xml.getFirstChild();

        // Revision
        {
            String revision = XMLUtil.getAttributeValue(descriptionNode, "revision");
            TypeUtil.mapPutIfNotExist(
                revisionMap,
                sourceName,
                revision,
                "StaticModelInfoLoader.revisionMap"
            );
        }

        // Only direct children of the root are considered. Whitespace text, comments and unknown
        // elements fall through to the final branch and are ignored.
        NodeList nodeList = descriptionNode.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            String nodeName = node.getNodeName();

            if (NODE_COMPONENT.equals(nodeName)) {

                componentNodeList.add(node);
            } else if (NODE_ENUM.equals(nodeName)) {

                enumNodeList.add(node);
            } else if (NODE_CONTEXT_PROPERTY.equals(nodeName)) {

                contextPropertyNodeList.add(node);
            } else if (NODE_CONTEXT_OBJECT.equals(nodeName)) {

                contextObjectNodeList.add(node);
            } else if (NODE_ATTACHED_PROPS.equals(nodeName)) {

                attachedPropertiesNodeList.add(node);
            } else {
                // Can be comment etc.
                continue;
            }
        }
    }

    /**
     * Order matters here. Enums come first, then all components, then attached properties and
     * context entries, which look components up in resolvedList. Value types are resolved only
     * after the StaticModelInfo exists, and contributors validate last.
     */
    private StaticModelInfo create() {
        List<IModelInfoContributor.IFactory> contributorFactoryList =
                createContributorFactoryList();

        // enumList keeps every parsed enum in source order, while enumMap indexes them by enumID
        // for lookup by the model.
        List<IEnumInfo> enumList = new ArrayList<IEnumInfo>();
        Map<String, IEnumInfo> enumMap = new HashMap<String, IEnumInfo>();
        for (Node node : enumNodeList) {
            EnumInfo enumInfo = parseEnum(node);
            enumList.add(enumInfo);
            TypeUtil.mapPutIfNotExist(
                enumMap,
                enumInfo.getEnumID(),
                enumInfo,
                "ModelInfoLoader.enumMap"
            );
        }

        // A single registry is shared by every property, attached property and context property
        // created below. It holds unresolved value types until resolve(modelInfo) runs near the
        // end.
        ValueTypeRegistry valueTypeRegistry = new ValueTypeRegistry();

        List<IBuiltInComponentInfo> resolvedList = new ArrayList<IBuiltInComponentInfo>();
        // Holds componentID to node for every component not yet parsed. Entries are removed either
        // by the loop below or by recursive parsing of super and grouped-property components.
        Map<String, Node> unresolvedIDMap = new HashMap<String, Node>();

        // Add all component ids to unresolved map
        for (Node node : componentNodeList) {
            String componentID = XMLUtil.getRequiredAttributeValue(node, ATTR_COMPONENT_ID);
            TypeUtil.mapPutIfNotExist(
                unresolvedIDMap,
                componentID,
                node,
                "ModelInfoLoader.unresolvedIDMap"
            );
        }

        // Parse components. This adds each parsed component to resolvedList; super components not yet parsed are
        // parsed recursively from unresolvedIDMap
        while (true) {
            // A fresh iterator is taken on each pass because parseComponent can remove other
            // entries from the same map while resolving supers. Continuing an old iterator would
            // then fail with a concurrent-modification error. The entry is removed before parsing,
            // so a component whose inheritance leads back to itself is no longer found and parsing
            // stops with "Cannot find description".
            Iterator<Map.Entry<String, Node>> entryIter = unresolvedIDMap.entrySet().iterator();
            if (entryIter.hasNext()) {
                Map.Entry<String, Node> e = entryIter.next();
                entryIter.remove();
                parseComponent(
                    valueTypeRegistry,
                    contributorFactoryList,
                    resolvedList,
                    unresolvedIDMap,
                    e.getKey(),
                    e.getValue()
                );
            } else {
                break;
            }
        }

        List<IPropertyInfo> attachedPropertiesList = new ArrayList<IPropertyInfo>();

        for (Node node : attachedPropertiesNodeList) {
            String componentID = XMLUtil.getRequiredAttributeValue(node, ATTR_COMPONENT_ID);
            // Nodes whose componentID is empty are skipped entirely, so they contribute no
            // attached property.
            if (componentID == null || componentID.isEmpty()) {
                // Skip items without ID
                continue;
            }
            parseAttachedPropertiesAndSignals(valueTypeRegistry, resolvedList, node, attachedPropertiesList);
        }

        List<IPropertyInfo> contextPropertyList = new ArrayList<IPropertyInfo>();
        List<IInvokableInfo> contextInvokableList = new ArrayList<IInvokableInfo>();
        // Context properties are appended first and context-object properties after them into the
        // same list. The model therefore sees explicit context properties before flattened ones.
        for (Node node : contextPropertyNodeList) {
            contextPropertyList.add(parseContextProperty(valueTypeRegistry, resolvedList, node));
        }
        for (Node node : contextObjectNodeList) {
            parseContextObject(contextPropertyList, contextInvokableList, resolvedList, node);
        }
        LinkedHashMap<IPaletteCategoryInfo, List<IPaletteItemInfo>> paletteLinkedMap =
                HardCodedModelData.createStaticPalette(resolvedList);

        // Every component has been parsed by now, so a missing QObject means no source defined it.
        // Loading aborts instead of producing a model without its root type.
        IComponentInfo qObjectComponentInfo =
                findByComponentID(resolvedList, QOBJECT_COMPONENT_ID);
        if (qObjectComponentInfo == null) {
            throw QMLCorePlugin.error("Cannot find component info for componentID: " +
                QOBJECT_COMPONENT_ID);
        }

        StaticModelInfo modelInfo = new StaticModelInfo(
            revisionMap, 
            valueTypeRegistry,
            resolvedList,
            enumList,
            contextPropertyList, 
            contextInvokableList,
            attachedPropertiesList,
            enumMap,
            paletteLinkedMap,
            qObjectComponentInfo,
            qObjectComponentInfo,
            valueTypeRegistry.getTypeMap()
        );

        // Value types are resolved against the finished model, so types created during parsing may
        // refer to any component or enum regardless of parse order.
        valueTypeRegistry.resolve(modelInfo);

        // Custom validate
        for (IModelInfoContributor.IFactory contributorFactory : contributorFactoryList) {
            // Each contributor factory gets the final component list after resolution. These are
            // the same factories that were handed to every ComponentInfo during parsing.
            contributorFactory.postValidate(modelInfo.getComponentInfoList());
        }

        // Duplicate-member issues found during inheritance merging are reported as one warning
        // here. They do not stop loading.
        printReport();
        return modelInfo;
    }

    /**
     * Linear scan returning the first component whose ID matches exactly, or null. Callers must
     * pass a non-null ID because it is the receiver of equals().
     */
    private static IComponentInfo findByComponentID(List<IBuiltInComponentInfo> componentList,
            String componentID) {
        for (IComponentInfo componentInfo : componentList) {

            if (componentID.equals(componentInfo.getComponentID())) {

                return componentInfo;
            }
        }

        return null;
    }

    /**
     * Parses one component after making sure all its super components are parsed. It builds its
     * own members, merges them with the inherited ones and appends the result to resolvedList. The
     * append happens only at the very end, so a component is not findable while it is still being
     * parsed, which turns inheritance cycles into an error rather than endless recursion.
     */
    private ComponentInfo parseComponent(
            ValueTypeRegistry valueInfoRegistry,
            List<IModelInfoContributor.IFactory> contributorFactoryList,
            List<IBuiltInComponentInfo> resolvedList,
            Map<String, Node> unresolvedIDMap,
            String componentID,
            Node node
    ) {

        // Setup inheritance
        String superComponentIDString =
                XMLUtil.getAttributeValue(node, ATTR_SUPER_COMPONENT_ID);
        List<IComponentInfo> superComponentInfoList = new ArrayList<IComponentInfo>();
        if (superComponentIDString != null) {
            // Super IDs are split on bare commas and not trimmed. For example, "A,B" resolves A
            // and B, but "A, B" looks for " B" and fails as an unknown component.
            for (String superComponentID : superComponentIDString.split(",")) {
                IComponentInfo superComponentInfo =
                        assureParseComponent(valueInfoRegistry, contributorFactoryList,
                            resolvedList, unresolvedIDMap, superComponentID);
                superComponentInfoList.add(superComponentInfo);
            }
        }

        // Init parsed component data
        String qmlName =
                XMLUtil.getAttributeValue(node, ATTR_QML_NAME);

        // The abstract attribute is mandatory. The checks below enforce that abstract components
        // have no qmlName and concrete ones always have one.
        boolean isAbstract =
                XMLUtil.parseBoolean(XMLUtil.getRequiredAttributeValue(node, ATTR_ABSTRACT));

        if (isAbstract) {
            if (qmlName != null) {
                throw QMLCorePlugin.error("Abstract components should not have qmlName: " +
                        componentID);
            }
        } else {
            if (qmlName == null) {
                throw QMLCorePlugin.error("Non-abstract components should have qmlName: " +
                        componentID);
            }
        }
        // Because of the checks above, qmlName can only be null here for abstract components. For
        // example, "bb::cascades::Control" gets the QML name "Control", while other abstract IDs
        // keep a null qmlName.
        if (qmlName == null &&
                componentID.startsWith("bb::cascades::")) {
            qmlName = componentID.substring("bb::cascades::".length());
        }

        List<IExportInfo> exportList = new ArrayList<IExportInfo>();
        // Export entries are read only for concrete components. Any export children of an abstract
        // component are ignored.
        if (!isAbstract) {
            List<Node> exportNodes =
                    XMLUtil.getChildren(node, NODE_EXPORT);
            for (Node exportNode : exportNodes) {
                exportList.add(createExportInfo(exportNode));
            }
        }

        // The display name falls back to qmlName, which can be null for abstract components
        // outside the bb::cascades:: namespace.
        DisplayDesc desc = createDesc(node, qmlName);
        String deprecated = createDeprecated(node);

        DisplayIconDesc componentIconDesc =
                createComponentIconDesc(qmlName);

        // Create list of owned properties

        String cppClassName =
                XMLUtil.getAttributeValue(node, ATTR_CPP_CLASS_NAME);

        List<PropertyInfo> thisPropertyList = new ArrayList<PropertyInfo>();
        List<SignalInfo> thisSignalList = new ArrayList<SignalInfo>();
        List<SlotInfo> thisSlotList = new ArrayList<SlotInfo>();
        List<InvokableInfo> thisInvokableList = new ArrayList<InvokableInfo>();
        NodeList childNodeList = node.getChildNodes();
        for (int i = 0; i < childNodeList.getLength(); i++) {
            Node childNode = childNodeList.item(i);
            String nodeName = childNode.getNodeName();

            // A grouped property is added first and its inlined sub-properties right after it, so
            // thisPropertyList keeps each group followed by its flattened members.
            if (NODE_PROPERTY.equals(nodeName)) {
                PropertyInfo propertyInfo = parseProperty(
                        valueInfoRegistry, childNode
                );
                thisPropertyList.add(propertyInfo);
                if (propertyInfo.isGroupedProperty()) {
                    inlineGroupProperty(
                            valueInfoRegistry, contributorFactoryList, resolvedList,
                            unresolvedIDMap, componentID, thisPropertyList, thisSignalList,
                            propertyInfo);
                }
            } else if (NODE_SIGNAL.equals(nodeName)) {
                SignalInfo signalInfo = parseSignal(childNode);
                thisSignalList.add(signalInfo);
            } else if (NODE_SLOT.equals(nodeName)) {
                SlotInfo slotInfo = parseSlot(childNode);
                thisSlotList.add(slotInfo);
            } else if (NODE_INVOKABLE.equals(nodeName)) {
                InvokableInfo invokableInfo = parseInvokable(childNode);
                thisInvokableList.add(invokableInfo);
            }
        }

        // The merged lists put this component's own members first, then each super's
        // already-merged members in the order the supers were declared.
        List<IPropertyInfo> propertyInfoList = resolveSuperInfoList(
                componentID,
                superComponentInfoList,
                thisPropertyList,
                CALLBACK_PROPERTY
        );

        List<ISignalInfo> signalInfoList = resolveSuperInfoList(
                componentID,
                superComponentInfoList,
                thisSignalList,
                CALLBACK_SIGNAL
        );

        List<ISlotInfo> slotInfoList = resolveSuperInfoList(
                componentID,
                superComponentInfoList,
                thisSlotList,
                CALLBACK_SLOT
        );

        List<IInvokableInfo> invokableInfoList = resolveSuperInfoList(
                componentID,
                superComponentInfoList,
                thisInvokableList,
                CALLBACK_INVOKABLE
        );

        String defaultPropertyID = XMLUtil.getAttributeValue(node, ATTR_DEFAULT_PROPERTY_ID);
        // Must run after the merge because a locally named default property is looked up among
        // both own and inherited properties.
        IPropertyInfo defaultPropertyInfo = resolveDefaultPropertyInfo(
                superComponentInfoList,
                propertyInfoList,
                defaultPropertyID);

        ComponentInfo componentInfo =
                new ComponentInfo(
                    componentID,
                    desc,
                    deprecated,
                    componentIconDesc,
                    superComponentInfoList,
                    isAbstract,
                    exportList,
                    cppClassName,
                    defaultPropertyInfo,
                    propertyInfoList,
                    signalInfoList,
                    slotInfoList,
                    invokableInfoList,
                    thisPropertyList,
                    thisSignalList,
                    thisSlotList,
                    thisInvokableList,
                    contributorFactoryList
                );

        // Appending here, after construction, is what makes the component visible to
        // findByComponentID and to assureParseComponent.
        resolvedList.add(componentInfo);

        return componentInfo;
    }

    /**
     * Splits the required path attribute at its last dot. For example, "a.b.Item" gives namespace
     * "a.b" and short name "Item", and "Item" gives namespace "" and short name "Item". Major and
     * minor versions are both required integers.
     */
    private static IExportInfo createExportInfo(Node node) {
        String fullName = XMLUtil.getRequiredAttributeValue(node, ATTR_EXPORT_PATH);
        int lastDotIndex = fullName.lastIndexOf('.');
        String nameSpace;
        String shortName;
        if (lastDotIndex == -1) {
            nameSpace = "";
            shortName = fullName;
        } else {
            nameSpace = fullName.substring(0, lastDotIndex);
            shortName = fullName.substring(lastDotIndex + 1);
        }
        int major = XMLUtil.getRequiredIntAttributeValue(node, ATTR_EXPORT_MAJOR);
        int minor = XMLUtil.getRequiredIntAttributeValue(node, ATTR_EXPORT_MINOR);
        return new ExportInfo(nameSpace, shortName, major, minor);
    }

    /**
     * Copies the properties and signals of a grouped property's component type into the owning
     * component with IDs and QML names prefixed by the group. The group must be a non-array
     * property whose writable value is NO, so INIT_ONLY groups are rejected as well. The
     * componentID parameter is only used in the error message, and recursive calls pass the nested
     * group's type there.
     */
    private void inlineGroupProperty(
            ValueTypeRegistry valueInfoRegistry,
            List<IModelInfoContributor.IFactory> contributorFactoryList,
            List<IBuiltInComponentInfo> resolvedList,
            Map<String, Node> unresolvedIDMap,
            String componentID,
            List<PropertyInfo> thisPropertyList,
            List<SignalInfo> thisSignalList,
            IPropertyInfo groupedPropertyInfo
    ) {
        if (groupedPropertyInfo.isArray() ||
                groupedPropertyInfo.isWritable() != IPropertyInfo.Writable.NO) {
            throw QMLCorePlugin.error("Grouped property has to be read-only non-array property:" +
                    " Component: " + componentID
                    + ", Group Property: " + groupedPropertyInfo
            );
        }

        // The group's declared type is treated as a component ID. That component is parsed now if
        // needed, so its property list is complete before copying.
        String groupedPropertyDeclaredType = groupedPropertyInfo.getValueType().getDeclaredType();
        IComponentInfo groupedPropertyComponentInfo =
                assureParseComponent(valueInfoRegistry, contributorFactoryList, resolvedList,
                    unresolvedIDMap, groupedPropertyDeclaredType);

        // The group's component was itself parsed with its own nested groups already flattened.
        // Those copies carry a grouped parent and are skipped, then rebuilt by the recursion so
        // they get the full prefix. For example, with group g of type C, where C has group h of
        // type D holding x, the result is "g.h" and "g.h.x", not "g.h.x" plus a stray "g.x"-style
        // copy of C's "h.x".
        for (IPropertyInfo propertyInfoToInline : groupedPropertyComponentInfo
                .getPropertyInfoList()) {

            if (propertyInfoToInline.getGroupedPropertyInfo() != null) {
                // Means that this property is inlined in parent
                continue;
            }
            PropertyInfo inlinedPropertyInfo = createInlinedPropertyInfo(
                    groupedPropertyInfo, propertyInfoToInline);
            thisPropertyList.add(inlinedPropertyInfo);

            if (inlinedPropertyInfo.isGroupedProperty()) {
                inlineGroupProperty(
                        valueInfoRegistry, contributorFactoryList, resolvedList, unresolvedIDMap,
                        inlinedPropertyInfo.getValueType().getDeclaredType(),
                        thisPropertyList, thisSignalList, inlinedPropertyInfo);
            }
        }

        for (ISignalInfo signalInfoToInline : groupedPropertyComponentInfo.getSignalInfoList()) {

            // Signals already inlined from a nested group are skipped for the same reason as
            // properties. The recursive call for that nested group adds them again with the full
            // prefix.
            if (signalInfoToInline.getGroupedPropertyInfo() != null) {
                continue;
            }
            SignalInfo inlinedSignalInfo = createInlinedSignalInfo(
                    groupedPropertyInfo, signalInfoToInline);
            thisSignalList.add(inlinedSignalInfo);
        }
    }

    /**
     * Returns the parsed component for an ID, parsing it first if it is still pending. Removing it
     * from unresolvedIDMap keeps the main loop from parsing it a second time. An ID that is
     * neither parsed nor pending, whether unknown or currently being parsed higher up the stack,
     * is an error.
     */
    private IComponentInfo assureParseComponent(
            ValueTypeRegistry valueInfoRegistry,
            List<IModelInfoContributor.IFactory> contributorFactoryList,
            List<IBuiltInComponentInfo> resolvedList,
            Map<String, Node> unresolvedIDMap,
            String componentID
    ) {
        IComponentInfo componentInfo = findByComponentID(resolvedList, componentID);
        if (componentInfo == null) {
            Node node = unresolvedIDMap.remove(componentID);
            if (node == null) {
                throw QMLCorePlugin.error("Cannot find description for componentID: " + componentID);
            }
            componentInfo = parseComponent(
                valueInfoRegistry,
                contributorFactoryList,
                resolvedList,
                unresolvedIDMap,
                componentID,
                node
            );
        }
        return componentInfo;
    }

    /**
     * For group "g" with a sub-property "x" whose QML names match their IDs, both the ID and the
     * QML name become "g.x". Type, array flag, access flags, final flag and grouped flag are
     * copied, and the group becomes the parent reference that later passes use to skip this copy.
     */
    private static PropertyInfo createInlinedPropertyInfo(
            IPropertyInfo groupedPropertyInfo, IPropertyInfo propertyInfoToInline) {
        // Convert inlined property ID into: "propertywithgroup.property".
        final String propertyID = groupedPropertyInfo.getPropertyID() +
                "." + propertyInfoToInline.getPropertyID();

        PropertyInfo inlinedPropertyInfo = new PropertyInfo(
                propertyID,
                // Visualize inline properties flat at this level: e.g. "propertywithgroup.property" shall be called as "property".
                propertyInfoToInline.getDisplayDesc(),
                propertyInfoToInline.getDeprecatedDescription(),
                // Keep full QML name, e.g. "propertywithgroup.property"
                groupedPropertyInfo.getQMLName() +
                        "." + propertyInfoToInline.getQMLName(),
                // Keep intact
                propertyInfoToInline.isArray(),
                // Keep intact
                propertyInfoToInline.getValueType(),
                // Keep intact
                propertyInfoToInline.isReadable(),
                // Keep intact
                propertyInfoToInline.isWritable(),
                propertyInfoToInline.isFinal(),
                propertyInfoToInline.isGroupedProperty(),
                // Setup reference to parent grouped property
                groupedPropertyInfo
        );
        return inlinedPropertyInfo;
    }

    /**
     * For group "g" and signal "s", the signal ID becomes "g.s". The group's QML name is prepended
     * to both the QML handler name and the QML function name, while parameters, C++ names and
     * return type are copied unchanged.
     */
    private static SignalInfo createInlinedSignalInfo(
            IPropertyInfo groupedPropertyInfo, ISignalInfo signalInfoToInline) {
        // Convert inlined signal ID into: "propertywithgroup.signal".
        final String signalID = groupedPropertyInfo.getPropertyID() +
                "." + signalInfoToInline.getSignalID();

        SignalInfo inlinedSignalInfo = new SignalInfo(
                signalID,
                signalInfoToInline.getDisplayDesc(),
                signalInfoToInline.getDeprecatedDescription(),
                // Keep full QML name, e.g. "propertywithgroup.signal"
                groupedPropertyInfo.getQMLName() +
                        "." + signalInfoToInline.getQMLName(),
                // Keep full QML function name, e.g. "propertywithgroup.signal"
                groupedPropertyInfo.getQMLName() +
                        "." + signalInfoToInline.getQMLFunctionName(),
                // Keep intact
                signalInfoToInline.getQMLFunctionParameterList(),
                // Keep intact
                signalInfoToInline.getCPPFunctionName(),
                // Keep intact
                signalInfoToInline.getCPPFunctionParameters(),
                // Setup reference to parent grouped property
                groupedPropertyInfo,
                // Keep intact
                signalInfoToInline.getReturnType()
        );
        return inlinedSignalInfo;
    }

    /**
     * Builds a property from its XML element. The ID and type are required, and the QML name
     * defaults to the ID. The display name falls back to the property ID, not the QML name. The
     * grouped parent is always null here and is set only for inlined copies.
     */
    private static PropertyInfo parseProperty(
            ValueTypeRegistry valueTypeRegistry,
            Node node
    ) {

        final String propertyID =
                XMLUtil.getRequiredAttributeValue(node, ATTR_PROPERTY_ID);

        String qmlName =
                XMLUtil.getAttributeValue(node, ATTR_QML_NAME);
        if (qmlName == null) {
            qmlName = propertyID;
        }

        DisplayDesc desc = createDesc(node, propertyID);
        String deprecated = createDeprecated(node);

        String type = XMLUtil.getRequiredAttributeValue(node, ATTR_TYPE);
        String variant = XMLUtil.getAttributeValue(node, ATTR_VARIANT);
        // The type string is unified before array detection. For array types the element type
        // replaces it, so the value type describes one element and isArray carries the array flag.
        type = ValueTypeRegistry.unifyType(type);
        boolean isArray = ValueTypeRegistry.isArrayType(type);
        if (isArray) {
            type = ValueTypeRegistry.getTypeFromArrayType(type);
        }

        IValueType valueType = valueTypeRegistry.create(type, variant);

        // readable is false only when the attribute parses to false, so a missing attribute means
        // readable. isFinal and groupedProperty below are true only when their attributes parse to
        // true.
        boolean readable = !Boolean.FALSE
                .equals(XMLUtil.parseBoolean(XMLUtil.getAttributeValue(node, ATTR_READABLE)));
        IPropertyInfo.Writable writable =
                parseWritable(XMLUtil.getAttributeValue(node, ATTR_WRITABLE));
        boolean isFinal = Boolean.TRUE
                .equals(XMLUtil.parseBoolean(XMLUtil.getAttributeValue(node, ATTR_FINAL)));
        boolean isGroupedProperty = Boolean.TRUE
                .equals(XMLUtil.parseBoolean(XMLUtil.getAttributeValue(node, ATTR_GROUPED_PROPERTY)));

        PropertyInfo propertyInfo = new PropertyInfo(
                propertyID,
                desc,
                deprecated,
                qmlName,
                isArray,
                valueType,
                readable,
                writable,
                isFinal,
                isGroupedProperty,
                null
        );
        return propertyInfo;
    }

    /**
     * Missing means YES. Only the exact strings "true", "false" and "init-only" are accepted, so
     * "True" or "yes" fails with an error.
     */
    public static IPropertyInfo.Writable parseWritable(String value) {
        if (value == null) {
            return IPropertyInfo.Writable.YES;
        }
        if ("true".equals(value)) {
            return IPropertyInfo.Writable.YES;
        }
        if ("false".equals(value)) {
            return IPropertyInfo.Writable.NO;
        }
        if ("init-only".equals(value)) {
            return IPropertyInfo.Writable.INIT_ONLY;
        }
        throw QMLCorePlugin.error("Cannot parse boolean value: " + value);
    }

    /**
     * The signal ID and both parameter strings are required. The QML handler name defaults to "on"
     * joined to the ID passed through TypeUtil.upperFirstCharacter, and the QML and C++ function
     * names default to the ID. The return type may be absent, and createDesc then omits it from
     * the default display name.
     */
    private static SignalInfo parseSignal(Node node) {

        final String signalID =
                XMLUtil.getRequiredAttributeValue(node, ATTR_SIGNAL_ID);

        String qmlName = XMLUtil.getAttributeValue(node, ATTR_QML_NAME);
        if (qmlName == null) {
            qmlName = "on" +
                    TypeUtil.upperFirstCharacter(signalID);
        }
        String qmlFunctionName =
                XMLUtil.getAttributeValue(node, ATTR_QML_FUNCTION_NAME);
        if (qmlFunctionName == null) {
            qmlFunctionName = signalID;
        }
        String cppFunctionName =
                XMLUtil.getAttributeValue(node, ATTR_CPP_FUNCTION_NAME);
        if (cppFunctionName == null) {
            cppFunctionName = signalID;
        }
        String qmlFunctionParameters =
                XMLUtil.getRequiredAttributeValue(node, ATTR_QML_FUNCTION_PARAMETERS);
        String cppFunctionParameters =
                XMLUtil.getRequiredAttributeValue(node, ATTR_CPP_FUNCTION_PARAMETERS);
        String retType =
                TypeSystem.resolveDeclTypeAsFQNType(XMLUtil.getAttributeValue(node, ATTR_RETTYPE));

        DisplayDesc desc = createDesc(node, retType, signalID, qmlFunctionParameters);
        String deprecated = createDeprecated(node);

        SignalInfo signalInfo = new SignalInfo(
                signalID,
                desc,
                deprecated,
                qmlName,
                qmlFunctionName,
                parseQMLParameters(qmlFunctionParameters),
                cppFunctionName,
                cppFunctionParameters,
                // No grouped property
                null,
                retType
        );

        return signalInfo;
    }

    /**
     * Slots have only a QML function name, defaulting to the slot ID, plus required QML parameters
     * and an optional return type.
     */
    private static SlotInfo parseSlot(Node node) {

        final String slotID =
                XMLUtil.getRequiredAttributeValue(node, ATTR_SLOT_ID);

        String qmlFunctionName =
                XMLUtil.getAttributeValue(node, ATTR_QML_FUNCTION_NAME);

        if (qmlFunctionName == null) {
            qmlFunctionName = slotID;
        }

        String qmlFunctionParameters =
                XMLUtil.getRequiredAttributeValue(node, ATTR_QML_FUNCTION_PARAMETERS);

        String retType =
                TypeSystem.resolveDeclTypeAsFQNType(XMLUtil.getAttributeValue(node, ATTR_RETTYPE));

        DisplayDesc desc = createDesc(node, retType, slotID, qmlFunctionParameters);
        String deprecated = createDeprecated(node);

        SlotInfo slotInfo = new SlotInfo(
                slotID,
                qmlFunctionName,
                desc,
                deprecated,
                parseQMLParameters(qmlFunctionParameters),
                retType
        );

        return slotInfo;
    }

    /**
     * Like a slot, but also carries a varargs flag that is true only when the attribute parses to
     * true.
     */
    private static InvokableInfo parseInvokable(Node node) {

        final String invokableID =
                XMLUtil.getRequiredAttributeValue(node, ATTR_INVOKABLE_ID);

        boolean varArgs = Boolean.TRUE
                .equals(XMLUtil.parseBoolean(XMLUtil.getAttributeValue(node, ATTR_VARARGS)));

        String qmlFunctionName = XMLUtil.getAttributeValue(node, ATTR_QML_FUNCTION_NAME);

        if (qmlFunctionName == null) {
            qmlFunctionName = invokableID;
        }

        String qmlFunctionParameters =
                XMLUtil.getRequiredAttributeValue(node, ATTR_QML_FUNCTION_PARAMETERS);

        String retType =
            TypeSystem.resolveDeclTypeAsFQNType(XMLUtil.getAttributeValue(node, ATTR_RETTYPE));

        DisplayDesc desc = createDesc(node, retType, invokableID, qmlFunctionParameters);
        String deprecated = createDeprecated(node);

        InvokableInfo invokableInfo = new InvokableInfo(
                invokableID,
                qmlFunctionName,
                desc,
                deprecated,
                parseQMLParameters(qmlFunctionParameters),
                varArgs,
                retType
        );

        return invokableInfo;
    }

    /**
     * Splits on commas and trims each part. For example, "int a, string b" gives ["int a", "string
     * b"], while an empty string gives a one-element list holding "" because String.split returns
     * the original string when there is no separator.
     */
    private static List<String> parseQMLParameters(String parametersString) {

        String[] parts = parametersString.split(",");

        List<String> resultList = new ArrayList<String>();

        if (parts != null) {

            for (String part : parts) {

                resultList.add(part.trim());
            }
        }

        return resultList;
    }

    /**
     * Tells the generic inheritance merge how to treat one member kind: how to read a component's
     * list, whether same-ID entries may coexist, how to get the ID, and when an entry may be
     * overridden or replaced.
     */
    private interface SuperInfoCallback<T> {

        public String getAspectName();

        public List<T> getObjectList(IComponentInfo componentInfo);

        public boolean isDuplicityAllowed();

        public String resolveID(T object);

        public boolean canOverrideID(T object);

        public boolean isDeprecated(T object);
    }

    /**
     * Collects warnings for duplicate own members across every component parsed by this loader
     * instance. printReport emits them once at the end of create().
     */
    private final List<String> reportMessageList = new ArrayList<String>();

    /**
     * Own members are added first, so they win over inherited ones. Then every super's merged list
     * is appended. When duplicates are not allowed, an inherited ID that is already present is
     * dropped if the callback allows overriding and raises an error otherwise. For example, an own
     * non-final property "x" hides a super's non-final "x", while a signal ID present in two
     * supers fails.
     */
    private <T> List<T> resolveSuperInfoList(
            String componentID,
            List<IComponentInfo> superComponentInfoList,
            List<? extends T> thisList,
            SuperInfoCallback<T> callback
    ) {

        Map<String, T> allMap = new HashMap<String, T>();

        List<T> resultList = new ArrayList<T>();
        for (T object : thisList) {
            resolveSuperInfoObject(resultList, allMap, object, componentID, callback, true);
        }

        for (IComponentInfo superComponentInfo : superComponentInfoList) {
            for (T object : callback.getObjectList(superComponentInfo)) {
                // For slots and invokables this check is false, so inherited entries are appended
                // without ID lookups and same-named overloads from several supers all survive.
                if (!callback.isDuplicityAllowed()) {
                    String id = callback.resolveID(object);
                    if (allMap.containsKey(id)) {
                        if (!callback.canOverrideID(object)) {
                            throw QMLCorePlugin.error("Duplicate " + callback.getAspectName() + " in:" +
                                " ComponentID: " + componentID
                                + ", " + callback.getAspectName() + ": " + id
                            );

                        }
                        // Overridden by this component
                        continue;
                    } else {
                        allMap.put(id, object);
                    }
                }
                resultList.add(object);
            }
        }
        return resultList;
    }

    /**
     * Handles one own member. When duplicates are not allowed, a repeated ID among own members is
     * silently dropped if it may be overridden; the only caller passes true for fromSuperInfo, so
     * that test reduces to canOverrideID. Otherwise the duplicate is recorded as a warning, and
     * the earlier entry is replaced only when that earlier entry is deprecated.
     */
    private <T> void resolveSuperInfoObject(List<T> resultList, Map<String, T> allMap,
            T object, String componentID, SuperInfoCallback<T> callback, boolean fromSuperInfo) {
        if (callback.isDuplicityAllowed()) {
            resultList.add(object);
        } else {
            String id = callback.resolveID(object);
            T prevObject = allMap.get(id);
            if (prevObject == null) {
                allMap.put(id, object);
                resultList.add(object);
            } else {
                // For properties this means a second non-final entry with the same ID, such as a
                // grouped sub-property colliding with an own one, is dropped without a warning and
                // the first one stays.
                if (fromSuperInfo && callback.canOverrideID(object)) {
                    return;
                }
                reportMessageList.add("Duplicate " + callback.getAspectName() + " in:" +
                    " ComponentID: " + componentID
                    + ", " + callback.getAspectName() + ": " + id
                );
                // For example, if an own signal "s" appears twice and the first has a deprecation
                // text, the second replaces it and moves to the end of the list. If the first is
                // not deprecated, it is kept and the second is discarded after the warning.
                if (callback.isDeprecated(prevObject)) {
                    resultList.remove(prevObject);
                    allMap.put(id, object);
                    resultList.add(object);
                }
            }
        }
    }

    /**
     * At most one super may supply a default property, otherwise an IllegalStateException is
     * thrown. A local defaultPropertyID is only allowed when nothing is inherited. It is searched
     * in the merged list, and an ID that matches no property leaves the result null without an
     * error.
     */
    private static IPropertyInfo resolveDefaultPropertyInfo(
            List<IComponentInfo> superComponentInfoList,
            List<IPropertyInfo> propertyInfoList,
            String defaultPropertyID
    ) {

        IPropertyInfo defaultPropertyInfo = null;
        for (IComponentInfo superComponentInfo : superComponentInfoList) {
            IPropertyInfo tmpDefaultPropertyInfo = superComponentInfo.getDefaultPropertyInfo();
            if (tmpDefaultPropertyInfo != null) {
                // Get from parent
                if (defaultPropertyInfo != null) {
                    throw new IllegalStateException("Illegal multiple inheritance with multiple default property IDs: " +
                            defaultPropertyInfo + " vs. " + tmpDefaultPropertyInfo);
                }
                defaultPropertyInfo = tmpDefaultPropertyInfo;
            }
        }
        if (defaultPropertyID != null) {
            // Overrided locally
            if (defaultPropertyInfo != null) {
                throw new IllegalStateException("Cannot override default property ID from parent component: " +
                        defaultPropertyID + " vs. " + defaultPropertyInfo);
            }
            for (IPropertyInfo propertyInfo : propertyInfoList) {
                if (defaultPropertyID.equals(propertyInfo.getPropertyID())) {
                    defaultPropertyInfo = propertyInfo;
                    break;
                }
            }
        }
        return defaultPropertyInfo;
    }

    /**
     * enumID is required and doubles as the QML name when none is given. The display name falls
     * back to the type display name derived from the ID, and enumValue children are kept in
     * document order.
     */
    private static EnumInfo parseEnum(Node node) {

        final String enumID =
                XMLUtil.getRequiredAttributeValue(node, ATTR_ENUM_ID);

        String qmlName = XMLUtil.getAttributeValue(node, ATTR_QML_NAME);

        if (qmlName == null) {
            qmlName = enumID;
        }

        String cppClassName =
                XMLUtil.getAttributeValue(node, ATTR_CPP_CLASS_NAME);

        DisplayDesc desc = createDesc(node, ValueType.getTypeDisplayName(enumID));
        String deprecated = createDeprecated(node);

        List<EnumValueInfo> enumValueList = new ArrayList<EnumValueInfo>();
        NodeList childNodeList = node.getChildNodes();
        for (int i = 0; i < childNodeList.getLength(); i++) {
            Node childNode = childNodeList.item(i);
            if (NODE_ENUM_VALUE.equals(childNode.getNodeName())) {
                enumValueList.add(parseEnumValue(childNode));
            }
        }

        EnumInfo enumInfo = new EnumInfo(
                enumID,
                qmlName,
                cppClassName,
                desc,
                deprecated,
                enumValueList
        );

        return enumInfo;
    }

    /**
     * The required value attribute is also the fallback display name.
     */
    private static EnumValueInfo parseEnumValue(Node node) {
        String value = XMLUtil.getRequiredAttributeValue(node, ATTR_VALUE);
        DisplayDesc desc = createDesc(node, value);
        String deprecated = createDeprecated(node);

        EnumValueInfo enumValueInfo = new EnumValueInfo(value, desc, deprecated);
        return enumValueInfo;
    }

    /**
     * Adds exactly one AttachedPropertyInfo per node, whose value type is the referenced
     * component's type. Its display description is the component's description renamed to the
     * node's qmlName, which is optional and may be null. The component must already be parsed,
     * which holds because create() calls this after all components.
     */
    private void parseAttachedPropertiesAndSignals(
            ValueTypeRegistry registry,
            List<IBuiltInComponentInfo> resolvedList,
            Node node,
            List<IPropertyInfo> attachedPropertiesList
    ) {
        String qmlName =
                XMLUtil.getAttributeValue(node, ATTR_QML_NAME);

        String componentID = XMLUtil.getRequiredAttributeValue(node, ATTR_COMPONENT_ID);

        IComponentInfo componentInfo = findByComponentID(resolvedList, componentID);
        if (componentInfo == null) {
            throw QMLCorePlugin.error("Cannot find related component info for context property: " +
                qmlName
                + " ComponentID: " + componentID);
        }

        IValueType valueType = registry.create(componentID, null);

        IDisplayDesc desc = DisplayDesc.deriveWithDisplayName(qmlName, componentInfo.getDisplayDesc());
        String deprecated = createDeprecated(node);

        attachedPropertiesList.add(new AttachedPropertyInfo(qmlName, desc, deprecated, valueType, true));
    }

    /**
     * The QML name comes from qmlName or, failing that, from the required name attribute. The
     * value type is the referenced component, and the display description is that component's
     * description renamed to the QML name.
     */
    private ContextPropertyInfo parseContextProperty(
            ValueTypeRegistry registry,
            List<IBuiltInComponentInfo> resolvedList,
            Node node
    ) {

        String qmlName =
                XMLUtil.getAttributeValue(node, ATTR_QML_NAME);

        if (qmlName == null) {
            qmlName = XMLUtil.getRequiredAttributeValue(node, ATTR_NAME);
        }

        String componentID = XMLUtil.getRequiredAttributeValue(node, ATTR_COMPONENT_ID);

        IComponentInfo componentInfo = findByComponentID(resolvedList, componentID);
        if (componentInfo == null) {
            throw QMLCorePlugin.error("Cannot find related component info for context property: " +
                qmlName
                + " ComponentID: " + componentID);
        }

        IValueType valueType = registry.create(componentID, null);

        IDisplayDesc desc = DisplayDesc.deriveWithDisplayName(qmlName, componentInfo.getDisplayDesc());
        String deprecated = createDeprecated(node);

        return new ContextPropertyInfo(qmlName, desc, deprecated, valueType);
    }

    /**
     * Flattens a component into global context entries. Each property in its merged list, which
     * includes inherited ones, becomes a context property named by its QML name, except those
     * declared by QObject. An array-typed property aborts loading. Invokables are copied only when
     * includeInvokables parses to true.
     */
    private static void parseContextObject(
            List<IPropertyInfo> contextPropertyInfoList,
            List<IInvokableInfo> contextInvokableInfoList,
            List<IBuiltInComponentInfo> resolvedList,
            Node node
    ) {
        String componentID =
            XMLUtil.getRequiredAttributeValue(node, ATTR_COMPONENT_ID);
        boolean includeInvokables = Boolean.TRUE
            .equals(XMLUtil.parseBoolean(XMLUtil.getAttributeValue(node, ATTR_INCLUDE_INVOKABLES)));

        IComponentInfo componentInfo = findByComponentID(resolvedList, componentID);
        if (componentInfo == null) {
            throw QMLCorePlugin.error("Cannot find related component info for context object: " +
                    "ComponentID: " + componentID);
        }

        for (IPropertyInfo propertyInfo : componentInfo.getPropertyInfoList()) {
            // Skip properties declared by QObject
            IBaseComponentInfo declaringComponentInfo = propertyInfo.getDeclaringComponent();
            if (TypeUtil.equals(declaringComponentInfo.getComponentID(), QOBJECT_COMPONENT_ID)) {
                continue;
            }
            if (propertyInfo.isArray()) {
                throw QMLCorePlugin.error("Unsupported array-like property as context-property: " +
                        "ComponentInfo: " + componentInfo.getComponentID() +
                        " PropertyID: " + propertyInfo.getPropertyID());
            }
            contextPropertyInfoList.add(new ContextPropertyInfo(
                    propertyInfo.getQMLName(),
                    propertyInfo.getDisplayDesc(),
                    propertyInfo.getDeprecatedDescription(),
                    propertyInfo.getValueType()
            ));
        }
        if (includeInvokables) {
            for (IInvokableInfo invokableInfo : componentInfo.getInvokableInfoList()) {
                contextInvokableInfoList.add(new ContextInvokableInfo(invokableInfo));
            }
        }
    }

    /**
     * Builds the fallback display name "retType id(params)" from the raw parameter string. For
     * example, "int", "count" and "a, b" give "int count(a, b)", and a null return type gives
     * "count(a, b)".
     */
    private static DisplayDesc createDesc(
        Node node, String retType, String id, String qmlFunctionParams) {
        String defaultName =
            (retType != null ? retType +
            " " : "") + id +
            "(" + qmlFunctionParams + ")";

        return createDesc(node, defaultName);
    }

    /**
     * The display name is taken from the name attribute, then from the text of the first <name>
     * child, then from defaultName. The short description is the plain text of the first
     * <shortdesc>, and the long description re-serializes the first <longdesc> content so its
     * markup is kept.
     */
    private static DisplayDesc createDesc(
        Node node, String defaultName) {
        String name = XMLUtil.getAttributeValue(node, NODE_NAME);
        if (name == null) {
            Node nameNode = XMLUtil.getFirstChild(node, NODE_NAME);
            if (nameNode != null) {
                name = nameNode.getTextContent();
            }
        }
        Node shortdesc = XMLUtil.getFirstChild(node, NODE_SHORTDESC);
        String shortdescText = shortdesc != null ? shortdesc.getTextContent() : null;
        Node longdesc = XMLUtil.getFirstChild(node, NODE_LONGDESC);
        String longdescText;
        if (longdesc != null) {
            StringBuilder sb = new StringBuilder();
            readChildrenLongDescription(sb, longdesc);
            longdescText = sb.toString();
        } else {
            longdescText = null;
        }
        return new DisplayDesc(
            name != null ? name : defaultName,
            shortdescText, longdescText);
    }

    /**
     * Returns the text of the first <deprecated> child, or null when there is none. An empty
     * <deprecated/> yields an empty string, not null.
     */
    private static String createDeprecated(Node node) {
        Node nameNode = XMLUtil.getFirstChild(node, NODE_DEPRECATED);
        return nameNode != null ? nameNode.getTextContent() : null;
    }

    /**
     * Appends each child of the node in order. Together with readLongDescription this walks the
     * whole subtree depth-first.
     */
    private static void readChildrenLongDescription(StringBuilder sb, Node node) {
        NodeList children = node.getChildNodes();
        if (children != null) {
            for (int a = 0; a < children.getLength(); a++) {
                Node childNode = children.item(a);
                readLongDescription(sb, childNode);
            }
        }
    }

    /**
     * Text nodes are appended with XML escaping, so "a<b" becomes escaped text. Any other node is
     * written as a tag from its node name with no attributes. For example, <b>x</b> stays
     * "<b>x</b>" and an empty <br/> becomes "<br/>".
     */
    private static void readLongDescription(StringBuilder sb, Node node) {
        if (node instanceof Text) {
            XMLUtil.escapeXMLText(sb, ((Text) node).getTextContent());
        } else {
            sb.append('<');
            final String nodeName = node.getNodeName();
            sb.append(nodeName);
            NodeList children = node.getChildNodes();
            if (children != null && children.getLength() > 0) {
                sb.append('>');
                readChildrenLongDescription(sb, node);
                sb.append("</").append(nodeName).append('>');
            } else {
                sb.append("/>");
            }
        }
    }

    /**
     * Icons at 16, 32 and 64 are keyed by the component's QML name. Each key carries the matching
     * unknown-component image as fallback.
     */
    private static DisplayIconDesc createComponentIconDesc(String qmlName) {

        return new DisplayIconDesc(
                new QMLCorePlugin.ImageFallbackKey(
                        qmlName,
                        QMLCorePlugin.ImageFallback.COMPONENT_UNKNOWN_16
                ),
                new QMLCorePlugin.ImageFallbackKey(
                        qmlName,
                        QMLCorePlugin.ImageFallback.COMPONENT_UNKNOWN_32
                ),
                new QMLCorePlugin.ImageFallbackKey(
                        qmlName,
                        QMLCorePlugin.ImageFallback.COMPONENT_UNKNOWN_64
                )
        );
    }

    /**
     * Instantiates every contributor registered at the extension point by creating the object
     * named in each element's "class" attribute. Objects that are not IModelInfoContributor are
     * ignored. A CoreException from any element aborts the whole list. create() calls this on
     * every build, so contributors are instantiated anew each time.
     */
    public static List<IModelInfoContributor.IFactory> createContributorFactoryList() {
        ArrayList<IModelInfoContributor.IFactory> resultList = new ArrayList<IModelInfoContributor.IFactory>();
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        final String extensionPointId =
                "com.brarovia.tad.tools.qml.core.modelinfo.contributor";
        IConfigurationElement[] elementArray = registry.getConfigurationElementsFor(extensionPointId);
        try {
            for (IConfigurationElement element : elementArray) {
                Object extension = element.createExecutableExtension("class");
                if (extension instanceof IModelInfoContributor) {
                    IModelInfoContributor contributor = (IModelInfoContributor) extension;
                    IModelInfoContributor.IFactory factory =
                            contributor.createModelInfoAdapterFactory();

                    resultList.add(factory);
                }
            }
        } catch (CoreException ex) {
            throw QMLCorePlugin.error(ex);
        }
        return resultList;
    }

    /**
     * Emits one plugin warning listing every collected duplicate message, one per line. Nothing is
     * logged when the list is empty.
     */
    private void printReport() {
        if (!reportMessageList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Issues while loading Components Definition:\n");
            for (String message : reportMessageList) {
                sb.append(message).append('\n');
            }
            QMLCorePlugin.warning(sb.toString());
        }
    }

    /**
     * Cache for createModelInfoFromBuiltInFile. It is read and written only while holding
     * builtInSync and is never cleared.
     */
    private static StaticModelInfo BUILT_IN = null;

    private static final Object builtInSync = new Object();

    private StaticModelInfoLoader() {
    }

    /**
     * Maps each source name, such as "BUILTIN:qt.xml" or "TARGET:" plus a file name, to the
     * revision attribute of that source's root element. The map is passed directly into the
     * resulting model.
     */
    private final Map<String, String> revisionMap = new HashMap<String, String>();

    /**
     * These lists accumulate nodes from all sources in the order the sources were added, and
     * create() consumes them.
     */
    private final List<Node> componentNodeList = new ArrayList<Node>();

    private final List<Node> enumNodeList = new ArrayList<Node>();

    private final List<Node> contextPropertyNodeList = new ArrayList<Node>();

    private final List<Node> contextObjectNodeList = new ArrayList<Node>();

    private final List<Node> attachedPropertiesNodeList = new ArrayList<Node>();

    /**
     * Properties are merged by property ID. A non-final inherited or repeated property can be
     * hidden without error, while a final one cannot.
     */
    private static final SuperInfoCallback<IPropertyInfo> CALLBACK_PROPERTY =
            new SuperInfoCallback<IPropertyInfo>() {

        @Override
        public String getAspectName() {
            return "Property";
        }

        @Override
        public List<IPropertyInfo> getObjectList(IComponentInfo componentInfo) {
            return componentInfo.getPropertyInfoList();
        }

        @Override
        public boolean isDuplicityAllowed() {
            return false;
        }

        @Override
        public String resolveID(IPropertyInfo object) {
            return object.getPropertyID();
        }

        @Override
        public boolean canOverrideID(IPropertyInfo object) {
            return !object.isFinal();
        }

        @Override
        public boolean isDeprecated(IPropertyInfo object) {
            if (object.getDeprecatedDescription() != null) {
                return true;
            }
            return false;
        }
    };

    /**
     * Signals are merged by signal ID and can never be overridden. Any signal ID that reappears
     * through inheritance is an error, while repeats within one component only produce a warning.
     */
    private static final SuperInfoCallback<ISignalInfo> CALLBACK_SIGNAL =
            new SuperInfoCallback<ISignalInfo>() {

        @Override
        public String getAspectName() {
            return "Signal";
        }

        @Override
        public List<ISignalInfo> getObjectList(IComponentInfo componentInfo) {
            return componentInfo.getSignalInfoList();
        }

        @Override
        public boolean isDuplicityAllowed() {
            return false;
        }

        @Override
        public boolean canOverrideID(ISignalInfo object) {
            return false;
        }

        @Override
        public String resolveID(ISignalInfo object) {
            return object.getSignalID();
        }

        @Override
        public boolean isDeprecated(ISignalInfo object) {
            if (object.getDeprecatedDescription() != null) {
                return true;
            }
            return false;
        }
    };

    /**
     * Slots allow duplicates, so the merge only appends them. Because both merge methods check
     * isDuplicityAllowed first, the ID and override methods below are never reached.
     */
    private static final SuperInfoCallback<ISlotInfo> CALLBACK_SLOT =
            new SuperInfoCallback<ISlotInfo>() {

        @Override
        public String getAspectName() {
            return "Slot";
        }

        @Override
        public List<ISlotInfo> getObjectList(IComponentInfo componentInfo) {
            return componentInfo.getSlotInfoList();
        }

        @Override
        public boolean isDuplicityAllowed() {
            return true;
        }

        @Override
        public String resolveID(ISlotInfo object) {
            throw QMLCorePlugin.error("Should not be called");
        }

        @Override
        public boolean canOverrideID(ISlotInfo object) {
            throw QMLCorePlugin.error("Should not be called");
        }

        @Override
        public boolean isDeprecated(ISlotInfo object) {
            throw QMLCorePlugin.error("Should not be called");
        }
    };

    /**
     * Invokables are handled like slots: inherited ones are appended as they are. The remaining
     * methods are unreachable for the same reason as for slots.
     */
    private static final SuperInfoCallback<IInvokableInfo> CALLBACK_INVOKABLE =
            new SuperInfoCallback<IInvokableInfo>() {

        @Override
        public String getAspectName() {
            return "Invokable";
        }

        @Override
        public List<IInvokableInfo> getObjectList(IComponentInfo componentInfo) {
            return componentInfo.getInvokableInfoList();
        }

        @Override
        public boolean isDuplicityAllowed() {
            return true;
        }

        @Override
        public String resolveID(IInvokableInfo object) {
            throw QMLCorePlugin.error("Should not be called");
        }

        @Override
        public boolean canOverrideID(IInvokableInfo object) {
            throw QMLCorePlugin.error("Should not be called");
        }

        @Override
        public boolean isDeprecated(IInvokableInfo object) {
            throw QMLCorePlugin.error("Should not be called");
        }
    };
}
