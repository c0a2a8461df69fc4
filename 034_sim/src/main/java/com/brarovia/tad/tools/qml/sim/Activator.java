/*
 * Manages the plug-in's lifecycle and shared services. start publishes the instance through
 * getDefault and subscribes one workspace listener that forwards each post-change delta to the
 * registered ResourceMonitors; stop clears the instance, disposes the registered Disposables and
 * drops pending timers. Named timers record nanoTime starts only when the timer logger is at INFO,
 * and stopTimer or stopTimers log the elapsed time scaled to ns, µs or ms. register,
 * getImageDescriptor and log dereference the shared instance, so they need start to have run and
 * stop not yet to have run.
 */
package com.brarovia.tad.tools.qml.sim;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

    /**
     * Paths are relative to the bundle root, as resolved by getImageDescriptor and
     * imageDescriptor.
     */
    public static final String IMAGE_PREVIEW_OK = "icons/preview_green.png";
    public static final String IMAGE_PREVIEW_NO_OK = "icons/outofsynch.png";

    public static final String ICON_ZOOM_IN = "icons/zoomin1.png";
    public static final String ICON_ZOOM_OUT = "icons/zoomout1.png";
    public static final String ICON_FIT_TO_SCREEN = "icons/fittoscreen1.png";
    public static final String ICON_PANNING_OPENHAND = "icons/panning1.png";
    public static final String ICON_PANNING_CLOSEDHAND = "icons/panning2.png";
    public static final String ICON_SELECTION = "icons/selection1.png";

    /**
     * Cursors used in the simulator.
     */
    public static final String CURSOR_ZOOM_IN = "icons/mzoomin.png";
    public static final String CURSOR_ZOOM_OUT = "icons/mzoomout.png";
    public static final String CURSOR_PAN_OPEN = "icons/mpan.png";
    public static final String CURSOR_PAN_CLOSED = "icons/mpanc.png";
    public static final String CURSOR_SELECTION_DEFAULT = "icons/mousecursor_default1.png";
    public static final String CURSOR_SELECTION_PLUS = "icons/mousecursor_plus1.png";
    public static final String CURSOR_SELECTION_MINUS = "icons/mousecursor_minus1.png";

    // The plug-in ID
    public static final String PLUGIN_ID = "com.brarovia.tad.tools.qml.simulator";

    // Basic logger name
    public static final String BASIC_LOGGER_NAME = "simulator";

    // Program general logger
    public static final Logger logger = Logger.getLogger(BASIC_LOGGER_NAME);

    // Measurement - execution time
    public static final Logger timerLog = Logger.getLogger("simulator.timers");

    // The shared instance
    private static Activator plugin;
    /**
     * Synchronized list of objects disposed in stop; filled through register.
     */
    private List<Disposable> disposablesList;
    /**
     * Synchronized wrapper so add and remove need no outside locking; iteration must hold the
     * list's own lock, as the listener in start does.
     */
    private final List<ResourceMonitor> resourceMonitors = Collections
            .synchronizedList(new LinkedList<ResourceMonitor>());
    /**
     * Start times in nanoseconds by timer id; a plain HashMap, so every access synchronizes on the
     * map itself.
     */
    private final Map<String, Long> timers = new HashMap<String, Long>();

    /**
     * The constructor
     */
    public Activator() {
        disposablesList = Collections.synchronizedList(new LinkedList<Disposable>());
    }

    @Override
    public void start(final BundleContext context) throws Exception {
        super.start(context);
        // Published only after super.start, so getDefault returns the instance once the base
        // plug-in has started.
        plugin = this;
        final IWorkspace workspace = ResourcesPlugin.getWorkspace();
        workspace.addResourceChangeListener(new IResourceChangeListener() {
            @Override
            public void resourceChanged(final IResourceChangeEvent event) {
                // Only POST_CHANGE events are forwarded, and every monitor receives the same delta
                // object.
                if ((event.getType() & IResourceChangeEvent.POST_CHANGE) != 0) {
                    final IResourceDelta delta = event.getDelta();
                    // A copy is taken under the list lock, so monitors can be added or removed
                    // while an event is delivered.
                    final List<ResourceMonitor> monitors;
                    synchronized (resourceMonitors) {
                        monitors = new LinkedList<ResourceMonitor>(resourceMonitors);
                    }
                    for (final ResourceMonitor monitor : monitors) {
                        // Null entries are skipped because addResourceMonitor does not reject
                        // null.
                        if (monitor != null) {
                            monitor.resourceChanged(delta);
                        }
                    }
                }
            }
        });
    }

    public void addResourceMonitor(final ResourceMonitor monitor) {
        resourceMonitors.add(monitor);
    }

    public void removeResourceMonitor(final ResourceMonitor monitor) {
        resourceMonitors.remove(monitor);
    }

    @Override
    public void stop(final BundleContext context) throws Exception {
        // Cleared first, so getDefault returns null while disposal runs.
        plugin = null;
        final Iterator<Disposable> iterator = disposablesList.iterator();
        while (iterator.hasNext()) {
            final Disposable next = iterator.next();
            try {
                // Entries already disposed elsewhere are skipped rather than disposed twice.
                if (!next.isDisposed()) {
                    next.dispose();
                }
            } catch (final Exception e) {
                // A failing dispose is printed and the loop continues with the next entry.
                e.printStackTrace();
            } finally {
                // Removed in finally, so each entry leaves the list whether or not its dispose
                // threw.
                iterator.remove();
            }
        }

        synchronized (timers) {
            // Starts that were never stopped are discarded without logging.
            timers.clear();
        }
        super.stop(context);
    }

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static Activator getDefault() {
        return plugin;
    }

    /**
     * Returns an image descriptor for the specified image file name
     *
     * @param imageFileName
     *            image file name path relative to the bundle
     * @return the image descriptor
     */
    public static ImageDescriptor getImageDescriptor(final String imageFileName) {
        // Resolves the path through the bundle; unlike imageDescriptor this needs the shared
        // instance.
        return ImageDescriptor.createFromURL(getDefault().getBundle().getResource(imageFileName));
    }

    public static ImageDescriptor imageDescriptor(final String imageFilePath) {
        // Looks the image up by plug-in id and does not touch the shared instance.
        return imageDescriptorFromPlugin(PLUGIN_ID, imageFilePath);
    }

    public static void register(final Disposable disposable) {
        getDefault().disposeAtStop(disposable);
    }

    private void disposeAtStop(final Disposable disposable) {
        // Duplicates are kept; stop skips entries that already report isDisposed.
        disposablesList.add(disposable);
    }

    public void startTimer(final String timerId) {
        // When INFO is off nothing is recorded, and stopTimer then skips its lookup too, so it
        // does not throw for the unrecorded id.
        if (timerLog.isLoggable(Level.INFO)) {
            synchronized (timers) {
                // Starting an id again overwrites its earlier start time.
                timers.put(timerId, System.nanoTime());
            }
        }
    }

    public void stopTimers() {
        if (timerLog.isLoggable(Level.INFO)) {
            final long stop = System.nanoTime();
            final Set<Map.Entry<String, Long>> entries;
            synchronized (timers) {
                if (timers.isEmpty()) {
                    return;
                }
                // Entries are copied and the map cleared inside the lock, so formatting and
                // logging happen outside it.
                entries = new HashSet<Map.Entry<String, Long>>(timers.entrySet());
                timers.clear();
            }
            final StringBuilder sb = new StringBuilder("Timers:\n");
            for (final Map.Entry<String, Long> entry : entries) {
                sb.append("\t");
                printTimer(sb, entry.getKey(), entry.getValue(), stop);
                sb.append("\n");
            }
            timerLog.info(sb.toString());
        }
    }

    public void stopTimer(final String timerId) {
        if (timerLog.isLoggable(Level.INFO)) {
            final long stop = System.nanoTime();
            final long start;
            synchronized (timers) {
                final Long remove = timers.remove(timerId);
                if (remove == null) {
                    // Thrown for an id never started, or one already removed by stopTimer or
                    // stopTimers.
                    throw new IllegalArgumentException("There is no timer with id '" + timerId + "'");
                }
                start = remove;
            }
            final StringBuilder sb = new StringBuilder();
            printTimer(sb, timerId, start, stop);
            timerLog.info(sb.toString());
        }
    }

    private void printTimer(final StringBuilder sb, final String timerId, final long start, final long stop) {
        // Scales in steps of 1000: 2,500,000 ns becomes 2500 µs, then 2.5 ms.
        float length = stop - start;
        String measure = "ns";
        if (length > 1000.0f) {
            length /= 1000.0f;
            measure = "\u00B5s";
        }
        if (length > 1000.0f) {
            length /= 1000.0f;
            measure = "ms";
        }
        // %2f sets a minimum width of 2 with the default six decimals, so 2.5 ms prints as
        // 2.500000ms.
        sb.append(String.format("Timer %s: %2f%s", timerId, length, measure));
    }

    /**
     * Log status with message only
     *
     * @param status
     *            the severity of status
     * @param message
     *            the message for current status
     */
    public static void log(final int status, final String message) {
        log(status, message, null);
    }

    /**
     * Log status with message and exception
     *
     * @param status
     *            the severity of status
     * @param message
     *            the message for current status
     * @param throwable
     *            the exception need to log
     */
    public static void log(final int status, final String message, final Throwable throwable) {
        // Needs the shared instance; status is a severity constant such as IStatus.ERROR.
        getDefault().getLog().log(new Status(status, PLUGIN_ID, message, throwable));
    }

}
