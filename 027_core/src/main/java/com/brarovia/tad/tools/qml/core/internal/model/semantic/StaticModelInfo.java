/*
 * Holds the fixed built-in component, enum, property, invokable and palette descriptions that a
 * model is built against, and answers lookups over them. The constructor wraps most incoming lists
 * through TypeUtil and indexes components by component ID. It then gathers the distinct libraries
 * named by the components' export entries, and last it rejects palettes that reuse a palette item
 * ID. No method changes a field after construction. The Context-taking lookups ignore their
 * context and answer from the same data as the plain getters.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.IBuiltInComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IExportInfo;
import com.brarovia.tad.tools.qml.core.model.IGlobalModelInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.ILibraryInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteCategoryInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteItemInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.PaletteItemID;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Container for model definition types (usually those defined by a specification document and not by a project type description).
 */

@SuppressWarnings("restriction")
public final class StaticModelInfo implements IGlobalModelInfo {

    private final Map<String, String>                                              revisionMap;
    private final ValueTypeRegistry                                                builtInTypes;
    private final List<IComponentInfo>                                             componentInfoList;
    /**
     * Maps component ID to component and is filled by the constructor. When two components share
     * an ID, the later one in the list is kept, because put replaces the earlier entry.
     */
    private final Map<String, IComponentInfo>                                      qmlComponentsByID = new HashMap<String, IComponentInfo>();
    final private List<IEnumInfo>                                                  enumInfoList;
    private final Map<String, IEnumInfo>                                           enumIDToEnumInfoMap;
    private final List<IPropertyInfo>                                              contextPropertyInfoList;
    private final List<IInvokableInfo>                                             contextInvokableInfoList;
    private final List<IPropertyInfo>                                              attachedPropertyInfoList;
    /**
     * Kept as a LinkedHashMap so callers that iterate the categories see them in insertion order.
     */
    private final LinkedHashMap<IPaletteCategoryInfo, List<IPaletteItemInfo>>      paletteLinkedMap;
    private final IComponentInfo                                                   qobjectComponentInfo;
    private final IComponentInfo                                                   rootBaseComponentInfo;
    /**
     * Represents libraries that are always on the modelInfo
     */
    private final Set<ILibraryInfo>                                                libraryInfoSet;

    /**
     * Walks every item of every category in map order and indexes it by palette item ID. It throws
     * on the first ID already seen, even when the two items are in different categories; otherwise
     * it returns the complete ID-to-item map.
     */
    public static Map<PaletteItemID, IPaletteItemInfo> checkForDuplicatePaletteItemDNDNames(
            LinkedHashMap<IPaletteCategoryInfo, List<IPaletteItemInfo>> paletteLinkedMap) {

        Map<PaletteItemID, IPaletteItemInfo> map = new HashMap<PaletteItemID, IPaletteItemInfo>();

        for (List<IPaletteItemInfo> list : paletteLinkedMap.values()) {
            for (IPaletteItemInfo newItem : list) {
                PaletteItemID id = newItem.getPaletteItemID();
                // put returns the item previously stored under the same ID, so a non-null result
                // means a duplicate. For example, if items A and then B both have ID X, the second
                // put returns A, and the error names A as previous and B as new.
                IPaletteItemInfo previousItem = map.put(id, newItem);

                if (previousItem != null) {
                    throw QMLCorePlugin
                            .error("Duplicate DND name of palette item: DNDName: " + id + " PreviousItem: " + previousItem + " NewItem: "
                                    + newItem);
                }
            }
        }
        return map;
    }

