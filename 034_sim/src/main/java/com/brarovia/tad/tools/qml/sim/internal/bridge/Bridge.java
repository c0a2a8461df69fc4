package com.brarovia.tad.tools.qml.sim.internal.bridge;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;
import com.brarovia.tad.tools.qml.sim.control.NativeObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Logger;

/**
 * Holds and handles a bridge between a native object and a QML atom.
 * Model and native/view part can be changed. If the backing model is canceled a new instance must
 * be created.
 */
public final class Bridge
    implements IBridge<IAtom, NativeObject>, IModelListener
{
    /**
     * Logger.
     */
    private static final Logger logger = Logger.getLogger("simulator.bridge");
    /*-[ Member Variables ]----------------------------------------------*/

    private final IAtom model;
    /**
     * View part. Native object or NULL pointer.
     */
    private NativeObject view;
    /**
     * Reference to the view manager that created this object.
     */
    private final IViewManager<IAtom, NativeObject> manager;
    /*===============================================================*/
    /*-[ Constructors ]--------------------------------------------*/

    /**
     * Creates a completely initialized instance.
     *
     * @param model Qt Simulator model part of the bridge. Cannot be null.
     * @param view Qt Simulator view part of the bridge. Cannot be null.
     * @param manager Manager that holds this object.
     */
    public Bridge(IAtom model, NativeObject view, IViewManager<IAtom, NativeObject> manager)
    {
        // Model and view are both required at construction; only the view may later become null,
        // through dispose.
        if (model == null || view == null) {
            throw new IllegalArgumentException("Neither model nor view can be null.");
        }
        this.model = model;
        this.view = view;
        if (manager == null) {
            throw new IllegalArgumentException("View manager cannot be null.");
        }
        this.manager = manager;
    }
    /*===============================================================*/
    /*-[ Public Interface ]----------------------------------------*/

    /**
     * Returns model part.
     */
    @Override
    public IAtom getModel()
    {
        return model;
    }

    /**
     * Returns view part. Can be NULL.
     */
    @Override
    public NativeObject getView()
    {
        return view;
    }

    /**
     * Releases any resources.
     */
    @Override
    public void dispose()
    {
        // Clearing the view first means getView returns null from here on, even if removal from
        // the manager fails.
        this.view = null;
        // The manager null check only guards the call; the constructor already rejects a null
        // manager. Skipping removal after the manager is disposed avoids touching a registry that
        // is being torn down.
        if (manager != null && !manager.isDisposed()) {
            manager.remove(model);
        }
    }

    /**
     * Sets view part of the bridge.
     *
     * @param view Cannot be null.
     */
    @Override
    public void setView(NativeObject view)
    {
        if (view == null) {
            throw new IllegalArgumentException("Parameter view cannot be null.");
        }
        this.view = view;
    }

    @Override
    public void init(final IModelChangeEvent event)
    {
        update(event);
    }
    /*===============================================================*/
    /*-[ Private/Package Private Interface ]-----------------------*/

    /**
     * Throws an exception if the caller has no read access to the model.
     */
    private void checkAccess(final IModelChangeEvent event)
    {
        if (event == null) {
            throw new IllegalArgumentException("Cannot init model to view bridge with null event.");
        }
        // Everything after this reads the model tree, so it must run under the context's read
        // lock.
        event.getContext().assertReadAccess();
    }

    /**
     * Returns the model change notifier.
     */
    public ModelNotifier getModelNotifier()
    {
        return manager.getModelNotifier();
    }
    /*===============================================================*/
    /*-[ Listener Implementation ]---------------------------------*/

    @Override
    public void modelChanged(IModelChangeEvent event)
    {
        // Bridges are driven by NotificationBatch through delete and update, never through the
        // generic listener callback.
        throw new BridgeException("Use update/delete methods to synchronized.");
    }
    /*===============================================================*/
    /*-[ Synchronization ]-----------------------------------------*/

    /**
     * Updates the view part if there are any changes in WidgetItem's properties.
     *
     * @throws AssertionError in case that there are no read access to the model tree.
     */
    public void update(final IModelChangeEvent event)
    {
        checkAccess(event);
        if (model.isConnectedToModel()) {
            logger.finer(String.format("Updating %s => %s.", model, view));
            IQMLModelContext context = event.getContext();
            // The listener is taken off before updating and put back with a fresh flag set, so the
            // flags it watches are replaced, not added to.
            context.removeListener(this);
            // Gather only direct updates:
            Collection<IFlag> monitoredFlags = new HashSet<IFlag>(20, 0.95f);
            // The updater fills monitoredFlags with the flags this view depends on; the listener
            // is then registered for exactly those flags.
            ViewUpdater.get(model).update(model, view, event, manager, monitoredFlags);
            context.setListener(this,
                    monitoredFlags.toArray(new IFlag[monitoredFlags.size()]));
        }
    }

    /**
     * Removes the view part if there is no model part.
     *
     * @throws AssertionError in case that there are no read access to the model tree.
     */
    public void delete(final IModelChangeEvent event)
    {
        checkAccess(event);
        // Deletion only happens once the atom has left the model; a connected atom is left for
        // update to handle.
        if (!model.isConnectedToModel()) {
            logger.finer(String.format("Removing %s => %s.", model, view));
            manager.remove(model);
        }
    }
    /*===============================================================*/
}
