/*
 * Shows frames rendered off the UI thread by a native Qt-based engine inside a scrollable SWT
 * canvas. The static blocks load the engine's native libraries for the current OS and pick a
 * native-handle accessor for the window system. Instances come only from create(), which caps live
 * previews with a semaphore, and go away only through the static dispose(CsCanvas). The rendering
 * thread hands each finished frame to the callback, which copies it into ImageData and parks it in
 * an AtomicReference; the paint listener on the UI thread turns it into an Image and draws it
 * scrolled or centred. Device size, zoom, QML, theme and queued tasks are all forwarded to the
 * rendering thread.
 */
package com.brarovia.tad.tools.qml.sim;

import com.alrarix.tools.bbt.core.device.IDeviceDescriptor;
import com.alrarix.tools.ide.core.QNXIdePlugin;
import com.brarovia.tad.tools.qml.core.util.SDKInfo;
import com.brarovia.tad.tools.qml.sim.control.NativeObject;
import com.brarovia.tad.tools.qml.sim.control.ToolSupport;
import com.brarovia.tad.tools.qml.sim.ws.NativeHandleAccessor;
import com.brarovia.tad.tools.qml.sim.ws.NativeHandleAccessor_cocoa;
import com.brarovia.tad.tools.qml.sim.ws.NativeHandleAccessor_gtk;
import com.brarovia.tad.tools.qml.sim.ws.NativeHandleAccessor_win32;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

@SuppressWarnings("restriction")
public final class CsCanvas extends Canvas implements Executor {
    private static final Logger logger = Logger.getLogger("simulator.integration");

    // maximum number of simultaneous previews
    private static final Semaphore semaphore = new Semaphore(5);
    /**
     * Set only after every System.load in the first static block has returned; create() refuses to
     * build instances without it, and the dispose listener stops the executor and the rendering
     * thread only when it is true.
     */
    private static boolean librariesLoaded;
    /**
     * Each name expands to one Qt library file, e.g. "Core" becomes "QtCore4.dll", or
     * "QtCored4.dll" when debug libraries are forced.
     */
    private static String[] LIB_NAMES = new String[]{
        "Core", "Script", "Sql", "Network", "XmlPatterns", "Gui", "Svg", "Declarative", "Xml",
    };

    static {
        // Ends in a slash so that the paths below can climb one level with "../" to reach the
        // per-OS library folders.
        String installTarget = QNXIdePlugin.getQnxTarget(null) + "/";
        // Read from the system property simulator.forceDebug and defaulting to false; only the
        // Windows branch looks at it.
        boolean forceDebug = Boolean.parseBoolean(System.getProperty("simulator.forceDebug", "false"));
        logger.fine("installTarget=" + installTarget);

        // load the native libraries required by the engine for the current OS
        if ("win32".equals(Platform.getOS())) {
            if (forceDebug) {
                logger.warning("Loading debug versions of native libraries.");
                System.load(installTarget + "../win32/x86/usr/lib/msvcr100d.dll");
                System.load(installTarget + "../win32/x86/usr/lib/msvcp100d.dll");
                for (String libName : LIB_NAMES) {
                    System.load(installTarget + "../win32/x86/usr/lib/qt4/lib/Qt" + libName + "d4.dll");
                }
            } else {
                System.load(installTarget + "../win32/x86/usr/lib/msvcr100.dll");
                System.load(installTarget + "../win32/x86/usr/lib/msvcp100.dll");
                for (String libName : LIB_NAMES) {
                    System.load(installTarget + "../win32/x86/usr/lib/qt4/lib/Qt" + libName + "4.dll");
                }
            }
            System.load(installTarget + "../win32/x86/usr/lib/pthreads-win32.dll");
            System.load(installTarget + "../win32/x86/usr/lib/bbcascades-IDE.dll");
        } else if ("linux".equals(Platform.getOS())) {
            System.load(installTarget + "../linux/x86/usr/lib/libbbcascades-IDE.so");
        } else {
            System.load(installTarget + "../darwin/x86/usr/lib/libbbcascades-IDE.jnilib");
        }
        librariesLoaded = true;
    }

    /**
     * Assigned once by the next static block; an unknown window system throws there, which makes
     * initialisation of this class fail.
     */
    private static NativeHandleAccessor NATIVE_HANDLE_ACCESSOR;

