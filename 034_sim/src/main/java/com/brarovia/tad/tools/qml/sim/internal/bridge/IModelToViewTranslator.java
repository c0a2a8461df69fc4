package com.brarovia.tad.tools.qml.sim.internal.bridge;

import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;

/**
 * Model-to-view translator. Returns a view part for a given model part.
 *
 * @param <M> Model part.
 * @param <V> View part.
 */
public interface IModelToViewTranslator<M, V>
    extends IViewManagerFeature<V>
{
    /**
     * Returns a view for the given model or NULL if none.
     * <p>
     * This method is guaranteed to return a live (non-deleted) instance if non-null.
     * </>
     * @param model Model whose view is searched for.
     *
     * @return A view for the specified model. May return null.
     */
    V modelToView(M model);

    /**
     * Returns a view for the given model or NULL if none.
     * <p>
     * This method is guaranteed to return a live (non-deleted) instance if non-null.
     * </p>
     * @param model Model whose view is searched for.
     * @param createIfNotExists Specifies whether any non existing views must be created during method execution.
     *          If equals to <code>true</code> this component must create the missing view. If <code>false</code>
     *          the method is limited to query-only operation.
     * @param event Model change event used to create the view for the supplied model.
     *
     * @return A view for the specified model. This method may create the view if specified to do so by
     *          the <code>createIfNotExist</code> parameter.
     */
    V modelToView(M model, boolean createIfNotExists, IModelChangeEvent event);

    /**
     * Inverse of the {@link #modelToView(Object)} operation.
     *
     * @param view View whose model is searched for.
     *
     * @return A model for the specified view. May return null.
     */
    M viewToModel(V view);

    /**
     * Returns a model that has a non-NULL pointer <code>nativePtr</code> currently
     * assigned to its view.
     * <p>
     * It is safe to invoke this method:
     * <ul>
     *      <li>When calling this method, no Model read-lock is required.
     *      <li>This method is not guaranteed to return non-null result even when <code>nativePtr</code> contains non-NULL
     *          pointer. This may happen when the view associated with the model is deleted (in C++ sense)
     *          and model is yet to be removed from the mapping.</li>
     * </p>
     *
     * @param nativePtr Native pointer for whose converter should be searched.
     *
     * @return a model converted from the supplied native pointer or null if no such exists.
     */
    M getModel(long nativePtr);
}
