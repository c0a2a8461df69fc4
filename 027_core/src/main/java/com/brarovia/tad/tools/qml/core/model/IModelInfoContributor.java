package com.brarovia.tad.tools.qml.core.model;

import java.util.List;

/**
 * Can be used to extend the model info for a context
 * <p>
 * This interface is NOT intended to be implemented by components outside of this project
 * 
 */
public interface IModelInfoContributor {
	
	/**
	 * Created once for each context. Its adapters attach to component infos while model info is
	 * being initialized.
	 */
	public static interface IFactory {
				
		/**
		 * During initialization of a ModelInfo each IComponentInfo object is examined. If this IFactory provides an adapter for it then the adapter is registered with that IComponentInfo.
		 * 
		 * @param infoObject IComponentInfo instance
		 * @return A new adapter instance or null if none should be registered with the given IComponentInfo
		 */
		Object createAdapterForComponentInfo(IComponentInfo infoObject);
		
		
		/**
		 * Clients are allowed to perform some validation tasks after the list has been populated.
		 */
		void postValidate(List<? extends IComponentInfo> completeInfosList);
		
	}
	
	
	/**
	 * A context can have a number of contributors. Each one can deliver a factory that might create adapters for the component infos of a context.
	 * <p>
	 * A contributor must not keep any references to the context. 
	 * 
	 * @return A factory instance that creates adapter instances for each context or null
	 */
	IFactory createModelInfoAdapterFactory();
	
}
