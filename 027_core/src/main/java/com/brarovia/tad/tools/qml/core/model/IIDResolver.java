package com.brarovia.tad.tools.qml.core.model;

import java.util.List;
import java.util.Map;

/**
 * To get an instance of this interface, use {@link IModel#getIDResolver()} 
 *
 */
public interface IIDResolver {

	/**
	 * Marked dirty when the id declarations this resolver tracks change.
	 */
	IFlag getResolverFlag();


	/**
	 * @return A read-only map of the declared id: components pairs. If there are multiple components with the same id the map will contain a list of components with the same id.
	 *
	 * @see #getReferencedComponentForInstanceID(String)
	 */
	Map<String, List<? extends IComponent>> getDeclaredInstanceIDMap();

	/**
	 * The key to this resolver is an id. Typically you want to get the one and only component that declared it.
	 * Use {@link #getDeclaredInstanceIDMap()} to check if there is a component.
	 *
	 * If there are more than one component that have the same id then either of the components could be returned here. Use the {@link #getDeclaredInstanceIDMap()} and take care of the multi-case.
	 *
	 * @param instanceID		must not be <code>null</code>
	 * @return					{@link IComponent} instance that declared the instance id
	 *
	 * @see #getDeclaredInstanceIDMap()
	 */
	IComponent getReferencedComponentForInstanceID(String instanceID);

	/**
	 * The list can be empty.
	 *
	 * @param componentInfoList to check
	 * @return a list of instance ids referencing exactly one component derived from one of the components in the given list
	 */
	List<String> getReferenceIDListForExactlyOneComponentDerivedFrom(List<IComponentInfo> componentInfoList);

}
