package com.brarovia.tad.tools.qml.core.internal.outline.semantic;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.IArrayValue;
import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IAtomSelector;
import com.brarovia.tad.tools.qml.core.model.IBlockValue;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentOwner;
import com.brarovia.tad.tools.qml.core.model.IComponentValue;
import com.brarovia.tad.tools.qml.core.model.IEnumValue;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.IReferenceValue;
import com.brarovia.tad.tools.qml.core.model.ISignal;
import com.brarovia.tad.tools.qml.core.model.ISimpleValue;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.core.model.IValueOwner;

import java.util.List;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * Outline components node builder.
 */
public class ComponentsNodeBuilder {
    //--------------------------------------------------------------------------
    // Declarations
    //--------------------------------------------------------------------------

    /**
     * Selector for children nodes.
     */
    public class ChildrenSelector implements IAtomSelector<Void> {
        //--------------------------------------------------------------------
        // Declarations
        //--------------------------------------------------------------------

        private final SemanticOutlineNode<IAtom> parentNode;

        //--------------------------------------------------------------------
        // Constructors
        //--------------------------------------------------------------------

        public ChildrenSelector(SemanticOutlineNode<IAtom> parentNode) {
            // The node must already exist here so every child created by this selector can link to
            // it as parent.
            this.parentNode = parentNode;
        }

        //--------------------------------------------------------------------
        // Implementation
        //--------------------------------------------------------------------

        /**
         * Safely creates child node out of given <code>atom</code> and appends
         * it to {@link #parentNode} if <code>atom</code> is not null.
         */
        private void add(IAtom atom) {
            if (atom != null) {
                // Builds the child's whole subtree before attaching it, so recursion depth follows
                // the model's nesting depth.
                ComponentsNodeBuilder.this.createNode(parentNode, atom);
            }
        }

        /**
         * {@inheritDoc}
         * 
         * For the model it creates node out of {@link IModel#getRootComponent
         * root component}.
         */
        public Void select(IModel model) {
            // A model without a root component yields a root node with no children.
            add(model.getRootComponent());
            return null;
        }

        /**
         * {@inheritDoc}
         * 
         * For the component it creates nodes out of it's property list.
         * The order of nodes is defined by property order in property list,
         * however all nodes created from default properties are first.
         */
        public Void select(IComponent component) {
            // The same list is walked twice, so default properties come first and all others keep
            // their relative order.
            List<? extends IProperty> props = component.getPropertyList();

            // First we put to outline all default properties. This is done as
            // kind of hack because in case of array properties the name is not
            // shown, but we want the statement like: property: [...] to be
            // corresponded to proper outline node, and which need property name.
            for (IProperty property : props) {
                if (property.isDefaultProperty()) {
                    // Default properties are never given their own node here; their value's nodes
                    // hang directly under the component.
                    property.accept(this);
                }
            }

            // Once that is done we go through all other properties.
            for (IProperty property : props) {
                if (!property.isDefaultProperty()) {
                    // For array based we need to check manually if we need to
                    // show it to reduce amount of node's hierarchy, because it
                    // would be too complicated, e.g. statement like:
                    // actions: [ArrayValueRef, ArrayValueRef]
                    // and name of property is not shown.

                    if (property.isArrayValueBased()) {
                        // Assumes that an array-based property always holds an IArrayValue; any
                        // other value type would fail this cast.
                        IArrayValue arrayValue = (IArrayValue) property.getValue();

                        // In case of array-based properties we always show property in the
                        // outline if it is an array property and has at least one element.
                        if (property.getPropertyInfo().isArray() && arrayValue.getValueCount() > 0) {
                            // The property gets its own node, whose children come from
                            // select(IProperty) walking the array value.
                            add(property);
                            continue;
                        }
                    }

                    // Non-array properties contribute only the nodes of their value, with no node
                    // for the property itself.
                    property.accept(this);
                }
            }

            return null;
        }

        /**
         * {@inheritDoc}
         * 
         * For the property it creates node out of it's value.
         */
        public Void select(IProperty property) {
            IValue value = property.getValue();
            // A property with no value adds nothing to the outline.
            if (value != null) {
                value.accept(this);
            }
            return null;
        }