    static {
        //when initializing, try to initialize NativeHandleAccessor
        if ("win32".equals(Platform.getWS())) {
            NATIVE_HANDLE_ACCESSOR = new NativeHandleAccessor_win32();
        } else if ("cocoa".equals(Platform.getWS())) {
            NATIVE_HANDLE_ACCESSOR = new NativeHandleAccessor_cocoa();
        } else if ("gtk".equals(Platform.getWS())) {
            NATIVE_HANDLE_ACCESSOR = new NativeHandleAccessor_gtk();
        } else {
            throw new IllegalStateException("Please implement native handle accessor for window system: " + Platform.getWS());
        }
        // Log the SDK versions used:
        SDKInfo sdkInfo = SDKInfo.get(null);
        Activator.log(IStatus.INFO, String.format("SDK version used %s with capabilities: %s", sdkInfo.getExactVersion(), Arrays.asList(sdkInfo.getCapabilities())));
    }

    /**
     * Receives rendered frames and the shutdown notice from the rendering thread.
     */
    private final CsCanvasCallback renderingThreadCallback;
    /**
     * Owns the engine; QML, theme, device state, cache purges and queued tasks are all passed to
     * it.
     */
    private final CsApplicationEngineThread renderingThread;
    private final static String ASSET_PREFIX = "asset:///";
    /**
     * Assets root where relativeFile stops climbing; it is compared with File.equals, so file
     * paths must be given in the same form (absolute or relative) as root.
     */
    private File root;
    /**
     * Written on the UI thread by the two device setters and read by recalcPositioning; they only
     * set the scroll extents until the first frame arrives, because after that the image bounds
     * are used.
     */
    private volatile int deviceWidth;
    private volatile int deviceHeight;
    private volatile float zoomFactor;
    /**
     * Single worker thread, so tasks given to execute() reach the rendering thread in submission
     * order without blocking the caller.
     */
    private final ExecutorService executorDelegate = Executors.newSingleThreadExecutor();
    private Color backgroundColor;
    private Image image;
    /**
     * Hand-off slot between the render callback and the paint listener; only the newest unpainted
     * frame is kept, so an earlier frame is overwritten if no paint happens in between.
     */
    private AtomicReference<ImageData> id = new AtomicReference<ImageData>();
    /**
     * Client coordinates of the image's top-left corner: the negated scrollbar selection when
     * scrolling, or half the spare room when the image is smaller than the view.
     */
    private Point scrollOrigin = new Point(0, 0);

    // Use factory method instead of constructor, this enables us to track how many - and which - instances are created
    public static CsCanvas create(Composite parent, String root, RenderThreadExceptionCallback rcc) throws Throwable {
        if (!librariesLoaded) {
            throw new IllegalStateException("Required native libraries were not loaded.");
        }
        // tryAcquire does not block, so a request beyond the five permits fails at once with
        // IndexOutOfBoundsException.
        if (semaphore.tryAcquire()) {
            // The permit is given back here only if the constructor throws; after a successful
            // construction it stays held until dispose(CsCanvas).
            boolean success = false;
            try {
                CsCanvas ret = new CsCanvas(parent, root, rcc);
                success = true;
                return ret;
            } finally {
                if (!success) {
                    semaphore.release();
                }
            }

        } else {
            throw new IndexOutOfBoundsException("Number of active previews exceeded allowed maximum");
        }
    }

    /**
     * Releases the permit and disposes the widget; a null argument does nothing.
     */
    public static void dispose(CsCanvas canvas) {
        if (canvas != null) {
            semaphore.release();
            canvas.privateDispose();
        }
    }

