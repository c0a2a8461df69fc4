/*
 * Holds the fixed description of a built-in component type: its ID, display texts, supertypes,
 * properties, signals, slots, invokables, exports and adapters. The constructor copies each list
 * into an immutable list and builds maps from property and signal IDs to list positions. Those
 * maps serve both the null-returning lookups and the throwing index lookups. It also sets this
 * info as the owner of the member infos passed in the this-lists. It then asks each contributor
 * factory for an adapter, and adapt later looks these up by type. Inheritance checks walk the
 * supertype lists recursively.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.model.IAssetLocation;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IBuiltInComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IDisplayIconDesc;
import com.brarovia.tad.tools.qml.core.model.IExportInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfoContributor;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.model.ISlotInfo;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ComponentInfo implements IBuiltInComponentInfo {

	private final String componentID;
	private final DisplayDesc displayDesc;
	private final String deprecated;
	private final DisplayIconDesc displayIconDesc;
	private final List<IComponentInfo> superComponentInfoList;
	private final boolean isAbstract;
	private final String cppClassName;
	private final IPropertyInfo defaultPropertyInfo;
	private final List<IPropertyInfo> propertyInfoList;
	private final Map<String, Integer> propertyIDMap;
	private final List<ISignalInfo> signalInfoList;
	private final Map<String, Integer> signalIDMap;
	private final List<ISlotInfo> slotInfoList;
	private final List<IInvokableInfo> invokableInfoList;
	private final List<Object> adapterList;
	private final List<IExportInfo> exportInfoList;

	/**
	 * The this-lists and the full info lists are separate parameters. Only entries in the
	 * this-lists get their component info set here; other entries of the full lists are left
	 * untouched.
	 */
	ComponentInfo(String componentID, DisplayDesc displayDesc, String deprecated, DisplayIconDesc displayIconDesc,
			List<IComponentInfo> superComponentInfoList, boolean isAbstract, List<IExportInfo> exportInfoList,
			String cppClassName, IPropertyInfo defaultPropertyInfo, List<IPropertyInfo> propertyInfoList,
			List<ISignalInfo> signalInfoList, List<ISlotInfo> slotInfoList, List<IInvokableInfo> invokableInfoList,
			List<PropertyInfo> thisProperties, List<SignalInfo> thisSignals, List<SlotInfo> thisSlots,
			List<InvokableInfo> thisInvokables, List<IModelInfoContributor.IFactory> factoryList) {
		this.componentID = componentID;
		this.displayDesc = displayDesc;
		this.deprecated = deprecated;
		this.displayIconDesc = displayIconDesc;
		this.superComponentInfoList = TypeUtil.immutableList(superComponentInfoList, IComponentInfo.class);
		this.isAbstract = isAbstract;
		this.cppClassName = cppClassName;
		this.defaultPropertyInfo = defaultPropertyInfo;
		this.propertyInfoList = TypeUtil.immutableList(propertyInfoList, IPropertyInfo.class);
		this.signalInfoList = TypeUtil.immutableList(signalInfoList, ISignalInfo.class);
		this.slotInfoList = TypeUtil.immutableList(slotInfoList, ISlotInfo.class);
		this.invokableInfoList = TypeUtil.immutableList(invokableInfoList, IInvokableInfo.class);
		this.exportInfoList = TypeUtil.immutableList(exportInfoList, IExportInfo.class);
		// Map positions come from the parameter list and are later used to index the copied
		// propertyInfoList. If two entries share an ID, the later one wins: for IDs [x, y, x], x
		// maps to 2.
		propertyIDMap = new HashMap<String, Integer>();
		for (int i = 0; i < propertyInfoList.size(); ++i) {
			final IPropertyInfo propertyInfo = propertyInfoList.get(i);
			final Integer ii = i;
			propertyIDMap.put(propertyInfo.getPropertyID(), ii);
		}
		// Built the same way as the property map, with the same rule that a later duplicate ID
		// overwrites an earlier one.
		signalIDMap = new HashMap<String, Integer>();
		for (int i = 0; i < signalInfoList.size(); ++i) {
			final ISignalInfo signalInfo = signalInfoList.get(i);
			final Integer ii = i;
			signalIDMap.put(signalInfo.getSignalID(), ii);
		}
		for (final PropertyInfo pInfo : thisProperties) {
			pInfo.setComponentInfo(this);
		}
		for (final SignalInfo sInfo : thisSignals) {
			sInfo.setComponentInfo(this);
		}
		for (final SlotInfo sInfo : thisSlots) {
			sInfo.setComponentInfo(this);
		}
		for (final InvokableInfo iInfo : thisInvokables) {
			iInfo.setComponentInfo(this);
		}
		// Runs last, so factories receive this instance with every other field already set. While
		// the factories run, adapt sees only the adapters added so far.
		adapterList = new ArrayList<Object>();
		for (final IModelInfoContributor.IFactory factory : factoryList) {
			final Object adapter = factory.createAdapterForComponentInfo(this);
			// A factory may return null to contribute nothing; nulls are not stored, so adapt
			// never returns one.
			if (adapter != null) {
				adapterList.add(adapter);
			}
		}
	}

	@Override
	public String getComponentID() {
		return componentID;
	}

	@Override
	public IDisplayDesc getDisplayDesc() {
		return displayDesc;
	}

	@Override
	public String getDeprecatedDescription() {
		return deprecated;
	}

	@Override
	public IDisplayIconDesc getDisplayIconDesc() {
		return displayIconDesc;
	}

	@Override
	public List<IComponentInfo> getSuperComponentInfoList() {
		return superComponentInfoList;
	}

	@Override
	public boolean isAbstract() {
		return isAbstract;
	}

	@Override
	public String getQMLName(IModelInfo mInfo) {
		return mInfo.getQMLNameForComponentInfo(this);
	}

	@Override
	public String getCPPClassName() {
		return cppClassName;
	}

	@Override
	public IPropertyInfo getDefaultPropertyInfo() {
		return defaultPropertyInfo;
	}

	@Override
	public List<IPropertyInfo> getPropertyInfoList() {
		return propertyInfoList;
	}

	@Override
	public List<ISignalInfo> getSignalInfoList() {
		return signalInfoList;
	}

	@Override
	public List<ISlotInfo> getSlotInfoList() {
		return slotInfoList;
	}

	@Override
	public List<IInvokableInfo> getInvokableInfoList() {
		return invokableInfoList;
	}

	/**
	 * Returns null for an unknown ID, whereas getPropertyIndexForPropertyID throws for the same
	 * input.
	 */
	@Override
	public IPropertyInfo getPropertyInfoOrNullFor(String propertyID) {
		final Integer index = propertyIDMap.get(propertyID);
		return index != null ? propertyInfoList.get(index) : null;
	}

	@Override
	public ISignalInfo getSignalInfoOrNullFor(String signalID) {
		final Integer index = signalIDMap.get(signalID);
		return index != null ? signalInfoList.get(index) : null;
	}

	@Override
	public int getPropertyIndexForPropertyID(String propertyID) {
		final Integer i = propertyIDMap.get(propertyID);
		// An unknown ID is treated as a broken caller assumption and throws rather than returning
		// a sentinel index.
		if (i == null) { throw new IllegalStateException("Cannot find property: " + propertyID); }
		return i;
	}

	@Override
	public int getSignalIndexForSignalID(String signalID) {
		final Integer i = signalIDMap.get(signalID);
		if (i == null) { throw new IllegalStateException("Cannot find signal: " + signalID); }
		return i;
	}

	/**
	 * Compares infos by reference and then recurses depth first into the supertypes. For example,
	 * if C extends B and B extends A, C.isOrIsDerivedFrom(A) fails on C, goes to B, fails there,
	 * goes to A and returns true.
	 */
	@Override
	public boolean isOrIsDerivedFrom(IComponentInfo baseComponentInfo) {
		if (this == baseComponentInfo) { return true; }
		for (final IComponentInfo superComponentInfo : superComponentInfoList) {
			if (superComponentInfo.isOrIsDerivedFrom(baseComponentInfo)) { return true; }
		}
		return false;
	}

	@Override
	public boolean isOrIsDerivedFrom(List<? extends IComponentInfo> baseComponentInfoList) {
		// True if any base in the list matches; an empty list gives false.
		for (final IComponentInfo baseComponentInfo : baseComponentInfoList) {
			if (isOrIsDerivedFrom(baseComponentInfo)) { return true; }
		}
		return false;
	}

	@Override
	public <T> T adapt(Class<T> clazz) {
		// The first adapter in factory order that is an instance of the class wins; null is
		// returned if none matches.
		for (final Object adapter : adapterList) {
			if (clazz.isInstance(adapter)) {
				@SuppressWarnings("unchecked")
				final T result = (T) adapter;
				return result;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return componentID;
	}

	@Override
	public IAtomInfo.Kind getKind() {
		return IAtomInfo.Kind.COMPONENT_INFO;
	}

	@Override
	public IAssetLocation getAssetLocation() {
		return PaletteItemInfo.NO_ASSET;
	}

	/**
	 * This class always reports itself as not custom, unlike a component instance that has a
	 * custom name.
	 */
	@Override
	public boolean isCustomComponent() {
		return false;
	}

	@Override
	public List<IExportInfo> getExportInfoList() {
		return exportInfoList;
	}

	@Override
	public IAtomInfo.ILink getDeclaration() {
		return null;
	}

}
