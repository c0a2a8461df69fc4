package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.internal.model.DirectModelNotifier;
import com.brarovia.tad.tools.qml.core.internal.model.WidgetModelNotifier;
import com.brarovia.tad.tools.qml.core.internal.model.WorkspaceOperationModelNotifier;

import java.util.Collection;

import org.eclipse.swt.widgets.Widget;

/**
 * Provides event notifications from an arbitrary thread.
 *
 */
public abstract class ModelNotifier
{
    /**
     * Create a direct notifier
     *
     * @return the notifier
     */
    public static ModelNotifier createDirect()
    {
        // Returns a shared instance, so every caller gets the same notifier.
        return DirectModelNotifier.DEFAULT;
    }

    /**
     * Constructs an {@link ModelNotifier} implementation for a particular \
     * {@link Widget}.
     * </p>
     * <p>
     * If the model/observer relationship crosses thread boundaries then the
     * observer must register an instance of this type.
     * </p>
     *
     * @param widget the widget
     * @return the notifier
     */
    public static ModelNotifier createFor(Widget widget)
    {
        // A new notifier is created on each call and is tied to the given widget.
        return new WidgetModelNotifier(widget);
    }

    /**
     * Constructs a {@link ModelNotifier} implementation, which queues all events
     * and notifies listeners upon completion of a workspace operation.
     *
     * @return the notifier
     */
    public static ModelNotifier createWorkspaceOperation()
    {
        // Returns a shared instance, so events queued by one caller are held together with those
        // of all other callers until the workspace operation completes.
        return WorkspaceOperationModelNotifier.DEFAULT;
    }

    /**
     * Fire an event to the listeners
     *
     * @param event the event
     * @param listeners the listeners
     */
    public abstract void fireEvent(
            IModelChangeEvent event,
            Collection<IModelListener> listeners);
}
