/*
 * Accepts palette items dragged onto the design canvas and inserts them into the model at the drop
 * point. Drag feedback offers a copy only while the model has no unrecoverable error and, in
 * dragOver, the data is a palette item transfer. On drop the display coordinates become a logical
 * point for hit-testing and a zoom-scaled scene point for placement, and a FinishDropTask is
 * queued through the ToolClient. The task hit-tests on the canvas; its callback picks a container
 * among the hit objects or the current root, adds the component inside a model write, positions it
 * relative to the parent's bounds and selects it.
 */
package com.brarovia.tad.tools.qml.sim;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IPaletteItemInfo;
import com.brarovia.tad.tools.qml.core.model.PaletteItemID;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils;
import com.brarovia.tad.tools.qml.core.util.PaletteItemInfoTransfer;
import com.brarovia.tad.tools.qml.sim.control.Bounds;
import com.brarovia.tad.tools.qml.sim.control.HitTestCallback;
import com.brarovia.tad.tools.qml.sim.control.ToolSupport;
import com.brarovia.tad.tools.qml.sim.geom.Point;
import com.brarovia.tad.tools.qml.sim.internal.CanvasAccessor;
import com.brarovia.tad.tools.qml.sim.internal.DesignUtil;
import com.brarovia.tad.tools.qml.sim.internal.LayoutManipulator;
import com.brarovia.tad.tools.qml.sim.internal.MathUtil;
import com.brarovia.tad.tools.qml.sim.internal.ModelWriter;
import com.brarovia.tad.tools.qml.sim.internal.SceneBoundsCache;
import com.brarovia.tad.tools.qml.sim.internal.ToolClient;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TransferData;

public class CanvasDropListener implements DropTargetListener {

    private final ToolClient client;

    public CanvasDropListener(final ToolClient client) {
        this.client = client;
    }

    @Override
    public void dragEnter(final DropTargetEvent event) {
        // dragEnter does not check the data type; dragOver refines the detail with the type check
        // on each move.
        if (isModelOK()) {
            event.detail = DND.DROP_COPY;
        } else {
            event.detail = DND.DROP_NONE;
        }
    }

    /**
     * @return whether the model is free of unrecoverable errors
     */
    private Boolean isModelOK() {
        // The read result is negated: true means the context reports no unrecoverable error.
        return !(Boolean)this.client.readModel(new ToolClient.ModelReader<Boolean>() {

            @Override
            public Boolean read(final IModel model) {
                return model.getContext().hasAnyUnrecoverableError();
            }
        });
    }

    @Override
    public void dragLeave(final DropTargetEvent event) {
    }

    @Override
    public void dragOperationChanged(final DropTargetEvent event) {
    }

    @Override
    public void dragOver(final DropTargetEvent event) {
        final boolean supportedType = PaletteItemInfoTransfer.getInstance().isSupportedType(event.currentDataType);
        if (supportedType && isModelOK()) {
            event.detail = DND.DROP_COPY;
        } else {
            event.detail = DND.DROP_NONE;
        }
    }

    @Override
    public void drop(final DropTargetEvent event) {
        if (isModelOK()) {
            final TransferData transferData = event.currentDataType;
            if (PaletteItemInfoTransfer.getInstance().isSupportedType(transferData)) {
                // Convert to camera space
                final CanvasAccessor ca = this.client.getCanvasAccessor();
                // Event coordinates are display-relative; toControl maps them into the canvas.
                final Point cameraPoint = ca.toControl(new Point(event.x, event.y));
                // Translate to logical
                final Point mousePoint = MathUtil.translate(cameraPoint, ca.getLogicalZero(), 1f);
                // Translate to origin, where {0.0} is located of root's top-left/always
                final Point scenePoint = MathUtil.translate(cameraPoint, ca.getLogicalZero(),
                        1f / ca.getZoomFactor());
                // The drop completes asynchronously on the canvas; the event is kept so its
                // transfer data can be read again when the hit result arrives.
                this.client.execute(new FinishDropTask(mousePoint, this.client, event, scenePoint));
            }
        }
    }

