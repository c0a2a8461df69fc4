/*
 * Drag-to-scroll tool. A press records the scroll origin and mouse point. Each move while the
 * button is held sets the scroll origin to that start plus the reversed mouse delta, and the
 * release applies a last move and ends the drag. PANNING_TOOL is the only instance, because the
 * constructor is private. The open and closed hand cursors are static, created lazily on the
 * client's display and disposed in dispose; handleEvent dispatches the three SWT mouse types
 * listed by getEventTypes.
 */
package com.brarovia.tad.tools.qml.sim.internal;

import com.brarovia.tad.tools.qml.sim.Activator;
import com.brarovia.tad.tools.qml.sim.geom.Point;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class PanningHelper extends AbstractInteractiveTool implements Listener {

    public final static PanningHelper PANNING_TOOL = new PanningHelper();
    private static final int[] EVENT_TYPES = {SWT.MouseDown, SWT.MouseUp, SWT.MouseMove};
    // this constants is used for adjustments between scroll and scene. makes the scrolling sort of 1 to 1.
    private static final float PANNING_FACTOR = 1F;
    private static Cursor openHand;
    private static Cursor closedHand;
    // mouse down point
    private Point origin;
    /**
     * Pointer position at the press; origin above holds the scroll origin at the press, not a
     * mouse point.
     */
    private Point mouseOrigin;
    /**
     * True only between a press and the next release or deactivation; moves outside that window
     * are ignored.
     */
    private boolean enabled;

    private PanningHelper() {
    }

    public void mouseDown(Event mouseEvent) {
        enabled = true;
        ToolClient toolClient = DesignUtil.getToolClient();
        toolClient.setCursor(getClosedHandCursor(toolClient));
        // Captured once, so each move is computed from the press state rather than added to the
        // previous move.
        origin = toolClient.getScrollableOrigin();
        mouseOrigin = new Point(mouseEvent.x, mouseEvent.y);
    }

    public void mouseUp(Event mouseEvent) {
        if (enabled) {
            moveOrigin(mouseEvent);
        }
        ToolClient toolClient = DesignUtil.getToolClient();
        // The open hand is restored even when no press came before the release.
        toolClient.setCursor(getOpenHandCursor(toolClient));
        enabled = false;
    }

    private void moveOrigin(Event mouseEvent) {
        // Press minus current, so the content follows the hand: press (100,100), pointer (80,90)
        // and start origin (0,0) give scroll origin (20,10); the int cast truncates.
        Point diff = new Point(mouseOrigin.x - mouseEvent.x, mouseOrigin.y - mouseEvent.y);
        ToolClient client = DesignUtil.getToolClient();
        if (client != null) {
            client.setScrollableOrigin((int) (origin.x + diff.x * PANNING_FACTOR), (int) (origin.y + diff.y * PANNING_FACTOR));
        }
    }

    public void mouseMove(Event mouseEvent) {
        if (enabled) {
            moveOrigin(mouseEvent);
        }
    }

    @Override
    public void activateTool(ToolContext tool) throws Exception {
        final ToolClient client = tool.getClient();
        if (client != null) {
            client.setCursor(getOpenHandCursor(client));
        }
        super.activateTool(tool);
    }

    private Cursor getOpenHandCursor(ToolClient client) {
        if (openHand == null) {
            // Created once on the first client's display, with its hotspot at (8,8), and reused
            // until dispose.
            openHand = new Cursor(client.getDisplay(), Activator.getImageDescriptor("icons/mpan.png").getImageData(), 8, 8);
        }
        return openHand;
    }

    private Cursor getClosedHandCursor(ToolClient client) {
        if (closedHand == null) {
            closedHand = new Cursor(client.getDisplay(), Activator.getImageDescriptor("icons/mpanc.png").getImageData(), 8, 8);
        }
        return closedHand;
    }

    @Override
    public void deactivateTool() {
        super.deactivateTool();
        enabled = false;
    }

    @Override
    public int[] getEventTypes() {
        return EVENT_TYPES;
    }

    @Override
    public void handleEvent(Event event) {
        // Event types other than these three are ignored.
        switch (event.type) {
            case SWT.MouseDown:
                mouseDown(event);
                break;
            case SWT.MouseUp:
                mouseUp(event);
                break;
            case SWT.MouseMove:
                mouseMove(event);
                break;
        }
    }

    @Override
    public void dispose() {
        // Disposed cursors are set to null, so later getCursor calls create a new
        // instance.
        if (openHand != null) {
            openHand.dispose();
            openHand = null;
        }
        if (closedHand != null) {
            closedHand.dispose();
            closedHand = null;
        }
        super.dispose();
    }
}
