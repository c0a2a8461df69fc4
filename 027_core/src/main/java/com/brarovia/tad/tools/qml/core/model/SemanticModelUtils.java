package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLProjectionViewer;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.write.WriteUtil;
import com.brarovia.tad.tools.qml.core.internal.outline.semantic.SemanticOutlineNode;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocumentInformationMapping;
import org.eclipse.jface.text.IDocumentInformationMappingExtension;
import org.eclipse.jface.text.ITextViewer;

/**
 * A class with static utility methods that are a useful extension to the QML Semantic model.
 * 
 */
public class SemanticModelUtils {
    /**
     * Compared with the property ID in isComponentInfoAllowedInPropertyInfo. Because the field is
     * neither final nor reassigned here, ATTACHED_OBJECTS_ONLY matches only the property whose ID
     * is exactly this string.
     */
    private static String ATTACHED_OBJECTS_ID = "attachedObjects";

    /**
     * Adds a palette item to a root of the QML model.
     * <p>
     * Adding a component to the root will be allowed if an <b>only one!</b> root is allowed. It is possible to allow adding a root even if a new component will not be actually created (see
     * {@link InsertionAction} for details)
     * 
     * @param context QML Model Context
     * @param paletteItem Palette item to be added to the palette
     * @param insertionAction Operation to be performed
     * @return initialized InsertionResult object
     * @see #addComponentInfoToRoot(IQMLModelContext, IComponentInfo, InsertionAction)
     */
    public static final InsertionResult addPaletteItemToRoot(IQMLModelContext context, IPaletteItemInfo paletteItem, InsertionAction insertionAction) {
        // The root is created from the palette item's root component info. The body is built only
        // afterwards, and only when a component was actually created.
        InsertionResult result = addComponentInfoToRoot(context, paletteItem.getRootComponentInfo(), insertionAction);
        IComponent createdComponent = result.getCreatedComponent();
        // createdComponent is null for CHECK and for NOT_ALLOWED. In those cases createBody is
        // never called, so a check leaves the model untouched.
        if (createdComponent != null) {
            paletteItem.createBody(createdComponent);
        }

        return result;
    }

    /**
     * Adds a component info to the root of the QML model.
     * <p>
     * Adding a component to the root will be allowed if an <b>only one!</b> root is allowed. It is possible to allow adding a root even if a new component will not be actually created (see
     * {@link InsertionAction} for details)
     * <p>
     * <u> Rules for adding components to a root </u><br>
     * If the <code>insertionAction == CHECK_AND_ADD</code>:<br>
     * - <code>context.isVisibleComponentInfo(compInfo) == true</code><br>
     * - <code>context.hasAnyUnrecoverableError() == false</code><br>
     * - <code>compInfo.isOrIsDerivedFrom(context.modelInfo().getRootBaseComponentInfo()) == true</code><br>
     * - <code>context.getModel().getRootComponent() == null </code><br>
     * If the <code>insertionAction == CHECK</code>:<br>
     * - <code>context.isVisibleComponentInfo(compInfo) == true</code><br>
     * - <code>context.hasAnyUnrecoverableError() == false</code><br>
     * - <code>compInfo.isOrIsDerivedFrom(context.modelInfo().getRootBaseComponentInfo()) == true</code><br>
     * - <code>context.getModel().getRootComponent() == null </code><br>
     * <p>
     * If all rules are satisfied - the root component is allowed otherwise the root component is <b>not</b> allowed and will not be created.
     * 
     * @param context QML Model Context
     * @param compInfo Component info to be added to the root
     * @param insertionAction Operation to be performed
     * @return initialized InsertionResult object
     */
    public static final InsertionResult addComponentInfoToRoot(IQMLModelContext context, IComponentInfo compInfo, InsertionAction insertionAction) {
        // All three checks must pass before the root slot is even looked at. An unrecoverable
        // error in the context blocks any root insertion, whatever the component info is.
        IModelInfo modelInfo = context.getModelInfo();
        if (context.hasAnyUnrecoverableError() == false && modelInfo.isVisibleComponentInfo(compInfo)
                && compInfo.isOrIsDerivedFrom(modelInfo.getRootBaseComponentInfo())) {
            IModel model = context.getModel();
            // A model holds at most one root. Once a root exists, both CHECK and CHECK_AND_ADD
            // fall through to NOT_ALLOWED.
            if (model.getRootComponent() == null) {
                if (insertionAction == InsertionAction.CHECK_AND_ADD) {
                    // setRootComponent is the only place in this method that changes the model,
                    // and it runs only when the action is CHECK_AND_ADD.
                    return new InsertionResult(true, model.setRootComponent(compInfo));
                } else {
                    return InsertionResult.ALLOWED_BUT_NOT_CREATED;
                }
            }
        }
        return InsertionResult.NOT_ALLOWED;
    }

    /**
     * Adds a palette item to a target component.
     * <p>
     * A target component is provided via <code>targetComponent</code> parameter. A palette item is allowed / disallowed depending on its root component info (it is acquired via
     * {@link IPaletteItemInfo#getRootComponentInfo()}).
     * <p>
     * Shortly, the palette items allows to instantiate new components when dragged from the Palette View to a Design Canvas as well as enabling dropping into a component all types of
     * components from other Design View parts (in a Model Outline) or from other instances of the Design View (in other Canvases).
     * <p>
     * A <code>targetComponent</code> <b>must</b> have an array property value or a component value for the new palette item to be allowed.
     * 
     * @param targetComponent Component into which the palette item is added
     * @param paletteItem Palette item to be added to a <code>targetComponent</code>
     * @param allowedPropertyType Enumeration value to limit property types
     * @param insertionAction Operation to be performed
     * @return initialized InsertionResult object
     * @see #addComponentInfoToComponent(IComponent, IComponentInfo, AllowanceKind, InsertionAction)
     */
    public static final InsertionResult addPaletteItemToComponent(IComponent targetComponent, IPaletteItemInfo paletteItem, AllowanceKind allowedPropertyType,
            InsertionAction insertionAction) {
        InsertionResult result = addComponentInfoToComponent(targetComponent, paletteItem.getRootComponentInfo(), allowedPropertyType, insertionAction);
        IComponent createdComponent = result.getCreatedComponent();
        if (createdComponent != null) {
            paletteItem.createBody(createdComponent);
        }

        return result;
    }