    private CsCanvas(Composite parent, String root, RenderThreadExceptionCallback rcc) throws Throwable {
        // NO_BACKGROUND because the paint listener fills everything outside the image itself.
        super(parent, SWT.NO_BACKGROUND | SWT.H_SCROLL | SWT.V_SCROLL);
        //initially we want light gray background
        backgroundColor = new Color(parent.getDisplay(), 200, 200, 200);
        setBackground(backgroundColor);

        // start the Qt application with the Qt libraries located relative to the QNX target
        String nativeLibFolder = new File(QNXIdePlugin.getQnxTarget(null) + getQtLocation(Platform.getOS())).getAbsolutePath();
        // Returns true only for the call that actually started the app, so the display-dispose
        // hook that quits it is registered once per start.
        boolean _started = CsQtApplication.ensureStarted(nativeLibFolder);
        if (_started) {
            Display.getCurrent().addListener(SWT.Dispose, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    CsQtApplication.quit();
                }
            });
        }

        this.root = new File(root);

        renderingThreadCallback = new CsCanvasCallback();
        renderingThread = new CsApplicationEngineThread(renderingThreadCallback, root, rcc);
        // The thread is started and ensureStarted is called before any listener is installed.
        renderingThread.start();
        renderingThread.ensureStarted();
        installListeners();
    }

    /**
     * The returned path starts with "/" because the target directory is used here without the
     * trailing slash added in the static block. The Mac key is "macosx", and any other OS throws.
     */
    private static String getQtLocation(String os) {
        if ("win32".equals(os)) {
            return "/../win32/x86/usr/lib/qt4";
        } else if ("linux".equals(os)) {
            return "/../linux/x86/usr/lib/qt4";
        } else if ("macosx".equals(os)) {
            return "/../darwin/x86/usr/lib/qt4";
        } else {
            throw new IllegalStateException("Invalid OS: " + os);
        }
    }

    private void installListeners() {
        //canvas' resize must affect position of the content
        addListener(SWT.Resize, new Listener() {
            @Override
            public void handleEvent(Event e) {
                recalcPositioning();
                redraw();
            }
        });

        getHorizontalBar().addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event e) {
                // The image is drawn at minus the selection, e.g. a selection of 120 places it at
                // x = -120, so column 120 of the image appears at the left edge.
                int hSelection = getHorizontalBar().getSelection();
                scrollOrigin.x = -hSelection;
                redraw();
            }
        });
        getVerticalBar().addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event e) {
                int vSelection = getVerticalBar().getSelection();
                scrollOrigin.y = -vSelection;
                redraw();
            }
        });

        //image (and other) painting happens here
        addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                long start = System.nanoTime();
                // getAndSet(null) converts each frame into an Image only once, and the previous
                // Image is disposed so its native resources are released.
                ImageData localImageData = id.getAndSet(null);
                if (localImageData != null) {
                    if (image != null) {
                        image.dispose();
                    }
                    image = new Image(getDisplay(), localImageData);
                }
                // Run before drawing so the scrollbars and origin match the bounds of the image
                // that was just swapped in.
                recalcPositioning();
                Rectangle dirtyRect = new Rectangle(e.x, e.y, e.width, e.height);

                // With no image, an empty rectangle at the origin makes the strips below cover the
                // whole client area.
                Rectangle scaledImageRect = null;
                if (image != null) {
                    scaledImageRect = image.getBounds();
                } else {
                    scaledImageRect = new Rectangle(0, 0, 0, 0);
                }
                scaledImageRect.x = scrollOrigin.x;
                scaledImageRect.y = scrollOrigin.y;
                // Four background strips around the image. With client 800x600 and a 400x300 image
                // at (200,150): top is 800x150, bottom starts at y=450 with height 150, left is
                // 200x300 at y=150, right starts at x=600 with width 200. When the image is larger
                // than the view, the widths and heights become zero or negative and nothing is
                // filled.
                Rectangle topR = new Rectangle(0, 0, getClientArea().width,
                        scaledImageRect.y);
                Rectangle bottomR = new Rectangle(0, scaledImageRect.y
                        + scaledImageRect.height, getClientArea().width,
                        getClientArea().height
                        - (scaledImageRect.y + scaledImageRect.height));
                Rectangle leftR = new Rectangle(0, scaledImageRect.y,
                        scaledImageRect.x, scaledImageRect.height);
                Rectangle rightR = new Rectangle(scaledImageRect.x
                        + scaledImageRect.width, scaledImageRect.y,
                        getClientArea().width - scaledImageRect.width
                        - scaledImageRect.x,
                        scaledImageRect.height);

                //fill all four rectangles (anyway, some of them will be empty, no need to make a check)
                e.gc.fillRectangle(topR);
                e.gc.fillRectangle(bottomR);
                e.gc.fillRectangle(leftR);
                e.gc.fillRectangle(rightR);

                if (image != null) {
                    // Only the part of the image inside the damaged area is copied. The source
                    // offset removes the image origin, e.g. image at x=-120 and dirty x=0 gives
                    // source x=120.
                    Rectangle i = scaledImageRect.intersection(dirtyRect);
                    if (!i.isEmpty()) {
                        e.gc.drawImage(image, i.x - scaledImageRect.x, i.y
                                - scaledImageRect.y,
                                // scroll origin
                                i.width, i.height, i.x, i.y, i.width, i.height);
                    }
                } else {
                    // Without an image the whole damaged area is filled with the background
                    // colour.
                    e.gc.fillRectangle(e.x, e.y, e.width, e.height);
                }
                long end = System.nanoTime();
                logger.fine(String.format("Painting done in %dms", (end - start) / 1000000));
            }
        });

        installDisposeListener();
    }

    private void installDisposeListener() {
        // ExecutorService.shutdown lets queued tasks finish instead of interrupting them, and the
        // listener waits for the rendering thread to quit before it disposes the Image and Color
        // that painting uses.
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                logger.fine("Disposing " + CsCanvas.this);
                if (librariesLoaded) {
                    executorDelegate.shutdown();
                    renderingThread.waitForQuit();
                }
                if (image != null && !image.isDisposed()) {
                    image.dispose();
                    image = null;
                }
                if (backgroundColor != null && !backgroundColor.isDisposed()) {
                    backgroundColor.dispose();
                    backgroundColor = null;
                }
            }
        });
    }

    // main method of playing - this receives qml file to show
    @Deprecated
    public void setQmlFile(String qmlFileName) throws Exception {
        renderingThread.setQmlFile(ASSET_PREFIX + makeFileRelative(qmlFileName));
    }

    public void setQmlFile(URI assetToLoad) throws Exception {
        renderingThread.setQmlFile(assetToLoad.toString());
    }

    public void setTheme(Theme theme) {
        renderingThread.setTheme(theme);
    }

    private String makeFileRelative(String fileName) {
        return relativeFile(new File(fileName));
    }

    /**
     * Climbs the parents recursively until it reaches root, then joins the names with '/'. If root
     * is never met, getParentFile finally returns null and the method throws.
     */
    private String relativeFile(File file) {
        if (file == null) {
            throw new IllegalArgumentException("File is not within assets folder. Cannot display its content.");
        }
        File parent = file.getParentFile();
        if (root.equals(parent)) {
            return file.getName();
        } else {
            return relativeFile(parent) + '/' + file.getName();
        }
    }

    /**
     * Method that takes in all information that represents current device, taking all things in single call and effectively
     * allows to set new state in atomic fashion
     *
     * @param device
     * @param deviceWidth
     * @param deviceHeight
     * @param zoomFactor
     */
    public void setDeviceState(IDeviceDescriptor device, int deviceWidth, int deviceHeight, float zoomFactor, int screenOrientation, Runnable completionCallback) {
        // checkWidget confines this to the UI thread. The fields are stored before forwarding so
        // that recalcPositioning can use the new size before a frame of that size arrives.
        checkWidget();
        this.deviceWidth = deviceWidth;
        this.deviceHeight = deviceHeight;
        this.zoomFactor = zoomFactor;
        renderingThread.setDeviceState(device, deviceWidth, deviceHeight, zoomFactor, screenOrientation, completionCallback);
    }

    /**
     * Method that takes in all information that represents current device, taking all things in single call and effectively
     * allows to set new state in atomic fashion
     *
     * @param deviceWidth
     * @param deviceHeight
     * @param zoomFactor
     * @param orientation
     */
    public void setDeviceSize(int deviceWidth, int deviceHeight, float zoomFactor, int orientation, Runnable completionCallback) {
        checkWidget();
        this.deviceWidth = deviceWidth;
        this.deviceHeight = deviceHeight;
        this.zoomFactor = zoomFactor;
        renderingThread.setSizeAndZoom(deviceWidth, deviceHeight, zoomFactor, orientation, completionCallback);
    }

    /**
     * Delegates to the accessor chosen for the window system in the static block.
     */
    public long getNativeHandle() {
        return NATIVE_HANDLE_ACCESSOR.getNativeHandle(this);
    }

    @Override
    public void execute(final Runnable runnable) {
        logger.finer("Adding task to queue: " + runnable);
        executorDelegate.execute(new Runnable() {
            public void run() {
                try {
                    logger.finer("Executing task: " + runnable);
                    renderingThread.execute(runnable);
                } catch (Throwable thr) {
                    thr.printStackTrace();
                }
            }
        });
    }

    public void purgeAssetCache() {
        renderingThread.purgeAssetCache();
    }

    @Deprecated
    public void synchronousExec(final Runnable runnable) {
        if (runnable != null) {
            renderingThread.execute(runnable);
        }
    }

    public void setScene(NativeObject sceneRoot) {
        renderingThread.getToolSupport().setScene(sceneRoot);
    }

    /**
     * Returns the raw scrollbar selections, which are zero or positive, whereas getLogicalZero
     * returns the drawing offset that recalcPositioning computes.
     */
    public Point getOrigin() {
        return new Point(getHorizontalBar().getSelection(), getVerticalBar().getSelection());
    }

    public Point getLogicalZero() {
        checkWidget();
        return new Point(scrollOrigin.x, scrollOrigin.y);
    }

    public void setOrigin(int x, int y) {
        //when setting origin - we move
        getHorizontalBar().setSelection(x);
        getVerticalBar().setSelection(y);
        recalcPositioning();
        redraw();
    }

    /**
     * Example: image width 400 and client width 800 give hPage = -400 and selection -200, so
     * scrollOrigin.x = 200 and the image is centred. Image 1000 and client 800 give hPage 200; the
     * selection is kept, the bar is enabled, its maximum is 1000 and its thumb is 800.
     */
    private void recalcPositioning() {
        //width and height of image we show
        Rectangle rect = new Rectangle(0, 0, (int) Math.ceil((float) deviceWidth * zoomFactor), (int) Math.ceil((float) deviceHeight * zoomFactor));
        if (image != null) {
            rect = image.getBounds();
        }

        Rectangle client = getClientArea();

        //if image isn't bigger than view port, disable the scroll bars
        getHorizontalBar().setEnabled(rect.width > client.width);
        getVerticalBar().setEnabled(rect.height > client.height);

        getHorizontalBar().setMaximum(rect.width);
        getVerticalBar().setMaximum(rect.height);

        getHorizontalBar().setThumb(Math.min(rect.width, client.width));
        getVerticalBar().setThumb(Math.min(rect.height, client.height));

        int hPage = rect.width - client.width;
        int vPage = rect.height - client.height;
        int hSelection = getHorizontalBar().getSelection();
        int vSelection = getVerticalBar().getSelection();
        if (hPage <= 0) {
            hSelection = hPage / 2;
        }

        scrollOrigin.x = -hSelection;

        if (vPage <= 0) {
            vSelection = vPage / 2;
        }

        scrollOrigin.y = -vSelection;
    }

    ToolSupport getToolSupport() {
        return renderingThread.getToolSupport();
    }

    private class CsCanvasCallback implements ToolsApplicationEngineCallback {
        /**
         * Set from the rendering thread and checked before copying a frame, before posting the
         * redraw, and again inside the posted runnable.
         */
        private volatile boolean shuttingDown;

        @Override
        public void onShuttingDown() {
            shuttingDown = true;
        }

        @Override
        public void frameRendered(ByteBuffer buffer, int frameMarker, int width, int height) {
            if (width == 0 || height == 0) {
                throw new IllegalStateException();
            }
            if (!shuttingDown) {
                // 24 bits per pixel with direct red, green and blue masks, three bytes per pixel.
                ImageData id = new ImageData(width, height, 24, new PaletteData(0xff0000, 0x00ff00, 0x0000ff));
                buffer.rewind();
                final boolean needFlip = true;
                if (needFlip) {
                    //copy line by line
                    for (int y = height - 1; y >= 0; --y) {
                        buffer.get(id.data, y * id.bytesPerLine, width * 3);
                    }
                } else {
                    //copy line by line
                    for (int y = 0; y < height; ++y) {
                        buffer.get(id.data, y * id.bytesPerLine, width * 3);
                    }
                }
                // Replaces any frame the UI thread has not painted yet.
                CsCanvas.this.id.set(id);
                Runnable r = new Runnable() {
                    public void run() {
                        if (!isDisposed() && !shuttingDown) {
                            redraw();
                        }
                    }
                };
                if (!shuttingDown) {
                    try {
                        getDisplay().asyncExec(r);
                    } catch (SWTException e) {
                        // Reaching a disposed widget during shutdown raises ERROR_WIDGET_DISPOSED,
                        // which is ignored; any other SWT error is printed.
                        if (e.code != SWT.ERROR_WIDGET_DISPOSED) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public boolean renderingDisabled() {
            return false;
        }
    }

    /*
	 * (non-Javadoc)
     * 
     * @see org.eclipse.swt.widgets.Widget#dispose()
     */
    @Override
    final public void dispose() {
        // Plain dispose() always throws, so every release goes through dispose(CsCanvas), which
        // also returns the semaphore permit.
        throw new RuntimeException("Return instance using CsCanvas.dispose(CsCanvas);");
    }

    private void privateDispose() {
        // other way of disposing was discouraged
        super.dispose();
    }
}
