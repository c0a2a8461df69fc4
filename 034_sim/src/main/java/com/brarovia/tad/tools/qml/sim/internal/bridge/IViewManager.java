package com.brarovia.tad.tools.qml.sim.internal.bridge;

import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;
import com.brarovia.tad.tools.qml.sim.Disposable;

/**
 * View manager takes model parts and is responsible for giving the appropriate view for them.
 *
 * @param <M> model part.
 * @param <V> view part.
 *
 */
public interface IViewManager<M, V> 
    extends Disposable, IViewManagerFeature<V>, IModelToViewTranslator<M, V> 
{
    /**
     * Builds a view for the model part; the change event is the one that caused the creation.
     */
    V createView(M model, IModelChangeEvent event);
    V getView(M model);
    void remove(M model);
    ModelNotifier getModelNotifier();
    void setModelNotifier(ModelNotifier notifier);
}
