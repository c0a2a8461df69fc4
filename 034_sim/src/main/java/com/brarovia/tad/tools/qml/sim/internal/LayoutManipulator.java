/*
 * Chooses how a drag of selected components is previewed and committed for a container, and writes
 * the result into the model. get maps a container whose current layout is the absolute layout to a
 * shared AbsoluteLayoutManipulator, and any other container, or null, to a shared NullManipulator
 * whose isNull is true. While dragging, the absolute variant shifts each preview rectangle in
 * SelectionData.rearrangePainters by the mouse delta, adjusted by snapping. On release it writes
 * positionX and positionY into each component's layout properties, then the base mouseUp clears
 * the preview rectangles. The base class only clears previews and ignores setPosition.
 */
package com.brarovia.tad.tools.qml.sim.internal;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentValue;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.SimpleValueKind;
import com.brarovia.tad.tools.qml.sim.Activator;
import com.brarovia.tad.tools.qml.sim.control.Bounds;
import com.brarovia.tad.tools.qml.sim.geom.Point;
import com.brarovia.tad.tools.qml.sim.geom.Rectangle;
import com.brarovia.tad.tools.qml.sim.geom.SimpleRounder;
import com.brarovia.tad.tools.qml.sim.internal.SelectionTool.SelectionData;
import com.brarovia.tad.tools.qml.sim.internal.paint.SelectionInteractionPainter;
import com.brarovia.tad.tools.qml.sim.internal.snap.SnapResult;
import com.brarovia.tad.tools.qml.sim.internal.snap.SnappingPainter;
import com.brarovia.tad.tools.qml.sim.internal.snap.SnappingSupport;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Event;

abstract public class LayoutManipulator implements Nullable {

    final protected static Logger logger = Logger.getLogger("simulator.tool.lm");
    /**
     * Neither shared instance declares fields, so one of each serves every container; per-drag
     * state arrives through SelectionData on each call.
     */
    private static final LayoutManipulator NULL = new NullManipulator();
    private static final LayoutManipulator ABSOLUTE = new AbsoluteLayoutManipulator();

    static class NullManipulator extends LayoutManipulator {

        @Override
        public boolean isNull() {
            return true;
        }
    }

    /**
     * Never returns null, so callers test isNull instead. A null container, or any layout name
     * other than the absolute one, gives NULL.
     */
    public static LayoutManipulator get(IComponent container) {
        if (container == null) {
            return NULL;
        }
        String currentLayout = DesignUtil.getCurrentLayout(container);
        if ("bb::cascades::AbsoluteLayout".equals(currentLayout)) {
            return ABSOLUTE;
        }
        logger.fine("No corresponding manipulator found. Returning null. " + container);
        return NULL;
    }

    /**
     * Same layout-name test as get, returning a boolean without choosing a manipulator; a null
     * container gives false.
     */
    public static boolean isAbsoluteLayout(IComponent container) {
        if (container == null) {
            return false;
        }
        String currentLayout = DesignUtil.getCurrentLayout(container);
        return "bb::cascades::AbsoluteLayout".equals(currentLayout);
    }

    @Override
    public boolean isNull() {
        return false;
    }

    /**
     * By default a move only clears the painter rectangles; AbsoluteLayoutManipulator replaces
     * this with a live preview.
     */
    public void mouseMoved(Event event, final SelectionTool tool, final SelectionData data, final ToolClient client) {
        cleanUp(data);
    }

    /**
     * Does nothing by default, so layouts without their own manipulator ignore position writes.
     */
    public void setPosition(IModel model, IComponent component, Point point) {
    }

    /**
     * Sets every rearrange painter's rectangle to null; the map keys, which hold the drag-start
     * rectangles, are left unchanged.
     */
    private void cleanUp(SelectionData data) {
        for (Map.Entry<Rectangle, SelectionInteractionPainter> painter : data.rearrangePainters) {
            painter.getValue().setRect(null);
        }
    }

    public void mouseUp(Event event, SelectionTool tool, SelectionData data, ToolClient client) {
        cleanUp(data);
    }

    /**
     * Handles the absolute layout, where a component's place is an explicit positionX/positionY in
     * its AbsoluteLayoutProperties.
     */
    static class AbsoluteLayoutManipulator extends LayoutManipulator {

        private static final String LM_ABSOLUTE_LAYOUT_MOUSE_UP_MODEL_WRITE = "LM.AbsoluteLayout.mouseUp.modelWrite";
        private static final String LM_ABSOLUTE_LAYOUT_MOUSE_UP = "LM.AbsoluteLayout.mouseUp";

        @Override
        public void mouseMoved(final Event event, final SelectionTool tool, final SelectionData data, final ToolClient client) {
            client.readModel(new ToolClient.ModelReader<Void>() {
                @Override
                public Void read(IModel model) {
                    // The delta is the current point minus the press point, in screen pixels; e.g.
                    // press (100,50) and pointer (130,70) give (30,20).
                    Point now = new Point(event.x, event.y);
                    Point mouseWorld = new Point(data.mouseDownOrigin.x, data.mouseDownOrigin.y);
                    Point diff = MathUtil.diff(now, mouseWorld);
                    updateWithSnapping(diff, data, client);
                    for (Map.Entry<Rectangle, SelectionInteractionPainter> painter : data.rearrangePainters) {
                        // Copied first because translate(Rectangle, Point) moves its argument in
                        // place. Moving the key itself would shift the drag-start rectangle on
                        // every move and compound the offset.
                        Rectangle base = MathUtil.copyRect(painter.getKey());
                        painter.getValue().setRect(MathUtil.translate(base, diff));
                    }
                    return null;
                }
            });
        }

