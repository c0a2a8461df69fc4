package com.brarovia.tad.tools.qml.sim.internal.bridge;

import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;
import com.brarovia.tad.tools.qml.sim.control.Container;
import com.brarovia.tad.tools.qml.sim.control.Control;
import com.brarovia.tad.tools.qml.sim.control.CustomControl;
import com.brarovia.tad.tools.qml.sim.control.NativeObject;
import com.brarovia.tad.tools.qml.sim.control.RootScene;
import com.brarovia.tad.tools.qml.sim.internal.DesignUtil;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

/**
 * Default view manager.
 * </p>
 * <strong>Architectural concerns:</strong>
 * <ul>
 *     <li>This manager manages and synchronized a single instance! Do not try to reuse the same instance for multiple models</li>
 *     <li>This manager should delegate all model-to-view conversion/syntcharonization related calls to the delegates</li>
 *     <li>Lookuping and managing mappings should be delegated to the bridgeRegistry</li>
 *     <li>All bridges should implement the IBridge interface</li>
 * </ul>
 */
public class ExtensibleViewManager implements 
    IExecutableExtension, IViewManager<IAtom, NativeObject>
{
    /**
     * Logger.
     */
    private static final Logger logger = Logger.getLogger("simulator.sync");
    /*-[ Member Variables ]----------------------------------------------*/
    /**
     * Registry of currently existing bridges that map model objects to view objects.
     */
    private final BridgeRegistry<IAtom, NativeObject> registry;
    /**
     * Manager's model change notifier.
     */
    private ModelNotifier notifier;
    /**
     * Delegates. Cannot be null.
     */
    private final List<IViewManagerFeature> extensions;
    /**
     * Set once this manager has been disposed.
     */
    private boolean disposed;
    /*===============================================================*/
    /*-[ Constructors ]--------------------------------------------*/

    /**
     * Constructs instance with at least one extension (<code>{@link BridgeRegistry}</code>).
     */
    public ExtensibleViewManager()
    {
        // Create extensions:
        this.extensions = new LinkedList<IViewManagerFeature>();

        // Create a bridge registry:
        this.registry = new BridgeRegistry<IAtom, NativeObject>();

        // This object itself is an extension:
        this.extensions.add(this);

        // Configure container content explorer:
        ContainerContentExplorer explorer = new ContainerContentExplorer();
        // The explorer's container is this manager, so its getAs calls reach the manager's full
        // list of extensions.
        explorer.setContainer(getContainer());
        this.extensions.add(explorer);

        // Configure bridge registry:
        this.registry.setContainer(getContainer());
    }

    private <M, T> IViewManager<M, T> getContainer()
    {
        // Unchecked cast of this manager to whatever model and view types the caller asks for.
        return (IViewManager<M, T>) this;
    }
    /*===============================================================*/
    /*-[ IExecutableExtension ]------------------------------------*/

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement, java.lang.String, java.lang.Object)
     */
    public void setInitializationData(IConfigurationElement config, String propertyName,
        Object data)
        throws CoreException
    {

    }
    /*===============================================================*/
    /*_-[ IViewManager Implementation ]----------------------------*/

    /**
     * Sets model change notification manager for this manager.
     *
     * @param notifier Cannot be null. The notifier must not be changed once set.
     *
     * @throws BridgeException In case that there is already a change notifier set.
     */
    public final void setModelNotifier(ModelNotifier notifier)
    {
        // The notifier can be set only once; a second call throws even when the same notifier is
        // passed.
        if (this.notifier == null) {
            this.notifier = notifier;
        } else {
            throw new BridgeException("Notifier is already set.");
        }
    }

    /**
     * Creates a bridge between model and a view.
     *
     * @param model         The model for which the view should be created.
     * @param event         An event used to create a view for the model.
     *
     * @return A view for the model specified as parameter <code>model</code>.
     *
     * @throws BridgeException in case there was something that prevent view creation from model.
     */
    public NativeObject createView(IAtom model, IModelChangeEvent event)
    {
        if (model == null) {
            throw new IllegalArgumentException("Cannot create view for null model.");
        }
        // View creation reads the model, so the caller must already hold read access; a null event
        // fails here.
        event.getContext().assertReadAccess();
        if (!model.isConnectedToModel()) {
            throw new BridgeException(
                    "Cannot create view for atom not connected to model.");
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(String.format("Creating view for: %s", model));
        }
        IBridge<IAtom, NativeObject> bridge = null;
        if (model instanceof IModel) {
            bridge = createSceneRoot((IModel) model);
        } else if (model instanceof IComponent) {
            bridge = createComponent((IComponent) model);
        }
        // The bridge is initialised before being registered, so update reads the model and its
        // flags are in place first.
        if (bridge != null) {
            // Here goes custom initialization code:
            bridge.init(event);
            // Put the bridge into the registry:
            registry.put(bridge);
            return bridge.getView();
        }
        // Atoms that are neither a model nor a component cannot be turned into a view.
        throw new BridgeException(String.format("Cannot convert %s to view.", model));
    }

    /**
     * Creates a class that represents model part of Qt Simulator.
     *
     * @param model Qt Model has mapping for.
     *
     * @return A bridge between the model and a new root scene.
     */
    private IBridge<IAtom, NativeObject> createSceneRoot(IModel model)
    {
        return new Bridge(model, new RootScene(), this);
    }

    /**
     * Returns a wrapped model component connected to a custom control's environment.
     *
     * @param model Model part for which the view part must be created.
     *
     * @return A bridge between MVC parts.
     *
     * @throw IllegalArgument if model does not have correct C++ class name supplied.
     */
    protected IBridge<IAtom, NativeObject> createComponent(IComponent model)
    {
        if (model == null) {
            throw new IllegalArgumentException("Cannot create view for null model");
        }
        IComponentInfo ci = model.getComponentInfo();
        String cppClassName = ci.getCPPClassName();
        // Every native object is built from the C++ class name, so a missing or empty name is
        // rejected before any native call.
        if (cppClassName == null || cppClassName.isEmpty()) {
            throw new IllegalArgumentException(String.format(
                    "Supplied model %s cannot be converted into view. Incorrect C++ class name supplied.",
                    model));
        }
        NativeObject obj;
        try {
            // Container is checked before control, so a component that is both becomes a
            // Container.
            if (DesignUtil.isContainer(model)) {
                obj = new Container(cppClassName);
            } else if (DesignUtil.isControl(model)) {
                if (model.isCustomComponent()) {
                    // Custom components and abstract types share the CustomControl.NULL
                    // placeholder instead of a fresh native object.
                    obj = CustomControl.NULL;
                } else {
                    obj = new Control(cppClassName);
                }
            } else {
                if (ci.isAbstract()) {
                    obj = CustomControl.NULL;
                } else {
                    obj = new NativeObject(cppClassName);
                }
            }
            return new Bridge(model, obj, this);
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, String.format(
                    "Cannot create native object for class: %s derived from %s",
                    cppClassName, model), e);
            // The failure is logged with the class name and then rethrown, so the caller still
            // sees it.
            throw e;
        }
    }

    /**
     * Returns a view for the given model or NULL if none.
     * <p>
     * This method is guaranteed to return a live (non-deleted) instance if non-null.
     * </>
     * @param model Model whose view is searched for.
     */
    public NativeObject getView(IAtom model)
    {
        return registry.modelToView(model);
    }

    public void remove(IAtom model)
    {
        // Removal returns the view, which is deleted below only if it is not already deleted.
        NativeObject remove = registry.remove(model);
        // Removing the scene root clears every child relationship and every mapping, not just this
        // model's.
        if (model instanceof IModel) {
            IContainerContentExplorer<IComponent, Control> explorer
            = getAs(IContainerContentExplorer.class);
            if (explorer instanceof ContainerContentExplorer) {
                ContainerContentExplorer cce = (ContainerContentExplorer) explorer;
                cce.reset();
            }
        	registry.cleanAll();
        }
        if (remove != null) {
            logger.fine(String.format("Removing %s which is mirrored into %s",
                    model, remove));

            if (!remove.isDeleted()) {
                remove.delete();
            }
        }
    }

    /**
     * Returns a model change notifier.
     *
     * @return Associated notifier or null.
     */
    public ModelNotifier getModelNotifier()
    {
        return notifier;
    }

    /**
     * Marks this manager as disposed.
     */
    public void dispose()
    {
        this.disposed = true;
    }

    /**
     * Returns <code>true</code> if this manager is already disposed.
     */
    public boolean isDisposed()
    {
        return disposed;
    }

    /**
     * Associates a view object (<code>view</code>) for a given atom
     * object (<code>model</code>).
     * <p>
     * <strong>Note:</strong>
     * The View returned by this method is guaranteed to be non-deleted,
     * however it can be null from the java point of view, because it is
     * not being mirrored to the anything anymore.
     * </p>
     *
     * @param model Model object ot query for.
     *
     * @return <code>View</code> object associated with a given
     * <code>model</code> or <code>null</code> if no such mapping exists.
     */
    public NativeObject modelToView(IAtom model)
    {
        // Do not create view when not explicitly specified:
        return modelToView(model, false, null);
    }

    /* (non-Javadoc)
     * @see IModelToViewTranslator#modelToView(java.lang.Object, boolean, IModelChangeEvent)
     */
    public NativeObject modelToView(IAtom model,
        boolean createIfNotExists, IModelChangeEvent event)
    {
        return registry.modelToView(model, createIfNotExists, event);
    }

    public IAtom viewToModel(NativeObject view)
    {
        return registry.viewToModel(view);
    }

    public IAtom getModel(long nativePointer)
    {
        // The view made here is only a lookup key, so finding a match relies on NativeObject
        // equality for equal pointers.
        return viewToModel(new NativeObject(nativePointer));
    }

    /**
     * The first extension whose class fits wins; the manager itself is first in the list. An
     * unknown feature throws instead of returning null.
     */
    public <F extends IViewManagerFeature<NativeObject>> F getAs(Class<F> feature)
    {
        for (IViewManagerFeature extension : extensions) {
            if (feature.isAssignableFrom(extension.getClass())) {
                return (F) extension; // Cast should always be safe.
            }
        }
        throw new BridgeException(String.format(
                "Feature %s is not supported.",
                feature.getSimpleName()));
    }

    public boolean isSupportedFeature(Class<?> feature)
    {
        // A null feature returns false here, while getAs with null would throw.
        if (feature == null) {
            return false;
        }
        for (IViewManagerFeature extension : extensions) {
            if (feature.isAssignableFrom(extension.getClass())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The registry is not in the extensions list, so it is reset separately after them. The
     * manager is in the list, so it skips itself there.
     */
    public void reset()
    {
        for (IViewManagerFeature extension : extensions) {
            if (extension != this) {
                extension.reset();
            }
        }
        registry.reset();
    }
    /*===============================================================*/
    /*-[ Test/Debug Support ]--------------------------------------*/

    /**
     * Returns a collection of <strong>currently existing</strong> bridges.
     * <p>
     * <strong>Note:</strong> This method exposes internals. Use only when
     * really needed.
     * </p>
     */
    public Collection<IBridge<IAtom, NativeObject>> bridges()
    {
        return registry.bridges();
    }
    /*===============================================================*/
}
