/*
 * Provides the shared base for a visual design editor that draws through a CsCanvas bound to one
 * SWT Display. Tool tasks are wrapped and queued on the canvas, where they receive the canvas's
 * ToolSupport, and message ids for them come from an atomic counter. A render-thread failure sets
 * the volatile invalid flag and posts a warning to the Display thread, after which isValid and
 * isAvailable report false. The canvas and manager are not assigned here, so until they are, the
 * canvas-backed getters fall back to zero points, a null cursor or no-ops, and execute throws.
 */
package com.brarovia.tad.tools.qml.sim;

import com.alrarix.tools.bbt.core.device.IDeviceDescriptor;
import com.alrarix.tools.bbt.core.device.IDeviceDescriptor.Orientation;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.IVisualEditorDisplay;
import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.sim.control.NativeObject;
import com.brarovia.tad.tools.qml.sim.geom.Point;
import com.brarovia.tad.tools.qml.sim.internal.ToolClient;
import com.brarovia.tad.tools.qml.sim.internal.bridge.IViewManager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Contains set of services and base implementation for the host IDE specific interfaces that {@link IVisualEditor} has
 * to implement to be used with Qml Design.
 */
abstract class AbstractVisualEditor implements IVisualEditorDisplay, RenderThreadExceptionCallback, ToolClient {

    /**
     * Static, so it is shared by every editor instance: once one editor has shown the failure
     * dialog, later render failures in any editor are not reported again during this run.
     */
    protected static boolean failureAlreadyReported = false;
    /**
     * Source for getNextMessageId; atomic so ids stay distinct when requested from several
     * threads.
     */
    private final AtomicInteger messageIdGenerator = new AtomicInteger(0);
    protected CsCanvas canvas;
    /**
     * Created lazily by addListener; null until the first listener is added.
     */
    protected List<StatusListener> listeners;
    protected final PropertyChangeSupport propertyChangeSupport;
    protected String errorMessage = null;
    /**
     * Volatile because onException sets it from the render thread while isValid and isAvailable
     * read it on other threads.
     */
    protected volatile boolean invalid = false;
    protected IViewManager<IAtom, NativeObject> manager; // initialized in subclasses
    protected final Display display;
    protected final IQMLModelContext context;
    private Object toolData;

    protected IDeviceDescriptor device;
    protected Orientation orientation;

    protected AbstractVisualEditor(final Composite parent, final IQMLModelContext context) {
        this.context = context;
        propertyChangeSupport = new PropertyChangeSupport(this);
        // Only the Display is kept from the parent; checkEDT compares the calling thread against
        // its thread.
        display = parent.getDisplay();
    }

    /**
     * Will ensure that each editor instance can be accessed on EDT only.
     */
    public void setFocus() {
        // Throws IllegalStateException when called off the Display thread; focus is forwarded only
        // once a canvas exists.
        checkEDT();
        if (canvas != null) {
            canvas.setFocus();
        }
    }

    /**
     * Disposes all resources associated with this editor instance. It is expected that sub-classes will execute
     * overridden version of this method on proper threads, as several resources are not thread-safe.
     */
    public abstract void dispose();

    /*********** Implementation of ToolClient interface *******************/
    @Override
    public int getNextMessageId() {
        // Returns the current value and then increments, so the first id is 0, the next 1, and so
        // on.
        return messageIdGenerator.getAndIncrement();
    }

    @Override
    public void execute(final ToolSupportTask task) {
        // Both checks run eagerly, so misuse fails on the caller's thread rather than later inside
        // the canvas queue.
        if (task == null) {
            throw new NullPointerException("Task cannot be null.");
        }
        if (canvas == null) {
            throw new IllegalStateException("Canvas backend not initialized");
        }
        // The wrapper fetches the ToolSupport only when the canvas runs it, and delegates toString
        // so the queued runnable reports itself as the original task.
        canvas.execute(new Runnable() {

            @Override
            public void run() {
                task.run(canvas.getToolSupport());
            }

            @Override
            public String toString() {
                return task.toString();
            }
        });
    }

    /** @see com.brarovia.tad.tools.qml.sim.internal.ToolClient#storeData(java.lang.Object) */
    @Override
    public <V> void storeData(final V data) {
        // A single slot: storing again replaces the previous value.
        toolData = data;
    }

    /** @see com.brarovia.tad.tools.qml.sim.internal.ToolClient#getData() */
    @SuppressWarnings("unchecked")
    @Override
    public <V> V getData() {
        // Unchecked cast: asking for a type other than the one stored fails with
        // ClassCastException where the result is used, not here.
        return (V)toolData;
    }

    /** @see com.brarovia.tad.tools.qml.sim.internal.ToolClient#removeData() */
    @Override
    public <V> V removeData() {
        // Returns the stored value and clears the slot, so a second call returns null.
        final Object o = toolData;
        toolData = null;
        return (V)o;
    }