        /**
         * {@inheritDoc}
         * 
         * For the signal it does nothing. The UI to show signal's content
         * is not ready yet.
         */
        public Void select(ISignal signal) {
            // TODO: At the moment we do not create nodes for signals.
            // Later we should create separate node-kind: signal-plate (which
            // will be alias to nice concrete name like BlockStatement or other
            // relevant) and connect corresponding plate in browser to the plate
            // node in the outline.

            return null;
        }

        /**
         * {@inheritDoc}
         * 
         * For the array value we create a node out of every value in the list.
         * In case of a non-array default property with multiple items inside
         * the array only the first element is shown.
         */
        public Void select(IArrayValue arrayValue) {
            // An empty list adds no nodes.
            List<? extends IValue> arrayValues = arrayValue.getValueList();

            // In case of multiple array entries - if that is default property,
            // we go to next level to reduce amount of outline hierarchy.

            if (arrayValues.size() > 1) {
                // Assumes that an array value holding more than one entry always has an owner
                // property.
                IProperty property = arrayValue.getOwnerProperty();

                // For example, three values on a non-array default property add only the first
                // one's node; the other two are dropped.
                if (property.isDefaultProperty() && !property.getPropertyInfo().isArray()) {

                    // TODO: More complicated logic for single entry
                    // is needed. Even now it's possible to have single entry
                    // which is more than one element like in the case as above.
                    // Also, there are other circumstances to keep double nodes
                    // for arrays.

                    arrayValues.get(0).accept(this);
                    return null;
                }
            }

            // With zero or one entry, or for any other property, every entry gets a node in list
            // order.
            for (IValue value : arrayValues) {
                value.accept(this);
            }

            return null;
        }

        /**
         * {@inheritDoc}
         * 
         * For the block value it is empty at the moment - used for signals,
         * which are ignored and do not have a node in the outline now. Later we
         * might want to return a node too.
         */
        public Void select(IBlockValue blockValue) {
            // Ignore at the moment - see description in select(ISignal)
            return null;
        }

        /**
         * {@inheritDoc}
         * 
         * For the component value it creates the node out of the component
         * it wraps to.
         */
        public Void select(IComponentValue componentValue) {
            // A component value that wraps no component adds nothing.
            add(componentValue.getComponent());
            return null;
        }

        /**
         * {@inheritDoc}
         * 
         * For the enum value it is empty - not used.
         */
        public Void select(IEnumValue enumValue) {
            return null;
        }

        /**
         * {@inheritDoc}
         * 
         * For the reference value it is empty - not used as child node by
         * anything.
         */
        public Void select(IReferenceValue referenceValue) {
            return null;
        }

        /**
         * {@inheritDoc}
         * 
         * For the simple value it is empty - not used as child node by
         * anything.
         */
        public Void select(ISimpleValue simpleValue) {
            return null;
        }
    }

    /**
     * Image selector.
     */
    public static class ImageSelector implements IAtomSelector<Image> {
        //--------------------------------------------------------------------
        // Implementation
        //--------------------------------------------------------------------

        public Image select(IModel model) {
            // For the root not use any image.
            return null;
        }

        /**
         * For the component return the icon associated with it.
         */
        public Image select(IComponent component) {
            // Assumes that every component has display icon info; no null check is made on this
            // chain.
            return component.getComponentInfo().getDisplayIconDesc().getSmallImage();
        }

        /**
         * For the property return the icon defined for array, if it's array-based
         * and icon for general property otherwise.
         */
        public Image select(IProperty property) {
            // The choice is made by value kind alone, so an empty array-based property still gets
            // the array icon.
            return property.isArrayValueBased() ?
                QMLCorePlugin.getImage("icons/outline-array.png") :
                QMLCorePlugin.getImage("icons/outline-property.png");
        }

        public Image select(ISignal signal) {
            return null;
        }

        public Image select(IArrayValue arrayValue) {
            return null;
        }

        public Image select(IBlockValue blockValue) {
            return null;
        }

        public Image select(IComponentValue componentValue) {
            return null;
        }

        public Image select(IEnumValue enumValue) {
            return null;
        }

        public Image select(IReferenceValue referenceValue) {
            return null;
        }

        public Image select(ISimpleValue simpleValue) {
            return null;
        }
    }

    /**
     * Styled-string selector.
     */
    public static class StyledStringSelector implements IAtomSelector<StyledString> {
        //--------------------------------------------------------------------
        // Implementation
        //--------------------------------------------------------------------

