package com.brarovia.tad.tools.qml.core.internal.outline.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.semantic.BlockValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Component;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ComponentValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.EnumValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Property;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ReferenceValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Signal;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.SimpleValue;
import com.brarovia.tad.tools.qml.core.model.IArrayValue;
import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IAtomSelector;
import com.brarovia.tad.tools.qml.core.model.IBlockValue;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentValue;
import com.brarovia.tad.tools.qml.core.model.IEnumValue;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.IReferenceValue;
import com.brarovia.tad.tools.qml.core.model.ISignal;
import com.brarovia.tad.tools.qml.core.model.ISimpleValue;

import java.util.List;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * Outline debug node builder. It is used as outline for testing/debugging.
 */
public class DebugNodeBuilder {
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
                // Creates the child node together with its whole subtree.
                DebugNodeBuilder.this.createNode(parentNode, atom);
            }
        }

        private void add(List<? extends IAtom> atomList) {
            // Unlike the single-atom add, this has no null check, so a null list or a null element
            // fails here.
            for (IAtom atom : atomList) {
                DebugNodeBuilder.this.createNode(parentNode, atom);
            }
        }

        /**
         * {@inheritDoc}
         * For the model it creates node out of {@link IModel#getRootComponent
         * root component}.
         */
        public Void select(IModel model) {
            add(model.getRootComponent());
            return null;
        }

        /**
         * {@inheritDoc}
         * For the component it creates nodes out of its properties and then
         * its signals which have content for debug logging.
         */
        public Void select(IComponent component) {

            for (IProperty property : component.getPropertyList()) {
                // Assumes the concrete semantic Property class; any other IProperty implementation
                // would fail this cast.
                if (((Property) property).hasContentForDebugLogging()) {
                    add(property);
                }
            }

            // Signals are listed only after all properties, whatever their order in the source.
            for (ISignal signal : component.getSignalList()) {
                if (((Signal) signal).hasContentForDebugLogging()) {
                    // Assumes the concrete Signal class, as with properties above.
                    add(signal);
                }
            }

            return null;
        }

        /**
         * {@inheritDoc}
         * For the property it creates node out of it's value.
         */
        public Void select(IProperty property) {
            // Unlike the components outline, the property gets a node of its own and its value
            // sits under it as a further node.
            add(property.getValue());
            return null;
        }

        /**
         * {@inheritDoc}
         * For the signal it creates node out of it's block value.
         */
        public Void select(ISignal signal) {
            // A signal without a block value gets a node with no children.
            add(signal.getBlockValue());
            return null;
        }

        /**
         * {@inheritDoc}
         * For the array value we create a node out of every value in the list.
         */
        public Void select(IArrayValue arrayValue) {
            // Every entry is shown, with no collapsing of default properties.
            add(arrayValue.getValueList());
            return null;
        }

        /**
         * {@inheritDoc}
         * For the block value it is empty at the moment.
         */
        public Void select(IBlockValue blockValue) {
            return null;
        }

        /**
         * {@inheritDoc}
         * For the component value it creates the node out of the component
         * it wraps to.
         */
        public Void select(IComponentValue componentValue) {
            add(componentValue.getComponent());
            return null;
        }

        /**
         * {@inheritDoc}
         * For the enum value it is empty - not used at the moment.
         */
        public Void select(IEnumValue enumValue) {
            return null;
        }

        /**
         * {@inheritDoc}
         * For the reference value it is empty - not used as child node by
         * anything at the moment.
         */
        public Void select(IReferenceValue referenceValue) {
            return null;
        }

        /**
         * {@inheritDoc}
         * For the simple value it is empty - not used as child node by
         * anything at the moment.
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
            // Assumes that every component has display icon info, as in the components outline.
            return component.getComponentInfo().getDisplayIconDesc().getSmallImage();
        }

        public Image select(IProperty property) {
            return null;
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
     * Label selector.
     */
    public static class LabelSelector implements IAtomSelector<StyledString> {
        //--------------------------------------------------------------------
        // Implementation
        //--------------------------------------------------------------------

        /**
         * For the root show "MODEL" with no details.
         */
        public StyledString select(IModel model) {
            return new StyledString("MODEL");
        }

        /**
         * For the component show it ID, name of component, custom name in case
         * of custom component, and id if present.
         */
        public StyledString select(IComponent component) {

            // For example, "COMP#12 someID" when the AST identity is 12; the "#12" part is left
            // out when the identity is null.
            StyledString ss = createStyleString("COMP",
                ((Component) component).getASTIdentity()).
                append(" ").
                append(component.getComponentInfo().getComponentID(),
                    StyledString.QUALIFIER_STYLER);

            // For custom component show it's name.
            if (component.isCustomComponent()) {
                // The custom name follows the component ID directly, with no space between them.
                ss.append("(", StyledString.QUALIFIER_STYLER).
                    append(component.getCustomName(),
                        StyledString.QUALIFIER_STYLER).append(
                            ")", StyledString.QUALIFIER_STYLER);
            }

            // Display instance ID if present
            String instanceID = component.getInstanceID();
            if (instanceID != null) {
                // Produces, for example, "... = myRect".
                ss.append(" = ").append(instanceID);
            }

            return ss;
        }

        /**
         * For the property show it's ID.
         */
        public StyledString select(IProperty property) {
            // Assumes the concrete Property class, as in the children selector.
            return createStyleString("PROP", ((Property) property).
                getASTIdentity()).append(" ").
                append(property.getPropertyInfo().getPropertyID());
        }

        /**
         * For the signal show it's ID.
         */
        public StyledString select(ISignal signal) {
            return createStyleString("SGNL", ((Signal) signal).getASTIdentity()).
                append(" ").
                append(signal.getSignalInfo().getSignalID());
        }

        public StyledString select(IArrayValue arrayValue) {
            // Shows only the entry count, for example "ARRV ..3"; the entries themselves are child
            // nodes.
            return new StyledString("ARRV").append(" ..").append(
                String.valueOf(arrayValue.getValueCount()));
        }

        public StyledString select(IBlockValue blockValue) {
            return createStyleString("BLKV",
                ((BlockValue) blockValue).getASTIdentity());
        }

        public StyledString select(IComponentValue componentValue) {
            return createStyleString("CMPV",
                ((ComponentValue) componentValue).getASTIdentity());
        }

        public StyledString select(IEnumValue enumValue) {
            return createStyleString("ENMV",
                ((EnumValue) enumValue).getASTIdentity()).append(" ").
                    append(enumValue.getEnumInfo().getEnumID(),
                        StyledString.QUALIFIER_STYLER).append(" = ").
                        append(enumValue.getEnumValue().getEnumValue());
        }

        public StyledString select(IReferenceValue referenceValue) {
            return createStyleString("REFV",
                ((ReferenceValue) referenceValue).getASTIdentity()).append(" ").
                append(referenceValue.getInstanceID());
        }

        public StyledString select(ISimpleValue simpleValue) {
            Object value = simpleValue.getValue();
            // Assumes the concrete SimpleValue class; the value kind name is shown before the
            // value.
            return createStyleString("SMPV", ((SimpleValue) simpleValue).
                getASTIdentity()).
                append(" ").
                    append(simpleValue.getSimpleValueKind().name(),
                        StyledString.QUALIFIER_STYLER).
                        append(" = ").
                        append(value != null ? value.toString() : "null");
        }

        //--------------------------------------------------------------------
        // Implementation
        //--------------------------------------------------------------------

        /**
         * Internal method for creating string style with given
         * <code>typeString</code> and AST ID.
         */
        private StyledString createStyleString(String typeString, Object identity) {
            StyledString ss = new StyledString(typeString);
            // A null identity leaves only the type tag, for example "PROP".
            if (identity != null) {
                ss.append("#", StyledString.COUNTER_STYLER).
                    append(identity.toString(), StyledString.COUNTER_STYLER);
            }
            return ss;
        }
    }

    //--------------------------------------------------------------------------
    // Statics
    //--------------------------------------------------------------------------

    /**
     * Creates the root node for outline.
     */
    public static SemanticOutlineNode<IAtom> createRootNode(IAtom atom) {
        // Same build order as the components outline: the subtree is built first, then attached.
        return new DebugNodeBuilder().createNode(null, atom);
    }

    //--------------------------------------------------------------------------
    // Implementation
    //--------------------------------------------------------------------------

    private final IAtomSelector<Image> imageSelector = new ImageSelector();
    private final IAtomSelector<StyledString> labelSelector = new LabelSelector();

    // Disabled for instantiation
    private DebugNodeBuilder() {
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
        // The image and the label are fixed for the node's lifetime.
        SemanticOutlineNode<IAtom> node = new SemanticOutlineNode<IAtom>(parentNode, atom, atom.accept(imageSelector), atom.accept(labelSelector));

        ChildrenSelector childrenSelector = new ChildrenSelector(node);
        atom.accept(childrenSelector);

        // The root has no parent and is returned without being attached anywhere.
        if (parentNode != null) {
            parentNode.getMutableChildrenList().add(node);
        }

        return node;
    }
}
