package com.brarovia.tad.tools.qml.sim.internal;

import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.sim.Activator;
import com.brarovia.tad.tools.qml.sim.ToolSupportTask;
import com.brarovia.tad.tools.qml.sim.control.Bounds;
import com.brarovia.tad.tools.qml.sim.control.ToolSupport;
import com.brarovia.tad.tools.qml.sim.geom.Point;
import com.brarovia.tad.tools.qml.sim.geom.Rectangle;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * This class provides rudimentary support for zooming with the mouse cursor.
 *
 */
public class ZoomSupport extends AbstractInteractiveTool implements Listener {

    /**
     * These are the only event types the tool receives, through getEventTypes.
     */
    private static final int[] EVENT_TYPE = new int[] {
        SWT.MouseDown, SWT.MouseUp, SWT.KeyDown, SWT.KeyUp
    };

    // Current Scale Factor is increased or decreased by this value
    private static final float BASIC_ADJUSTMENT = .25F;

    private Point startPoint;
    /**
     * The cursors are static, so every instance shares them, and dispose on any instance releases
     * both.
     */
    private static Cursor zoomInCursor;
    private static Cursor zoomOutCursor;

    public void freeHand() {
        ToolClient client = DesignUtil.getToolClient();
        if (client != null) {
            client.enableTool(this);
        }
    }

    /**
     * Reset to actual scale. (100%)
     */
    public void reset() {
        setZoom(1.0F);
    }

    /**
     * Fits the zoom-level to show all components on the canvas.
     */
    public void fitAll() {
        ToolClient client = DesignUtil.getToolClient();
        if (client != null) {
            Point clientSize = client.getSize();
            CanvasAccessor canvas = client.getCanvasAccessor();
            Rectangle bounds = canvas.getBounds();
            zoomBoundsToClient(clientSize, bounds);
        }
    }

    /**
     * Zooms the given Bounds to the Client-size.
     *
     * @param clientSize
     *            The currently visible window sizes
     * @param bounds
     *            The bounds to be fit into the window. This does not have to include stuff already in the drawing.
     */
    private void zoomBoundsToClient(Point clientSize, Rectangle bounds) {
        // A 40-pixel margin is subtracted and the factor rounded down to two decimals; a 840-pixel
        // client and 400-unit bounds give 2.0. An empty width or height divides to infinity or
        // NaN, which setZoom then ignores.
        float widthFactor = MathUtil.precisionRound((clientSize.x - 40f) / bounds.width, 2, BigDecimal.ROUND_DOWN);
        float heightFactor = MathUtil.precisionRound((clientSize.y - 40f) / bounds.height, 2, BigDecimal.ROUND_DOWN);
        /* use the smaller of widthFactor and heightFactor to ensure that no objects go beyond limits */
        if (widthFactor < heightFactor) {
            setZoom(widthFactor);
        } else {
            setZoom(heightFactor);
        }
    }

    /**
     * Fits the zoom-level to show all selected components on the canvas.
     */
    public void fitSelection() {
        final ToolClient client = DesignUtil.getToolClient();
        if (client != null && client.isInteractive()) {
            client.readModel(new ToolClient.ModelReader<Void>() {
                @Override
                public Void read(IModel model) {
                    Point viewSize = client.getCanvasAccessor().getSize();
                    List<? extends IComponent> componentList = model.getSelectedComponentList();
                    SceneBoundsCache boundsCache = client.getService(SceneBoundsCache.class);
                    Rectangle result = null;
                    Bounds bounds;
                    for (IComponent component : componentList) {
                        bounds = boundsCache.getBounds(component);
                        if (result == null) {
                            // A copy of the first bounds is the accumulator that later ones are
                            // added into, so the cached bounds are left as they are.
                            result = bounds.copyAsRect();
                        } else {
                            result.add(bounds);
                        }
                    }
                    // With no selection the zoom is left as it is.
                    if (result != null) {
                        zoomBoundsToClient(viewSize, result);
                    }
                    return null;
                }
            });
        }
    }

    @Override
    public void handleEvent(Event e) {
        switch (e.type) {
            case SWT.MouseDown:
                mouseDown(e);
                break;
            case SWT.MouseUp:
                mouseUp(e);
                break;
            case SWT.KeyDown:
                if (e.keyCode == SWT.ALT) {
                    ToolClient client = DesignUtil.getToolClient();
                    if (client != null) {
                        client.setCursor(getZoomOut(client));
                    }
                }
                // The event is always swallowed, whatever key was pressed, while this tool is
                // active.
                e.doit = false;
                break;
            case SWT.KeyUp:
                if (e.keyCode == SWT.ALT) {
                    ToolClient client = DesignUtil.getToolClient();
                    if (client != null) {
                        client.setCursor(getZoomIn(client));
                    }
                }
                e.doit = false;
                break;
        }
    }

