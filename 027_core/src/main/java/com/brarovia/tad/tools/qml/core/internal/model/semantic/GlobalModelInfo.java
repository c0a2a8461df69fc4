/*
 * Merges the built-in StaticModelInfo with project components, custom value types, palette items
 * and an optional whitelist into one lookup for components, enums, context and attached
 * properties, palettes and value types. The constructor builds every list and map once; resolve
 * must then run exactly once to resolve both type registries against this object. resolveType maps
 * a type name from QML source first to basic types and then, through an ImportResolver, to
 * components. createModelInfo caches one ModelInfo per unique import descriptor. The Context
 * arguments of the getters are not consulted.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.indexer.ImportResolver;
import com.brarovia.tad.tools.qml.core.model.HardCodedModelData;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IFileIndexer;
import com.brarovia.tad.tools.qml.core.model.IGlobalModelInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.ILibraryInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteCategoryInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteItemInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.IValueType;
import com.brarovia.tad.tools.qml.core.model.PaletteItemID;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;

public final class GlobalModelInfo implements IGlobalModelInfo
{
    private final List<IComponentInfo> componentInfoList;
    private final List<IEnumInfo> enumInfoList;
    private final List<IPropertyInfo> contextPropertyInfoList;
    private final List<IInvokableInfo> contextInvokableInfoList;
    private final List<IPropertyInfo> attachedPropertyInfoList;
    /**
     * Filled in the constructor from componentInfoList, and duplicate IDs abort construction.
     */
    private final Map<String/*componentID*/, IComponentInfo> componentIDToComponentInfoMap;
    private final Map<String/*enumID*/, IEnumInfo> enumIDToEnumInfoMap;
    /**
     * Holds only custom components that have an asset file.
     */
    private final Map<IFile, IComponentInfo> fileToComponentInfoMap;
    private final List<IPaletteCategoryInfo> paletteCategoryList;
    /**
     * Holds the LinkedHashMap built by createGlobalFromStaticPalette, so iteration follows that
     * map's order.
     */
    private final Map<IPaletteCategoryInfo, List<IPaletteItemInfo>> paletteCategoryMap;
    private final Map<PaletteItemID, IPaletteItemInfo> paletteItemMap;
    private final IComponentInfo qobjectComponentInfo;
    private final IComponentInfo rootBaseComponentInfo;
    private final StaticModelInfo staticInfo;
    
    private final ValueTypeRegistry staticTypes;
    private final ValueTypeRegistry customTypes;
    
    /**
     * One shared ModelInfo per unique import descriptor, filled lazily by createModelInfo; this
     * class never removes entries.
     */
    private final Map<ImportResolver.UniqueImportDescriptor, ModelInfo> cachedModelInfos = new HashMap<ImportResolver.UniqueImportDescriptor, ModelInfo>();
    
    /**
     * May be null, as it is when the one-argument constructor is used; isWhitelisted then answers
     * false for every symbol.
     */
    private final Set<String> whitelistedSet;
    
    /**
     * Set by the first resolve call so that later calls fail.
     */
    private boolean resolved = false;
    
    public GlobalModelInfo(
        final StaticModelInfo builtInInfo)
    {
        // Built-in only: the static type repository, no custom components, an empty custom type
        // registry, empty custom and image palette lists and no whitelist.
        this(builtInInfo,
            builtInInfo.getTypeRepository(),
            new ArrayList<IComponentInfo>(),
            new ValueTypeRegistry(),
            new ArrayList<IPaletteItemInfo>(),
            new ArrayList<IPaletteItemInfo>(),
            null);
    }
    
    public GlobalModelInfo(
        final StaticModelInfo builtInInfo,
        final ValueTypeRegistry builtInTypes,
        final Collection<? extends IComponentInfo> customComponents,
        final ValueTypeRegistry customTypes,
        final Collection<? extends IPaletteItemInfo> customComponentsPaletteItems,
        final List<IPaletteItemInfo> imagePaletteItems,
        final Set<String> whitelisted)
    {
        staticInfo = builtInInfo;
        staticTypes = builtInTypes;
        this.customTypes = customTypes;
        
        // Built-in components come first and custom ones after them, in the single list that
        // getComponentInfoList returns for every context.
        componentInfoList = TypeUtil.immutableList(
            builtInInfo.getComponentInfoList(), 
            customComponents,
            IComponentInfo.class);
        // Enums, context and attached properties come only from the built-in info; custom
        // components add none of these.
        enumInfoList = builtInInfo.getEnumInfoList();
        
        contextPropertyInfoList = builtInInfo.getContextPropertyInfoList();
        contextInvokableInfoList = builtInInfo.getContextInvokableInfoList();
        
        attachedPropertyInfoList = builtInInfo.getAttachedPropertyInfoList();
        
        componentIDToComponentInfoMap = new HashMap<String, IComponentInfo>();
        enumIDToEnumInfoMap = builtInInfo.getEnumInfoMap();
        
        final LinkedHashMap<IPaletteCategoryInfo, List<IPaletteItemInfo>> paletteLinkedMap = 
            createGlobalFromStaticPalette(
            builtInInfo.getPaletteLinkedMap(), 
            customComponentsPaletteItems,
            imagePaletteItems);
        paletteCategoryList = TypeUtil.immutableList(
            paletteLinkedMap.keySet(), IPaletteCategoryInfo.class);
        paletteCategoryMap = paletteLinkedMap;
        // The item lookup map is derived from all categories, including the custom-component and
        // project-image ones.
        paletteItemMap = StaticModelInfo.checkForDuplicatePaletteItemDNDNames(
            paletteLinkedMap);
        
        qobjectComponentInfo = builtInInfo.getQObjectComponentInfo();
        rootBaseComponentInfo = builtInInfo.getRootBaseComponentInfo();

        whitelistedSet = whitelisted;
        
        // Sized by the custom component count, since only custom components can enter this map.
        fileToComponentInfoMap = new HashMap<IFile, IComponentInfo>(
            customComponents.size());
        
        for (IComponentInfo componentInfo : componentInfoList) 
        {
            // Map.put returns the previous entry, so a non-null result means a second component
            // has the same ID, for example a custom component reusing a built-in ID; construction
            // then fails.
            if (componentIDToComponentInfoMap.put(componentInfo.getComponentID(), 
                componentInfo) != null)
            {
                throw QMLCorePlugin.error(
                    "The component id "+componentInfo.getComponentID()+
                    " is not unique.");
            }
            
            if (componentInfo.isCustomComponent())
            {
                final IFile file = componentInfo.getAssetLocation().getFile();
                // A custom component without a backing file is still found by ID, but
                // getComponentInfoOrNullForFile cannot find it.
                if (file != null)
                {
                    fileToComponentInfoMap.put(file, componentInfo);
                }
            }
        }
    }

    private static LinkedHashMap<IPaletteCategoryInfo, List<IPaletteItemInfo>>
        createGlobalFromStaticPalette(
            final LinkedHashMap<IPaletteCategoryInfo, List<IPaletteItemInfo>> paletteLinkedMap, 
            final Collection<? extends IPaletteItemInfo> customComponentsPaletteItems,
            final List<IPaletteItemInfo> imagePaletteItems)
    {
        // A new LinkedHashMap is built from the built-in map, so adding the two project categories
        // leaves the static map's own entries unchanged.
        final LinkedHashMap<IPaletteCategoryInfo, List<IPaletteItemInfo>> result =
            new LinkedHashMap<IPaletteCategoryInfo, List<IPaletteItemInfo>>(
                paletteLinkedMap);
        
        HardCodedModelData.put(result, 
            new PaletteCategoryInfo("Custom Components", true),
            customComponentsPaletteItems);
        
        HardCodedModelData.put(result, 
            new PaletteCategoryInfo("Project Images", true),
            imagePaletteItems);
        
        return result;
    }
    
    @Override
    public Map<String, String> getRevisionMap()
    {
        return staticInfo.getRevisionMap();
    }
    
    @Override
    public Set<ILibraryInfo> getLibraryInfoSet()
    {
        return staticInfo.getLibraryInfoSet();
    }
    
    @Override
    public List<IComponentInfo> getComponentInfoList(
        final Context ctx)
    {
        return componentInfoList;
    }

    @Override
    public List<IEnumInfo> getEnumInfoList(
        final Context ctx)
    {
        return enumInfoList;
    }

    public List<IPropertyInfo> getAttachedPropertyInfoList()
    {
        return attachedPropertyInfoList;
    }

    public List<IPropertyInfo> getContextPropertyInfoList(
        final Context ctx)
    {
        return contextPropertyInfoList;
    }

    public List<IInvokableInfo> getContextInvokableInfoList(
        final Context ctx)
    {
        return contextInvokableInfoList;
    }

    public IEnumInfo getEnumInfoForEnumID(
        final Context ctx,
        final String enumID)
    {
        // This is the throwing variant; use getEnumInfoOrNullForEnumID when an enum may be absent.
        final IEnumInfo enumInfo = enumIDToEnumInfoMap.get(enumID);
        if (enumInfo == null)
        {
            throw new IllegalStateException("Cannot find enum: "+enumID);
        }
        return enumInfo;
    }
    
    @Override
    public IEnumInfo getEnumInfoOrNullForEnumID(
        final Context ctx,
        final String enumID)
    {
        return enumIDToEnumInfoMap.get(enumID);
    }

    public IComponentInfo getComponentInfoForComponentID(
        final Context ctx,
        final String componentID)
    {
        // An unknown ID throws here; getComponentInfoOrNullForComponentID returns null instead.
        final IComponentInfo componentInfo = componentIDToComponentInfoMap.get(componentID);
        if (componentInfo == null)
        {
            throw new IllegalStateException("Cannot find component: "+componentID);
        }
        return componentInfo;
    }

    @Override
    public IComponentInfo getComponentInfoOrNullForComponentID(
        final Context ctx,
        final String componentID)
    {
        return componentIDToComponentInfoMap.get(componentID);
    }
    
    public IComponentInfo getComponentInfoOrNullForFile(
        final IFile file)
    {
        return fileToComponentInfoMap.get(file);
    }

    public List<? extends IPaletteCategoryInfo> getPaletteCategoryList(
        final Context ctx)
    {
        return paletteCategoryList;
    }

    public List<? extends IPaletteItemInfo> getPaletteItemList(
        final Context ctx,
        final IPaletteCategoryInfo paletteCategory)
    {
        // An unknown category throws via QMLCorePlugin.error rather than yielding an empty list.
        final List<IPaletteItemInfo> list = paletteCategoryMap.get(paletteCategory);
        if (list == null)
        {
            throw QMLCorePlugin.error(
                "Cannot find palette items for palette category: "+paletteCategory);
        }
        return list;
    }
    
    public IPaletteItemInfo getPaletteItemOrNullFor(
        final Object ctx,
        final PaletteItemID paletteItemID)
    {
        return paletteItemMap.get(paletteItemID);
    }

    @Override
    public IComponentInfo getQObjectComponentInfo()
    {
        return qobjectComponentInfo;
    }

    public IComponentInfo getRootBaseComponentInfo()
    {
        return rootBaseComponentInfo;
    }
    
    /**
     * Lookup a type by its type descriptor.
     */
    public IValueType getValueType(
        final ValueTypeDesc typeDesc)
    {
        final IValueType vt;
        // Static types take precedence, so a descriptor present in both registries yields the
        // static type; otherwise the custom registry's answer is returned.
        if ((vt = staticTypes.get(typeDesc)) != null)
        {
            return vt;
        }
        
        return customTypes.get(typeDesc);
    }
    
    /**
     * Resolves the static and custom types.
     * Call only once!
     */
    public synchronized void resolve()
    {
        // A second call throws instead of being ignored, and synchronized stops two threads from
        // both seeing resolved as false.
        if (!resolved)
        {
            staticTypes.resolve(this);
            customTypes.resolve(this);
            resolved = true;
        }
        else
        {
            throw QMLCorePlugin.error("GlobalInfo is already resolved");
        }
    }
    
    public synchronized IValueType resolveType(
        final String strType, 
        final ImportResolver importResolver,
        final boolean resolve)
    {
        
        final String qmlName;
        // isBasicQMLType returns a name for basic types and null otherwise, and that result picks
        // the branch.
        if ((qmlName = ValueTypeRegistry.isBasicQMLType(strType)) != null)
        {
            final ValueTypeDesc typeDesc = new ValueTypeDesc(qmlName, null);
            final IValueType type;
            // For basic types the plain descriptor is tried first, then a QVariant descriptor
            // carrying the name as its second part, and last a new static type is created; a name
            // with only a QVariant entry therefore returns the QVariant type.
            if ((type = staticTypes.get(typeDesc)) != null)
            {
                return type;
            }
            final IValueType variantType;
            if ((variantType = staticTypes.get(new ValueTypeDesc("QVariant", qmlName))) != null)
            {
                return variantType;
            }
            return staticTypes.create(qmlName, null);
        }
        else
        {
            // Other names are resolved to a component through the file's imports, and its
            // component ID keys a custom type; this object is passed as resolver only when resolve
            // is true.
            final IComponentInfo componentInfo = importResolver.resolveComponentInfo(
                this, strType);
            if (componentInfo != null)
            {
                return customTypes.createAndResolve(componentInfo.getComponentID(), 
                    null, 
                    resolve ? this : null);
            }
        }
        
        // Reached only when no component matches, so the caller gets null and a warning is logged.
        QMLCorePlugin.warning("QML type not found: "+strType);
        return null;
    }
    
    public ModelInfo createModelInfo(
        final IFileIndexer indexer, 
        final IFile file, 
        final ASTList<ASTQMLImport> imports)
    {
        // A null descriptor leads to a fresh static ModelInfo that is never cached.
        final ImportResolver.UniqueImportDescriptor uid = ImportResolver.createUniqueImportDescriptor(
            indexer, file, imports);
        if (uid != null)
        {
            ModelInfo mInfo;
            // Files whose imports give an equal descriptor get back the same ModelInfo instance.
            if ((mInfo = cachedModelInfos.get(uid)) == null)
            {
                mInfo = new ModelInfo(this, uid);
                cachedModelInfos.put(uid, mInfo);
            }
            return mInfo;
        }
        else
        {
            return createStaticModelInfo();
        }
    }
    
    public ModelInfo createStaticModelInfo()
    {
        return new ModelInfo(this);
    }
    
    /**
     * Checks if the given symbol is in the whitelist.
     */
    public boolean isWhitelisted(
        final String symbolName)
    {
        if ((whitelistedSet != null) && whitelistedSet.contains(symbolName))
        {
            return true;
        }
        return false;
    }

    boolean containsType(
        final IValueType valueType)
    {
        // True for the UNKNOWN_TYPE sentinel or for any type held as a value in either registry's
        // type map; containsValue compares with equals.
        if ((valueType == ValueType.UNKNOWN_TYPE) ||
            customTypes.getTypeMap().containsValue(valueType) ||
            staticTypes.getTypeMap().containsValue(valueType))
        {
            return true;
        }
        return false;
    }
}
