package com.brarovia.tad.tools.qml.sim.internal.bridge;

import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.sim.control.Control;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HashMap-based registry of <code>{@link IBridge bridges}</code>.
 */
final class BridgeRegistry<M, V>
    extends AbstractViewManagerFeature<V> implements IModelToViewTranslator<M, V>
{
    /**
     * Logger.
     */
    private static final Logger logger = Logger.getLogger("simulator.sync");
    /**
     * Maps models to bridges.
     */
    private final Map<M, IBridge<M, V>> modelToBridge = new HashMap<M, IBridge<M, V>>();
    /**
     * Maps views to bridges.
     */
    private final Map<V, IBridge<M, V>> viewToBridge = new HashMap<V, IBridge<M, V>>();
    /*===============================================================*/
    /*-[ Public ]--------------------------------------------------*/

    /**
     * Puts a <code>bridge</code> into the registry.
     * </p>
     *
     * @throws IllegalArgumentException In case that the bridge is null or does not have
     * all its parts initiated.
     */
    void put(IBridge<M, V> bridge)
    {
        if (bridge == null) {
            throw new IllegalArgumentException("Cannot put null bridge.");
        }
        M model = bridge.getModel();
        V view = bridge.getView();
        // Both maps need a key, so a bridge with a null model or view is rejected rather than
        // stored half-mapped.
        if (model == null || view == null) {
            throw new IllegalArgumentException("Cannot put incomplete bridge.");
        }
        // A second bridge for the same model or view replaces the earlier entry in that map only.
        modelToBridge.put(model, bridge);
        viewToBridge.put(view, bridge);
    }

    /**
     * Returns a bridge for the given <code>model</code> or NULL
     * if no such mapping exists.
     */
    IBridge<M, V> getForModel(M model)
    {
        if (model == null) {
            return null;
        }
        if (modelToBridge.containsKey(model)) {
            return modelToBridge.get(model);
        }
        return null;
    }

    /**
     * Returns a bridge for a given <code>view</code> or NULL
     * if no such mapping exists.
     */
    IBridge<M, V> getForView(V view)
    {
        if (view == null) {
            return null;
        }
        if (viewToBridge.containsKey(view)) {
            return viewToBridge.get(view);
        }
        return null;
    }


    /* (non-Javadoc)
     * @see IModelToViewTranslator#modelToView(java.lang.Object)
     */
    @Override
    public V modelToView(M model)
    {
        // Do not create view when not explicitly specified:
        return modelToView(model, false, null);
    }

    /* (non-Javadoc)
     * @see IModelToViewTranslator#modelToView(java.lang.Object, boolean, com.brarovia.tad.tools.qml.core.model.IModelChangeEvent)
     */
    @Override
    public V modelToView(M model, boolean createIfNotExists,
        IModelChangeEvent event)
    {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(String.format("Looking for view for model %s with %s.",
                    model, createIfNotExists ? "create if not exists" : "return null if not exists"));
        }
        if (model != null) {
            IBridge<M, V> bridge = getForModel(model);
            if (bridge != null) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(String.format("Bridge to view found. %s", bridge));
                }
                return bridge.getView();
            } else { // Mapping does not exist:
                if (createIfNotExists) { // Create a new bridge and return the view part if asked to:
                    // A new view is only created on request; the container builds it and puts it
                    // into this registry.
                    return getContainer().createView(model, event);
                }
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see IModelToViewTranslator#viewToModel(java.lang.Object)
     */
    @Override
    public M viewToModel(V view)
    {
        if (view != null) {
            IBridge<M, V> bridge = getForView(view);
            if (bridge != null) {
                return bridge.getModel();
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see IModelToViewTranslator#getModel(long)
     */
    @Override
    public M getModel(long nativePointer)
    {
        // Lookup by native pointer is left to the container, which wraps the pointer in a view
        // object and searches viewToBridge.
        return this.<M>getContainer().getModel(nativePointer);
    }


    /**
     * Removes the bridge mapped to the given model.
     *
     * @param model Cannot be null.
     *
     * @return View removed with the model from the mapping or NULL.
     */
    public V remove(M model)
    {
        if (model == null) {
            throw new IllegalArgumentException("Cannot remove null model from registry.");
        }
        return removeImpl(model);
    }

    /*===============================================================*/
    /*-[ Private/Package Private Interface ]-----------------------*/

    /**
     * Implements the actual removal.
     *
     * @param model Model for which the bridge must be removed.
     *
     * @return View part associated with a given <code>model</code> or NULL.
     */
    private V removeImpl(M model)
    {
        // The bridge leaves modelToBridge here; removeBridge also drops its view entry from
        // viewToBridge.
        IBridge<M, V> bridgeToRemove = modelToBridge.remove(model);
        if (bridgeToRemove != null) {
            removeBridge(bridgeToRemove);
            return bridgeToRemove.getView();
        }
        return null;
    }

    /**
     * Removes <strong>given</strong> <code>bridge</code> from the mappings.
     *
     * @param bridgeToRemove Given bridge to be removed.
     */
    private void removeBridge(IBridge<M, V> bridgeToRemove)
    {
        // Remove children if any is found:
        M model = bridgeToRemove.getModel();
        // Only components have children; their child views are pulled from the explorer and
        // removed recursively through their view mapping.
        if (model instanceof IComponent) {
            IContainerContentExplorer<IComponent, Control> explorer =
                getAs(IContainerContentExplorer.class);
            // removeChildren returns an empty list when nothing is recorded, so the loop is safe
            // for leaf components.
            List<Control> children = explorer.removeChildren((IComponent) model);
            for (Control child : children) {
                IBridge<M, V> bridge = viewToBridge.remove(child);
                if (bridge != null) {
                    removeBridge(bridge);
                }
            }
        }

        // Remove mapping to bridge:
        modelToBridge.remove(bridgeToRemove.getModel());
        viewToBridge.remove(bridgeToRemove.getView());
    }

    @Override
    public void reset()
    {
        // Both maps are cleared together so model and view lookups never disagree after a reset.
        modelToBridge.clear();
        viewToBridge.clear();
    }
    /*===============================================================*/
    /*-[ Test Support ]--------------------------------------------*/

    /**
     * Returns all bridges encompassed by this registry.
     */
    Collection<IBridge<M, V>> bridges()
    {
        // Read-only view of the live map values; it changes as bridges are added or removed.
        return Collections.unmodifiableCollection(modelToBridge.values());
    }
    /*===============================================================*/
    /*-[ Cleaner Traversing ]--------------------------------------*/

    public void cleanAll() {
        modelToBridge.clear();
        viewToBridge.clear();
    }
}
