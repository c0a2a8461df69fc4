package com.brarovia.tad.tools.qml.sim.internal;

import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.sim.ToolSupportTask;
import com.brarovia.tad.tools.qml.sim.geom.Point;
import com.brarovia.tad.tools.qml.sim.internal.bridge.IViewManager;

import java.beans.PropertyChangeListener;
import java.util.List;

import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;

/**
 * Public interface of {@link ToolClient}-implementations. A tool client provides access to the design-canvas
 * and model. A Tool-Client is mainly responsible for mediation between UI related operations and model related ones.
 * It is also responsible for translating from layout semantics (no mirror Y-Axis) to graphics domain semantics.
 * It is further responsible for ensuring that the tool in current use gets informed about relevant events from both,
 * layout and model.
 * The ToolClient is the central object responsible for cleanup and initialization of a simulator session.
 */
public interface ToolClient {

    /**
     * Reads from the connected model.
     * This operation is always read-only and is thus fully supported regardless of the state of
     * {@link #isInteractive()}.
     * @param reader
     *            A reader which reads only from the model. For writing operations use {@link #writeToModel(String, ModelWriter)}
     *            instead.
     * @return A result value which may be used for example to return something read from the model to the caller.
     * @see ModelReader
     * @see #isInteractive()
     */
    <V> V readModel(ModelReader<V> reader);

    /**
     * Grabs the focus for the tool client.
     */
    void grabFocus();

    /**
     * Returns the UI-canvas accessor for the tool client.
     */
    CanvasAccessor getCanvasAccessor();

    /**
     * Returns the current size of the visible/projected canvas in terms of pixels.
     * @return The current size of the canvas.
     */
    com.brarovia.tad.tools.qml.sim.geom.Point getSize();

    /**
     * Enables the given tool if allowed.
     * The routine will not activate the tool if the current tool disallows deactivation by throwing
     * a {@link VetoToolException}.
     * @param createTool
     *            The tool which shall be activated.
     */
    void enableTool(InteractiveTool createTool);

    /**
     * Returns the currently used tool.
     * @return The currently used tool.
     */
    InteractiveTool getActiveTool();

    /**
     * Returns the virtual canvas display object.
     * This is a utility method for resource acquisition
     * @return The canvas display-object.
     */
    Display getDisplay();

    /**
     * Sets a new cursor for the projection canvas.
     * Notice that the call to this method will be ignored during model update to not interfere
     * with assistance-cursor changes given by the model itself. Therefore the method must only
     * be called from the UI thread.
     * @param cursor
     *            The cursor to use.
     */
    void setCursor(Cursor cursor);

    /**
     * Returns the currently used cursor.
     * @return The cursor which is currently used.
     */
    Cursor getCursor();

    /**
     * Returns the current origin of the associated scrollable-composite.
     * This is needed to supplement mouse-move events which have local coordinates.
     * @return The offset in pixels from the top-left of the canvas to the top-left of the visible region.
     * @see org.eclipse.swt.widgets.Composite#getOrigin()
     */
    Point getScrollableOrigin();

    /**
     * Sets the origin to the given coordinates.
     * This method must be called from the SWT UI thread, normally it is called in
     * {@link InteractiveTool#activateTool(ToolContext)} to initialize the origin in case a new view has been loaded.
     * @param x
     *            The x-coordinate of the point forming the origin.
     * @param y
     *            The y-coordinate of the point forming the origin.
     */
    void setScrollableOrigin(int x, int y);

    /**
     * Observers are told after a tool change and may veto deactivation through ToolClientObserver.
     */
    void addObserver(ToolClientObserver observer);

    void removeObserver(ToolClientObserver observer);

    /**
     * Ids from here tag hit-test requests so that replies can be matched to the handler that asked
     * for them.
     */
    int getNextMessageId();

    /**
     * Executes a task in the tool-service.
     * For synchronization of UI code the method only schedules the task execution,
     * it does not wait for UI changes.
     * @param task
     *            The task to execute.
     */
    void execute(ToolSupportTask task);

    /**
     * Method to store information for this realtime-session in the App-adapter.
     * Stored data is automatically removed after the client has been disposed.
     * @param data
     *            The data which shall be given to the realtime engine.
     */
    <V> void storeData(V data);

    /**
     * Method to get information for this realtime session stored in the App-adapter.
     * @return The data stored and verified to be instance of <tt>V</tt>.
     */
    <V> V getData();

    /**
     * Method to remove information for this realtime session stored in the App-adapter.
     */
    <V> V removeData();

    /**
     * Returns an object which manages main model to view transitions and vice-versa.
     * Implementations may configure the manager according to the configuration file supplied
     * by the category specific model-component.
     * For not-supported models this method returns <tt>null</tt> instead of an {@link IViewManager}.
     * @return A view manager for the platform.
     */
    <V, M> IViewManager<V, M> getViewManager();

    /**
     * Writes to the connected model.
     * @param action
     *            Name of the action to use in UNDO/Redo menu.
     * @param writer
     *            The component which should perform the changes to the model.
     * @see ModelWriter
     */
    void writeToModel(String action, ModelWriter writer);

    /**
     * Returns the list of outstanding {@link ToolSupportTask}s.
     * The list is cleared once it has been retrieved and therefore post render tasks can be retrieved only once.
     * @return The list of UI-modification tasks to be run in realtime thread.
     */
    List<ToolSupportTask> getPostRenderTasks();

    /**
     * Returns a service provided by the scene.
     * The returned service MUST NOT be cached. In contrast to other services it can be destroyed because new
     * services must be initialized each time a new model has been loaded. In case the service has not been declared
     * once the model has been loaded the service will be lazily constructed.
     * @param serviceClass
     *            The class to a service interface. The instance returned must be an instance of the same interface.
     * @return A service instance.
     */
    <T> T getService(Class<T> serviceClass);

    /**
     * Returns <code>true</code> if the service is ready for incoming modification actions from tools or user.
     * It can be <code>false</code> for example if it is blocked.
     *
     * @return <code>true</code> if the service is ready for realtime work
     */
    boolean isInteractive();

    /**
     * Adds a property change listener to this tool client instance.
     *
     * @param listener
     *            The listener which shall be added.
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Removes a property change listener from this tool client instance.
     *
     * @param listener
     *            The listener to remove.
     */
    void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * Adds a property change listener for the property with the given name.
     *
     * @param propertyName
     *            The name of the property to which the listener shall be added.
     * @param listener
     *            The listener which shall be added.
     */
    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    /**
     * Removes a property change listener for the given property name.
     *
     * @param propertyName
     *            The name of the property.
     * @param listener
     *            The listener which shall be removed.
     */
    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

    /**
     * Reader interface for read-only tool operations.
     */
    public interface ModelReader<V> {
        /**
         * Reads from the provided model.
         * @param model
         *            The model to read from.
         * @return The value read from the model.
         */
        V read(IModel model);
    }

}
