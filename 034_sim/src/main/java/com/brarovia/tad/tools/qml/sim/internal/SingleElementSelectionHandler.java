package com.brarovia.tad.tools.qml.sim.internal;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.sim.ToolSupportTask;
import com.brarovia.tad.tools.qml.sim.control.HitTestCallback;
import com.brarovia.tad.tools.qml.sim.control.ToolSupport;
import com.brarovia.tad.tools.qml.sim.geom.Point;
import com.brarovia.tad.tools.qml.sim.geom.Rectangle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Implements the basic selection behavior by solving hit-test requests from {@link ToolSupport} and
 * changing the selection model.
 */
public class SingleElementSelectionHandler implements HitTestCallback {

    /**
     * Selection modus values.
     */
    enum Mode {
        ADD, REMOVE, REPLACE, NEGATE;
    }

    private static final Logger logger = Logger.getLogger("simulator.tools");
    private final int messageId;
    private final ToolClient client;
    private final Mode mode;

    private SingleElementSelectionHandler(int messageId, ToolClient client, Mode mode) {
        this.messageId = messageId;
        this.client = client;
        this.mode = mode;
    }

    /**
     * Performs a hit-test for the given {@link Point} and applies the given mode.
     * @param origin
     *            The origin for the hit test
     */
    public static void select(final Point origin, final ToolClient client, final Mode mode) {
        // The logical zero is read once, on the calling thread, before scheduling; the task
        // converts the canvas point into coordinates relative to it, rounding up, so an offset of
        // 10.2 becomes 11.
        final Point zero = client.getCanvasAccessor().getLogicalZero();
        client.execute(new ToolSupportTask() {
            @Override
            public void run(ToolSupport ts) {
                // The message id is drawn inside the task so that the id passed to hitTest and the
                // one the handler filters on are always the same value.
                int nextMessageId = client.getNextMessageId();
                int x = (int) Math.ceil(origin.x - zero.x);
                int y = (int) Math.ceil(origin.y - zero.y);
                ts.hitTest(nextMessageId, x, y, new SingleElementSelectionHandler(nextMessageId, client, mode));
            }
        });
    }

    @Override
    public void onHit(int messageId, float x, float y, long[] objectPointers) {
        // Replies carrying another message id are ignored, so a stale hit-test answer cannot
        // change the selection.
        if (messageId == this.messageId) {
            logger.fine(String.format("Hit test #%s:[%s, %s] returned: %s", messageId, x, y, Arrays.toString(objectPointers)));
            final IComponent toSelect = DesignUtil.findBestHit(objectPointers, client);
            logger.fine(String.format("We want to enrich selection in %s mode by: %s", mode, toSelect));
            client.writeToModel("Selection changed", new ModelWriter() {
                @Override
                public void write(IQMLModelContext context) {
                    IModel model = context.getModel();
                    // A null best hit still passes this check, so REPLACE can clear the selection;
                    // a hit that is no longer connected to the model leaves the selection
                    // untouched.
                    if (toSelect == null || toSelect.isConnectedToModel()) {
                        switch (mode) {
                            case ADD:
                                // The selected list is copied before editing, and the model is
                                // only written when the copy actually changed, so repeated clicks
                                // in ADD mode cause no extra model write.
                                List<IComponent> selection = new LinkedList<IComponent>(model.getSelectedComponentList());
                                if (toSelect != null && !selection.contains(toSelect)) {
                                    selection.add(toSelect);
                                    model.setSelectedComponents("DC_SingleSelection", selection);
                                }
                                break;
                            case REMOVE:
                                selection = new LinkedList<IComponent>(model.getSelectedComponentList());
                                if (selection.remove(toSelect)) {
                                    model.setSelectedComponents("DC_SingleSelection", selection);
                                }
                                break;
                            case REPLACE:
                                // REPLACE writes a one-element array, or an empty one when
                                // nothing was hit.
                                model.setSelectedComponents("DC_SingleSelection", toSelect == null ? new IComponent[0] : new IComponent[] { toSelect });
                                break;
                            case NEGATE:
                                selection = new LinkedList<IComponent>(model.getSelectedComponentList());
                                // NEGATE toggles membership: remove if present, otherwise add, and
                                // always writes back.
                                if (toSelect != null && !selection.remove(toSelect)) {
                                    selection.add(toSelect);
                                }
                                model.setSelectedComponents("DC_SingleSelection", selection);
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Performs a hit-test for the given {@link Point}-area. Unlike the two {@link Point}-based hit-tests, we check
     * area based by checking for any overlap. At this point we do not know which points graphics have correct alpha,
     * and which do not.
     *
     * @param upOrigin
     *            The upper origin
     * @param downOrigin
     *            the lower origin
     * @param mode
     *            The selection modus
     *
     * @param toolClient
     *            The toolClient
     */
    public static void selectArea(final Point downOrigin, final Point upOrigin, final ToolClient toolClient, final Mode mode) {
        // Returning early also skips the bounds-cache lookup, so a non-interactive client never
        // gets a model write from an area selection.
        if (!toolClient.isInteractive()) {
            // We don't do this on blocked and uninitialized storages. The whole point is we cannot select something in
            // that case.
            return;
        }
        CanvasAccessor ca = toolClient.getCanvasAccessor();
        final Point zero = ca.getLogicalZero();
        final float zoom = ca.getZoomFactor();
        // Both corners are shifted by the logical zero and scaled by 1/zoom before forming the
        // rectangle; at zoom 2 a 100-pixel drag spans 50 logical units. MathUtil.bounds takes the
        // two corners in either order.
        Rectangle area = MathUtil.bounds(MathUtil.translate(downOrigin, zero, 1 / zoom), MathUtil.translate(upOrigin, zero, 1 / zoom));
        logger.fine(String.format("Searching for possible selection in area: %s", area));
        SceneBoundsCache service = toolClient.getService(SceneBoundsCache.class);
        final IAtom[] atoms = service.contains(area);
        logger.fine(String.format("Possible candidates: %s", Arrays.toString(atoms)));
        toolClient.writeToModel("Selection changed", new ModelWriter() {
            @Override
            public void write(IQMLModelContext context) {
                IModel model = context.getModel();
                // Sets are used so duplicate candidates and an area overlapping the current
                // selection never produce repeated entries.
                Set<IComponent> selection = new HashSet<IComponent>(model.getSelectedComponentList());
                Set<IComponent> areaFit = new HashSet<IComponent>();
                for (IAtom atom : atoms) {
                    // Only connected components count; other atoms in the area are dropped before
                    // the mode is applied.
                    if (atom instanceof IComponent && atom.isConnectedToModel()) {
                        IComponent component = (IComponent) atom;
                        areaFit.add(component);
                    }
                }
                switch (mode) {
                    case ADD:
                        selection.addAll(areaFit);
                        break;
                    case REMOVE:
                        selection.removeAll(areaFit);
                        break;
                    case REPLACE:
                        selection.clear();
                        selection.addAll(areaFit);
                        break;
                    case NEGATE:
                        for (IComponent component : areaFit) {
                            if (!selection.remove(component)) {
                                selection.add(component);
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Unlike the single-element path, the model is written even when the selection did
                // not change.
                model.setSelectedComponents("DC_MultiSelection", selection);
            }
        });
    }
}