    /**
     * Adds a component info to a target component.
     * <p>
     * A target component is provided via <code>targetComponent</code> parameter. Adding new components / reusing existing ones is allowed / disallowed depending on the type of a passed
     * <code>componentInfo</code> parameter.
     * 
     * <p>
     * Depending on the type of a <code>componentInfo</code> and a <code>targetComponent</code>, the method can allow to add a component to a component (from a property point of view).
     * <p>
     * Rules for adding components to a component: <br>
     * If the <code>insertionAction == CHECK_AND_ADD</code>:<br>
     * - <code>context.isVisibleComponentInfo(componentInfo) == true</code><br>
     * - <code>component.getModel().getContext().getModelInfo().isVisibleComponentInfo(componentInfo) == true</code><br>
     * - <code>existsPropertyInfo_that_satisfies_componentInfoToInsert</code><br>
     * If the <code>insertionAction == CHECK</code>:<br>
     * - <code>context.isVisibleComponentInfo(componentInfo) == true</code><br>
     * - <code>component.getModel().getContext().getModelInfo().isVisibleComponentInfo(componentInfo) == true</code><br>
     * - <code>existsPropertyInfo_that_satisfies_componentInfoToInsert == true</code><br>
     * <p>
     * If all rules are satisfied - inserting a component to a <code>component</code> is allowed otherwise disallowed.
     * 
     * @param targetComponent Component into which the palette item is added
     * @param compInfo Component info to be added to the root
     * @param allowedPropertyType Enumeration value to limit property types
     * @param insertionAction Operation to be performed
     * @return initialized InsertionResult object
     */
    public static final InsertionResult addComponentInfoToComponent(IComponent targetComponent, IComponentInfo compInfo, AllowanceKind allowedPropertyType,
            InsertionAction insertionAction) {

        // Visibility is checked against the model info of the target's own model, not against any
        // other context. An invisible component info is rejected before any property is examined.
        if (targetComponent.getModel().getContext().getModelInfo().isVisibleComponentInfo(compInfo) == false) {
            return InsertionResult.NOT_ALLOWED;
        }

        // Candidate properties come back in the order of getPropertyList. The loop below settles
        // on the first one that can take the component, so property order decides where the
        // insertion lands.
        List<IProperty> propertyList = getPropertiesThatAcceptComponentInfo(targetComponent, compInfo, allowedPropertyType);
        for (IProperty propertyProcess : propertyList) {
            // An array-based property that is neither an array nor the default property is
            // skipped, and the loop moves on to the next candidate instead of returning.
            if (propertyProcess.isArrayValueBased()) {
                // handle array value properties
                // propertyInfo.isArray() - means <property> ... </property>
                // propertyProcess.isDefaultProperty() - means <propertyName> ... </propertyName>
                if (propertyProcess.getPropertyInfo().isArray() || propertyProcess.isDefaultProperty()) {
                    // allowed to add
                    if (insertionAction == InsertionAction.CHECK_AND_ADD) {
                        IArrayValue arrayValue = (IArrayValue) propertyProcess.getValue();
                        // This is a default property that is not declared as an array, so it holds
                        // a single component slot. Any existing values are cleared first, so the
                        // slot ends up with exactly the newly added component.
                        if (!propertyProcess.getPropertyInfo().isArray() && propertyProcess.isDefaultProperty()) {
                            // if it's a default property without array place (i.e. layout) only on component can be allowed
                            // if there are multiple components present in this default property slot we must remove all
                            // components except of the currently added one
                            if (arrayValue.getValueCount() != 0) {
                                arrayValue.removeAll();
                            }
                        }

                        // The cast relies on isArrayValueBased() meaning that getValue() returns
                        // an IArrayValue. If those two disagree, a ClassCastException is thrown
                        // here.
                        return new InsertionResult(true, arrayValue.addComponentValue(compInfo));
                    } else {
                        return InsertionResult.ALLOWED_BUT_NOT_CREATED;
                    }
                }
            } else {
                // property without an array
                if (insertionAction == InsertionAction.CHECK_AND_ADD) {
                    // A non-array property accepts a component by replacing its value. The first
                    // such candidate wins, even when a later array property could also take it.
                    return new InsertionResult(true, propertyProcess.setComponentValue(compInfo));
                } else {
                    return InsertionResult.ALLOWED_BUT_NOT_CREATED;
                }
            }
        }

        // Reached when there are no candidates, or when every candidate was an array-based
        // property that is neither an array nor the default property.
        return InsertionResult.NOT_ALLOWED;
    }

    /**
     * Collects the properties of a component that can accept a given component info.
     * 
     * @param targetComponent Component whose properties are examined
     * @param compInfo Component info to be accepted
     * @param allowedPropertyType Enumeration value to limit property types
     * @return the list of properties accepting <code>compInfo</code>
     */
    public static final List<IProperty> getPropertiesThatAcceptComponentInfo(IComponent targetComponent, IComponentInfo compInfo,
            AllowanceKind allowedPropertyType) {
        // iterate on all properties and initiate the candidate for filtering
        List<IProperty> list = new ArrayList<IProperty>();
        // An empty property list gives an empty result. The callers then return NOT_ALLOWED.
        for (IProperty property : targetComponent.getPropertyList()) {
            IPropertyInfo propertyInfo = property.getPropertyInfo();
            // The filter depends only on the property info and allowedPropertyType. The property's
            // current value is never consulted, so a property that is already filled still counts
            // as a candidate.
            if (isComponentInfoAllowedInPropertyInfo(propertyInfo, compInfo, allowedPropertyType)) {
                list.add(property);
            }
        }

        return list;
    }

