package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TreeItemModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TreeModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.TimeUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

/**
 * Preview figure showing the whole time range, with a thumb marking
 * the current time window.
 */
public abstract class AbstractPreviewFigure extends Figure {

    /**
     * Border for the thumb's rounding
     */
    public static final int     PREVIEW_BORDER     = 5;

    /**
     * Padding-left in preview figures area
     */
    public static final int     PREVIEW_OFFSET     = 5;

    /**
     * Padding between scale mark and scale label.
     */
    public static final int     SCALE_LABEL_OFFSET = 3;

    /**
     * The height of scale in preview figures area
     */
    public static final int     PREVIEW_SCALE_HIGHT = 10;

    /**
     * The height for gap in preview figures area
     */
    public static final int     PREVIEW_GAP = 6;

    /**
     * Values to be used for Chart Resizing Construction
     */
    public static final int     ROUND_HANDLE       = 2;
    public static final int     ROUND_THUMB        = 5;
    public static final int     CURSOR_LABEL_X_OFFSET = 20;
    public static final int     RESIZE_MARGIN_WIDTH = 4;
    public static final int     MIN_THUMB_SIZE     = 8;
    public static final int     RESIZE_INNER_GAP   = 3;
    public static final int     RESIZE_TOP_GAP     = 12;
    public static final int     RESIZE_BOTTOM_GAP  = 8;

    /**
     * The last mouse location while the thumb is being dragged,
     * <code>null</code> when no drag is in progress.
     */
    private Point location;

    /**
     * The Mouse Mode
     */
    private ThumbChangeMode     mode               = ThumbChangeMode.MOVE;

    /**
     * The Scene items that are currently on Canvas to be used for update
     */
    protected class AbstractItemFigures {
        public final TreeItemModel itemModel;

        public AbstractItemFigures(TreeItemModel item) {
            this.itemModel = item;
        }

    }

    /**
     * The model of the instance.
     */
    protected final ProfilerModel model;

    /**
     * The tree model of the instance.
     */
    protected final TreeModel treeModel;

    /**
     * All presentation items at all times.
     */
    protected final ArrayList<AbstractItemFigures> allItemsList = new ArrayList<AbstractItemFigures>();

    /**
     * The height of visible figure
     */
    private int paintPreviewHight = 0;

    /**
     * The tree item's height.
     */
    private int previewItemHeight;

    /**
     * Listener for the events from the mouse.
     */
    private final AbstractMouseSupport mouseSupport;

    /**
     * Cursor moves along the preview.
     * <code>null</code> means that the cursor outside preview.
     */
    private Point cursorPosition;

    /**
     * An empty Label used only for calculation size of strings in preview
     * in order to correctly change position of cursor labels.
     */
    private final Label labelPreviewWidthUtil;

    /**
     * An instance of the time scaling functions in this class.
     */
    private final TimescaleGenerator mTimescaleGenerator;

    /**
     * The font for paining preview. This font is lazy-initialized.
     */
    private Font previewScaleFont;

