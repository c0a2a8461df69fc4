/*
 * Draws the span timeline, with one 20-point row per item of the type tree model. Each row holds a
 * SpanFigure for every span of that item's type or of its descendant types. addTreeItems mirrors
 * the model's item models, and addTreeItemFigures creates hidden labels with tooltips and
 * double-click navigation. addItemFigures builds all span figures once, and updateItemFigures lays
 * out only the spans inside the current time window for rows in the visible range. The selection
 * lives in the ProfilerModel as an item index plus a span index into that item's spanFigures, so
 * those lists must keep the order addItemFigures gave them.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.spans;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TreeItemModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerEvent;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpanType;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.AbstractMouseSupport;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.AbstractPreviewFigure;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.AbstractThreePaneFigure;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.ColorUtils;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.TreeItemFigure;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

class MainFigure extends AbstractThreePaneFigure {
    /**
     * Row height in points. Spans are inset by SPAN_GAP at top and bottom, so a span rectangle is
     * 20 - 2 = 18 points tall.
     */
    public static final int TREE_ITEM_HIGHT = 20;

    static final int SPAN_GAP = 1;
    static final int SPAN_MIN_SIZE = SPAN_GAP;

    static final int SELECTED_SPAN_BORDER = 2;
    static final int SELECTED_SPAN_BORDER_X = SELECTED_SPAN_BORDER / 2;
    static final int SELECTED_SPAN_BORDER_Y = SELECTED_SPAN_BORDER / 2;

    static final int MINIMAL_SPAN_WIDTH = 1;

    static final int MINIMAL_VISIBLE_SPAN_GAP = 1;
    /**
     * A span at most 2 points wide that starts before the previous shown span ends is laid out but
     * left hidden.
     */
    static final int MINIMAL_VISIBLE_SPAN_WIDTH = MINIMAL_SPAN_WIDTH + MINIMAL_VISIBLE_SPAN_GAP;

    /**
     * Per-item record. spanFigures holds every span figure of the item in start order and is
     * addressed by span index. visibleSpanFigures holds only the figures shown in the last layout
     * pass, so they can be hidden on the next one.
     */
    private class ItemFigures extends AbstractItemFigures {
        private final ArrayList<SpanFigure> spanFigures = new ArrayList<SpanFigure>();
        private final ArrayList<SpanFigure> visibleSpanFigures = new ArrayList<SpanFigure>();

        public ItemFigures(TreeItemModel itemModel) {
            super(itemModel);
        }

        public void addSpanFigure(SpanFigure spanFigure) {
            spanFigures.add(spanFigure);
        }

        public ProfilerSpanType type() {
            return (ProfilerSpanType) itemModel.getCustomData();
        }
    }

    /**
     * The listener is bound to fixed item and span indexes at creation, so those indexes must
     * still point at the same figure when an event arrives.
     */
    private class SpanMouseListener implements MouseListener {
        private final int itemIndex;
        private final int spanIndex;

        public SpanMouseListener(int itemIndex, int spanIndex) {
            this.itemIndex = itemIndex;
            this.spanIndex = spanIndex;
        }

        /**
         * A double click opens the source location of the span's event for the model's project.
         */
        public void mouseDoubleClicked(MouseEvent me) {
            ItemFigures itemFiguresItem = (ItemFigures) allItemsList.get(itemIndex);
            ProfilerSpan span = itemFiguresItem.spanFigures.get(spanIndex).getSpan();
            ProfilerEvent profilerEvent = span.getSpanData();

            FileUtils.openSpanLocation(model.getProjectName(), model.getUiaSelector(), profilerEvent);
        }

        public void mousePressed(MouseEvent me) {
            // A press stores the selection in the model, and paintSelection reads it back to draw
            // the outline.
            model.selectSpan(itemIndex, spanIndex);
        }

        public void mouseReleased(MouseEvent me) {
        }
    }

    MainFigure(Composite parent, ProfilerModel model) {
        super(parent, model, model.getTypeTreeModel(), TREE_ITEM_HIGHT);
    }

    /**
     * Both selected indexes must be valid here; paintSelection checks them against -1 before
     * calling.
     */
    private SpanFigure getSelectedSpanFigure() {
        ItemFigures itemFiguresItem = (ItemFigures) allItemsList.get(model.getTypeTreeModel().getSelectedItemIndex());
        SpanFigure spanFigure = itemFiguresItem.spanFigures.get(model.getSelectedSpanIndex());

        return spanFigure;
    }

    @Override
    protected void paintSelection(Graphics graphics) {
        // State is saved and restored on every path, including the early return, so selection
        // drawing leaves no settings behind for later painting.
        graphics.pushState();
        if ((model.getTypeTreeModel().getSelectedItemIndex() != -1) && (model.getSelectedSpanIndex() != -1)) {

            SpanFigure spanFigure = getSelectedSpanFigure();

            // A selected span outside the window from begin to begin + size is not outlined.
            if (spanFigure.getSpan().belongToTimeWindow(model.getTimeWindowBegin(),
                    (model.getTimeWindowBegin() + model.getTimeWindowSize())) == false) {
                graphics.popState();
                return;
            }

            Rectangle rectangle = spanFigure.getBounds().getCopy();
            // The rectangle is made one point narrower so the outline's right edge stays within
            // the figure's bounds.
            rectangle.width--;

            // Corner arcs of 5 match the largest corner size set in updateSpanFiguresForItem.
            graphics.drawRoundRectangle(rectangle, 5, 5);
        }
        graphics.popState();
    }

    @Override
    protected int getMaximWidthForTreeItemLabels() {
        // Only visible items that have a parent and a non-dynamic type count; with none left, the
        // result is 0.
        int maxWidth = 0;
        for (AbstractItemFigures abstractItemFiguresItem : allItemsList) {
            ItemFigures itemFiguresItem = (ItemFigures) abstractItemFiguresItem;
            if (itemFiguresItem.itemModel.getParent() != null) {
                if (itemFiguresItem.itemModel.isVisible()) {
                    if (!itemFiguresItem.type().isDynamic()) {
                        if (itemFiguresItem.treeItemFigure.getPrefferedWidth() > maxWidth)
                            maxWidth = itemFiguresItem.treeItemFigure.getPrefferedWidth();
                    }
                }
            }
        }
        return maxWidth;
    }

    @Override
    protected void addTreeItems() {
        allItemsList.clear();
        for (TreeItemModel treeItemModel : model.getTypeTreeModel().getItemModels()) {
            allItemsList.add(new ItemFigures(treeItemModel));
        }
    }

    @Override
    protected void addTreeItemFigures() {
        for (AbstractItemFigures abstractItemFiguresItem : allItemsList) {

            final ItemFigures itemFiguresItem = (ItemFigures) abstractItemFiguresItem;

            final TreeItemFigure treeItemFigure = new TreeItemFigure(this, itemFiguresItem.itemModel);
            // The type is captured for the double-click handler, which opens the location of the
            // type's event.
            final ProfilerSpanType type = (ProfilerSpanType) itemFiguresItem.itemModel.getCustomData();
            treeItemFigure.setToolTip(new TypeToolTipFigure(treeItemFigure, type));
            treeItemFigure.setMouseActions(new AbstractMouseSupport() {
                @Override
                public void mouseDoubleClicked(MouseEvent me) {
                    try {
                        FileUtils.openSpanLocation(MainFigure.this.model.getProjectName(),
                                MainFigure.this.model.getUiaSelector(), type.getEvent());
                    } finally {
                        // The event is consumed in finally, so it is marked handled even when
                        // opening the location throws.
                        me.consume();
                    }
                }
            });

            treeItemFigure.setVisible(false);
            add(treeItemFigure, new Rectangle(new Point(0, 0), treeItemFigure.getPreferredSize()));
            itemFiguresItem.treeItemFigure = treeItemFigure;
        }
    }

    @Override
    protected AbstractPreviewFigure getPreviewFigure() {
        return new PreviewFigure(this, model);
    }

    private void updateSpanFiguresForItem(ItemFigures itemFiguresItem, int y, boolean visible) {
        // Figures shown in the previous pass are hidden first, so a row that leaves the range or
        // the window keeps no stale spans.
        for (SpanFigure spanFigure : itemFiguresItem.visibleSpanFigures) {
            spanFigure.setVisible(false);
        }

        itemFiguresItem.visibleSpanFigures.clear();
        if (visible == false) {
            return;
        }

        int lastSpanX = 0;
        ProfilerSpanType itemType = (ProfilerSpanType) itemFiguresItem.itemModel.getCustomData();

        // The type supplies the indexes of its spans in the window, and each index is used
        // directly against spanFigures; both must follow the same order.
        List<Integer> list = itemType.getSpansForWindow(model.getTimeWindowBegin(), model.getTimeWindowSize());
        for (int spanListIndex : list) {
            SpanFigure figureItem = itemFiguresItem.spanFigures.get(spanListIndex);

            long x = figureItem.getSpan().getStartTimestamp();
            long span = figureItem.getSpan().getDuration();

            // Clipping to the window: a span starting 300 before the window begin with duration
            // 1000 becomes x = begin and span = 700.
            if (x < model.getTimeWindowBegin()) {
                span -= model.getTimeWindowBegin() - x;
                x = model.getTimeWindowBegin();
            }

            // Likewise, any part past begin + size is cut off.
            if ((x + span) > (model.getTimeWindowBegin() + model.getTimeWindowSize())) {
                span -= (x + span) - (model.getTimeWindowBegin() + model.getTimeWindowSize());
            }

            // Spans of 1000 or less are widened to 500000 before conversion so they still get a
            // size on screen.
            if (span <= 1000) {
                span = 500000;
            }

            long deltaX = x - model.getTimeWindowBegin();

            // The offset from the window start and the width are converted from nanoseconds to
            // points by the base class's scale.
            long spanFigureOffsetX = nanoSecondsToPositionPoints(deltaX);
            int spanFigureWidth = nanoSecondsToDimensionPoints(span);

            // keep even the shortest spans at least one point wide
            if (spanFigureWidth <= 0) {
                spanFigureWidth = 1;
            }

            // The point offset is shifted by paintXOffset, and the span is inset by SPAN_GAP from
            // the row top.
            int _x = (int) (paintXOffset + spanFigureOffsetX);
            int _y = y + SPAN_GAP;

            // When a span starts at, or one point after, the end of the previous shown span and is
            // wider than 2, it moves right by one and narrows by one to leave a gap. For example,
            // previous end 40, start 41, width 6 becomes start 42, width 5.
            if (((lastSpanX == _x) || ((lastSpanX + 1) == _x)) && (spanFigureWidth > 2)) {
                _x++;
                spanFigureWidth--;
            }

            // Corner size is capped at 5 and never exceeds the width, so a 3-point span gets 3 by
            // 3 corners.
            if (spanFigureWidth < 5) {
                figureItem.setCornerDimensions(new Dimension(spanFigureWidth, spanFigureWidth));
            } else {
                figureItem.setCornerDimensions(new Dimension(5, 5));
            }

            Rectangle constrains = new Rectangle(_x, _y, spanFigureWidth, TREE_ITEM_HIGHT
                    - (SPAN_MIN_SIZE * 2));

            // The constraint is set even for spans hidden below, so their bounds still follow the
            // layout.
            setConstraint(figureItem, constrains);

            // The first shown span in a row is never skipped, because lastSpanX is still 0 at that
            // point.
            if ((lastSpanX != 0) && ((_x - lastSpanX) < MINIMAL_VISIBLE_SPAN_GAP)
                    && (spanFigureWidth <= MINIMAL_VISIBLE_SPAN_WIDTH)) {
                continue;
            }

            figureItem.setVisible(true);

            itemFiguresItem.visibleSpanFigures.add(figureItem);

            // Only shown spans move lastSpanX, so gaps are measured from the last figure actually
            // drawn.
            lastSpanX = _x + spanFigureWidth;
        }
    }

    @Override
    protected void updateItemFigures() {
        // Rows start one row height down, at y = 20, 40, and so on.
        int y = TREE_ITEM_HIGHT;
        int visibleItemIndex = 0;
        for (int itemIndex = 0; itemIndex < allItemsList.size(); itemIndex++) {
            AbstractItemFigures abstractItemFiguresItem = allItemsList.get(itemIndex);
            ItemFigures itemFiguresItem = (ItemFigures) abstractItemFiguresItem;

            boolean needDrawItem = true;
            // The end of the visible range is inclusive, hence the + 1.
            if (itemFiguresItem.itemModel.isVisible()
                    && (visibleItemIndex >= model.getTypeTreeModel().getVisibleIndexBegin())
                    && (visibleItemIndex < (model.getTypeTreeModel().getVisibleIndexEnd() + 1))) {
                // An expanded item in range takes a row but shows no spans.
                needDrawItem = !itemFiguresItem.itemModel.isExpanded();
                updateSpanFiguresForItem(itemFiguresItem, y, needDrawItem);
                y += TREE_ITEM_HIGHT;
            } else {
                needDrawItem = false;
                updateSpanFiguresForItem(itemFiguresItem, y, needDrawItem);
            }
            // Only visible items advance the visible index, so hidden items do not shift the
            // range.
            if (itemFiguresItem.itemModel.isVisible())
                visibleItemIndex++;
        }
    }

    @Override
    protected void addItemFigures() {
        // itemIndex follows allItemsList order and selects the row's color and the listener's item
        // index.
        int itemIndex = 0;
        for (AbstractItemFigures abstractItemFiguresItem : allItemsList) {
            ItemFigures itemFiguresItem = (ItemFigures) abstractItemFiguresItem;

            int spanIndex = 0;
            // The loop walks the type's spans in start order and keeps those of the type itself or
            // a descendant type, so a parent row also shows its descendants' spans.
            for (ProfilerSpan span : itemFiguresItem.type().getSpansSortedByStart()) {
                if (itemFiguresItem.type().hasDescent(span.getType()) || (itemFiguresItem.type() == span.getType())) {
                    // Types that use the default scheme are colored by row index; all others are
                    // drawn light gray with a gray border.
                    Color spanColor = span.getType().getDefaultColorScheme() ? ColorUtils.getColor(itemIndex)
                            : ColorConstants.lightGray;
                    Color borderColor = span.getType().getDefaultColorScheme() ? ColorUtils.getBorderColor(itemIndex)
                            : ColorConstants.gray;
                    SpanFigure spanFigure = new SpanFigure(this, span, spanColor, borderColor);

                    // spanIndex counts only kept spans, so it equals the figure's position in
                    // spanFigures, which is the index the selection uses.
                    spanFigure.addMouseListener(new SpanMouseListener(itemIndex, spanIndex));
                    // The background's mouse support also listens to each span, so its mouse
                    // handling continues over span figures.
                    spanFigure.addMouseListener(figuresBackground.getMouseSupport());
                    spanFigure.addMouseMotionListener(figuresBackground.getMouseSupport());

                    // Each figure is added hidden with an empty constraint;
                    // updateSpanFiguresForItem later sets its bounds and visibility.
                    spanFigure.setVisible(false);
                    Rectangle constrains = new Rectangle(0, 0, 0, 0);
                    add(spanFigure, constrains);

                    itemFiguresItem.addSpanFigure(spanFigure);
                    spanIndex++;
                }
            }

            itemIndex++;
        }
    }

    @Override
    protected void removeItemFigures() {
        for (AbstractItemFigures abstractItemFiguresItem : allItemsList) {
            ItemFigures itemFiguresItem = (ItemFigures) abstractItemFiguresItem;

            // Each span figure is removed from this figure and the item's list is cleared, ready
            // for addItemFigures to rebuild it.
            for (IFigure spanFigure : itemFiguresItem.spanFigures) {
                remove(spanFigure);
            }
            itemFiguresItem.spanFigures.clear();
        }
    }
}