        /**
         * Adjusts the screen-pixel delta in place toward a snap target and does nothing when
         * snapping is off; when it is on, the work selection must not be empty. Example: diff
         * (20,0) at zoom 2 is a scene shift of (10,0); a snap translateX of 3 makes diff.x 26 and
         * moves the lead rectangle 3 scene units.
         */
        final void updateWithSnapping(Point diff, SelectionData data, ToolClient client) {
            final SnappingSupport ss = client.getService(SnappingSupport.class);
            if (ss.isActive()) {
                IComponent component = data.workSelection.get(0);   // only the first selected component leads snapping
                final Bounds bounds = client.getService(SceneBoundsCache.class).getBounds(component);
                Point zoomedDiff = MathUtil.point(diff.x / data.deviceZoom, diff.y / data.deviceZoom);  //divided with zoom
                final Rectangle leadRect = MathUtil.translate(bounds.copyAsRect(), zoomedDiff);
                final SnapResult snap = ss.snap(SnappingSupport.ANY_STYLE, MathUtil.toPoints(leadRect, false));
                if (snap != null) {
                    // The snap translation is multiplied by zoom before it is added to the screen
                    // delta, unlike the lead rectangle, which is in scene units.
                    diff.x += snap.translateX * data.deviceZoom;
                    diff.y += snap.translateY * data.deviceZoom;
                    leadRect.x += snap.translateX;
                    leadRect.y += snap.translateY;
                    final SnappingPainter painter = ss.getPainter();
                    painter.update(leadRect, snap);
                }
            }
        }

        @Override
        public void mouseUp(final Event event, final SelectionTool tool, final SelectionData data, final ToolClient client) {
            final Activator act = Activator.getDefault();
            act.startTimer(LM_ABSOLUTE_LAYOUT_MOUSE_UP);
            // Positions are computed and stored inside the write callback, which receives the
            // model context; super.mouseUp runs after writeToModel returns.
            client.writeToModel("Rearrange finished", new ModelWriter() {
                @Override
                public void write(IQMLModelContext context) {
                    act.startTimer(LM_ABSOLUTE_LAYOUT_MOUSE_UP_MODEL_WRITE);
                    final IModel model = context.getModel();
                    logger.info("Accessing data.workSelection.");
                    final List<IComponent> workSelection = data.workSelection;
                    Point now = new Point(event.x, event.y);
                    Point mouseWorld = new Point(data.mouseDownOrigin.x, data.mouseDownOrigin.y);
                    // The order is press minus release, the reverse of mouseMoved, because
                    // translate(Point, Point, float) below subtracts its second argument.
                    Point diff = MathUtil.diff(mouseWorld, now);
                    final SceneBoundsCache boundsCache = client.getService(SceneBoundsCache.class);

                    updateWithSnapping(diff, data, client);

                    Point zoomedDiff = MathUtil.point(diff.x / data.deviceZoom, diff.y / data.deviceZoom);
                    // The parent origin is taken once, from the first component's parent, and
                    // reused for every other selected component.
                    Point parentOrigin = null;
                    for (IComponent component : workSelection) {
                        if (parentOrigin == null) {
                            IComponent parent = DesignUtil.getParent(component);
                            Bounds parentBounds;
                            parentBounds = boundsCache.getBounds(parent);
                            if (parentBounds == null) {
                                throw new IllegalStateException("Unified parent bounds are null. This can indicate corrupted bounds cache.");
                            }
                            parentOrigin = MathUtil.point(parentBounds.x, parentBounds.y);
                        }
                        Bounds bounds = boundsCache.getBounds(component);
                        if (bounds == null) {
                            // Components with no cached bounds keep their position.
                            continue;
                        }
                        Point origin = MathUtil.translate(bounds.origin(), parentOrigin, MathUtil.ONE);
                        // Subtracting the negated delta adds it. Example: press (100,50), release
                        // (130,70) and zoom 2 give zoomedDiff (-15,-10); a component at (40,40) in
                        // a parent at (10,10) has origin (30,30) and intended (45,40).
                        Point intended = MathUtil.translate(origin, zoomedDiff, MathUtil.ONE);
                        setPosition(model, component, intended);
                    }
                    // Sets the dragged components as the model selection under this key once their
                    // positions are written.
                    model.setSelectedComponents("DC_SelectionManipulatorSelection", workSelection);
                    act.stopTimer(LM_ABSOLUTE_LAYOUT_MOUSE_UP_MODEL_WRITE);
                    final SnappingSupport ss = client.getService(SnappingSupport.class);
                    final SnappingPainter painter = ss.getPainter();
                    painter.clear();
                }
            });
            super.mouseUp(event, tool, data, client);
        }

        @Override
        public void setPosition(IModel model, IComponent component, Point point) {
            IProperty property = component.getPropertyFor("layoutProperties");
            IComponentValue value = (IComponentValue) property.getValue();
            IComponent lp = value != null ? value.getComponent() : null;
            if (lp == null || !"bb::cascades::AbsoluteLayoutProperties".equals(lp.getComponentInfo().getCPPClassName())) {

                if (lp != null) {
                    logger.fine("Removing old layout properties.");
                    lp.removeFromParent();
                }
                IComponentInfo componentInfo = model.getModelInfo().getComponentInfoForComponentID("bb::cascades::AbsoluteLayoutProperties");
                lp = property.setComponentValue(componentInfo);
            }
            // Coordinates are rounded by SimpleRounder.asInt but stored as REAL values.
            lp.getPropertyFor("positionX").setSimpleValue(SimpleValueKind.REAL, SimpleRounder.asInt(point.x));
            lp.getPropertyFor("positionY").setSimpleValue(SimpleValueKind.REAL, SimpleRounder.asInt(point.y));
        }
    }
}