    /**
     * Constructor for <code>AbstractPreviewFigure</code>.
     *
     * @param parentFigure - a parent figure object.
     * @param model - a {@link ProfilerModel} profiler model.
     * @param treeModel - a {@link TreeModel} tree model.
     * @param previewItemHeight - a preview item height.
     */
    public AbstractPreviewFigure(IFigure parentFigure, ProfilerModel model,
            TreeModel treeModel, int previewItemHeight) {
        super();

        this.setFont(parentFigure.getFont());
        this.setLayoutManager(new XYLayout());

        this.labelPreviewWidthUtil = new Label("");
        this.labelPreviewWidthUtil.setFont(getPreviewScaleFont());

        this.mTimescaleGenerator =
            new TimescaleGenerator(labelPreviewWidthUtil, SCALE_LABEL_OFFSET);

        this.model = model;
        this.treeModel = treeModel;
        this.previewItemHeight = previewItemHeight;

        /**
         * Update viewer when the tree items change.
         */
        PropertyChangeListener updateSceneListener =
            new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    updateScene();
                }
            };
        this.treeModel.addPropertyChangeListener("items", updateSceneListener);

        this.treeModel.addPropertyChangeListener("visibleIndexBegin",
            updateSceneListener);

        /**
         * Update viewer when the events modelData update.
         */
        this.model.addPropertyChangeListener("data", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateData();
            }
        });

        /**
         * Update viewer when the events timeWindow spans update.
         */
        PropertyChangeListener updateSceneSpansListener =
            new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    updateScene();
                }
            };
        this.model.addPropertyChangeListener("timeWindow", updateSceneSpansListener);

        /**
         * Mouse Listener for the figure
         */
        this.mouseSupport = new AbstractMouseSupport(this) {

            @Override
            public void mouseDragged(MouseEvent e) {
                // The cursor line follows the mouse even during a drag. It is updated before the
                // early returns below.
                changeCursorPosition(e.getLocation());

                try {
                    if (location == null) {
                        return;
                    }

                    Point newLocation = e.getLocation();

                    if (newLocation == null) {
                        return;
                    }

                    Dimension offset = newLocation.getDifference(location);

                    // A purely vertical drag has no effect on the time window, so it is ignored.
                    if (offset.width == 0) {
                        return;
                    }

                    Rectangle bounds = getThumbBounds();

                    switch (mode) {
                        case MOVE:
                            bounds =
                                bounds.getCopy().translate(offset.width, 0);

                            setTimeWindowBeginInPoints(offset.width);

                            // location moves only after a step is applied, so each event's offset
                            // is measured from the last applied point.
                            location = newLocation;

                            break;
                        case RESIZE_LEFT:
                            bounds = bounds.getCopy();

                            bounds.resize(-1 * offset.width, 0);

                            // The check runs on a copy, so a drag that would shrink the thumb to
                            // MIN_THUMB_SIZE or less, or push its left edge below 0, changes
                            // nothing. location is left as it is, so the next event measures from
                            // the last accepted point.
                            if (bounds.width <= MIN_THUMB_SIZE
                                    || bounds.x < 0) {
                                break;
                            }

                            // Dragging the left edge right by 10 points gives offset.width = 10.
                            // The window then shrinks by 10 points' worth of time, and the begin
                            // moves right by the same amount. Code 1 selects the left side.
                            changeTimeWindowSizeInPoints(-1 * offset.width, 1);

                            location = newLocation;

                            break;
                        case RESIZE_RIGHT:
                            bounds = bounds.getCopy();

                            bounds.resize(offset.width, 0);

                            // The limit is the parent's width, not this figure's. The right edge
                            // must stay strictly inside it.
                            if (bounds.width <= MIN_THUMB_SIZE
                                    || bounds.x + bounds.width >= AbstractPreviewFigure.this.getParent().getSize().width) {
                                break;
                            }

                            // Code 4 selects the right side. Only the size changes and the begin
                            // stays put.
                            changeTimeWindowSizeInPoints(offset.width, 4);

                            location = newLocation;

                            break;
                        default:
                            assert false : "Unknown mode";
                            break;
                    }
                } finally {
                    // The event is consumed on every path, including the early returns.
                    e.consume();
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                location = e.getLocation();

                Rectangle rectangle = getThumbBounds();

                // Only x is tested against the thumb. A press anywhere in its column picks a mode,
                // while a press outside it recentres the window on that point.
                if (location.x >= rectangle.x
                        && location.x <= rectangle.x + rectangle.width) {
                    // y is measured from the thumb's top. The resize handles only count between
                    // RESIZE_TOP_GAP and height minus RESIZE_BOTTOM_GAP, which matches the handle
                    // rectangles painted in paintThumbBorder.
                    int y = Math.abs(location.y - rectangle.y);
                    boolean yIsInResize = y >= RESIZE_TOP_GAP
                        && y <= rectangle.height - RESIZE_BOTTOM_GAP;

                    // The left edge is tested first. On a thumb narrower than twice
                    // RESIZE_MARGIN_WIDTH, a press near both edges resizes the left side.
                    if (Math.abs(location.x - rectangle.x) < RESIZE_MARGIN_WIDTH
                            && yIsInResize) { // rectangle left resize
                        mode = ThumbChangeMode.RESIZE_LEFT;

                        CursorUtils.changeCursor(AbstractPreviewFigure.this,
                            SWT.CURSOR_SIZEW);
                    } else if (Math.abs(location.x - (rectangle.x + rectangle.width)) < RESIZE_MARGIN_WIDTH
                            && yIsInResize) { // rectangle right resize
                        mode = ThumbChangeMode.RESIZE_RIGHT;

                        CursorUtils.changeCursor(AbstractPreviewFigure.this,
                            SWT.CURSOR_SIZEW);
                    } else { // rectangle move
                        mode = ThumbChangeMode.MOVE;

                        CursorUtils.changeCursor(AbstractPreviewFigure.this,
                            SWT.CURSOR_HAND);
                    }
                } else {
                    // location is still set here. A drag that starts outside the thumb then moves
                    // the thumb, using whichever mode was left from the last press.
                    setTimeWindowCentreInPoints(location.x);
                }

                e.consume();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                try {
                    // A release with no press recorded leaves the cursor shape unchanged.
                    if (location == null) {
                        return;
                    }

                    // Clearing location ends the drag, so later mouseDragged events return early.
                    location = null;

                    CursorUtils.changeCursor(AbstractPreviewFigure.this,
                        SWT.CURSOR_ARROW);
                } finally {
                    e.consume();
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // A null position hides the cursor line and its time label.
                changeCursorPosition(null);

                e.consume();
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // This local variable hides the cursorPosition field. The field is only set
                // through changeCursorPosition.
                Point cursorPosition = e.getLocation();

                Rectangle rectangle = getThumbBounds();

                if (cursorPosition.x >= rectangle.x
                        && cursorPosition.x <= rectangle.x + rectangle.width) {
                    int y = Math.abs(cursorPosition.y - rectangle.y);
                    boolean yIsInResize = y >= RESIZE_TOP_GAP
                        && y <= rectangle.height - RESIZE_BOTTOM_GAP;

                    if (Math.abs(cursorPosition.x - rectangle.x) < RESIZE_MARGIN_WIDTH
                            && yIsInResize) { // rectangle left resize
                        CursorUtils.changeCursor(AbstractPreviewFigure.this,
                            SWT.CURSOR_HAND);
                    } else if (Math.abs(cursorPosition.x
                                - (rectangle.x + rectangle.width)) < RESIZE_MARGIN_WIDTH
                            && yIsInResize) { // rectangle right resize
                        CursorUtils.changeCursor(AbstractPreviewFigure.this,
                            SWT.CURSOR_HAND);
                    } else {
                        CursorUtils.changeCursor(AbstractPreviewFigure.this,
                            SWT.CURSOR_ARROW);
                    }
                } else {
                    CursorUtils.changeCursor(AbstractPreviewFigure.this,
                        SWT.CURSOR_ARROW);
                }

                changeCursorPosition(cursorPosition);

                e.consume();
            }
        };
    }

    /**
     * Gets correct font for painting preview.
     * This method is lazy.
     *
     * @return - preview scale font.
     */
    private Font getPreviewScaleFont() {
        if (previewScaleFont != null) {
            return previewScaleFont;
        }

        // The font data from getFont() is edited here, and a new Font is built from it. The
        // figure's own font is not changed.
        FontData[] fontData = getFont().getFontData();

        // Scale the font height down to two thirds.
        for (int i = 0; i < fontData.length; i++) {
            int height = fontData[i].getHeight();

            // Integer arithmetic: a 9 pt font becomes 6 pt, and a 10 pt font becomes 6 pt as well.
            fontData[i].setHeight(height * 2 / 3);
        }

        // Created once and cached for the figure's lifetime. It is built with a null device.
        previewScaleFont = new Font(null, fontData);

        return previewScaleFont;
    }

    /**
     * Points per nanosecond across the full preview width. For example, 500 px over a max
     * timestamp of 1,000,000 ns gives 0.0005. A zero max timestamp gives an infinite or NaN scale,
     * which the assert rejects when assertions are enabled.
     */
    protected double getPreviewScale() {
        double scale =
            (double) getSize().width / model.getMaxTimestamp();

        assert scale > 0;

        return scale;
    }

    /**
     * Getter for the previewItemHeight of the instance.
     *
     * @return previewItemHeight
     */
    public int getPreviewItemHeight() {
        return previewItemHeight;
    }

    /**
     * Access the MouseSupport for this InterFace.
     */
    public AbstractMouseSupport getMouseSupport() {
        return mouseSupport;
    }

    protected abstract void addTreeItems();

    protected abstract void addItemFigures();

    protected abstract void removeItemFigures();

    protected abstract void updateItemFigures();

    /**
     * Rebuilds the item figures from the model data and updates the scene.
     */
    public void updateData() {
        // Old figures are removed before the item list is cleared, because removeItemFigures may
        // still need allItemsList. Items are rebuilt before their figures are added.
        removeItemFigures();

        allItemsList.clear();
        addTreeItems();
        addItemFigures();

        updateScene();
    }

    /**
     * Sets new thumb position, adjusting - to not go out of max-size scale.
     *
     * @param points - points, to which thumb should go.
     */
    private void setTimeWindowBeginInPoints(int points) {
        // The cast truncates toward zero. With a scale of 0.0005, a 3 point move gives 6000 ns.
        long nanosec = (long) (points / getPreviewScale());

        assert nanosec >= 0 || points < 0;

        long oldTimeWindowBegin = model.getTimeWindowBegin();
        long timeWindowBegin = oldTimeWindowBegin + nanosec;

        // The begin is clamped to [0, maxTimestamp - windowSize]. The model is set only when the
        // value actually changes, which avoids firing a needless "timeWindow" change.
        if (timeWindowBegin < 0) {
            timeWindowBegin = 0;
        }

        if ((timeWindowBegin + model.getTimeWindowSize()) > model.getMaxTimestamp()) {
            timeWindowBegin = model.getMaxTimestamp() - model.getTimeWindowSize();
        }

        if (oldTimeWindowBegin != timeWindowBegin) {
            model.setTimeWindowBegin(timeWindowBegin);
        }
    }

    /**
     * Sets new thumb position, taking into account thumb size and
     * adjusting - to not go out of max-size scale.
     *
     * @param points - points, to which thumb should go.
     */
    private void setTimeWindowCentreInPoints(int points) {
        long nanosec = (long) (points / getPreviewScale());

        assert nanosec >= 0;

        long oldTimeWindowBegin = model.getTimeWindowBegin();
        // points marks the wanted centre, so half the window size is taken off. For example, a
        // 40,000 ns window clicked at 100,000 ns begins at 80,000 ns, before clamping.
        long timeWindowBegin = nanosec - model.getTimeWindowSize() / 2;

        if (timeWindowBegin < 0) {
            timeWindowBegin = 0;
        }

        if ((timeWindowBegin + model.getTimeWindowSize()) > model.getMaxTimestamp()) {
            timeWindowBegin = model.getMaxTimestamp() - model.getTimeWindowSize();
        }

        if (oldTimeWindowBegin != timeWindowBegin) {
            model.setTimeWindowBegin(timeWindowBegin);
        }
    }

    /**
     * Change thumb size by dragging its border, adjusting - to not go out
     * of max-size scale.
     *
     * @param deltaPoints - points, to which we should change border.
     * @param position - side of changing, 1 - left, 4 - right.
     */
    private void changeTimeWindowSizeInPoints(int deltaPoints, int position) {
        long oldTimeWindowBegin = model.getTimeWindowBegin();
        long timeWindowBegin = oldTimeWindowBegin;

        long oldTimeWindowSize = model.getTimeWindowSize();
        long timeWindowSize = oldTimeWindowSize;

        long nanosec = (long) (deltaPoints / getPreviewScale());

        // The same nanosecond delta grows the size. For the left side it also moves the begin the
        // other way, so the right edge stays fixed.
        timeWindowSize += nanosec;

        if (position == 1 /* left */) {
            timeWindowBegin += -1 * nanosec;

            // Clamping the begin to 0 does not shrink the size back. The right edge can then move
            // past where it was.
            if (timeWindowBegin < 0) {
                timeWindowBegin = 0;
            }
        }

        // A window wider than the whole range is capped to the full range starting at 0.
        if (timeWindowSize > model.getMaxTimestamp()) {
            timeWindowSize = model.getMaxTimestamp();
            timeWindowBegin = 0;
        }

        // setTimeWindow sets begin and size in one call, and only when one of them changed.
        if (oldTimeWindowBegin != timeWindowBegin || oldTimeWindowSize != timeWindowSize) {
            model.setTimeWindow(timeWindowBegin, timeWindowSize);
        }
    }

    /**
     * Changes cursor position and corresponding label.
     *
     * @param newPosition - new cursor position.
     */
    private void changeCursorPosition(Point newPosition) {
        // Without model data no cursor is shown, and no repaint is requested.
        if (model.getData().isEmpty()) {
            cursorPosition = null;
            return;
        }

        cursorPosition = newPosition;
        repaint();
    }

    @Override
    public void paintFigure(Graphics graphics) {
        // With no visible tree items nothing is painted, neither the background nor the thumb.
        if (this.treeModel.getVisibleSize() == 0) { // no data => no figure
            return;
        }

        Rectangle r = getBounds();

        graphics.pushState();
        // The background covers the full width but only paintPreviewHight in height, not the
        // figure's whole height.
        int[] points =
        {
            r.x, r.y,
            r.x + r.width, r.y,
            r.x + r.width, r.y + paintPreviewHight,
            r.x, r.y + paintPreviewHight
        };

        graphics.fillPolygon(points);
        graphics.setBackgroundColor(ColorConstants.white);
        // The thumb is filled white over the background to show the current time window.
        graphics.fillRectangle(getThumbBounds());
        graphics.popState();
    }

    @Override
    public void paintBorder(Graphics graphics) {
        if (this.treeModel.getVisibleSize() == 0) { // no data => no figure
            return;
        }

        graphics.pushState();

        // Timescale, thumb border and cursor are painted in this order, so the cursor line and
        // label end up on top.
        paintPreviewTimescale(graphics);

        paintThumbBorder(graphics);

        paintCursorTimeSelection(graphics);

        graphics.popState();
    }

    /**
     * Draw border for the thumb in preview area.
     *
     * @param graphics - a {@link Graphics} graphics' object.
     */
    private void paintThumbBorder(Graphics graphics) {
        Rectangle r = getThumbBounds();

        graphics.pushState();

        // Both handles are RESIZE_MARGIN_WIDTH wide and lie inside the thumb's left and right
        // edges. Their vertical span is the same one mousePressed treats as a resize hit.
        Rectangle leftHandle = new Rectangle(r.x, r.y + RESIZE_TOP_GAP,
            RESIZE_MARGIN_WIDTH, r.height - RESIZE_TOP_GAP - RESIZE_BOTTOM_GAP);
        Rectangle rightHandle = new Rectangle(r.x - RESIZE_MARGIN_WIDTH + r.width,
            r.y + RESIZE_TOP_GAP, RESIZE_MARGIN_WIDTH,
            r.height - RESIZE_TOP_GAP - RESIZE_BOTTOM_GAP);

        graphics.setBackgroundColor(ColorConstants.lightGray);
        graphics.fillRoundRectangle(leftHandle, ROUND_HANDLE, ROUND_HANDLE);
        graphics.fillRoundRectangle(rightHandle, ROUND_HANDLE, ROUND_HANDLE);

        graphics.setLineWidth(1);
        graphics.setLineStyle(SWT.LINE_SOLID);

        graphics.setBackgroundColor(ColorConstants.black);
        graphics.drawRoundRectangle(r, ROUND_THUMB, ROUND_THUMB);

        graphics.drawRoundRectangle(leftHandle, ROUND_HANDLE, ROUND_HANDLE);
        graphics.drawRoundRectangle(rightHandle, ROUND_HANDLE, ROUND_HANDLE);

        // draw grip lines on the resize handles

        graphics.drawLine(r.x + ROUND_HANDLE, r.y + RESIZE_TOP_GAP + RESIZE_INNER_GAP,
            r.x + ROUND_HANDLE, r.y + r.height - RESIZE_BOTTOM_GAP - RESIZE_INNER_GAP);

        graphics.drawLine(r.x + r.width - ROUND_HANDLE, r.y + RESIZE_TOP_GAP + RESIZE_INNER_GAP,
            r.x + r.width - ROUND_HANDLE, r.y + r.height - RESIZE_BOTTOM_GAP - RESIZE_INNER_GAP);

        graphics.popState();
    }

    /**
     * Obtain rectangle bounds for the thumb
     * @return Rectangle bounds
     */
    private Rectangle getThumbBounds() {
        Rectangle bounds = getBounds();

        Rectangle r = bounds.getCopy();

        // The thumb x is the figure's x plus the window begin in points, and its y starts
        // PREVIEW_GAP below the top.
        r.x += nanoSecondsToPreviewPositionPoints(model.getTimeWindowBegin());
        r.y += PREVIEW_GAP;
        r.width = nanoSecondsToPreviewPositionPoints(model.getTimeWindowSize());

        // Capped one point short of the full width so the right border stays visible.
        if (r.width >= bounds.width) {
            r.width = bounds.width - 1;
        }

        // minimum width rectangle
        if (r.width < MIN_THUMB_SIZE) {
            r.width = MIN_THUMB_SIZE;

            // This compares a position relative to the figure with r.x, which includes the
            // figure's own x.
            if (nanoSecondsToPreviewPositionPoints(model.getMaxTimestamp()) < r.x
                    + r.width) {
                r.x = nanoSecondsToPreviewPositionPoints(model.getMaxTimestamp())
                    - MIN_THUMB_SIZE;
            }
        }

        r.height = paintPreviewHight;

        return r;
    }

    /**
     * Converts a position in nanoseconds to a position in preview points.
     *
     * @param nanoSeconds - position in nanoSeconds.
     * @return - corresponding position in preview.
     */
    private int nanoSecondsToPreviewPositionPoints(long nanoSeconds) {
        // Floor keeps a point on the left of a fractional boundary. For example, 2999 ns at a
        // scale of 0.001 gives 2.
        return (int) Math.floor(nanoSeconds * getPreviewScale());
    }

    /**
     * Converts position in preview points to position in nanoSeconds scale.
     *
     * @param points - position in preview.
     * @return - corresponding position in nanoSeconds.
     */
    private long previewPointsToNanoseconds(int points) {
        return (long) (points / getPreviewScale());
    }

    /**
     * Draw scale points and scale labels under thumb.
     *
     * @param graphics - graphics for current figure.
     */
    private void paintPreviewTimescale(Graphics graphics) {
        graphics.pushState();

        graphics.setLineWidth(1);
        graphics.setLineStyle(SWT.LINE_SOLID);

        Rectangle r = getBounds();

        int y = r.y + PREVIEW_GAP;

        graphics.setFont(getPreviewScaleFont());
        // A zero step means no tick spacing was found, and only the base line is drawn.
        long scaleTimeStep = mTimescaleGenerator.getScaleStepAsTime(r.width,
            0, model.getMaxTimestamp(), getPreviewScale());

        int j = 0;

        if (scaleTimeStep != 0) {
            for (long timestamp = 0; timestamp <= model.getMaxTimestamp();
                    timestamp += scaleTimeStep) {
                int x = nanoSecondsToPreviewPositionPoints(timestamp);

                // Even ticks are full height and carry a time label. Odd ticks are half height and
                // have no label.
                if (j % 2 == 0) {
                    graphics.setForegroundColor(ColorConstants.lightGray);
                    graphics.drawLine(r.x + x, y, r.x + x,
                        y + PREVIEW_SCALE_HIGHT);

                    String str = TimeUtils.getPreviewTimestampAsString(
                        timestamp, scaleTimeStep);

                    graphics.setForegroundColor(ColorConstants.black);
                    graphics.drawString(str, r.x + x + SCALE_LABEL_OFFSET, y);
                } else {
                    graphics.setForegroundColor(ColorConstants.lightGray);
                    graphics.drawLine(r.x + x, y, r.x + x, y + PREVIEW_SCALE_HIGHT / 2);
                }

                j++;
            }
        }

        graphics.setForegroundColor(ColorConstants.lightGray);
        graphics.drawLine(r.x, y, r.x + r.width, y);

        graphics.popState();
    }

    /**
     * Draw cursor line and label in preview area.
     *
     * @param graphics - a {@link Graphics} graphics.
     */
    private void paintCursorTimeSelection(Graphics graphics) {
        graphics.pushState();

        if (cursorPosition != null) {
            Rectangle r = getBounds();

            graphics.setLineStyle(SWT.LINE_DOT);
            graphics.setForegroundColor(ColorConstants.gray);
            graphics.setLineWidth(1);

            graphics.drawLine(cursorPosition.x, r.y + PREVIEW_GAP, cursorPosition.x,
                r.y + r.height);

            // Positions left of the figure are treated as time 0.
            long timestamp = previewPointsToNanoseconds(
                cursorPosition.x < 0 ? 0 : cursorPosition.x);

            String str = TimeUtils.getTimestampAsString(timestamp);

            graphics.setForegroundColor(ColorConstants.black);
            graphics.setFont(getPreviewScaleFont());

            int x = cursorPosition.x + CURSOR_LABEL_X_OFFSET;

            labelPreviewWidthUtil.setText(str);

            // put the label on the left side of the cursor if it doesn't fit on the right
            if ((labelPreviewWidthUtil.getPreferredSize().width + x + 4)
                    > r.width) {
                x = cursorPosition.x - CURSOR_LABEL_X_OFFSET
                    - labelPreviewWidthUtil.getPreferredSize().width;
            }

            graphics.drawString(str, x, cursorPosition.y);
        }

        graphics.popState();
    }

    /**
     * Recalculates the painted preview height from the visible tree lines.
     */
    private void updateVisibleTreeItemList() {
        // The number of lines is the visible line count rounded up, but never more than the
        // visible size. For example, 3.2 visible lines with 10 items gives 4 lines.
        int lines =
           (treeModel.getVisibleLines() > treeModel.getVisibleSize())
                ? treeModel.getVisibleSize()
                : (int) Math.ceil(treeModel.getVisibleLines());

        // A scale band is added above and below the lines. For example, 4 lines at 12 px each give
        // 10 + 48 + 10 = 68.
        paintPreviewHight = PREVIEW_SCALE_HIGHT + lines * previewItemHeight
            + PREVIEW_SCALE_HIGHT;
    }

    /**
     * Perform zoom on the given x-mouse position
     *
     * @param x mouse position
     * @param count - magnitude of zoom,
     *          count > 0 an zoom-in, if count <0 a zoom-out
     */
    public void zoomOnPoint(int x, int count) {
        // Only the sign of count picks the factor, and its magnitude sets how many zoom steps are
        // taken.
        double factor = (count > 0) ? ProfilerModel.ZOOM_IN_FACTOR : ProfilerModel.ZOOM_OUT_FACTOR;

        long timePoint = previewPointsToNanoseconds(x);

        // A point outside the current window is replaced by the window's centre, so zooming never
        // jumps to where the mouse is.
        if (timePoint < model.getTimeWindowBegin()
                || timePoint > model.getTimeWindowBegin()
                    + model.getTimeWindowSize()) {
            timePoint = model.getTimeWindowBegin()
                + model.getTimeWindowSize() / 2;
        }

        // Steps stop early once the model reports it cannot zoom further.
        for (int i = 0; i < Math.abs(count)
                && model.canZoom(factor); i++) {
            model.zoom(factor, timePoint);
        }
    }

    /**
     * Update canvas preview widget
     */
    public void updateSize() {
        updateScene();
    }

    /**
     * Updates scene size and items.
     */
    private void updateScene() {
        // The height is recalculated before the item figures are updated, since figure layout may
        // depend on it.
        updateVisibleTreeItemList();
        updateItemFigures();

        repaint();
    }
}