    @Override
    public <V, M> IViewManager<V, M> getViewManager() {
        // Unchecked cast to the caller's type parameters; returns null until manager is assigned.
        return (IViewManager<V, M>)manager;
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    /*********** End of ToolClient implementation ******************/
    /*********** Implementation of IObservableBean interface ******/
    @Override
    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public void removePropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /*********** End of IObservableBean implementation ******/

    public boolean isValid() {
        // Reads only the volatile flag, so unlike isAvailable it has no thread check.
        return !invalid;
    }

    public boolean isAvailable() {
        checkEDT();
        // True only while no render failure has occurred and a canvas exists.
        return (!invalid && canvas != null);
    }

    public void addListener(final StatusListener listener) {
        checkEDT();
        if (listeners == null) {
            listeners = new LinkedList<StatusListener>();
        }
        // Duplicates are not filtered; adding the same listener twice keeps two entries.
        listeners.add(listener);
    }

    public void removeListener(final StatusListener listener) {
        checkEDT();
        if (listeners != null) {
            // Removes one occurrence; a listener added twice stays registered once.
            listeners.remove(listener);
        }
    }

    /** @see com.brarovia.tad.tools.qml.sim.RenderThreadExceptionCallback#onException(java.lang.Throwable) */
    @Override
    public void onException(final Throwable t) {
        // Set on the calling thread before anything is posted, so availability checks fail at
        // once, even before the warning appears.
        invalid = true;
        final Display d = getDisplay();
        if (d != null) {
            try {
                // The dialog is posted to the Display thread because StatusManager's SHOW and
                // BLOCK styles need the UI thread; asyncExec throws SWTException if the display is
                // already disposed.
                d.asyncExec(new Runnable() {

                    @Override
                    public void run() {
                        // The check and set run on the Display thread, so runnables posted by
                        // several failures are serialized there and only the first shows the
                        // warning.
                        if (!failureAlreadyReported) {
                            failureAlreadyReported = true;
                            final StatusManager manager = StatusManager.getManager();
                            manager.handle(new Status(IStatus.WARNING, Activator.PLUGIN_ID,
                                    "Design pane is not available. Feature was disabled for this run.", t),
                                    StatusManager.LOG | StatusManager.SHOW | StatusManager.BLOCK);
                        }
                    }
                });
            } catch (final SWTException e) {
                //fail to show message dialog - just log it
                final ILog log = Activator.getDefault().getLog();
                // Falls back to the plugin log when the Display cannot accept the runnable.
                log.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage(), e));
            }
        }
    }

    /**
     * Grabs focus to this editor
     */
    @Override
    public void grabFocus() {
        // Unlike setFocus this does not check the calling thread.
        if (canvas != null) {
            canvas.setFocus();
        }
    }

    @Override
    public Point getSize() {
        if (canvas != null) {
            return Point.from(canvas.getSize());
        }
        // The shared Point.ZERO constant, whereas getScrollableOrigin returns a new point in the
        // same case.
        return Point.ZERO;
    }

    @Override
    public Display getDisplay() {
        return display;
    }

    @Override
    public void setCursor(final Cursor cursor) {
        if (canvas != null) {
            canvas.setCursor(cursor);
        }
    }

    @Override
    public Cursor getCursor() {
        return (canvas != null) ? canvas.getCursor() : null;
    }

    @Override
    public Point getScrollableOrigin() {
        if (canvas != null) {
            return Point.from(canvas.getOrigin());
        }
        return new Point(0, 0);
    }

    @Override
    public void setScrollableOrigin(final int x, final int y) {
        if (canvas != null) {
            canvas.setOrigin(x, y);
        }
    }

    protected void checkEDT() {
        // Passes only on the Display's own thread; a null display always fails.
        if (display != null && display.getThread() == Thread.currentThread()) {
            return;
        }
        throw new IllegalStateException("Can be executed only on SWT EDT / Display thread");
    }

    protected int getHeight(final IDeviceDescriptor device, final Orientation orientation) {
        // Device dimensions are given for the device's own orientation, so for the other
        // orientation width and height swap: a 480x800 device asked in the other orientation gives
        // height 480.
        if (device.getOrientation() == orientation) {
            return device.getHeight();
        } else {
            return device.getWidth();
        }
    }

    protected int getWidth(final IDeviceDescriptor device, final Orientation orientation) {
        // Mirror of getHeight: a 480x800 device asked in the other orientation gives width 800.
        if (device.getOrientation() == orientation) {
            return device.getWidth();
        } else {
            return device.getHeight();
        }
    }

    protected void setDevice(final IDeviceDescriptor dd, final Orientation orientation) {
        this.device = dd;
        // Goes through setOrientation so that any subclass override of it also runs when the
        // device changes.
        setOrientation(orientation);
    }

    protected void setOrientation(final Orientation orientation) {
        this.orientation = orientation;
    }

    /**
     * Model change event for the initial synchronization: isDirty, isUpdateChange and
     * isSemanticChange all return the single valid value fixed in the constructor.
     */
    protected static class InternalModelChangeEvent implements IModelChangeEvent {

        private final IQMLModelContext context;
        private boolean valid;

        public InternalModelChangeEvent(final IQMLModelContext context) {
            this.context = context;
            // Reads the model text under the context's read access; a non-empty text makes the
            // event report every kind of change, an empty text makes it report none.
            valid = context.readAccess(new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    return !context.getText().isEmpty();
                }
            });
        }

        @Override
        public IQMLModelContext getContext() {
            return context;
        }

        public Set<IFlag> getDirtyFlagSet() {
            // Empty even when valid is true; isDirty answers true for any flag instead of
            // consulting this set.
            return Collections.emptySet();
        }

        @Override
        public boolean isDirty(final IFlag flag) {
            return valid;
        }

        @Override
        public boolean isUpdateChange() {
            return valid;
        }

        @Override
        public boolean isSelectionOnly() {
            return false;
        }

        @Override
        public boolean isSemanticChange() {
            return valid;
        }

        @Override
        public String toString() {
            return "Initial model synchronization. Model should be empty.";
        }

    }

    /**
     * No-op hook that subclasses may override to react when the editor is shown or hidden.
     */
    public void editorVisibilityChanged(final boolean visible) {
    }

}
