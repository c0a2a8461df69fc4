/*
 * Runs one shared interactive selection tool that listens to SWT mouse and key events on a canvas,
 * keeps the mouse cursor in step with the selection mode, and turns mouse drags into hit tests
 * that choose a mouse handling strategy. Activation and each mouse up call setUpTool, which stores
 * a fresh SelectionData in the client, installs a HUD painter and starts with the selection
 * strategy. Mouse down records the press point and sets the mouseDown flag. Each move queues a
 * MouseStrategySelector whose hit-test callback picks a selection or rearrange strategy once per
 * press, then forwards later moves to it. Mouse up ends that strategy and clears the press state.
 * Cursor images are created on first use and cached in one CursorStorage that is handed to
 * Activator.
 */
package com.brarovia.tad.tools.qml.sim.internal;

import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.sim.Activator;
import com.brarovia.tad.tools.qml.sim.Disposable;
import com.brarovia.tad.tools.qml.sim.ToolSupportTask;
import com.brarovia.tad.tools.qml.sim.control.Bounds;
import com.brarovia.tad.tools.qml.sim.control.HitTestCallback;
import com.brarovia.tad.tools.qml.sim.control.ToolSupport;
import com.brarovia.tad.tools.qml.sim.geom.Point;
import com.brarovia.tad.tools.qml.sim.geom.Rectangle;
import com.brarovia.tad.tools.qml.sim.geom.SimpleRounder;
import com.brarovia.tad.tools.qml.sim.internal.paint.SelectionInteractionPainter;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Top level class for Selection Interactive Tool. Manages processing of swt events and maintains context data
 */
public class SelectionTool extends AbstractInteractiveTool<SelectionTool.SelectionData> implements Listener {

    /**
     * The only instance, since the constructor is private; per-press state lives in SelectionData
     * obtained through get(), not in fields of the tool.
     */
    public static final InteractiveTool SELECTION = new SelectionTool();
    /**
     * Returned as is by getEventTypes, so every caller shares this array.
     */
    private static final int[] EVENT_TYPES = {
            SWT.MouseDown, SWT.MouseUp, SWT.MouseMove, SWT.KeyDown,
            SWT.KeyUp };
    /**
     * Cursor cache filled lazily by the get*Cursor methods and passed to Activator.register in the
     * constructor.
     */
    private final CursorStorage cursors = new CursorStorage();

    private SelectionTool() {
        Activator.register(cursors);
    }

    @Override
    public void activateTool(final ToolContext context) throws Exception {
        ToolClient client = context.getClient();
        // Client data and the initial cursor are set up before the superclass activation runs.
        setUpTool(client);
        super.activateTool(context);
    }

    /**
     * Sets default data and default cursor
     *
     * @param client Tool client
     */
    private void setUpTool(final ToolClient client) {
        // A null client leaves everything untouched; otherwise any earlier SelectionData is
        // replaced by a new one with analysisDone false and no press origin.
        logger.info("Resetting tool data.");
        if (client != null) {
            // REPLACE maps to the normal cursor, which does not read the coordinates, so 0, 0 has
            // no effect.
            client.setCursor(getCursor(SingleElementSelectionHandler.Mode.REPLACE, client, 0, 0));
            SelectionData data = new SelectionData();
            client.storeData(data);
            HUDPainter painter = client.getService(HUDPainter.class);
            // The interaction painter is created only when the client offers a HUDPainter service;
            // otherwise data.painter stays null.
            if (painter != null) {
                SelectionInteractionPainter pp = new SelectionInteractionPainter();
                data.painter = pp;
                painter.addFigure(pp);
            }
            // Starting with the selection strategy lets mouseUp call a strategy even when no
            // hit-test response arrived during the press.
            data.strategy.set(SelectionStrategy.INSTANCE);
        }
    }

    @Override
    public void deactivateTool() {
        ToolClient client = getClient();
        if (client != null) {
            // Clearing mouseDown makes any hit-test response still in flight fail the check in
            // onHit and be ignored.
            SelectionData data = remove();
            if (data != null) {
                data.mouseDown.set(false);
                HUDPainter painter = client.getService(HUDPainter.class);
                if (painter != null) {
                    SelectionInteractionPainter p = data.painter;
                    painter.removeFigure(p);
                }
            }
        }
        super.deactivateTool();
    }

    @Override
    public int[] getEventTypes() {
        return EVENT_TYPES;
    }