        /**
         * For the QML model always returns 'QML'
         */
        public StyledString select(IModel model) {
            // Built fresh on every call so that callers never share one mutable StyledString.
            return new StyledString("QML");
        }

        /**
         * For the component returns string defining component and/or it's id.
         * The scheme for the string is <code>ID (Component-type)</code>,
         * e.g. <code>myComponent (Rectangle)</code>. In case if there is
         * no ID defined, just component type will be in the string.
         */
        public StyledString select(IComponent component) {
            StyledString ss = new StyledString();

            String instanceID = component.getInstanceID();

            // Custom components show their custom name instead of the type's display name.
            String componentQMLName = component.isCustomComponent() ? component.getCustomName() :
                component.getComponentInfo().getDisplayDesc().getDisplayName();

            // Append property name in case if property's value is component
            IComponentOwner compOwner = component.getOwner();
            // Only a component wrapped in a value owned by a property gets a "name: " prefix; a
            // root component or an array element owned by some other kind of owner does not.
            if (compOwner instanceof IComponentValue) {
                IValueOwner valueOwner = ((IComponentValue) compOwner).getOwner();

                if (valueOwner instanceof IProperty) {
                    IProperty property = (IProperty) valueOwner;
                    ss.append(property.getPropertyInfo().getDisplayDesc().getDisplayName() + ": ",
                            StyledString.QUALIFIER_STYLER);
                }
            }

            // For example, "width: myRect (Rectangle)" when the component has an ID, or "width:
            // Rectangle" when it has none.
            if (instanceID != null) {
                return ss.append(instanceID)
                    .append(" (" + componentQMLName + ")", StyledString.QUALIFIER_STYLER);
            }

            return ss.append(componentQMLName);
        }

        /**
         * For the property returns it's name.
         */
        public StyledString select(IProperty property) {
            return new StyledString(property.getPropertyInfo().getDisplayDesc().getDisplayName());
        }

        public StyledString select(ISignal signal) {
            return null;
        }

        public StyledString select(IArrayValue arrayValue) {
            // Not used at the moment
            return null;
        }

        public StyledString select(IBlockValue blockValue) {
            // Not used at the moment
            return null;
        }

        public StyledString select(IComponentValue componentValue) {
            // Not used at the moment
            return null;
        }

        public StyledString select(IEnumValue enumValue) {
            // Not used at the moment
            return null;
        }

        public StyledString select(IReferenceValue referenceValue) {
            // Not used at the moment
            return null;
        }

        public StyledString select(ISimpleValue simpleValue) {
            // Not used at the moment
            return null;
        }
    }

    //--------------------------------------------------------------------------
    // Statics
    //--------------------------------------------------------------------------

    /**
     * Creates the root node for outline out of given atom.
     */
    public static SemanticOutlineNode<IAtom> createRootNode(IAtom atom) {
        // A fresh builder is used per call; its selectors hold no state, so each tree is
        // independent.
        return new ComponentsNodeBuilder().createNode(null, atom);
    }

    //--------------------------------------------------------------------------
    // Implementation
    //--------------------------------------------------------------------------

    private final IAtomSelector<Image> imageSelector = new ImageSelector();
    private final IAtomSelector<StyledString> styledStringSelector = new StyledStringSelector();

    // Disabled for instantiation
    private ComponentsNodeBuilder() {
    }

    /**
     * Creates a single node out of given <code>atom</code>, and creates it's
     * children nodes.
     *
     * @param parentNode A parent node for the creating one.
     * @param atom The atom to create the node out of
     * @return The created node.
     */
    private SemanticOutlineNode<IAtom> createNode(SemanticOutlineNode<IAtom> parentNode, IAtom atom) {
        // The image and the label are computed once here and are fixed for the life of the node.
        SemanticOutlineNode<IAtom> node = new SemanticOutlineNode<IAtom>(parentNode, atom, atom.accept(imageSelector), atom.accept(styledStringSelector));

        ChildrenSelector childrenSelector = new ChildrenSelector(node);
        // Children are built before this node is attached to its parent, so each sibling list
        // fills depth-first in model order.
        atom.accept(childrenSelector);

        if (parentNode != null) {
            // The root node has no parent and is returned without being attached anywhere.
            parentNode.getMutableChildrenList().add(node);
        }

        return node;
    }
}
