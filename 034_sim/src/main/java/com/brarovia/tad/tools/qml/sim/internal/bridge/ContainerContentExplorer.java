/*
 * Remembers, for each model component, the list of child controls of its view, and serves as a
 * view manager feature. BridgeRegistry.removeBridge takes a list through removeChildren to drop
 * the child bridges in turn. Lookups of an unknown container return an empty list rather than
 * null.
 */
package com.brarovia.tad.tools.qml.sim.internal.bridge;

import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.sim.control.Control;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Connector from a <code>{@link IComponent model Component}</code> to a
 * <code>{@link Container view Container}</code>.
 */
class ContainerContentExplorer
    extends AbstractViewManagerFeature<Control>
    implements IContainerContentExplorer<IComponent, Control>
{
    private Map<IComponent, List<Control>> relationship;

    /**
     * Constructs instance.
     */
    ContainerContentExplorer()
    {
        this.relationship = new HashMap<IComponent, List<Control>>();
    }

    /* (non-Javadoc)
     * @see IContainerContentExplorer#getChildren(IComponent)
     */
    @Override
    public List<Control> getChildren(IComponent container)
    {
        if (relationship.containsKey(container)) {
            return Collections.unmodifiableList(relationship.get(container));
        }
        return Collections.<Control>emptyList();
    }

    /* (non-Javadoc)
     * @see IContainerContentExplorer#setChildren(IComponent, java.util.List)
     */
    @Override
    public void setChildren(IComponent container, List<Control> children)
    {
        // A later call for the same container replaces the earlier list. The wrapper is a
        // read-only view of the caller's list, so changes made to that list still show through.
        relationship.put(container, Collections.unmodifiableList(children));
    }

    /* (non-Javadoc)
     * @see IContainerContentExplorer#removeChildren(IComponent)
     */
    @Override
    public List<Control> removeChildren(IComponent container)
    {
        if (relationship.containsKey(container)) {
            // A missing container yields an empty list, so callers may loop without a null check.
            return relationship.remove(container);
        }
        return Collections.<Control>emptyList();
    }

    /* (non-Javadoc)
     * @see AbstractViewManagerFeature#reset()
     */
    @Override
    public void reset()
    {
        // Called from ExtensibleViewManager.reset, and when a whole model is removed.
        relationship.clear();
    }
}