    @Override
    public void handleEvent(final Event event) {
        // Events already vetoed by an earlier listener are skipped.
        if (!event.doit) {
            return;
        }

        final ToolClient toolClient = getClient();
        // Nothing happens without a client, while the client is not interactive, or when the model
        // check fails.
        if (toolClient == null || !toolClient.isInteractive() || !isModelOk(toolClient)) {
            return;
        }

        CanvasAccessor ca = toolClient.getCanvasAccessor();
        SelectionData data = get();
        if (data != null) {
            // Origin and zoom are refreshed on every event, so MouseStrategySelector.run
            // translates with the values current when the event arrived.
            data.deviceZero = ca.getLogicalZero();
            data.deviceZoom = ca.getZoomFactor();
        }
        switch (event.type) {
            case SWT.MouseDown:
                mouseDown(event);
                break;
            case SWT.MouseUp:
                mouseUp(event);
                break;
            case SWT.KeyDown:
                processKeyEvent(event);
                // Key events are consumed so later listeners see them vetoed.
                event.doit = false;
                break;
            case SWT.KeyUp:
                // Releasing any key returns to the normal cursor, even if other modifiers are
                // still held.
                toolClient.setCursor(getCursor(SingleElementSelectionHandler.Mode.REPLACE, toolClient, 0, 0));
                event.doit = false;
                break;
            case SWT.MouseMove:
                mouseMove(event);
                break;
        }
    }

    /**
     * Shared by key events, mouse moves and reload: derives the mode from the event's modifiers,
     * reads the pointer position from the display in screen coordinates, converts it to canvas
     * control coordinates, sets the matching cursor and remembers the event for reload.
     */
    private void processKeyEvent(final Event event) {
        logger.finer("Processing key event: " + event);
        SelectionData data = get();

        // Mode depends only on modifier keys, plus the press origin when Control is held.
        SingleElementSelectionHandler.Mode mode = getMode(event, data);

        ToolClient toolClient = getClient();
        Display display = toolClient.getDisplay();
        Point cl = Point.from(display.getCursorLocation());
        cl = toolClient.getCanvasAccessor().toControl(cl);
        toolClient.setCursor(getCursor(mode, toolClient, SimpleRounder.asInt(cl.x), SimpleRounder.asInt(cl.y)));

        if (data != null) {
            data.lastEvent = event;
        }
    }

    /**
     * Depending on the context the mode is determined. Added to selection mode is provided when control key down,
     * negative selection mode when shift key is down, or when control key is down and mouse is close to mouse down
     * origin. Otherwise replace mode is taken.
     *
     * @param event Swt event context
     * @param data Collected strategy data
     * @return Single element selection mode
     */
    SingleElementSelectionHandler.Mode getMode(final Event event, final SelectionData data) {
        // Example: Control held with the pointer 5 px from the press origin gives NEGATE, 20 px
        // away gives ADD; no modifier gives REPLACE.
        SingleElementSelectionHandler.Mode result = SingleElementSelectionHandler.Mode.REPLACE;
        if (isControl(event)) {
            if (isIndividualSelection(event, data)) {
                result = SingleElementSelectionHandler.Mode.NEGATE;
            } else {
                result = SingleElementSelectionHandler.Mode.ADD;
            }
        }
        // Checked after Control, so Shift wins when both are held.
        if (isShift(event)) {
            result = SingleElementSelectionHandler.Mode.NEGATE;
        }
        return result;
    }

    /**
     * Determine if regular selection should be performed rather than rubberband selection
     *
     * @param event Swt event context
     * @param data Strategy dat
     * @return True if event is considered regular, false - otherwise
     */
    boolean isIndividualSelection(final Event event, final SelectionData data) {
        /**
         * If mouse down (origin) and current mouse position are sufficiently close - regular selection is performed.
         * Otherwise, rubberband selection takes place
         */
        Point mouseDownOrigin = data.mouseDownOrigin;
        // Threshold is inclusive: origin (100,100) and pointer (106,108) are 10 apart, which
        // counts as individual. Without a recorded press origin the result is false.
        Point mouseUpOrigin = new Point(event.x, event.y);
        if (mouseDownOrigin != null && MathUtil.distance(mouseDownOrigin, mouseUpOrigin) <= 10.0) {
            return true;
        }
        return false;
    }

    /**
     * Check if shift key is down
     *
     * @param event Swt event context
     * @return True if yes, false - otherwise
     */
    private boolean isShift(final Event event) {
        // The keyCode test covers the KeyDown of Shift itself, whose stateMask does not yet
        // include Shift.
        if ((event.stateMask & SWT.SHIFT) != 0 || event.keyCode == SWT.SHIFT) {
            return true;
        }

        return false;
    }

