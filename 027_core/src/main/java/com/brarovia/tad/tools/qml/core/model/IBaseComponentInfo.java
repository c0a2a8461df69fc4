package com.brarovia.tad.tools.qml.core.model;

import java.util.List;

public interface IBaseComponentInfo extends IAtomInfo {

	public String getQMLName(IModelInfo modelInfo);

	public IAssetLocation getAssetLocation();
	
	/**
	 * <p>
	 * Returns an ID which unambiguously identifies the built-in component. It is derived from C++ class name.
	 * </p><p>
	 * Do not change the value returned by this method, it's derived from C++ class name. E.g.:<br>
	 * <code>return "bb::cascades::AbstractPane";</code>
	 * </p>
	 */
	public String getComponentID();

	public IDisplayIconDesc getDisplayIconDesc();

	public List<IComponentInfo> getSuperComponentInfoList();

	public boolean isAbstract();

	public String getCPPClassName();

	public IPropertyInfo getDefaultPropertyInfo();

	public List<IPropertyInfo> getPropertyInfoList();

	public List<ISignalInfo> getSignalInfoList();

	public List<ISlotInfo> getSlotInfoList();

	public List<IInvokableInfo> getInvokableInfoList();

	public IPropertyInfo getPropertyInfoOrNullFor(String propertyID);

	public ISignalInfo getSignalInfoOrNullFor(String signalID);

	public int getPropertyIndexForPropertyID(String propertyID);

	public int getSignalIndexForSignalID(String signalID);

	/**
	 * True when cInfo is this component or one of its ancestors.
	 */
	public boolean isOrIsDerivedFrom(IComponentInfo cInfo);

	/**
	 * True when the component is or derives from any entry in the list.
	 */
	public boolean isOrIsDerivedFrom(List<? extends IComponentInfo> cInfoList);

	/**
	 * Returns an adapter object for this instance, if any of its features can be adapted to the given type. If this
	 * instance is not adaptable to the given type, returns <code>null</code>.
	 * <p>
	 * Returns the object given as this method's argument if the latter is a supertype of {@link IComponentInfo} or it is
	 * a typesystem-independent interface type (e.g. {@link IStaticComponentInfo}, {@link IDynamicComponentInfo}).
	 * </p>
	 */
	public <T> T adapt(Class<T> type);

}