    StaticModelInfo(Map<String, String> revisionMap, ValueTypeRegistry types, List<IBuiltInComponentInfo> componentInfoList,
            List<IEnumInfo> enumList, List<IPropertyInfo> contextPropertyInfoList, List<IInvokableInfo> contextInvokableInfoList,
            List<IPropertyInfo> attachedPropertyInfoList, Map<String, IEnumInfo> enumInfoMap,
            LinkedHashMap<IPaletteCategoryInfo, List<IPaletteItemInfo>> paletteLinkedMap, IComponentInfo qobjectComponentInfo,
            IComponentInfo rootBaseComponentInfo, Map<ValueTypeDesc, ValueType> allTypes) {
        this.revisionMap = TypeUtil.immutableMap(revisionMap);
        this.builtInTypes = types;
        this.componentInfoList = TypeUtil.immutableList(componentInfoList, IComponentInfo.class);
        this.enumInfoList = TypeUtil.immutableList(enumList, IEnumInfo.class);
        // The enum map and the palette map are stored as passed, not wrapped like the lists.
        // getEnumInfoOrNullForEnumID does not consult this map; it scans enumInfoList instead.
        this.enumIDToEnumInfoMap = enumInfoMap;
        this.contextPropertyInfoList = TypeUtil.immutableList(contextPropertyInfoList, IPropertyInfo.class);
        this.contextInvokableInfoList = TypeUtil.immutableList(contextInvokableInfoList, IInvokableInfo.class);
        this.attachedPropertyInfoList = TypeUtil.immutableList(attachedPropertyInfoList, IPropertyInfo.class);
        this.paletteLinkedMap = paletteLinkedMap;
        this.qobjectComponentInfo = qobjectComponentInfo;
        this.rootBaseComponentInfo = rootBaseComponentInfo;

        // initialize QML components map
        for (IComponentInfo cI : componentInfoList) {
            qmlComponentsByID.put(cI.getComponentID(), cI);
        }

        Set<ILibraryInfo> libraryInfoSet = new HashSet<ILibraryInfo>();
        // create library information
        for (IBuiltInComponentInfo componentInfo : componentInfoList) {
            for (IExportInfo exportInfo : componentInfo.getExportInfoList()) {
                // Adds one LibraryInfo per export entry. Entries that compare equal collapse into
                // one, because a HashSet keeps a single copy of equal elements.
                LibraryInfo libraryInfo = new LibraryInfo(exportInfo);
                if (!libraryInfoSet.contains(libraryInfo)) {
                    libraryInfoSet.add(libraryInfo);
                }
            }
        }

        // below is a hack on not having libraries for modules.
        // if the component does not belong to any module, we assign them the 
        // empty scheme
        libraryInfoSet.remove(new LibraryInfo("",0,0));

        // The set is frozen only after the export pass and the removal, so getLibraryInfoSet hands
        // out a read-only view.
        this.libraryInfoSet = Collections.unmodifiableSet(libraryInfoSet);

        // Runs after every field is assigned. Its returned map is discarded and only the exception
        // matters, so a repeated palette item ID makes construction fail.
        checkForDuplicatePaletteItemDNDNames(paletteLinkedMap);
    }

    @Override
    public Map<String, String> getRevisionMap() {
        return revisionMap;
    }

    /**
     * @return the unique set of libraries/modules offered by built-in components
     */
    @Override
    public Set<ILibraryInfo> getLibraryInfoSet() {
        return libraryInfoSet;
    }

    /**
     * @return the type repository and all of its app specific value types.
     */
    public ValueTypeRegistry getTypeRepository() {
        return builtInTypes;
    }

    public List<IComponentInfo> getComponentInfoList() {
        return componentInfoList;
    }

    public List<IEnumInfo> getEnumInfoList() {
        return enumInfoList;
    }

    public Map<String, IEnumInfo> getEnumInfoMap() {
        return enumIDToEnumInfoMap;
    }

    public List<IPropertyInfo> getAttachedPropertyInfoList() {
        return attachedPropertyInfoList;
    }

    public List<IPropertyInfo> getContextPropertyInfoList() {
        return contextPropertyInfoList;
    }

    public List<IInvokableInfo> getContextInvokableInfoList() {
        return contextInvokableInfoList;
    }

    public LinkedHashMap<IPaletteCategoryInfo, List<IPaletteItemInfo>> getPaletteLinkedMap() {
        return paletteLinkedMap;
    }

    @Override
    public IComponentInfo getQObjectComponentInfo() {
        return qobjectComponentInfo;
    }

    public IComponentInfo getRootBaseComponentInfo() {
        return rootBaseComponentInfo;
    }

    /**
     * ctx is not used, so this returns the same list as getComponentInfoList(); the enum overload
     * below behaves the same way.
     */
    @Override
    public List<IComponentInfo> getComponentInfoList(Context ctx) {
        return getComponentInfoList();
    }

    @Override
    public List<IEnumInfo> getEnumInfoList(Context ctx) {
        return getEnumInfoList();
    }

    /**
     * Scans enumInfoList in order and returns the first enum whose ID matches, or null if none
     * does. Because enumID is the receiver of equals, a null enumID throws NullPointerException as
     * soon as the list is non-empty.
     */
    @Override
    public IEnumInfo getEnumInfoOrNullForEnumID(Context ctx, String enumID) {
        for (IEnumInfo eInfo : enumInfoList) {
            if (enumID.equals(eInfo.getEnumID())) {
                return eInfo;
            }
        }
        return null;
    }

    /**
     * A single lookup in the index the constructor built. It returns null for an unknown ID, and
     * for a shared ID it yields the last component in the list.
     */
    @Override
    public IComponentInfo getComponentInfoOrNullForComponentID(Context ctx, String componentID) {
        return qmlComponentsByID.get(componentID);
    }

}