    /**
     * Check if control or meta keys are down
     *
     * @param event Swt event context
     * @return True if yes, false - otherwise
     */
    private boolean isControl(final Event event) {
        // Command is treated like Control, so either key gives the same modes.
        if ((event.stateMask & SWT.CONTROL) != 0 || (event.stateMask & SWT.COMMAND) != 0 || event.keyCode == SWT.CONTROL
                || event.keyCode == SWT.COMMAND) {
            return true;
        }

        return false;
    }

    /**
     * Compute mouse cursor based on selection mode and current pointer location
     *
     * @param mode Selection mode. See {@link com.brarovia.tad.tools.qml.sim.internal.SingleElementSelectionHandler.Mode}
     * @param client Tool client
     * @param x pointer x coordinate
     * @param y pointer y coordinates
     * @return Resolved cursor to be used
     */
    private Cursor getCursor(final SingleElementSelectionHandler.Mode mode, final ToolClient client, final int x,
            final int y) {
        logger.finer(String.format("Computing cursor for mode %s @ [%d, %d]", mode, x, y));
        Cursor result;
        // Any mode other than these three also falls back to the normal cursor.
        switch (mode) {
            case ADD:
                result = getPlusCursor(client);
                break;
            case REPLACE:
                result = getNormalCursor(client);
                break;
            case NEGATE:
                result = findNegateCursor(client, x, y);
                break;
            default:
                result = getNormalCursor(client);
        }
        return result;
    }

    /**
     * Get normal selection cursor
     */
    private Cursor getNormalCursor(final ToolClient client) {
        // Created once with the requesting client's display and reused for all later calls.
        if (cursors.normal == null) {
            cursors.normal = getCursor(client, "icons/mousecursor_default1.png");
        }
        return cursors.normal;
    }

    /**
     * Shows the minus cursor when the point lies inside the cached bounds of any selected
     * component, and the plus cursor otherwise, including when nothing is selected.
     */
    private Cursor findNegateCursor(final ToolClient client, final int x, final int y) {
        List<IComponent> selection = client.readModel(new ToolClient.ModelReader<List<IComponent>>() {
            @Override
            public List<IComponent> read(IModel model) {
                // The selected list is read inside readModel and wrapped as read-only before it
                // leaves the reader.
                return Collections.unmodifiableList(model.getSelectedComponentList());
            }
        });
        logger.fine("Current selection: " + selection);
        if (!selection.isEmpty()) {
            SceneBoundsCache sbc = client.getService(SceneBoundsCache.class);
            for (IComponent component : selection) {
                Bounds b = sbc.getBounds(component);
                // Components with no cached bounds are skipped rather than counted as hits.
                if (b != null && hit(b, x, y)) {
                    return getMinusCursor(client);
                }
            }
            return getPlusCursor(client);
        }
        return getPlusCursor(client);
    }

    private Cursor getPlusCursor(final ToolClient client) {
        if (cursors.plus == null) {
            cursors.plus = getCursor(client, "icons/mousecursor_plus1.png");
        }
        return cursors.plus;
    }

    private Cursor getMinusCursor(final ToolClient client) {
        if (cursors.minus == null) {
            cursors.minus = getCursor(client, "icons/mousecursor_minus1.png");
        }
        return cursors.minus;
    }

    private boolean hit(Bounds bounds, int x, int y) {
        boolean b =
                bounds != null && bounds.x <= x && bounds.y <= y && bounds.right() >= x && bounds.bottom() >= y;
        logger.fine(String.format("Testing hit for %s with [%d,%d]. Result %s", bounds, x, y, b));
        return b;
    }

    /**
     * Produce a cursor from specified resource path
     *
     * @param client Tool client
     * @param path Path to resource
     * @return Cursor to use
     */
    private Cursor getCursor(final ToolClient client, final String path) {
        // Hotspot at the image's top-left corner. Each call allocates a new native cursor, which
        // is why callers store the result in CursorStorage.
        Cursor cursor =
                new Cursor(client.getDisplay(), Activator.getImageDescriptor(path).getImageData(), 0, 0);
        return cursor;
    }

    /**
     * Process mouse move.
     * <ul>
     * <li>Process keyboard event</li>
     * <li>Determine current selection mode</li>
     * <li>Asynchronously request hit test from SCE</li>
     * <li>On hit test response determine active strategy and perform it</li>
     * </ul>
     *
     * @param event Current swt event context
     */
    private void mouseMove(Event event) {
        // The cursor is updated first, so it follows modifier keys while the mouse moves.
        processKeyEvent(event);
        SelectionData data = get();
        if (data != null) {
            ToolClient client = getClient();
            // The hit test is requested through a task given to the client, and the strategy is
            // chosen later in onHit, not here.
            client.execute(new MouseStrategySelector(data, this, event));
        }
    }