    /**
     * Adds a palette item to a target property.
     * <p>
     * A target property is provided via <code>targetProperty</code> parameter. A palette item is allowed / disallowed depending on its root component info (it is acquired via
     * {@link IPaletteItemInfo#getRootComponentInfo()}).
     * <p>
     * A <code>targetProperty</code> <b>must</b> have an array property value or a component value for the new palette item to be allowed.
     * 
     * @param targetProperty The property to which the <code>paletteItem</code> has to be added
     * @param preferInsertionToProperty Should the <code>paletteItem</code> be added as a property or a child component
     * @param paletteItem Palette Item info describing the component to be added to the <code>targetProperty</code>.
     * @param insertionAction Operation to be performed
     * @return initialized InsertionResult object
     * @see #addComponentInfoToProperty(IProperty, IComponentInfo, InsertionAction)
     * @see #addComponentInfoToProperty(IProperty, boolean, IComponentInfo, InsertionAction)
     */
    public static final InsertionResult addPaletteItemToProperty(IProperty targetProperty, boolean preferInsertionToProperty, IPaletteItemInfo paletteItem,
            InsertionAction insertionAction) {
        // Same post-step as the other palette variants: createBody runs only on a component that
        // was actually created.
        InsertionResult result = addComponentInfoToProperty(targetProperty, preferInsertionToProperty, paletteItem.getRootComponentInfo(), insertionAction);
        IComponent createdComponent = result.getCreatedComponent();
        if (createdComponent != null) {
            paletteItem.createBody(createdComponent);
        }

        return result;
    }

    /**
     * Adds a palette item to a target property.
     * <p>
     * A target property is provided via <code>targetProperty</code> parameter. A palette item is allowed / disallowed depending on its root component info (it is acquired via
     * {@link IPaletteItemInfo#getRootComponentInfo()}).
     * <p>
     * A <code>targetProperty</code> <b>must</b> have an array property value or a component value for the new palette item to be allowed.
     * 
     * @param targetProperty The property to which the <code>paletteItem</code> has to be added
     * @param paletteItem Palette Item info describing the component to be added to the <code>targetProperty</code>.
     * @param insertionAction Operation to be performed
     * @return initialized InsertionResult object
     * @see #addComponentInfoToProperty(IProperty, IComponentInfo, InsertionAction)
     * @see #addComponentInfoToProperty(IProperty, boolean, IComponentInfo, InsertionAction)
     */
    public static final InsertionResult addPaletteItemToProperty(IProperty targetProperty, IPaletteItemInfo paletteItem, InsertionAction insertionAction) {
        // The default is false. It is passed through to IArrayValue.addComponentValue only when
        // the target turns out to be array-based.
        return addPaletteItemToProperty(targetProperty, false, paletteItem, insertionAction);
    }

    /**
     * Adds a component info to a target property.
     * <p>
     * A target property is provided via <code>property</code> parameter. Adding new components / reusing existing ones is allowed / disallowed depending on the type of a passed
     * <code>componentInfo</code> parameter.
     * <p>
     * Depending on the type of a <code>componentInfo</code> and a <code>property</code>, the method can allow / disallow to add a component to a property.
     * <p>
     * Rules for adding components to a property: <br>
     * If the <code>insertionAction == CHECK_AND_ADD</code>:<br>
     * - <code>context.isVisibleComponentInfo(componentInfo) == true</code><br>
     * - <code>component.getModel().getContext().getModelInfo().isVisibleComponentInfo(componentInfo) == true</code><br>
     * - <code>existsPropertyInfo_that_satisfies_componentInfoToInsert</code><br>
     * If the <code>insertionAction == CHECK</code>:<br>
     * - <code>context.isVisibleComponentInfo(componentInfo) == true</code><br>
     * - <code>component.getModel().getContext().getModelInfo().isVisibleComponentInfo(componentInfo) == true</code><br>
     * - <code>existsPropertyInfo_that_satisfies_componentInfoToInsert == true</code><br>
     * <p>
     * If all rules are satisfied - inserting a component to a <code>property</code> is allowed otherwise disallowed.
     * 
     * @param property The property to which the component info has to be added
     * @param componentInfo Component info describing the component to be added to the <code>property</code>.
     * @param insertionAction Operation to be performed
     * @return initialized InsertionResult object
     */
    public static final InsertionResult addComponentInfoToProperty(IProperty property, IComponentInfo componentInfo, InsertionAction insertionAction) {
        // Delegates with preferInsertionToProperty set to false.
        return addComponentInfoToProperty(property, false, componentInfo, insertionAction);
    }

