/*
 * Narrows a shared GlobalModelInfo to what one ImportResolver makes visible. The constructor asks
 * the resolver for a QML-name-to-component map and a set of visible palette items, builds the
 * reverse component-to-name map, creates a TypeInfoRegistry over itself and then runs an optional
 * integrity check. Most queries pass null as the first argument to the global model and return its
 * answer unchanged. QML-name lookups, visibility checks, palette items of dynamic categories,
 * single palette-item lookups and possible-component lists are filtered by the resolver's view,
 * and type resolution hands the resolver to the global model.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.QMLCoreOptions;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.indexer.ImportResolver;
import com.brarovia.tad.tools.qml.core.model.IAssetLocation;
import com.brarovia.tad.tools.qml.core.model.IBuiltInComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IExportInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.ILibraryInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteCategoryInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteItemInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.model.ISlotInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfoRegistry;
import com.brarovia.tad.tools.qml.core.model.IValueType;
import com.brarovia.tad.tools.qml.core.model.PaletteItemID;
import com.brarovia.tad.tools.qml.core.model.TypeInfoRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * Model info as seen through a specific import resolver.
 */
public final class ModelInfo implements IModelInfo {
	
	public static final String CASCADES_AUTOMATIC_IMPORT_PREFIX = "bb::cascades::";
	
	/**
	 * Shared global model that every delegating query below forwards to.
	 */
	private final GlobalModelInfo mInfo;
	private final ImportResolver importResolver;
	
	/**
	 * Filled once from the resolver in the constructor and only read afterwards; it is the sole
	 * source for getComponentInfoOrNullForQMLName.
	 */
	private final Map<String, IComponentInfo> visibleQMLName2ComponentInfoMap;
	/**
	 * Inverse of the name map, holding one QML name per component; the constructor rejects a
	 * component reachable under two names.
	 */
	private final Map<IComponentInfo, String> visibleComponentInfo2QMLNameMap;
	
	/**
	 * Used to filter dynamic palette categories and single palette-item lookups.
	 */
	private final Set<IPaletteItemInfo> visiblePaletteItems;
	
	private final TypeInfoRegistry types;

	ModelInfo(final GlobalModelInfo globalInfo, ImportResolver.UniqueImportDescriptor uid) {
		this(globalInfo, uid.createResolver());
	}
	
	ModelInfo(final GlobalModelInfo globalInfo) {
		this(globalInfo, ImportResolver.BUILTIN_RESOLVER);
	}
	