    @Override
    public void dropAccept(final DropTargetEvent event) {
    }

    /**
     * Hit-tests the drop location and inserts the dropped palette item into the model.
     */
    static class FinishDropTask implements ToolSupportTask, HitTestCallback {

        final Point mousePoint;
        final ToolClient client;
        /**
         * Message id taken at construction; onHit ignores callbacks carrying any other id.
         */
        final int session;
        final DropTargetEvent event;
        // Coordinates in virtual scene
        final Point scenePoint;

        FinishDropTask(final Point mousePoint, final ToolClient client, final DropTargetEvent event,
                final Point scenePoint) {
            this.mousePoint = mousePoint;
            this.client = client;
            this.event = event;
            this.scenePoint = scenePoint;
            this.session = client.getNextMessageId();
        }

        @Override
        public void run(final ToolSupport ts) {
            // Hit-tests at the logical mouse point; the result arrives through onHit with this
            // session id.
            ts.hitTest(this.session, this.mousePoint.x, this.mousePoint.y, this);
        }

        @Override
        public void onHit(final int messageId, final float x, final float y, final long[] objectPointers) {
            // Hit results of other requests reaching this callback are dropped here.
            if (this.session == messageId) {
                this.client.writeToModel("Drop component", new ModelWriter() {
                    @Override
                    public void write(final IQMLModelContext context) {
                        IComponent parent = DesignUtil.findTopContainer(objectPointers, FinishDropTask.this.client);
                        if (parent == null) {
                            // Used when no container is found among the hit objects.
                            parent = DesignUtil.getCurrentRoot(FinishDropTask.this.client);
                        }
                        final TransferData transferData = FinishDropTask.this.event.currentDataType;
                        // Re-checked because this runs after drop returned; the type is read again
                        // from the saved event.
                        if (PaletteItemInfoTransfer.getInstance().isSupportedType(transferData)) {
                            final Object data = PaletteItemInfoTransfer.getInstance().nativeToJava(transferData);
                            if (data != null) {
                                final IPaletteItemInfo paletteItem = context.getModelInfo().getPaletteItemOrNullFor(
                                        (PaletteItemID)data);
                                // The error state is checked again inside the write, since the
                                // model may have changed after drop accepted the data.
                                if (!context.hasAnyUnrecoverableError()) {
                                    final SemanticModelUtils.InsertionResult result;
                                    // parent is still null if there is no current root; the item
                                    // then goes to the model root.
                                    if (parent == null) {
                                        result = SemanticModelUtils.addPaletteItemToRoot(context, paletteItem,
                                                SemanticModelUtils.InsertionAction.CHECK_AND_ADD);
                                    } else {
                                        result = SemanticModelUtils.addPaletteItemToComponent(parent,
                                                paletteItem, SemanticModelUtils.AllowanceKind.ALL,
                                                SemanticModelUtils.InsertionAction.CHECK_AND_ADD);
                                    }
                                    // Positioning and selection happen only when the result
                                    // reports a created component.
                                    if (result != null && result.getCreatedComponent() != null) {
                                        final SceneBoundsCache service = FinishDropTask.this.client
                                                .getService(SceneBoundsCache.class);
                                        final Bounds pb = service.getBounds(parent);
                                        final Point pOrigin = pb.origin();
                                        final LayoutManipulator lm = LayoutManipulator.get(parent);
                                        // scenePoint is in scene coordinates; subtracting the
                                        // parent's origin gives the position inside the parent, so
                                        // a drop at scene (150,90) into a parent at (100,40)
                                        // yields local (50,50).
                                        final Point localPoint = new Point(FinishDropTask.this.scenePoint.x - pOrigin.x,
                                                FinishDropTask.this.scenePoint.y - pOrigin.y);
                                        // The parent's layout manipulator decides how the position
                                        // is written to the model.
                                        lm.setPosition(context.getModel(), result.getCreatedComponent(),
                                                localPoint);
                                        result.selectCreatedComponent("DC_SelectionAfterDrop");
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

}