    /**
     * Adds a component info to a target property.
     * <p>
     * A target property is provided via <code>property</code> parameter. Adding new components / reusing existing ones is allowed / disallowed depending on the type of a passed
     * <code>componentInfo</code> parameter.
     * <p>
     * Depending on the type of a <code>componentInfo</code> and a <code>property</code>, the method can allow / disallow to add a component to a property.
     * <p>
     * Rules for adding components to a property: <br>
     * If the <code>insertionAction == CHECK_AND_ADD</code>:<br>
     * - <code>context.isVisibleComponentInfo(componentInfo) == true</code><br>
     * - <code>component.getModel().getContext().getModelInfo().isVisibleComponentInfo(componentInfo) == true</code><br>
     * - <code>existsPropertyInfo_that_satisfies_componentInfoToInsert</code><br>
     * If the <code>insertionAction == CHECK</code>:<br>
     * - <code>context.isVisibleComponentInfo(componentInfo) == true</code><br>
     * - <code>component.getModel().getContext().getModelInfo().isVisibleComponentInfo(componentInfo) == true</code><br>
     * - <code>existsPropertyInfo_that_satisfies_componentInfoToInsert == true</code><br>
     * <p>
     * If all rules are satisfied - inserting a component to a <code>property</code> is allowed otherwise disallowed.
     * 
     * @param property The property to which the component info has to be added
     * @param preferInsertionToProperty If a suitable array value property and a default property were both found this parameter determines what kind of a property will be used
     *            ("child component" or "property") during actual insertion
     * @param componentInfo Component info describing the component to be added to the <code>property</code>.
     * @param insertionAction Operation to be performed
     * @return initialized InsertionResult object
     */
    public static final InsertionResult addComponentInfoToProperty(IProperty property, boolean preferInsertionToProperty, IComponentInfo componentInfo,
            InsertionAction insertionAction) {
        // Visibility is checked against the model info of the property's own model.
        if (property.getModel().getContext().getModelInfo().isVisibleComponentInfo(componentInfo) == false) {
            return InsertionResult.NOT_ALLOWED;
        }

        IPropertyInfo propertyInfo = property.getPropertyInfo();
        // AllowanceKind.ALL is used here, so no value-type genericity or attachedObjects
        // restriction applies when the caller names the property directly.
        if (isComponentInfoAllowedInPropertyInfo(propertyInfo, componentInfo, AllowanceKind.ALL)) {
            // A non-array property is assigned directly and any previous component value is
            // replaced. preferInsertionToProperty is ignored on this path.
            if (property.isArrayValueBased() == false) {
                // action should be allowed
                if (insertionAction == InsertionAction.CHECK_AND_ADD) {
                    IComponent newPropValue = property.setComponentValue(componentInfo);
                    return new InsertionResult(true, newPropValue);
                } else {
                    return InsertionResult.ALLOWED_BUT_NOT_CREATED;
                }
            } else {
                // array

                // propertyInfo.isArray() - means <property> ... </property>
                // propertyProcess.isDefaultProperty() - means <propertyName> ... </propertyName>
                if (property.getPropertyInfo().isArray() || property.isDefaultProperty()) {
                    // allowed to add
                    if (insertionAction == InsertionAction.CHECK_AND_ADD) {
                        IArrayValue arrayValue = (IArrayValue) property.getValue();
                        // Same single-slot rule as in addComponentInfoToComponent: a default
                        // property that is not an array is emptied before the new component goes
                        // in.
                        if (!property.getPropertyInfo().isArray() && property.isDefaultProperty()) {
                            // if it's a default property without array place (i.e. layout) only on component can be allowed
                            // if there are multiple components present in this default property slot we must remove all
                            // components except of the currently added one
                            if (arrayValue.getValueCount() != 0) {
                                arrayValue.removeAll();
                            }
                        }
                        // preferInsertionToProperty reaches the array value only on this path.
                        return new InsertionResult(true, arrayValue.addComponentValue(componentInfo, preferInsertionToProperty));
                    } else {
                        return InsertionResult.ALLOWED_BUT_NOT_CREATED;
                    }
                }
            }
        }

        // An array-based property that is neither an array nor the default property ends up here,
        // as does any type or writability mismatch.
        return InsertionResult.NOT_ALLOWED;
    }

    /**
     * @param component
     * @return the owner array value for a given component. Array value is returned only if component is included into an array otherwise null is returned
     */
    public static final IArrayValue getOwnerArrayValue(IComponent component) {
        // The only match is a component whose owner is an IComponentValue that is itself owned by
        // an IArrayValue. A component set directly on a single-value property, a root, or null all
        // give null.
        if (component != null) {
            // check if component is assigned to an array value
            IComponentOwner owner = component.getOwner();
            if (owner instanceof IComponentValue) {
                final IValueOwner valueOwner = ((IComponentValue) owner).getOwner();
                if (valueOwner instanceof IArrayValue) {
                    return (IArrayValue) valueOwner;
                }
            }
        }

        return null;
    }

    /**
     * Adds a palette item to a component that is an array value component. A new component is added just before a passed <code>targetComponent</code>.
     * <p>
     * A <code>targetComponent</code> is a component that is a part of an array value
     * <p>
     * Rules for adding components to an array value: <br>
     * If the <code>insertionAction == CHECK_AND_ADD</code>:<br>
     * - <code>context.isVisibleComponentInfo(componentInfo) == true</code><br>
     * - <code>targetComponent</code> is a member of an array value<br>
     * - <code>existsPropertyInfo_that_satisfies_componentInfoToInsert</code><br>
     * If the <code>insertionAction == CHECK</code>:<br>
     * - <code>context.isVisibleComponentInfo(componentInfo) == true</code><br>
     * 
     * - <code>targetComponent</code> is a member of an array value<br>
     * - <code>existsPropertyInfo_that_satisfies_componentInfoToInsert == true</code><br>
     * <p>
     * If all rules are satisfied - inserting a component to an array value is allowed otherwise disallowed.
     * 
     * @param addBeforeThisComponent The component to which the <code>paletteItem</code> has to be added
     * @param paletteItem Palette Item info describing the component to be added to the <code>targetProperty</code>.
     * @param preferInsertionToProperty If a suitable array value property and a default property were both found this parameter determines what kind of a property will be used ("child
     *            component" or "property" during actual insertion
     * @param insertionAction Operation to be performed
     * @return initialized InsertionResult object
     * @see #addPaletteItemBeforeTargetComponent(IComponent, IPaletteItemInfo, InsertionAction)
     */
    public static final InsertionResult addPaletteItemBeforeTargetComponent(IComponent addBeforeThisComponent, boolean preferInsertionToProperty,
            IPaletteItemInfo paletteItem, InsertionAction insertionAction) {
        // The trailing true selects insertion at the target's own index, which shifts the target
        // one place down.
        return addPaletteItemRelativeToTargetComponent(addBeforeThisComponent, preferInsertionToProperty, paletteItem, insertionAction, true);
    }

    /**
     * Adds a palette item to a component that is an array value component. A new component is added just before a passed <code>targetComponent</code>.
     * <p>
     * A <code>targetComponent</code> is a component that is a part of an array value
     * <p>
     * Rules for adding components to an array value: <br>
     * If the <code>insertionAction == CHECK_AND_ADD</code>:<br>
     * - <code>context.isVisibleComponentInfo(componentInfo) == true</code><br>
     * - <code>targetComponent</code> is a member of an array value<br>
     * - <code>existsPropertyInfo_that_satisfies_componentInfoToInsert</code><br>
     * If the <code>insertionAction == CHECK</code>:<br>
     * - <code>context.isVisibleComponentInfo(componentInfo) == true</code><br>
     * 
     * - <code>targetComponent</code> is a member of an array value<br>
     * - <code>existsPropertyInfo_that_satisfies_componentInfoToInsert == true</code><br>
     * <p>
     * If all rules are satisfied - inserting a component to an array value is allowed otherwise disallowed.
     * <p>
     * This method expects that passed <code>targetComponent</code> component is a part of an array value.
     * 
     * @param addBeforeThisComponent The component to which the <code>paletteItem</code> has to be added
     * @param paletteItem Palette Item info describing the component to be added to the <code>targetProperty</code>.
     * @param insertionAction Operation to be performed
     * @return initialized InsertionResult object
     * @see #addPaletteItemBeforeTargetComponent(IComponent, boolean, IPaletteItemInfo, InsertionAction)
     */
    public static final InsertionResult addPaletteItemBeforeTargetComponent(IComponent addBeforeThisComponent, IPaletteItemInfo paletteItem, InsertionAction insertionAction) {
        // Uses preferInsertionToProperty = false and inserts before the target.
        return addPaletteItemRelativeToTargetComponent(addBeforeThisComponent, paletteItem, insertionAction, true);
    }

