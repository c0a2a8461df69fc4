package com.brarovia.tad.tools.qml.profiler.ui.internal;

import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.ColorUtils;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.CursorUtils;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.FontUtils;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class ProfilerUIPlugin extends AbstractUIPlugin {

    public static final String ID_PLUGIN = "com.brarovia.tad.tools.qml.profiler.ui"; //$NON-NLS-1$
    public static final String ID_EDITOR = "com.brarovia.tad.tools.qml.profiler.ui.internal.editor.ProfilerEditor"; //$NON-NLS-1$


    //
    // IMAGES
    //
    /**
     * Images
     */
    public static final String IMAGE_PROFILER = "icons/profiler.png";
    public static final String IMAGE_TOOLBAR_START = "icons/start.png";
    public static final String IMAGE_TOOLBAR_START_RUNNING = "icons/start_running.png";
    public static final String IMAGE_TOOLBAR_SAVE = "icons/save.png";
    public static final String IMAGE_TOOLBAR_SAVE_TIME_WINDOW = "icons/save_timewindow.png";
    public static final String IMAGE_TOOLBAR_MODE = "icons/mode.png";
    public static final String IMAGE_TOOLBAR_SHOW_IDLE = "icons/idle.png";

    public static final String IMAGE_TOOLBAR_PREVIOUS = "icons/previous.png";
    public static final String IMAGE_TOOLBAR_NEXT = "icons/next.png";

    public static final String IMAGE_TOOLBAR_HISTORY_FORWARD = "icons/history_forward.png";
    public static final String IMAGE_TOOLBAR_HISTORY_BACK = "icons/history_back.png";

    public static final String IMAGE_TOOLBAR_ZOOM_IN = "icons/zoom_in.png";
    public static final String IMAGE_TOOLBAR_ZOOM_OUT = "icons/zoom_out.png";


    //
    // RESOURCES
    //
    /**
     * Schema
     */
    public static final String PROFILER_XSD = "schema/profiler.xsd";

    /**
     * Types
     */
    public static final String FILE_EXTENSION = "trace";

    /**
     * Options
     */
    public static final boolean CSPROFILER_ENABLE = Boolean.parseBoolean(
            System.getProperty("csprofiler.enable", "true"));

    /**
     * Boolean.getBoolean reads a system property and is false when it is unset, while the enable
     * option above defaults to true when unset.
     */
    public static final boolean CSPROFILER_DUMMY_DATA = Boolean.getBoolean("csprofiler.dummy.data");

    private static ProfilerUIPlugin plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set after super.start so getDefault() and the Log calls below see a started plugin.
        plugin = this;

        Log.info("Cascades Profiler plugin started. Profiling enabled: %s",
                 CSPROFILER_ENABLE);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        //Clean up Fonts
        FontUtils.getInstance().dispose();

        //Clean up Cursors
        CursorUtils.getInstance().dispose();
        // The shared font, cursor and color caches are released here, before plugin is cleared, so
        // nothing can fetch a disposed resource through getDefault() during shutdown.
        ColorUtils.getInstance().dispose();

        plugin = null;
        super.stop(context);
    }

    public static ProfilerUIPlugin getDefault() {
        return plugin;
    }

    /**
     * Only the descriptor is cached; no Image is created, so callers that build images from it own
     * and must dispose them.
     */
    public static ImageDescriptor getImageDescriptor(String iconPath) {
        ImageRegistry imageRegistry = getDefault().getImageRegistry();
        ImageDescriptor imageDescriptor = imageRegistry.getDescriptor(iconPath);
        if (imageDescriptor == null) {
            imageDescriptor = imageDescriptorFromPlugin(ID_PLUGIN, iconPath);
            if (imageDescriptor == null) {
                // A missing icon file is treated as a programming error and fails loudly instead
                // of showing a blank image.
                throw new RuntimeException("Image not found: " + iconPath);
            }
            imageRegistry.put(iconPath, imageDescriptor);
        }
        return imageDescriptor;
    }

    /**
     * Same signature as {@link #error(String, Throwable)}. Throws
     * {@link RuntimeException}.
     *
     * @param errorMessage A plain string error message
     * @return A RuntimeException, though this method will never return. It
     * exists simply to allow {@code throw error("foo")} syntax to better convey
     * the function's purpose.
     * @throws RuntimeException
     */
    public static RuntimeException error(String errorMessage) {
        return error(errorMessage, null);
    }

    /**
     * Same signature as {@link #error(String, Throwable)}. Throws
     * {@link RuntimeException}.
     *
     * @param cause The underlying exception that caused this error
     * @return A RuntimeException, though this method will never return. It
     * exists simply to allow {@code throw error(new Exception())} syntax to
     * better convey the function's purpose.
     * @throws RuntimeException
     */
    public static RuntimeException error(Throwable cause) {
        return error(null, cause);
    }

    /**
     * Log an error message to the Eclipse log file. Throws
     * {@link RuntimeException}.
     *
     * @param errorMessage
     * @param cause
     * @return A RuntimeException, though this method will never return. It
     * exists only to allow the {@code throw error("foo")} syntax to better
     * convey the function's purpose.
     * @throws RuntimeException
     */
    public static RuntimeException error(String errorMessage, Throwable cause) {
        // With both arguments null the status and exception carry a null message.
        if (errorMessage == null && cause != null) {
            errorMessage = cause.getMessage();
        }
        ProfilerUIPlugin.getDefault().getLog()
                .log(new Status(IStatus.ERROR, ID_PLUGIN, errorMessage, cause));
        // Always throws, so the declared return value is never produced; callers write "throw
        // error(...)" only so the compiler sees the path ends.
        throw new RuntimeException(errorMessage, cause);
    }

    /**
     * Images come from the plugin's ImageRegistry, which owns and disposes them; callers must not
     * dispose the returned Image.
     */
    private static Image getImageCore(String iconPath, boolean failOnError) {
        ImageRegistry imageRegistry = getDefault().getImageRegistry();
        Image image = imageRegistry.get(iconPath);
        if (image == null) {
            ImageDescriptor imageDescriptor = imageDescriptorFromPlugin(
                    ID_PLUGIN, iconPath);
            if (imageDescriptor == null) {
                if (failOnError) {
                    throw new RuntimeException("Image not found: " + iconPath);
                } else {
                    return null;
                }
            }
            imageRegistry.put(iconPath, imageDescriptor);
            // The registry creates the Image from the descriptor on this get, so the image is made
            // once per path and shared.
            image = imageRegistry.get(iconPath);
        }
        return image;
    }

    public static Image getImage(String iconPath) {
        return getImageCore(iconPath, true);
    }

}
