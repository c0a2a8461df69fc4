package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;

import java.util.Collection;
import java.util.List;

/**
 * The whole qml file
 * 
 */
public interface IModel extends IAtom, IComponentOwner {

	/**
	 * The context this model belongs to.
	 */
	IQMLModelContext getContext();
		
	/**
	 * Type information used to build and check this model.
	 */
	IModelInfo getModelInfo();

	/**
	 * Resolver for the ids declared in this file.
	 */
	IIDResolver getIDResolver();
	
	/**
	 * Dirty whenever any semantic change happens, so a single check covers all of them.
	 */
	IFlag getSemanticAnyFlag();
	
	/**
	 * Dirty when the selection or caret changes, which also holds for selection-only events.
	 */
	IFlag getSelectionFlag();
	
	IFlag getDirectFlag();
	
	IFlag getHierarchyFlag();

	/**
	 * @return The rootComponent or <code>null</code> if this qml file has no root item or is in error state
	 */
	IComponent getRootComponent();

    /**
     * @return a string that identifies the source of the model selection or <code>null</code>
     * @see #setSelectedComponents(String, IComponent...)
     */
    String getSelectionSourceID();

    /**
     * @return The one and only selected component or <code>null</code> if no component is selected or if there are more than one selected components
     * @see #setSelectedComponents(String, Collection)
     */
	IComponent getExactSingleSelectedComponent();

	
	/**
	 * Caret offset recorded with the last selection.
	 */
	int getCaretOffset();

	/**
	 * @return The list of all selected {@link IComponent}s
	 *
	 * @see #getExactSingleSelectedComponent()
	 */
	List<? extends IComponent> getSelectedComponentList();

	/**
	 * Selects the given components in the model.
	 *
	 * @param components		1..n components, must not be <code>null</code>
	 * @param selectionSourceID identifies the source of the model selection, may be <code>null</code>
	 */
	void setSelectedComponents(String selectionSourceID, IComponent... components);

	/**
	 * Selects the given components in the model. See {@link #setSelectedComponents(String, IComponent...)} for details.
	 *
	 * @param components		1..n components, must not be <code>null</code>
	 * @param selectionSourceID identifies the source of the model selection, may be <code>null</code>
	 */
	void setSelectedComponents(String selectionSourceID, Collection<? extends IComponent> components);

    /**
     * @param caretOffset the caret offset
     * @see #setSelectedComponents(String, Collection)
     */
	void setSelectedComponents(String selectionSourceID, int caretOffset, Collection<? extends IComponent> components);

    /**
     * @param caretOffset the caret offset
     * @see #setSelectedComponents(String, IComponent...)
     */
	void setSelectedComponents(String selectionSourceID, int caretOffset, IComponent... components);

	
	/**
	 * Resets a potentially existing root component.
	 */
	void removeRootComponent();

	/**
	 * Create a new root component
	 *
	 * @param componentInfo {@link IComponentInfo}
	 */
	IComponent setRootComponent(IComponentInfo componentInfo);

	/**
	 * Create a new custom root component.
	 *
	 * @param componentName		the custom component name
	 */
	IComponent setRootCustomComponent(String componentName);

}