    /**
     * Adds a palette item to a component that is an array value component. A new component is added just after a passed <code>targetComponent</code>.
     * <p>
     * A <code>targetComponent</code> is a component that is a part of an array value
     * <p>
     * Rules for adding components to an array value: <br>
     * If the <code>insertionAction == CHECK_AND_ADD</code>:<br>
     * - <code>context.isVisibleComponentInfo(componentInfo) == true</code><br>
     * - <code>targetComponent</code> is a member of an array value<br>
     * - <code>existsPropertyInfo_that_satisfies_componentInfoToInsert</code><br>
     * If the <code>insertionAction == CHECK</code>:<br>
     * - <code>context.isVisibleComponentInfo(componentInfo) == true</code><br>
     * 
     * - <code>targetComponent</code> is a member of an array value<br>
     * - <code>existsPropertyInfo_that_satisfies_componentInfoToInsert == true</code><br>
     * <p>
     * If all rules are satisfied - inserting a component to an array value is allowed otherwise disallowed.
     * <p>
     * This method expects that passed <code>targetComponent</code> component is a part of an array value.
     * 
     * @param addAfterThisComponent The component after which the <code>paletteItem</code> has to be added
     * @param paletteItem Palette Item info describing the component to be added to the <code>targetProperty</code>.
     * @param insertionAction Operation to be performed
     * @return initialized InsertionResult object
     */
    public static final InsertionResult addPaletteItemAfterTargetComponent(IComponent addAfterThisComponent, IPaletteItemInfo paletteItem, InsertionAction insertionAction) {
        // false inserts at index + 1, directly after the target.
        return addPaletteItemRelativeToTargetComponent(addAfterThisComponent, paletteItem, insertionAction, false);
    }

    /**
     * The target must sit inside an IArrayValue owned by a property that is declared as an array.
     * Default-property-only slots are rejected here, unlike in addComponentInfoToProperty.
     */
    private static InsertionResult addPaletteItemRelativeToTargetComponent(IComponent addRelativeToThisComponent, boolean preferInsertionToProperty, IPaletteItemInfo paletteItem,
            InsertionAction insertionAction, boolean before) {
        // check if we can accept the palette item info
        if (addRelativeToThisComponent.getModel().getContext().getModelInfo().isVisibleComponentInfo(paletteItem.getRootComponentInfo()) == false) {
            return InsertionResult.NOT_ALLOWED;
        }

        IArrayValue arrayValue = getOwnerArrayValue(addRelativeToThisComponent);
        // A component outside an array gives arrayValue == null, and the result is NOT_ALLOWED
        // rather than an exception.
        if (arrayValue != null && addRelativeToThisComponent != null) {
            // This cast assumes every array value handled here is owned by an IProperty.
            IProperty property = (IProperty) arrayValue.getOwner();
            IComponentInfo compInfo = paletteItem.getRootComponentInfo();
            if (property.getPropertyInfo().isArray()
                    && isComponentInfoAllowedInPropertyInfo(property.getPropertyInfo(), compInfo, AllowanceKind.ALL)) {
                // find the index of a target component
                List<IValue> valueList = new ArrayList<IValue>(arrayValue.getValueList());
                // Positions are matched by the component's owning value, not by the component
                // itself, because the list holds IValue entries. For example, if the target's
                // value is at index 2 in a list of 4, before inserts at 2 and after inserts at 3.
                int index = valueList.indexOf(addRelativeToThisComponent.getOwner());
                if (index >= 0) {
                    // index is acquired we can continue
                    if (insertionAction == InsertionAction.CHECK_AND_ADD) {
                        IComponent droppedComponent = arrayValue.insertComponentValue(before ? index : index + 1, compInfo, preferInsertionToProperty);
                        // paletteItem has already been dereferenced above, so this test is always
                        // true at this point.
                        if (paletteItem != null) {
                            paletteItem.createBody(droppedComponent);
                        }
                        return new InsertionResult(true, droppedComponent);
                    } else {
                        return InsertionResult.ALLOWED_BUT_NOT_CREATED;
                    }
                }
            }
        }

        return InsertionResult.NOT_ALLOWED;
    }

    private static InsertionResult addPaletteItemRelativeToTargetComponent(IComponent addRelativeToThisComponent, IPaletteItemInfo paletteItem, InsertionAction insertionAction, boolean before) {
        return addPaletteItemRelativeToTargetComponent(addRelativeToThisComponent, false, paletteItem, insertionAction, before);
    }