	/**
	 * The maps are filled before the TypeInfoRegistry receives this object, so the registry never
	 * sees a ModelInfo with unset visibility maps; the integrity check runs last, once every field
	 * is assigned.
	 */
	private ModelInfo(final GlobalModelInfo globalInfo, final ImportResolver resolver) {
		this.mInfo = globalInfo;
		this.importResolver = resolver;
		this.visibleQMLName2ComponentInfoMap = importResolver.resolveSafeQMLNameMap(mInfo);

		this.visibleComponentInfo2QMLNameMap = new HashMap<IComponentInfo, String>(visibleQMLName2ComponentInfoMap.size());
		for (java.util.Map.Entry<String, IComponentInfo> entry : visibleQMLName2ComponentInfoMap.entrySet()) {
			final String key = entry.getKey();
			final IComponentInfo value = entry.getValue();
			// put returns the name already stored for this component; e.g. if "A" and "B" both map
			// to the same info, whichever the map iterates second finds the first and construction
			// fails.
			final String oldKey = visibleComponentInfo2QMLNameMap.put(value, key);
			if (oldKey != null) {
				throw QMLCorePlugin.error("ImportResolver visibility map has two qml names assigned to single component info: " +
						"IComponentInfo: " + value + " QMLName1: " + oldKey + " QMLName2: " + key);
			}
		}
		this.visiblePaletteItems = importResolver.resolveSafePaletteItems(mInfo);
		
		this.types = new TypeInfoRegistry(this);
		
		checkIntegrity();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, String> getRevisionMap() {
		return mInfo.getRevisionMap();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<ILibraryInfo> getLibraryInfoSet() {
		return mInfo.getLibraryInfoSet();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IComponentInfo> getComponentInfoList() {
		// Returns the global list, so it includes components that this resolver does not make
		// visible.
		return mInfo.getComponentInfoList(null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasComponentInfo(IComponentInfo cInfo) {
		if (cInfo == null) return false;
		// Compares by identity: the result is true only when the global lookup by the same ID
		// yields this very instance, and an equal but distinct object gives false.
		IComponentInfo ci = mInfo.getComponentInfoOrNullForComponentID(null, cInfo.getComponentID());
		return ci == cInfo;
	}
	
	@Override
	public boolean isVisibleComponentInfo(IComponentInfo cInfo) {
		// A component counts as visible exactly when the resolver assigned it a QML name.
		return visibleComponentInfo2QMLNameMap.containsKey(cInfo);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IEnumInfo> getEnumInfoList() {
		return mInfo.getEnumInfoList(null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IPropertyInfo> getAttachedPropertyInfoList() {
		return mInfo.getAttachedPropertyInfoList();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IPropertyInfo> getContextPropertyInfoList() {
		return mInfo.getContextPropertyInfoList(null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IInvokableInfo> getContextInvokableInfoList() {
		return mInfo.getContextInvokableInfoList(null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IEnumInfo getEnumInfoForEnumID(final String enumID) {
		return mInfo.getEnumInfoForEnumID(null, enumID);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IEnumInfo getEnumInfoOrNullForEnumID(final String enumID) {
		return mInfo.getEnumInfoOrNullForEnumID(null, enumID);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IComponentInfo getComponentInfoForComponentID(final String componentID) {
		return mInfo.getComponentInfoForComponentID(null, componentID);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IComponentInfo getComponentInfoOrNullForComponentID(final String componentID) {
		return mInfo.getComponentInfoOrNullForComponentID(null, componentID);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IComponentInfo getComponentInfoOrNullForFile(final IFile file) {
		return mInfo.getComponentInfoOrNullForFile(file);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IComponentInfo getComponentInfoOrNullForQMLName(final String qmlName) {
		// Names the resolver does not expose yield null even when the component exists globally.
		return visibleQMLName2ComponentInfoMap.get(qmlName);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<? extends IPaletteCategoryInfo> getPaletteCategoryList() {
		return mInfo.getPaletteCategoryList(null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<? extends IPaletteItemInfo> getPaletteItemList(final IPaletteCategoryInfo paletteCategory) {
		final List<? extends IPaletteItemInfo> allItems = mInfo.getPaletteItemList(null, paletteCategory);
		// Only dynamic categories are filtered, keeping the global order; e.g. global items [A, B,
		// C] with only B visible give [B], while a non-dynamic category returns the global list
		// itself.
		if (paletteCategory.isDynamic()) {
			final List<IPaletteItemInfo> items = new ArrayList<IPaletteItemInfo>(allItems.size());
			for (final IPaletteItemInfo item : allItems) {
				if (visiblePaletteItems.contains(item)) {
					items.add(item);
				}
			}
			return items;
		} else {
			return allItems;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IPaletteItemInfo getPaletteItemOrNullFor(final PaletteItemID paletteItemID) {
		final IPaletteItemInfo item = mInfo.getPaletteItemOrNullFor(null, paletteItemID);
		// Visibility is applied here whatever the category, so an item listed for a non-dynamic
		// category can still yield null from this lookup.
		if (item != null && visiblePaletteItems.contains(item))
		{
			return item;
		}
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IComponentInfo getQObjectComponentInfo() {
		return mInfo.getQObjectComponentInfo();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IComponentInfo getRootBaseComponentInfo() {
		return mInfo.getRootBaseComponentInfo();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IValueType getValueType(final ValueTypeDesc typeDesc) {
		return mInfo.getValueType(typeDesc);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IComponentInfo> getPossibleComponentInfoList(final IValueType valueType) {
		final List<IComponentInfo> result = new ArrayList<IComponentInfo>();
		final List<IComponentInfo> baseComponentInfoList = valueType.getBaseComponentInfoList();
		
		for (final IComponentInfo ci : getComponentInfoList()) {
			// Keeps, in global order, each component that isOrIsDerivedFrom accepts for the value
			// type's base list and that also has a QML name under this resolver.
			if (ci.isOrIsDerivedFrom(baseComponentInfoList) && visibleComponentInfo2QMLNameMap.containsKey(ci)) {
				result.add(ci);
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<IAssetLocation> getAllAssetLocations() {
		// Goes through getPaletteItemList, so dynamic categories contribute only visible items;
		// duplicate locations are not removed.
		List<IAssetLocation> assets = new ArrayList<IAssetLocation>();
		for(IPaletteCategoryInfo category : getPaletteCategoryList()) {
			for(IPaletteItemInfo item : getPaletteItemList(category)) {
				assets.add(item.getAssetLocation());
			}
		}
		return assets;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IValueType resolveType(final String strType) {
		// Passes this model's resolver so that type names resolve against its imports.
		return mInfo.resolveType(strType, importResolver, true);
	}

	/**
	 * Runs only when OPTION_INTEGRITY_CHECK is set and throws on the first violation found. The
	 * elapsed nanoseconds are divided by 1,000,000 with integer division, so 2,500,000 ns is
	 * logged as 2ms.
	 */
	private void checkIntegrity() {
		if (QMLCoreOptions.OPTION_INTEGRITY_CHECK) {
			final long time = System.nanoTime();
			
			for (final IComponentInfo cInfo : getComponentInfoList()) {
				checkIntegrity(cInfo);
				for (IPropertyInfo pInfo : cInfo.getPropertyInfoList()) {
					checkIntegrity(pInfo.getValueType());
				}
				
				//QML file components must expose every member of their supertypes
				if (cInfo.getAssetLocation().getAssetType() == IAssetLocation.Type.QML_FILE) {
					for (IComponentInfo scInfo : cInfo.getSuperComponentInfoList()) {
						for (IPropertyInfo pInfo : scInfo.getPropertyInfoList()) {
							final String pid = pInfo.getPropertyID();
							if (cInfo.getPropertyInfoOrNullFor(pid) == null) {
								throw QMLCorePlugin.error("The property " + pid +" from supertype " + scInfo.getComponentID() + " not found in " + cInfo.getComponentID());
							}
						}
						for(ISignalInfo sInfo : scInfo.getSignalInfoList()) {
							final String sid = sInfo.getSignalID();
							if (cInfo.getSignalInfoOrNullFor(sid) == null) {
								throw QMLCorePlugin.error("The signal "+sid+" from supertype " + scInfo.getComponentID() + " not found in " + cInfo.getComponentID());
							}
						}
						for (IInvokableInfo iInfo : scInfo.getInvokableInfoList()) {
							final String qmlName = iInfo.getQMLName();
							boolean found = false;
							// Invokables and slots have no lookup by name here, so a linear scan
							// over the component's list is used for each supertype member.
							for (IInvokableInfo iInfo2 : cInfo.getInvokableInfoList()) {
								if (iInfo2.getQMLName().equals(qmlName)) {
									found = true;
									break;
								}
							}
							if (!found)
								throw QMLCorePlugin.error("The invocable " + qmlName + " from supertype " + scInfo.getComponentID() + " not found in " + cInfo.getComponentID());
							
						}
						for (ISlotInfo sInfo : scInfo.getSlotInfoList()) {
							final String qmlName = sInfo.getQMLName();
							boolean found = false;
							for (ISlotInfo sInfo2 : cInfo.getSlotInfoList()) {
								if (sInfo2.getQMLName().equals(qmlName)) {
									found = true;
									break;
								}
							}
							if (!found)
								throw QMLCorePlugin.error("The slot " + qmlName + " from supertype " + scInfo.getComponentID() + " not found in " + cInfo.getComponentID());
							
						}
					}
				}
			}
			if (QMLCoreOptions.OPTION_INDEXER_LOG_ENABLED) {
				QMLCorePlugin.note("Model info integrity check completed in " + (System.nanoTime() - time)/(1000*1000) + "ms");
			}
		} else {
			if (QMLCoreOptions.OPTION_INDEXER_LOG_ENABLED) {
				QMLCorePlugin.note("Model info integrity check is disabled");
			}
		}
	}
	
	/**
	 * Only checks that the component's ID resolves in the global model, not that the same instance
	 * is returned.
	 */
	private void checkIntegrity(IComponentInfo cInfo) {
		if (getComponentInfoOrNullForComponentID(cInfo.getComponentID()) == null) {
			throw QMLCorePlugin.error("ModelInfo integrity error, could not find component: " + cInfo.getComponentID());
		}
	}
	
	/**
	 * A value type must be non-null, belong to mInfo, and have every base component and enum
	 * resolvable by ID.
	 */
	private void checkIntegrity(final IValueType valueType) {
		if (valueType == null) {
			throw QMLCorePlugin.error("ModelInfo integrity error, null value type is not allowed");
		}
		if (!mInfo.containsType(valueType)) {
			throw QMLCorePlugin.error("The value type " + valueType + " is from different model info");
		}
		
		for (IComponentInfo cInfo : valueType.getBaseComponentInfoList()) {
			checkIntegrity(cInfo);
		}
		for (IEnumInfo eInfo : valueType.getEnumInfoList()) {
			if (getEnumInfoOrNullForEnumID(eInfo.getEnumID()) == null) {
				throw QMLCorePlugin.error("ModelInfo integrity error, could not find enum: " + eInfo.getEnumID());
			}
		}
	}
	
	@Override
	public String getQMLNameForComponentInfo(IComponentInfo cInfo) {
		final String qmlName = visibleComponentInfo2QMLNameMap.get(cInfo);
		
		if (qmlName == null) {
			// Built-in components with at least one export fall back to the first export's
			// component name after logging a warning; e.g. an unmapped built-in whose exports
			// start with "Label" yields "Label". Any other unmapped component throws.
			if (cInfo instanceof IBuiltInComponentInfo) {
				final List<IExportInfo> exports = ((IBuiltInComponentInfo) cInfo).getExportInfoList();
				if (exports != null && exports.size() > 0) {
					QMLCorePlugin.warning("Could not resolve QML name for component: " + cInfo);
					return exports.get(0).getComponentName();
				}
			}
			throw QMLCorePlugin.error("No QML name found for component: " + cInfo);
		}
		return qmlName;
	}
	
	@Override
	public boolean isWhitelisted(final String symbolName) {
		return mInfo.isWhitelisted(symbolName);
	}

	@Override
	public ITypeInfoRegistry getTypeRegistry() {
		return types;
	}
}