    private void mouseUp(final Event event) {
        SelectionData data = get();

        if (data != null) {
            // Cleared before the strategy runs, so pending hit-test responses for this press are
            // dropped.
            data.mouseDown.set(false);
            MouseHandlingStrategy strategy = data.strategy.get();
            strategy.mouseUp(event, this, data, getClient());
            // The strategy gets mouseUp before deactivate; both receive the same data.
            strategy.deactivate(event, this, data, getClient());

            if (data.painter != null) {
                data.painter.setRect(null);
                HUDPainter hud = getClient().getService(HUDPainter.class);
                if (hud != null) {
                    hud.removeFigure(data.painter);
                }
            }
            // Clearing the origin makes isIndividualSelection return false until the next press.
            data.mouseDownOrigin = null;
            getClient().getCanvasAccessor().update();
        }
        // Runs even when no data was found, storing fresh data so the next press starts its
        // strategy analysis again.
        setUpTool(getClient());
    }

    private void mouseDown(Event event) {
        SelectionData selectionData = get();
        if (selectionData != null) {
            // Only records the press point and the flag; the strategy is chosen by the first
            // accepted hit-test response during a move.
            selectionData.mouseDownOrigin = new Point(event.x, event.y);
            selectionData.mouseDown.set(true);
        }
    }

    @Override
    public void reload() {
        // With no remembered event, a blank event has no modifiers, so the cursor resets to the
        // normal one.
        Event event = new Event();
        SelectionData data = get();
        if (data != null && data.lastEvent != null) {
            event = data.lastEvent;
        }
        processKeyEvent(event);
    }

    public void updateCanvas(final Event event, final ToolClient client) {
        // Canvas updates run on the display thread: queued asynchronously from other threads,
        // direct otherwise.
        if (Thread.currentThread() != event.display.getThread()) {
            event.display.asyncExec(new Runnable() {
                @Override
                public void run() {
                    client.getCanvasAccessor().update();
                }
            });
        } else {
            client.getCanvasAccessor().update();
        }
    }

    /**
     * Holds the three cached cursors; the disposed flag makes dispose release them at most once.
     */
    static class CursorStorage implements Disposable {
        private Cursor normal;
        private Cursor plus;
        private Cursor minus;
        private boolean disposed = false;

        public void dispose() {
            if (!disposed) {
                disposed = true;
                if (normal != null) {
                    normal.dispose();
                }
                if (plus != null) {
                    plus.dispose();
                }
                if (minus != null) {
                    minus.dispose();
                }
            }
        }

        @Override
        public boolean isDisposed() {
            return this.disposed;
        }
    }

    /**
     * Created for each mouse move; takes a fresh message id at construction so onHit can match its
     * response to its own request.
     */
    static class MouseStrategySelector implements ToolSupportTask, HitTestCallback {
        private final SelectionData data;
        private final SelectionTool tool;
        private final Event event;
        private int sessionId;
        final ToolClient client;

        public MouseStrategySelector(SelectionData data, SelectionTool selectionTool, Event event) {
            this.data = data;
            tool = selectionTool;
            this.event = event;
            client = tool.getClient();
            sessionId = client.getNextMessageId();
        }

        public void run(ToolSupport ts) {
            if (event == null || data == null) {
                logger.warning(String.format("One of required fields is null: event: %s; data: %s", event, data));
                return;
            }
            // The event point is shifted by the device zero recorded in handleEvent before the hit
            // test is requested.
            Point p = MathUtil.translate(new Point(event.x, event.y), data.deviceZero, 1);
            ts.hitTest(sessionId, p.x, p.y, this);
        }