    /**
     * Moves selected components (components references presented by an outline model via {@link SemanticOutlineNode} to an all properties of a target component.
     * 
     * @see {@link SemanticOutlineNode#getRelatedComponent()}
     * @param targetComponent The target component to which all passed components must be moved: from selection <code>selection</code> - they are being added to all compatible properties
     *            (properties where a type of the current component matches the property type).
     * @param selection Current selection list (somehow acquired from the Model Outline).
     * @param insertionAction Operation to be performed
     * @return whether the action is allowed to proceed.
     */
    public static final boolean moveToComponent(IComponent targetComponent, List<?> selection, InsertionAction insertionAction) {
        // This becomes true as soon as one selected item finds any compatible property. For CHECK
        // it is not a guarantee that every item can move.
        boolean result = false;
        // process each selected item individually
        int minSegments = getMinComponentsNumber(selection);
        for (Object obj : selection) {
            // Every selection element must be a SemanticOutlineNode, otherwise a
            // ClassCastException is thrown.
            SemanticOutlineNode<?> objectToMove = (SemanticOutlineNode<?>) obj;
            // a selected object must be a component
            List<IComponent> components = gatherComponentsUpToRoot(objectToMove.getRelatedComponent());
            if (components != null) {
                int curCompNumber = components.size();
                // Depth is the number of components from the node up to the root. Only nodes whose
                // depth equals the selection minimum take part.
                if (curCompNumber == minSegments) {
                    IComponent compToMove = objectToMove.getRelatedComponent();
                    IComponentInfo compInfo = compToMove.getComponentInfo();
                    // target component is that to which compToMove has to be put
                    for (IProperty property : targetComponent.getPropertyList()) {
                        IValueType valueType = property.getPropertyInfo().getValueType();
                        // Only the value type is checked here. Writability and AllowanceKind are
                        // not applied, unlike in isComponentInfoAllowedInPropertyInfo.
                        if (valueType.isComponentInfoAllowed(compInfo)) {
                            IValue value = property.getValue();
                            if (property.isArrayValueBased()) {
                                // this branch handles only those properties that have multiple members
                                // propertyInfo.isArray() - means <property> ... </property>
                                // propertyProcess.isDefaultProperty() - means <propertyName> ... </propertyName>
                                IArrayValue arrayValue = (IArrayValue) value;
                                // For CHECK_AND_ADD the scan stops after the first compatible
                                // array property, so the component info is added only once.
                                if (property.getPropertyInfo().isArray() || property.isDefaultProperty()) {
                                    result = true;
                                    if (insertionAction == InsertionAction.CHECK_AND_ADD) {
                                        // move
                                        compToMove.removeFromParent();
                                        // now we have only type compatible array placeholders
                                        arrayValue.addComponentValue(compInfo);
                                        break;
                                    } else {
                                        // For CHECK, finding the first compatible property is
                                        // enough, so the scan of properties stops here.
                                        break; // it is allowed to move to this component
                                    }
                                }
                            } else {
                                // handle property that has only one member
                                result = true;
                                if (insertionAction == InsertionAction.CHECK_AND_ADD) {
                                    // this will cause moving automatically
                                    property.setComponentValue(compInfo);
                                    break;
                                } else {
                                    break; // it is allowed to move to this component
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Moves selection to array values of a target placed above (location=<code>1</code>) or below (location=<code>2</code>) a passed target component.
     * 
     * @param arrayValue An array value to which the selection items are to be dropped
     * @param target A target component above (location=<code>1</code>) or below (location=<code>2</code>) the selection items are to be dropped
     * @param selection A list of selected model outline items
     * @param location A location relative to a target component: <code>1</code> for above, <code>2</code> for below
     * @param insertionAction Operation to be performed
     * @return Return whether action is allowed to proceed.
     */
    public static final boolean moveComponentInfoToArrayValue(IArrayValue arrayValue, IComponent target, List<?> selection, int location, InsertionAction insertionAction) {
        // A null array value or null target returns false without looking at the selection.
        if (arrayValue != null && target != null) {
            // process each selected item individually
            int minSegments = getMinComponentsNumber(selection);
            boolean result = false;

            // get the target (to which to be moved, the array owner value shall be equal to the clipboard owner value (
            // nested movements are not allowed at this point)
            IComponentOwner targetOwner = target.getOwner();
            // The target's owner is cast without a check. The target must belong to an
            // IComponentValue, otherwise a ClassCastException is thrown.
            IValueOwner targetValueOwner = ((IComponentValue) targetOwner).getOwner();

            // working copy of the array values that gets reordered
            List<IValue> valueList = new ArrayList<IValue>(arrayValue.getValueList());
            // index of a target
            int targetIndex = valueList.indexOf(targetOwner);
            // The target must be a member of arrayValue. Otherwise the whole drop is refused.
            if (targetIndex < 0) {
                // something went wrong, dropping is not allowed
                return false;
            }

            // computing offset in case if insertionAction == CHECK_AND_ADD
            int i = 0;
            for (Object obj : selection) {
                SemanticOutlineNode<?> objectToMove = (SemanticOutlineNode<?>) obj;
                IComponent compToMove = objectToMove.getRelatedComponent();

                // a selected object must be a component
                List<IComponent> components = gatherComponentsUpToRoot(objectToMove.getRelatedComponent());
                if (components == null) {
                    continue;
                }
                int curCompNumber = components.size();

                if (curCompNumber == minSegments && compToMove != null) {
                    // move and add to array
                    IComponentOwner compToMoveOwner = compToMove.getOwner();

                    // A selected component whose owner is not an IComponentValue is silently
                    // skipped.
                    if (compToMoveOwner instanceof IComponentValue) {
                        IComponentValue compToMoveValue = (IComponentValue) compToMoveOwner;
                        IValueOwner compToMoveValueOwner = compToMoveValue.getOwner();
                        // check that component selected to move is in the same array as a target
                        if (compToMoveValueOwner != targetValueOwner) {
                            // declare that copy/paste nor dnd between array values is not allowed
                            return false;
                        }
                        // sourceIndex comes from the working copy, so it already reflects the
                        // moves made earlier in this loop.
                        int sourceIndex = valueList.indexOf(compToMoveOwner);
                        if (sourceIndex < 0) {
                            // something went wrong, don't allow move operation
                            // try to process other components
                            continue;
                        }

                        // movement to array values are allowed, does not matters to array or to a target array value
                        // placeholder
                        result = true;
                        if (insertionAction == InsertionAction.CHECK_AND_ADD) {
                            // do move
                            switch (location) {
                                // Example: values [A,B,C,D], target C at index 2, move D (index 3)
                                // above it. D is removed, then added at 2 + 0, giving [A,B,D,C].
                                case 1: { // above the target
                                    valueList.remove(sourceIndex);
                                    // When the source lies before the target, removing it shifts
                                    // the target one place left, so the target index is
                                    // decremented (but not below 0) before the insert.
                                    if (targetIndex < sourceIndex) {
                                        valueList.add(targetIndex + i, compToMoveValue);
                                    } else {
                                        // target index was found until it was decremented
                                        valueList.add(targetIndex > 0 ? targetIndex - 1 : 0, compToMoveValue);
                                    }
                                    i++;
                                    break;
                                }
                                // Example: [A,B,C,D], target B at index 1, move D (index 3) below
                                // it. D is removed, then added at 1 + 1 + 0, giving [A,B,D,C].
                                case 2: { // below the target
                                    valueList.remove(sourceIndex);
                                    // When the source lies before the target, removing it shifts
                                    // the target left, so inserting at the old targetIndex puts
                                    // the item directly after the target.
                                    if (targetIndex < sourceIndex) {
                                        valueList.add(targetIndex + 1 + i, compToMoveValue);
                                    } else {
                                        // targetIndex does not change between iterations, while
                                        // the list does. With several items taken from before the
                                        // target, every later item reuses the same index.
                                        valueList.add(targetIndex, compToMoveValue);
                                    }
                                    i++;
                                    break;
                                }

                            }
                        } else {
                            // just allowed to do the move
                            break;
                        }
                    }
                }
            }
            // For CHECK, or when no item qualified, the array value is never reordered.
            if (result && insertionAction == InsertionAction.CHECK_AND_ADD) {
                // The whole reordered list is applied in a single call, rather than as one move
                // per item.
                arrayValue.reorder(valueList);
            }
            return result;
        }

        return false;
    }

    /**
     * Walks the owners upward and keeps only the components. The result is ordered root first and
     * target last. A null atom gives an empty list, never null, so the null checks made by callers
     * on this result never trigger.
     */
    public static List<IComponent> gatherComponentsUpToRoot(IAtom atom) {
        List<IComponent> list = new ArrayList<IComponent>();
        while (atom != null) {
            if (atom instanceof IComponent) {
                // gather all components from child to an owner
                list.add((IComponent) atom);
                atom = atom.getOwner();
            } else {
                atom = atom.getOwner();
            }
        }
        Collections.reverse(list); // top level component will be first
        return list;
    }

    /**
     * Returns the atom itself when it is a component, otherwise its nearest component ancestor.
     * Returns null when there is none.
     */
    public static IComponent resolveComponentFor(IAtom atom) {
        while (atom != null) {
            if (atom instanceof IComponent) {
                return (IComponent) atom;
            } else {
                atom = atom.getOwner();
            }
        }

        return null;
    }

    /**
     * An empty or null selection gives 0. Otherwise the result is the smallest root-to-node
     * component count, which is Integer.MAX_VALUE only when every node gave a null list.
     */
    private static int getMinComponentsNumber(List<?> selection) {
        if (selection == null || selection.size() == 0) {
            return 0;
        }

        int minComponents = Integer.MAX_VALUE;
        for (Object obj : selection) {
            // Every element is cast to SemanticOutlineNode, just as the callers do, so any other
            // element type throws.
            SemanticOutlineNode<?> objectToMove = (SemanticOutlineNode<?>) obj;
            List<IComponent> components = gatherComponentsUpToRoot(objectToMove.getRelatedComponent());
            if (components != null) {
                int curCompNumber = components.size();
                if (curCompNumber < minComponents) {
                    minComponents = curCompNumber;
                }
            }
        }
        return minComponents;

    }

    /**
     * Checks if an instance ID is valid or not. This instance ID must be checked if a user tries to rename a component ID (via some UI).
     * 
     * @param instanceID The instance ID to be checked
     * @return <code>true</code> if <code>instanceID</code> follows all rules for a valid instance ID, and <code>false</code> otherwise.
     */
    public static boolean isValidInstanceID(String instanceID) {
        // The validity rules are defined entirely by WriteUtil.
        return WriteUtil.isValidInstanceID(instanceID);
    }

    /**
     * Returns the position in the text document expanded according to the projection state.
     * <p>
     * When the text editor has some text region folded and the projection mode is active, the returned information is correct for the source document. However the methods of the text viewer
     * expect the text positions to be corrected to match the text viewer's content.
     * <p/>
     * This method will return the corrected position if <code>imageOffset</code> lies within the image document and the text viewer is in the projection mode, otherwise
     * <code>imageOffset</code> is returned unchanged.
     * 
     * @param viewer The text viewer to be used in conversion
     * @param imageOffset The offset in the viewer's document as it is displayed in the viewer. The image document of projection viewer is the folded document, the master document is the
     *            document of the editor.
     * @return the corresponding offset in the master document
     */
    public static int getUnfoldedOffset(ITextViewer viewer, int imageOffset) {
        // Returned unchanged when the viewer is null, is not a QMLProjectionViewer, is not in
        // projection mode, has no extended mapping, or the offset is out of range.
        int offset = imageOffset;
        if (viewer == null || !(viewer instanceof QMLProjectionViewer)) {
            return offset;
        }
        QMLProjectionViewer projectionViewer = (QMLProjectionViewer) viewer;
        if (!projectionViewer.isProjectionMode()) {
            return offset;
        }

        IDocumentInformationMapping mapping = projectionViewer.getDocumentMapping();
        if (mapping != null && mapping instanceof IDocumentInformationMappingExtension) {
            int len = ((IDocumentInformationMappingExtension) mapping).getImageLength();
            // The valid range is 0 to length - 1. An offset equal to the image length, for example
            // the caret at the end of the document, is returned unmapped.
            if (imageOffset >= 0 && imageOffset < len) {
                try {
                    offset = mapping.toOriginOffset(imageOffset);
                } catch (BadLocationException e) {
                    // A mapping failure is only logged as a warning. The method then returns the
                    // unmapped image offset rather than throwing.
                    QMLCorePlugin.warning(e);
                }
            }
        }

        return offset;
    }

    /**
     * All three kinds require that the value type accepts the component info and that the property
     * is writable in some way. The kinds differ only in which properties are considered at all.
     */
    public static boolean isComponentInfoAllowedInPropertyInfo(IPropertyInfo targetPropertyInfo, IComponentInfo componentInfoToInsert, AllowanceKind allowedProperty) {
        switch (allowedProperty) {
            case ALL:
                // allow all properties
                if (targetPropertyInfo.getValueType().isComponentInfoAllowed(componentInfoToInsert)) {
                    // only writable properties accept components
                    if (targetPropertyInfo.isWritable() != IPropertyInfo.Writable.NO) {
                        return true;
                    }
                }
                break;
            case TOO_GENERIC_NOT_ALLOWED:
                // allow really specific properties; properties of a too generic value type are rejected
                if (!targetPropertyInfo.getValueType().isTooGenericType()) {
                    if (targetPropertyInfo.getValueType().isComponentInfoAllowed(componentInfoToInsert)) {
                        // read-only properties are rejected
                        if (targetPropertyInfo.isWritable() != IPropertyInfo.Writable.NO) {
                            // allowed simple property
                            return true;
                        }
                    }
                }
                break;
            case ATTACHED_OBJECTS_ONLY:
                // Properties are matched by ID alone, so a property with this ID is accepted on
                // any component type.
                if (ATTACHED_OBJECTS_ID.equals(targetPropertyInfo.getPropertyID())) {
                    if (targetPropertyInfo.getValueType().isComponentInfoAllowed(componentInfoToInsert)) {
                        // read-only properties are rejected
                        if (targetPropertyInfo.isWritable() != IPropertyInfo.Writable.NO) {
                            // allowed simple property
                            return true;
                        }
                    }
                }
                break;
            default:
                // Reached only if a new AllowanceKind constant is added and not handled in this
                // switch. A null allowedProperty throws a NullPointerException at the switch
                // instead.
                throw QMLCorePlugin.error("Unknown AllowedProperty enum value: " + allowedProperty);
        }

        return false;
    }

    /**
     * An enum with possible actions that can be performed when a particular method is called see actual methods documentation
     * <p>
     * If {@link InsertionAction} is <code>CHECK</code> then operation is not actually executed, it only returns if the action is allowed to execute. If action is allowed then
     * {@link InsertionResult#isAllowedToCreate()} returns <code>true</code>.
     * <p>
     * If {@link InsertionAction} is <code>CHECK_AND_ADD</code> then operation is actually getting executed. The requested element is created (applies only to {@link IComponent}, for other cases
     * it is applied to underlying property), finally, if operation has succeeded {@link InsertionResult#isAllowedToCreate()} returns <code>true</code> and an actually created model item could be
     * acquired be using {@link InsertionResult#getCreatedComponent()} (only when an object is a component). If the action is not allowed, {@link InsertionResult#isAllowedToCreate()} returns
     * <code>false</code> and no component is set.
     * 
     */
    public enum InsertionAction {
        /**
         * Check the possibility to perform an action
         */
        CHECK,
        /**
         * Check the possibility to perform an action and actually perform it
         */
        CHECK_AND_ADD;
    }

    /**
     * An enum with possible type allowance kinds that are used as filtering rule in a {@link SemanticModelUtils} utility functions.
     * <p>
     * Each kind describe what should be rejected or allowed
     * <p>
     * <code>ALL</code> It is allowed to add a object to everything that satisfies a model.
     * <p>
     * <code>TOO_GENERIC_NOT_ALLOWED</code> New objects consumption is really specific. Properties of too generic value types are not allowed, for more details see
     * {@link SemanticModelUtils#isComponentInfoAllowedInPropertyInfo(IPropertyInfo, IComponentInfo, AllowanceKind)} implementation.
     * <p>
     * <code>ATTACHED_OBJECTS_ONLY</code> An object is only allowed to be added to the <code>attachedObjects</code> property.
     * */
    public enum AllowanceKind {
        /**
         * New objects allowed everywhere
         */
        ALL,
        /**
         * Properties of too generic value types are rejected
         */
        TOO_GENERIC_NOT_ALLOWED,
        /**
         * An object is only allowed in the <code>attachedObjects</code> property even though it can be also put to another property.
         */
        ATTACHED_OBJECTS_ONLY;
    }

    /**
     * A class that holds a computed result of actions performed by the add methods of {@link SemanticModelUtils}.
     * 
     */
    public static final class InsertionResult {
        /**
         * These are shared instances that carry no component, so callers must not expect a fresh
         * object or identity per call.
         */
        final static InsertionResult ALLOWED_BUT_NOT_CREATED = new InsertionResult(true, null);
        final static InsertionResult NOT_ALLOWED = new InsertionResult(false, null);

        final boolean allowedToCreate;
        final IComponent createdComponent;

        /**
         * The constructor is private, so results can only come from the shared constants above or
         * from SemanticModelUtils itself.
         */
        private InsertionResult(boolean allowedToCreate, IComponent createdComponent) {
            this.allowedToCreate = allowedToCreate;
            this.createdComponent = createdComponent;
        }

        /**
         * Checks whether the component is allowed to created.
         * 
         * @return <code>true</code> - component is allowed to be created
         */
        public boolean isAllowedToCreate() {
            return allowedToCreate;
        }

        /**
         * Returns a component that was actually created during execution of method. If no creation ever happened a <code>null</code> value will be returned.
         * 
         * @return a component that was actually created during execution of method. If no creation ever happened a <code>null</code> value will be returned.
         */
        public IComponent getCreatedComponent() {
            return createdComponent;
        }

        /**
         * If a component has been created, selects it using passed <code>selectionSourceID</code> instance ID
         * 
         * @param selectionSourceID Instance ID of a selection source whose selection must be updated
         */
        public void selectCreatedComponent(String selectionSourceID) {
            // Does nothing for CHECK results and for NOT_ALLOWED, since in both cases there is no
            // created component.
            if (createdComponent != null) {
                IQMLModelContext context = createdComponent.getModel().getContext();
                // The AST element is fetched before the selection changes. If the context has no
                // AST element for the new component, the later dereference throws a
                // NullPointerException.
                ASTElement astElement = context.getASTElementFor(createdComponent);
                context.getModel().setSelectedComponents(selectionSourceID, new IComponent[] { createdComponent });
                // The text range length is stop - start. For example, start 10 and stop 25 select
                // 15 characters starting at offset 10.
                SWTUtil.selectInTextViewer(context, TextRange.forOffsetLength(astElement.getStartCharIndex(), astElement.getStopCharIndex() - astElement.getStartCharIndex()), false);
            }
        }
    }
}