    private void mouseUp(Event e) {
        Point endPoint = new Point(e.x, e.y);
        // A release within 100 pixels of the press counts as a click and steps the zoom; a longer
        // drag fits the dragged rectangle to the canvas. It needs a preceding mouseDown to have
        // set startPoint.
        if (MathUtil.distance(startPoint, endPoint) <= 100) {
            zoom(e);
        } else { // drag mode
            ToolClient client = DesignUtil.getToolClient();
            if (client != null) {
                CanvasAccessor canvas = client.getCanvasAccessor();
                Point size = canvas.getSize();
                // The dragged corners are screen pixels; scaled by 1/zoom, as the selection
                // handler does, they give the scene bounds that the new factor must fit.
                zoomBoundsToClient(size, MathUtil.translate(MathUtil.bounds(startPoint, endPoint), canvas.getLogicalZero(),
                        1 / canvas.getZoomFactor()));
            }
        }
    }

    /**
     * Adjust the tool to enable zooming in and out
     *
     * @param e
     *            The event
     */
    private void zoom(Event e) {
        float adjustment;
        ToolClient client = DesignUtil.getToolClient();
        if (client != null) {
            CanvasAccessor canvas = client.getCanvasAccessor();
            float factor = canvas.getZoomFactor();
            adjustment = BASIC_ADJUSTMENT;
            if ((e.stateMask & SWT.ALT) != 0) {
                // Alt steps out by 0.25 down to 0.25; otherwise it steps in up to 2, matching the
                // range setZoom accepts.
                factor = Math.max((float) 0.25, factor - adjustment);
            } else {
                factor = Math.min(2, factor + adjustment);
            }
            setZoom(factor);
        }
    }

    private void mouseDown(Event event) {
        this.startPoint = new Point(event.x, event.y);
    }

    @Override
    public void activateTool(ToolContext tool) throws Exception {
        ToolClient client = tool.getClient();
        if (client != null) {
            // The cursor is set before the superclass activation runs.
            client.setCursor(getZoomIn(client));
        }
        super.activateTool(tool);
    }

    @Override
    public void deactivateTool() {
        super.deactivateTool();
        ToolClient client = DesignUtil.getToolClient();
        if (client != null) {
            // The cursor is reset after the superclass deactivation.
            client.setCursor(client.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
        }
    }

    @Override
    public int[] getEventTypes() {
        return EVENT_TYPE;
    }

    /**
     * Sets the zoom scale for the associated graphical viewer.
     *
     * @param zoomFactor
     *            The new zoom to be set.
     */
    public final void setZoom(float zoomFactor) {
        final ToolClient client = DesignUtil.getToolClient();
        // Factors outside 0.25 to 2 are silently ignored, leaving the zoom unchanged.
        if (client != null && zoomFactor >= 0.25 && zoomFactor <= 2) {
            CanvasAccessor ca = client.getCanvasAccessor();
            ca.setZoomFactor(zoomFactor);
            if (client.isInteractive()) {
                // The calling thread blocks until the scheduled task has run every pending
                // post-render task; on interrupt it only logs and returns.
                final CountDownLatch latch = new CountDownLatch(1);
                client.execute(new ToolSupportTask() {
                    @Override
                    public void run(ToolSupport ts) {
                        List<ToolSupportTask> tasks = client.getPostRenderTasks();
                        for (ToolSupportTask task : tasks) {
                            task.run(ts);
                        }
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    logger.log(Level.WARNING, "Waiting for post render tasks was interrupted.", e);
                }
            }
        }
    }

    private Cursor getCursor(ToolClient client, String image) {
        // The cursor hotspot sits at 8,8 in the image.
        return new Cursor(client.getDisplay(), Activator.getImageDescriptor(image).getImageData(), 8, 8);
    }

    private Cursor getZoomIn(ToolClient client) {
        // Created lazily on first use and then reused until dispose.
        if (zoomInCursor == null && client != null) {
            zoomInCursor = getCursor(client, "icons/mzoomin.png");
        }
        return zoomInCursor;
    }

    private Cursor getZoomOut(ToolClient client) {
        if (zoomOutCursor == null && client != null) {
            zoomOutCursor = getCursor(client, "icons/mzoomout.png");
        }
        return zoomOutCursor;
    }

    @Override
    public void dispose() {
        if (zoomInCursor != null) {
            zoomInCursor.dispose();
            zoomInCursor = null;
        }
        if (zoomOutCursor != null) {
            zoomOutCursor.dispose();
            zoomOutCursor = null;
        }
        super.dispose();
    }
}
