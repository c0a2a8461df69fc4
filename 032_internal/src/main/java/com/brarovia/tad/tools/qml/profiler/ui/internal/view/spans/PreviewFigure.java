/*
 * Draws the compact preview strip: one row of small rounded bars per span type in the model's type
 * tree, each bar placed by its span's start time and duration multiplied by the preview scale.
 * addTreeItems wraps each tree item in an ItemFigures holder. addItemFigures creates one hidden
 * bar per span of that type, in start order, and records it in the holder. updateItemFigures only
 * moves and shows bars that already exist, and only for rows inside the tree's visible window;
 * expanded rows keep their bars hidden. removeItemFigures detaches every bar and empties the
 * holders.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.spans;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TreeItemModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpanType;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.AbstractPreviewFigure;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.ColorUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

/**
 * Figure for profiler span types (preview)
 *
 */
class PreviewFigure extends AbstractPreviewFigure {

    /**
     * Width in pixels given to a bar whose scaled duration truncates to zero; it is also the gap
     * threshold used to hide crowded bars.
     */
    static final int SPAN_MIN_SIZE = 1;

    /**
     * Vertical step in pixels between preview rows, also passed to the base class as the item
     * height.
     */
    static final int PREVIEW_ITEM_HIGHT = 5;

    /**
     * Per-row holder that pairs a tree item with the bars created for its span type, kept in span
     * start order.
     */
    private class ItemFigures extends AbstractItemFigures {

        private final ArrayList<PreviewSpanFigure> previewSpanFigures;

        public ItemFigures(TreeItemModel item) {
            super(item);
            this.previewSpanFigures = new ArrayList<PreviewSpanFigure>();
        }

        public void addPreviewSpanFigure(PreviewSpanFigure figure) {
            previewSpanFigures.add(figure);
        }

        /**
         * The item's custom data is cast to ProfilerSpanType, so every item in the type tree must
         * carry a span type.
         */
        public ProfilerSpanType type() {
            return (ProfilerSpanType) itemModel.getCustomData();
        }
    }

    static ProfilerSpanType getTypeForItemModel(TreeItemModel itemModel) {
        return (ProfilerSpanType) itemModel.getCustomData();
    }

    PreviewFigure(IFigure parent, ProfilerModel model) {
        super(parent, model, model.getTypeTreeModel(), PREVIEW_ITEM_HIGHT);
    }

    @Override
    protected void addTreeItems() {
        // Clearing first keeps a repeated call from duplicating rows.
        allItemsList.clear();
        List<TreeItemModel> allItems = model.getTypeTreeModel().getItemModels();

        for (TreeItemModel item : allItems) {
            allItemsList.add(new ItemFigures(item));
        }
    }

    @Override
    protected void addItemFigures() {
        int itemIndex = 0;
        for (AbstractItemFigures abstractItemInfo : allItemsList) {
            ItemFigures itemInfo = (ItemFigures) abstractItemInfo;
            for (ProfilerSpan span : itemInfo.type().getSpansSortedByStart()) {
                // itemIndex counts every row, visible or not, so a type's palette color does not
                // change when other rows are hidden. Types that do not use the default color
                // scheme are drawn light gray.
                Color color = span.getType().getDefaultColorScheme() ? ColorUtils.getColor(itemIndex) : ColorConstants.lightGray;
                PreviewSpanFigure rectangle = new PreviewSpanFigure(span, color);
                // Each bar starts with empty bounds and hidden; updateItemFigures gives it its
                // real place.
                Rectangle figure = new Rectangle(0, 0, 0, 0);
                rectangle.setVisible(false);
                add(rectangle, figure);
                itemInfo.addPreviewSpanFigure(rectangle);
            }
            itemIndex++;
        }
    }

    @Override
    protected void removeItemFigures() {
        for (AbstractItemFigures abstractItemInfo : allItemsList) {
            ItemFigures itemInfo = (ItemFigures) abstractItemInfo;
            for (IFigure span : itemInfo.previewSpanFigures) {
                remove(span);
            }
            // Emptying the holder lets a following addItemFigures start from no bars.
            itemInfo.previewSpanFigures.clear();
        }
    }

    /**
     * Lays out one row's bars at vertical offset y, or hides them all when visible is false.
     * Positions truncate toward zero: with scale 0.5, a span starting at 101 and lasting 3 gets x
     * 50 and width 1. lastVisibleX holds the right edge of the last bar shown.
     */
    private void updatePreviewSpanFiguresForItem(ItemFigures itemInfo, int y, boolean visible) {
        int lastVisibleX = 0;
        for (PreviewSpanFigure figure : itemInfo.previewSpanFigures) {
            if (!visible) {
                figure.setVisible(false);
                continue;
            }
            ProfilerSpan span = figure.getSpan();
            int x = (int) (span.getStartTimestamp() * getPreviewScale());
            int width = (int) (span.getDuration() * getPreviewScale());

            if (width == 0) {
                width = SPAN_MIN_SIZE;
            }

            // Each bar is 4 px tall and sits 10 px below the row's y.
            final Rectangle constrains = new Rectangle(x, y + 10, width, 4);
            setConstraint(figure, constrains);

            // A bar at most 2 * SPAN_MIN_SIZE wide that starts less than SPAN_MIN_SIZE after the
            // last shown bar's right edge is hidden, which thins dense clusters. If the previous
            // bar ended at 40, a 1 px bar at x 40 has gap 0 and is hidden, but a 5 px bar there is
            // shown. While lastVisibleX is 0 no bar is hidden.
            if ((lastVisibleX != 0) && (x - lastVisibleX < SPAN_MIN_SIZE) && (width <= 2 * SPAN_MIN_SIZE)) {
                // invisible spans that are placed to small distance from previous spans.
                figure.setVisible(false);
            } else {
                figure.setVisible(true);
                lastVisibleX = x + width;
            }
        }
    }

    @Override
    protected void updateItemFigures() {
        // The first row starts at y 11, and each row that is drawn moves the next one down by
        // PREVIEW_ITEM_HIGHT.
        int y = 11;
        int visibleIndex = 0;
        // With no visible lines nothing is updated, and bars keep their previous state.
        if (treeModel.getVisibleLines() > 0) {
            // A fractional line count is rounded up so that a partly shown last line counts. For
            // example, begin 3 with 4.2 lines gives endIndex 8, which covers visible rows 3 to 7.
            final int endIndex = treeModel.getVisibleIndexBegin() + (int) Math.ceil(treeModel.getVisibleLines());
            for (int i = 0; i < allItemsList.size(); i++) {
                ItemFigures item = (ItemFigures) allItemsList.get(i);
                // visibleIndex counts only visible items, so the window is measured in visible
                // rows rather than list positions. Rows outside the window do not advance y.
                if (item.itemModel.isVisible() && visibleIndex >= treeModel.getVisibleIndexBegin() && visibleIndex < endIndex) {
                    if (item.itemModel.isExpanded()) {
                        updatePreviewSpanFiguresForItem(item, y, false);
                    } else {
                        updatePreviewSpanFiguresForItem(item, y, true);
                    }
                    y += PREVIEW_ITEM_HIGHT;
                } else {
                    updatePreviewSpanFiguresForItem(item, y, false);
                }
                if (item.itemModel.isVisible()) {
                    visibleIndex++;
                }
            }
        }
    }
}
