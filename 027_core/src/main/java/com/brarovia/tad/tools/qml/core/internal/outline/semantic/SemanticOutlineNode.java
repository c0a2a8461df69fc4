package com.brarovia.tad.tools.qml.core.internal.outline.semantic;

import com.brarovia.tad.tools.qml.core.model.IComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * Immutable apart from its children list, which only the builders in this package fill.
 */
public final class SemanticOutlineNode<T> {
    //--------------------------------------------------------------------------
    // Implementation
    //--------------------------------------------------------------------------

    private final SemanticOutlineNode<T> parent;
    private final T relatedObject;
    private final Image image;
    private final StyledString label;
    private final List<SemanticOutlineNode<T>> childrenList;

    public SemanticOutlineNode(SemanticOutlineNode<T> parent, T relatedObject, Image image, StyledString label) {
        this.parent = parent;
        this.relatedObject = relatedObject;
        this.image = image;
        this.label = label;
        // Starts empty; children are added after construction through getMutableChildrenList.
        this.childrenList = new ArrayList<SemanticOutlineNode<T>>();
    }

    /**
     * @return The parent of this node.
     */
    public SemanticOutlineNode<T> getParent() {
        return parent;
    }

    /**
     * @return The model entity associated with this node.
     */
    public T getRelatedObject() {
        return relatedObject;
    }

    /**
     * @return The component from {@link #getRelatedObject() model entity}
     * in case if the data is a component.
     */
    public IComponent getRelatedComponent() {
        return relatedObject instanceof IComponent ? (IComponent) relatedObject : null;
    }

    /**
     * @return The image for the label.
     */
    public Image getImage() {
        return image;
    }

    /**
     * @return The label for this node.
     */
    public StyledString getLabel() {
        return label;
    }

    /**
     * @return The list in which all children must be stored.
     */
    List<SemanticOutlineNode<T>> getMutableChildrenList() {
        // Package-private so that only the builders can change the tree.
        return childrenList;
    }

    /**
     * @return The list containing all children nodes.
     */
    public List<SemanticOutlineNode<T>> getChildrenList() {
        // A read-only view; it still reflects later additions made by the builders.
        return Collections.unmodifiableList(childrenList);
    }

    /**
     * Collects nodes in outline matching given object list.
     *
     * @param output The collection for the result.
     * @param toMatchList The objects for which we collect the node.
     */
    public void collectNodeListMatchingObjectList(
            List<SemanticOutlineNode<T>> output,
            List<? extends T> toMatchList) {
        // Matching uses equals of the related objects; a null related object matches only if the
        // list contains null.
        if (toMatchList.contains(relatedObject)) {
            output.add(this);
        }

        // Walks the whole subtree, parent before children, so the output is in pre-order.
        for (SemanticOutlineNode<T> child : childrenList) {
            child.collectNodeListMatchingObjectList(output, toMatchList);
        }
    }
}
