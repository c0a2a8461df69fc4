package com.alrarix.tools.bbt.xml.internal.core.model;

import com.google.common.base.Supplier;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorResource;
import com.alrarix.tools.bbt.appdescriptor.util.IncrementalTextUpdater;
import com.alrarix.tools.bbt.xml.core.model.AppDescriptorModelEvent;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelListener;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelReference;
import com.alrarix.tools.utils.MutableSupplier;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.xml.sax.InputSource;

/**
 * Wraps one app descriptor resource for all holders of a location, tracking the retain count, a
 * dirty flag and listeners. An EMF adapter on the resource turns load and modified notifications
 * into model events (0 loaded, 1 unloaded, 2 reloaded, 3 dirty changed). During a reload the
 * adapter stays quiet and reload fires a single event itself. Load, reload, unload and save run
 * through an optional executor, and exceptions from that work are carried back to the caller. When
 * the count drops to zero, the reference detaches its adapter, lets the manager remove and unload
 * it, and drops the resource; after that, most operations do nothing.
 */
public class AppDescriptorModelReference implements
        IAppDescriptorModelReference {

    private final AppDescriptorModelManager mgr;
    /**
     * Holds the current map key; the manager updates it when the file is moved.
     */
    private final MutableSupplier<Object> location =
        new MutableSupplier<Object>();
    /**
     * Guarded by the manager's models lock, not by this object.
     */
    private int refcount = 0;
    private final CopyOnWriteArrayList<IAppDescriptorModelListener> listeners =
        new CopyOnWriteArrayList<>();
    private AppDescriptorResource resource;
    /**
     * Set during reload so the adapter neither fires load events nor changes the dirty flag for
     * the intermediate unload and load.
     */
    private boolean reloading;
    private volatile boolean dirty;
    private Supplier<? extends Runnable> saveHandler;
    private Executor executor;

    private final Adapter resourceAdapter = new AdapterImpl() {

        @Override
        public void notifyChanged(Notification msg) {
            // Touch notifications carry no change, and only notifications from the resource itself
            // are handled.
            if (!msg.isTouch() && msg.getNotifier() == resource) {
                switch (msg.getFeatureID(Resource.class)) {
                case Resource.RESOURCE__IS_LOADED:
                    if (!reloading) {
                        // 0: loaded, 1: unloaded
                        fireEvent(msg.getNewBooleanValue() ? 0
                                : 1);
                    }
                    break;
                case Resource.RESOURCE__IS_MODIFIED:
                    if (!reloading) {
                        setDirty(msg.getNewBooleanValue());
                    }
                }
            }
        }
    };

    AppDescriptorModelReference(AppDescriptorModelManager mgr,
            AppDescriptorResource resource) {
        super();
        this.mgr = mgr;
        this.resource = resource;
        // Modification tracking makes the resource report RESOURCE__IS_MODIFIED changes, which
        // drive the dirty flag through the adapter.
        resource.setTrackingModification(true);
        resource.eAdapters().add(resourceAdapter);
    }

    @Override
    public final synchronized void setExecutor(Executor executor) {
        this.executor = executor;
    }

    final synchronized Executor getExecutor() {
        return executor;
    }

    @Override
    public AppDescriptorResource get() {
        return resource;
    }

    @Override
    public synchronized boolean isLoaded() {
        if (resource != null && resource.isLoaded()) {
            return true;
        }
        return false;
    }

    @Override
    public void markDirty() {
        // Sets the field first and fires event 3, so the following setModified notification finds
        // the same value and fires nothing more.
        if (resource != null) {
            setDirty(true);
            resource.setModified(true);
        }
    }

    private void setDirty(boolean dirty) {
        // Fires only on a real change, so repeated calls with the same value produce one event.
        if (dirty != this.dirty) {
            this.dirty = dirty;
            // 3: dirty state changed
            fireEvent(3);
        }
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public synchronized boolean exists() {
        if (resource != null
                && resource.getResourceSet().getURIConverter()
                        .exists(resource.getURI(), null)) {
            return true;
        }
        return false;
    }

    @Override
    public ResourceSet getResourceSet() {
        return resource == null ? null : resource.getResourceSet();
    }

    /**
     * The manager calls this holding its map lock, which guards the count.
     */
    void retain() {
        ++refcount;
    }

    @Override
    public void release() {
        // Under the manager's map lock, which getModel holds while it finds and retains a
        // reference, so a reference being handed out is never disposed.
        synchronized (mgr.models) {
            --refcount;
            // Disposes once the count reaches zero or below.
            if (refcount <= 0) {
                dispose();
            }
        }
    }

    private void dispose() {
        ResourceSet rset = getResourceSet();

        // A null resource set means the reference was already disposed, so a second dispose does
        // nothing.
        if (rset != null) {
            resource.eAdapters().remove(resourceAdapter);
            // The manager unloads the resource set that it asks this reference for.
            mgr.dispose(this);
            // After this, get returns null, and load, reload, unload and save do nothing.
            resource = null;
        }
    }

    Supplier<?> getLocation() {
        return location;
    }

    void setLocation(Object location) {
        ((MutableSupplier<Object>) this.location).set(location);
    }

    @Override
    public void load(Map<?, ?> options) throws IOException {
        reload(null, options);
    }

    @Override
    public synchronized void load(final InputSource inputSource,
            final Map<?, ?> options) throws IOException {
        new SafeRunnable<IOException>() {

            @Override
            protected void safeRun() throws IOException {
                AppDescriptorResource res = get();
                if (res != null) {
                    // Unlike reload, this leaves an already loaded resource as it is.
                    if (!res.isLoaded()) {
                        doLoad(res, inputSource, options);
                    }
                }
            }

        }.execute();
    }

    @Override
    public void reload(Map<?, ?> options) throws IOException {
        reload(null, options);
    }

    @Override
    public void reload(final InputSource inputSource, final Map<?, ?> options)
            throws IOException {
        new SafeRunnable<IOException>() {

            @Override
            protected void safeRun() throws IOException {
                AppDescriptorResource res = get();
                if (res != null) {
                    // Worked outcomes: a loaded resource that reloads fine fires 2. If the load
                    // fails after the unload, 1 is fired and the IOException is rethrown. An
                    // unloaded resource fires 0 on success and nothing on failure.
                    int eventType = -1;
                    IOException toThrow = null;
                    synchronized (this) {
                        try {
                            reloading = true;
                            boolean wasLoaded = res.isLoaded();
                            boolean wasDirty = res.isModified();

                            if (wasLoaded) {
                                // Flushes pending incremental text changes before the unload
                                // discards the content.
                                IncrementalTextUpdater updater =
                                    res.getIncrementalTextUpdater();
                                if (updater != null) {
                                    updater.updateText();
                                }
                                res.unload();
                                // unloaded
                                eventType = 1;
                            }
                            doLoad(res, inputSource, options);
                            // 2: reloaded, 0: loaded
                            eventType =
                                (wasLoaded ? 2
                                        : 0);
                            if (wasLoaded)
                            {
                                // Restores the modified state lost by the unload and load. Because
                                // reloading is still true here, the adapter leaves the dirty field
                                // as it was.
                                res.setModified(wasDirty);
                            }
                        } catch (IOException e) {
                            toThrow = e;
                        } finally {
                            reloading = false;
                        }
                        if (eventType >= 0) {
                            // Fired after reloading is cleared, so listeners see the final state.
                            fireEvent(eventType);
                        }
                    }
                    if (toThrow != null) {
                        throw toThrow;
                    }
                }
            }

        }.execute();

    }

    @Override
    public synchronized void unload() {
        execute(new Runnable() {

            @Override
            public void run() {
                AppDescriptorResource res = get();
                if (res != null && res.isLoaded()) {
                    res.unload();
                }
            }
        });
    }

    /**
     * Without an executor the work runs in the calling thread.
     */
    protected final void execute(Runnable runnable) {
        Executor executor = getExecutor();
        if (executor != null) {
            executor.execute(runnable);
        } else {
            runnable.run();
        }
    }

    private void doLoad(AppDescriptorResource res, InputSource inputSource,
            Map<?, ?> options) throws IOException {
        if (options == null) {
            // Resource load methods receive an empty map rather than null.
            options = Collections.EMPTY_MAP;
        }
        if (inputSource != null) {
            res.load(inputSource, options);
        } else {
            res.load(options);
        }
    }

    @Override
    public final synchronized void setSaveHandler(
            Supplier<? extends Runnable> saveHandler) {
        this.saveHandler = saveHandler;
    }

    @Override
    public void save() throws IOException {
        // A save handler, when set, replaces the default save of the loaded resource.
        Runnable save = saveHandler == null ? null : saveHandler.get();
        if (save != null) {
            execute(save);
        } else {
            new SafeRunnable<IOException>() {

                @Override
                protected void safeRun() throws IOException {
                    AppDescriptorResource res = get();
                    if (res != null && res.isLoaded()) {
                        res.save(null);
                    }
                }
            }.execute();
        }
    }

    @Override
    public void addAppDescriptorModelListener(
            IAppDescriptorModelListener listener) {
        // addIfAbsent keeps a listener from being notified twice, and the copy-on-write list lets
        // listeners be added or removed during a notification.
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeAppDescriptorModelListener(
            IAppDescriptorModelListener listener) {
        listeners.remove(listener);
    }

    private void fireEvent(int type) {
        if (!listeners.isEmpty()) {
            AppDescriptorModelEvent event =
                new AppDescriptorModelEvent(AppDescriptorModelReference.this,
                    type);
            for (IAppDescriptorModelListener next : listeners) {
                next.appDescriptorModelChanged(event);
            }
        }
    }

    /**
     * Runs safeRun through the reference's executor and keeps whatever it throws, unchecked
     * exceptions included, so execute can rethrow it as T.
     */
    private abstract class SafeRunnable<T extends Exception> implements
            Runnable {

        private T exception;

        @Override
        public void run() {
            try {
                safeRun();
            } catch (Exception e) {
                @SuppressWarnings("unchecked")
                T e2 = (T) e;
                exception = e2;
            }
        }

        protected abstract void safeRun() throws T;

        void execute() throws T {
            AppDescriptorModelReference.this.execute(this);
            // With no executor the work has already finished at this point, so any exception it
            // threw is rethrown here.
            if (exception != null) {
                throw exception;
            }
        }
    }
}