        public void onHit(int messageId, float x, float y, long[] objectPointers) {
            logger.fine("Returning hit test...");

            /**
             * Strategy data is applied only if hits are delivered while the mouse is still down and the session id
             * matches the one of the request.
             */
            boolean mouseDown = data.mouseDown.get();
            // Responses for an older request, or arriving after the button was released, change
            // nothing.
            if (messageId == sessionId && mouseDown) {
                // The target container is refreshed on every accepted response, not only the
                // first.
                data.targetContainer = getTopContainer(objectPointers);
                // Only the first accepted response of a press chooses the strategy: a press inside
                // a selected non-root component rearranges that selection, a press on another
                // non-root component rearranges it alone, and anything else selects. Later
                // responses go straight to the chosen strategy.
                if (!data.analysisDone) {
                    if (isSelectionHit(data.mouseDownOrigin)) {
                        setStrategy(RearrangeStrategy.INSTANCE);
                    } else {
                        IComponent component = DesignUtil.findBestHit(objectPointers, client);
                        if (component == null || DesignUtil.isCurrentRoot(component, client)) {
                            setStrategy(SelectionStrategy.INSTANCE);
                        } else {
                            // A work selection already present is kept; otherwise the hit
                            // component alone becomes it.
                            if(data.workSelection == null) {
                                data.workSelection = Collections.singletonList(component);
                            }
                            setStrategy(RearrangeStrategy.INSTANCE);
                        }
                    }
                    data.analysisDone = true;
                } else {
                    MouseHandlingStrategy strategy = data.strategy.get();
                    logger.fine("Direct execution of strategy " + strategy);
                    strategy.mouseMoved(event, tool, data, client);
                }
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    if (messageId != sessionId) {
                        logger.fine("Request session ID does not match response.");
                    }
                    if (!mouseDown) {
                        logger.fine("Mouse is not down.");
                    }
                }
            }
        }

        private IComponent getTopContainer(final long[] objectPointers) {
            return client.readModel(new ToolClient.ModelReader<IComponent>() {
                @Override
                public IComponent read(IModel model) {
                    return DesignUtil.findTopContainer(objectPointers, client);
                }
            });
        }

        /**
         * Switches only when the proposal differs from the current strategy and reports itself
         * applicable: the old one is deactivated, the new one activated and stored. Either way the
         * resulting current strategy receives mouseMoved for this event.
         */
        private void setStrategy(final MouseHandlingStrategy newStrategy) {
            logger.fine(String.format("Proposing new strategy %s", newStrategy));
            MouseHandlingStrategy current = data.strategy.get();
            if (current == null || !current.equals(newStrategy)) {
                if (newStrategy.isApplicable(event, tool, data, client)) {
                    logger.fine(String.format("Switching from %s to %s", current, newStrategy));
                    if (current != null) {
                        current.deactivate(event, tool, data, client);
                    }
                    newStrategy.activate(event, tool, data, client);
                    data.strategy.set(newStrategy);
                    current = newStrategy;
                }
            }
            if (current != null) {
                current.mouseMoved(event, tool, data, client);
            }
        }

        /**
         * Copies the selection into a mutable list so root components can be dropped while
         * scanning; stops at the first component whose bounds contain the point. Roots after that
         * component stay in the list that becomes the work selection.
         */
        private boolean isSelectionHit(final Point point) {
            SceneBoundsCache boundsCache = client.getService(SceneBoundsCache.class);
            List<IComponent> selection =
                    client.readModel(new ToolClient.ModelReader<List<IComponent>>() {
                        @Override
                        public List<IComponent> read(IModel model) {
                            return new LinkedList<IComponent>(model.getSelectedComponentList());
                        }
                    });
            boolean successHit = false;
            Iterator<? extends IComponent> iterator = selection.iterator();
            while (iterator.hasNext()) {
                IComponent component = iterator.next();
                Bounds bounds = boundsCache.getBounds(component);
                if(DesignUtil.isCurrentRoot(component,client)){
                    iterator.remove();
                    continue;
                }
                if (MathUtil.hit(point, bounds)) {
                    successHit = true;
                    break;
                }
            }
            if (successHit) {
                // The work selection is set only on a hit, so a miss leaves any earlier one in
                // place.
                data.workSelection = selection;
            }
            return successHit;
        }
    }

    /**
     * Context payload. Container for all data related to dynamic interaction with SCE
     */
    static class SelectionData {
        /**
         * Press point in event coordinates; null between presses.
         */
        Point mouseDownOrigin;
        SelectionInteractionPainter painter;
        /**
         * Set by the first accepted hit-test response; reset only by the fresh data stored after
         * mouse up.
         */
        boolean analysisDone = false;
        public Event lastEvent;
        /**
         * Holds the active strategy; read and swapped from hit-test callbacks as well as mouseUp.
         */
        public final AtomicReference<MouseHandlingStrategy> strategy = new AtomicReference<MouseHandlingStrategy>(null);
        public List<Map.Entry<Rectangle, SelectionInteractionPainter>> rearrangePainters;
        public List<IComponent> workSelection;

        //used for dragging tool
        public final AtomicBoolean mouseDown = new AtomicBoolean(false);
        /**
         * Last canvas logical zero and zoom, copied in handleEvent before each event is
         * dispatched.
         */
        public Point deviceZero;
        public float deviceZoom;
        public IComponent targetContainer;
        public IComponent originContainer;
        public Rectangle leadBounds;
    }
}
