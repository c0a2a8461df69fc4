/*
 * Lets the user drag horizontally across a figure and reports the movement through property
 * changes rather than moving anything itself. A press stores the mouse location and shows a hand
 * cursor. Each drag fires PROP_DRAG_POSITION with the horizontal pixel delta since the stored
 * location, and a release clears it and restores the arrow. Mouse moves fire PROP_MOUSE_POSITION,
 * with (-1, -1) once the mouse exits. The listener object is built in the constructor and exposed
 * through getMouseSupport.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class DragAndDropFigure extends Figure {
    static final String PROP_DRAG_POSITION = "dragPosition";
    static final String PROP_MOUSE_POSITION = "mousePosition";

    /**
     * Last mouse location of the current drag. It is null when no drag is active, which turns drag
     * and release handling into no-ops.
     */
    private Point location;
    private Point mousePosition;
    private AbstractMouseSupport mouseSupport;

    DragAndDropFigure(final ProfilerModel model) {
        setBackgroundColor(ColorConstants.white);
        setSize(0, 0);
        mouseSupport = new AbstractMouseSupport(this) {

            public void mouseDragged(MouseEvent me) {

                try{
                    if (location == null){
                        return;
                    }
                    Point newLocation = me.getLocation();
                    if (newLocation == null){
                        return;
                    }
                    Dimension offset = newLocation.getDifference(location);
                    // Purely vertical movement fires nothing and leaves the stored location
                    // unchanged.
                    if (offset.width == 0){
                        return;
                    }
                    Rectangle bounds = getBounds();
                    bounds = bounds.getCopy().translate(offset.width, 0);
                    setDragPositionChangeProperty(offset.width);
                    location = newLocation;

                    Rectangle rec = new Rectangle();
                    getClientArea(rec);

                    // mouse left the figure horizontally: wrap the cursor to the opposite side
                    if ((me.x < rec.x || me.x > rec.x + rec.width) &&
                            me.y >= rec.y && me.y <= rec.y + rec.height) {

                        Display display = Display.getCurrent();
                        org.eclipse.swt.graphics.Point point = display.getCursorLocation();

                        // Leaving on the left moves the screen cursor right by the figure width,
                        // and leaving on the right moves it left. For example, with width 400 and
                        // me.x = -2 the cursor jumps 400 pixels right so the drag can go on.
                        int adjustment =
                                me.x <= rec.x ? getSize().width :
                                        -1 * getSize().width;

                        // No wrap past the model's time range: the drag ends instead if the window
                        // already begins at 0 and the mouse left on the right, or if it already
                        // ends at the maximum timestamp and the mouse left on the left.
                        if ((model.getTimeWindowBegin() <= 0 && adjustment < 0)
                                || (model.getTimeWindowBegin() >=
                                                model.getMaxTimestamp() -
                                                model.getTimeWindowSize() && adjustment > 0)) {
                            location = null;
                            return;
                        }
                        display.setCursorLocation(point.x + adjustment, point.y);
                        // Shifting the stored location by the same amount keeps the jump from
                        // being read as a whole figure width of drag on the next event.
                        location.x += adjustment;
                    }

                    setMousePositionChangeProperty(me.getLocation());
                }
                finally
                {
                    // The event is consumed on every path, including the early returns.
                    me.consume();
                }
            }

            public void mousePressed(MouseEvent e) {
                location = e.getLocation();
                CursorUtils.changeCursor(DragAndDropFigure.this, SWT.CURSOR_HAND);
                e.consume();
            }

            public void mouseReleased(MouseEvent e) {
                try
                {
                    if (location == null){
                        return;
                    }
                    location = null;
                    CursorUtils.changeCursor(DragAndDropFigure.this, SWT.CURSOR_ARROW);
                }
                finally
                {
                    e.consume();
                }
            }

            public void mouseMoved(MouseEvent e) {
                setMousePositionChangeProperty(e.getLocation());
            }

            public void mouseEntered(MouseEvent e) {
                CursorUtils.changeCursor(DragAndDropFigure.this, SWT.CURSOR_ARROW);
            }

            public void mouseExited(MouseEvent e) {
                setMousePositionChangeProperty(new Point(-1, -1));
            }
        };
    }

    private void setDragPositionChangeProperty(int newValue) {
        // The old value 0 carries a delta, not a previous position. Zero offsets return earlier,
        // so old and new always differ and the change is never dropped as unchanged.
        firePropertyChange(PROP_DRAG_POSITION, 0, newValue);
    }

    private void setMousePositionChangeProperty(Point newValue) {
        Point oldValue = mousePosition;
        mousePosition = newValue;
        firePropertyChange(PROP_MOUSE_POSITION, oldValue, newValue);
    }

    public AbstractMouseSupport getMouseSupport() {
        return mouseSupport;
    }
}
