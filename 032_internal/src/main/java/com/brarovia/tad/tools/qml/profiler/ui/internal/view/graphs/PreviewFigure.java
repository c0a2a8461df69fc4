/*
 * Builds the preview strip of the graph view from the graph tree model of the shared
 * ProfilerModel, with rows 20 points tall. addTreeItems mirrors the model's item models into
 * allItemsList as ItemFigures. updateItemFigures walks that list and places the rows that fall
 * within the model's visible lines, and removeItemFigures takes the preview span figures back out.
 * An item's span type is read from its custom data, both by the instance method type() and by the
 * static getTypeForItemModel.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.graphs;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TreeItemModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpanType;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.AbstractPreviewFigure;

import java.util.ArrayList;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;

class PreviewFigure extends AbstractPreviewFigure {
    /**
     * Row height in points. It is passed to the base class and used as the step between drawn
     * preview rows.
     */
    static final int PREVIEW_ITEM_HIGHT = 20;

    private class ItemFigures extends AbstractItemFigures {
        private final ArrayList<Figure> previewSpanFigures = new ArrayList<Figure>();

        public ItemFigures(TreeItemModel itemModel) {
            super(itemModel);
        }

        public void addPreviewSpanFigure(Figure previewSpanFigure) {
            previewSpanFigures.add(previewSpanFigure);
        }

        public ProfilerSpanType type() {
            // Every item model's custom data is expected to be a ProfilerSpanType; any other value
            // throws ClassCastException.
            return (ProfilerSpanType) itemModel.getCustomData();
        }
    }

    static ProfilerSpanType getTypeForItemModel(TreeItemModel itemModel) {
        return (ProfilerSpanType) itemModel.getCustomData();
    }

    PreviewFigure(final IFigure parent, final ProfilerModel model) {
        super(parent, model, model.getGraphTreeModel(), PREVIEW_ITEM_HIGHT);
    }

    @Override
    protected void addTreeItems() {
        allItemsList.clear();
        for (TreeItemModel treeItemModel : model.getGraphTreeModel().getItemModels()) {
            allItemsList.add(new ItemFigures(treeItemModel));
        }
    }

    @Override
    protected void addItemFigures() {
    }

    @Override
    protected void removeItemFigures() {
        for (AbstractItemFigures abstractItemInfo : allItemsList) {
            ItemFigures itemInfo = (ItemFigures) abstractItemInfo;

            for (IFigure previewSpanFigure : itemInfo.previewSpanFigures) {
                remove(previewSpanFigure);
            }
            itemInfo.previewSpanFigures.clear();
        }
    }

    private void updatePreviewSpanFiguresForItem(ItemFigures itemFiguresItem, int y, boolean visible) {
    }

    @Override
    protected void updateItemFigures() {
        // Preview rows start 26 points down and advance by 20 for each drawn row.
        int y = 26;
        int visibleItemIndex = 0;
        // With no visible lines nothing is updated, so the figures keep the state the previous
        // pass gave them.
        if (treeModel.getVisibleLines() <= 0)
            return;
        // Visible lines may be fractional, so the count is rounded up: begin 3 with 4.2 lines
        // gives an exclusive end of 8, which includes a partly shown last row.
        int visibleIndexEnd = treeModel.getVisibleIndexBegin() + (int) Math.ceil(treeModel.getVisibleLines());
        for (int itemIndex = 0; itemIndex < allItemsList.size(); itemIndex++) {
            ItemFigures itemFiguresItem = (ItemFigures) allItemsList.get(itemIndex);
            if (itemFiguresItem.itemModel.isVisible()
                    && (visibleItemIndex >= treeModel.getVisibleIndexBegin())
                    && (visibleItemIndex < visibleIndexEnd)) {
                // An expanded item in range still takes a row but is passed as not visible.
                if (itemFiguresItem.itemModel.isExpanded()) {
                    updatePreviewSpanFiguresForItem(itemFiguresItem, y, false);
                } else {
                    updatePreviewSpanFiguresForItem(itemFiguresItem, y, true);
                }
                y += PREVIEW_ITEM_HIGHT;
            } else {
                updatePreviewSpanFiguresForItem(itemFiguresItem, y, false);
            }
            // Only visible items advance the visible index, which matches how the range is
            // counted.
            if (itemFiguresItem.itemModel.isVisible())
                visibleItemIndex++;
        }
    }
}
