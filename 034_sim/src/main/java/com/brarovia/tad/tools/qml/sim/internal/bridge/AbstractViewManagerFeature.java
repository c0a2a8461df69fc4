package com.brarovia.tad.tools.qml.sim.internal.bridge;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

/**
 * Base class for the IViewManagerFeatures, providing support for the
 * most essential part of the contract.
 */
abstract class AbstractViewManagerFeature<V>
    implements IExecutableExtension, IViewManagerFeature<V>
{
    /**
     * View manager this feature belongs to. Can be <code>null</code>. If is NULL, this feature
     * is self-contained and directly exposed as a feature of the manager.
     */
    private IViewManager<?, V> container;

    /**
     * Constructs instance.
     */
    protected AbstractViewManagerFeature()
    {
    }

    /**
     * Sets container, this feature belongs to.
     */
    final void setContainer(IViewManager<?, V> container)
    {
        // Null makes this feature self-contained, so getAs and isSupportedFeature answer from this
        // class instead of delegating.
        this.container = container;
    }

    /**
     * Returns container, this feature belongs to.
     */
    @SuppressWarnings("unchecked") // Cast would be safe in such case.
    protected final <M> IViewManager<M, V> getContainer()
    {
        // Only the view type V is kept in the field; the model type M is whatever the caller asks
        // for and is not checked.
        return (IViewManager<M, V>) container;
    }

    /* (non-Javadoc)
     * @see IViewManagerFeature#getAs(java.lang.Class)
     */
    @Override
    public final <F extends IViewManagerFeature<V>> F getAs(Class<F> feature)
    {
        if (container != null) {
            // With a container, lookups go to the whole manager, so a feature can reach its
            // sibling features.
            return container.getAs(feature); // Delegate to container.
        } else { // Self-contained feature.
            // Unchecked cast is safe in such case:
            return isSupportedFeature(feature) ? (F) this : null;
        }
    }

    /* (non-Javadoc)
     * @see IViewManagerFeature#isSupportedFeature(java.lang.Class)
     */
    @Override
    public final boolean isSupportedFeature(Class<?> feature)
    {
        if (container != null) {
            return container.isSupportedFeature(feature); // Delegate to container.
        } else { // Self-contained feature.
            // Null never matches; otherwise a class matches when this feature's runtime class is
            // that type or a subtype of it.
            return (feature != null) && feature.isAssignableFrom(getClass());
        }
    }

    /**
     * No state to drop by default; subclasses that keep mappings override this.
     */
    @Override
    public void reset()
    {
    }

    @Override
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data)
        throws CoreException
    {
    }
}
