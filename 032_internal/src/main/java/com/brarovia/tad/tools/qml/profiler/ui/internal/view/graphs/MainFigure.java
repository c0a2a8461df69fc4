/*
 * Builds the main pane of the graph view on the graph tree model of the shared ProfilerModel, with
 * one ItemFigures entry per tree item and rows 80 points tall. addTreeItems fills allItemsList
 * from the model's item models. addTreeItemFigures then creates a hidden TreeItemFigure for each
 * entry. updateItemFigures walks the list to decide which rows fall inside the visible range and
 * where each row sits. Every override casts list entries to ItemFigures, so allItemsList must only
 * hold entries made by addTreeItems.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.graphs;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TreeItemModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.AbstractPreviewFigure;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.AbstractThreePaneFigure;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.TreeItemFigure;

import java.util.ArrayList;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.widgets.Composite;

class MainFigure extends AbstractThreePaneFigure {
    /**
     * Row height in points. It is passed to the base class and used both as the y of the first row
     * and as the step between rows.
     */
    public static final int TREE_ITEM_HIGHT = 80;

    /**
     * Per-item record that pairs a tree item model with its label figure and the span figures
     * added for it; removeItemFigures empties spanFigures.
     */
    private class ItemFigures extends AbstractItemFigures {
        private final ArrayList<Figure> spanFigures = new ArrayList<Figure>();
        private final ArrayList<Figure> visibleSpanFigures = new ArrayList<Figure>();

        public ItemFigures(TreeItemModel itemModel) {
            super(itemModel);
        }

        public void addSpanFigure(Figure spanFigure) {
            spanFigures.add(spanFigure);
        }
    }

    MainFigure(Composite parent, ProfilerModel model) {
        super(parent, model, model.getGraphTreeModel(), TREE_ITEM_HIGHT);
    }

    @Override
    protected void paintSelection(Graphics graphics) {
        // nothing to paint
    }

    @Override
    protected int getMaximWidthForTreeItemLabels() {
        // Only visible items count, so the label column fits the widest label currently shown;
        // with no visible items the result is 0.
        int maxWidth = 0;
        for (AbstractItemFigures abstractItemFiguresItem : allItemsList) {
            ItemFigures itemFiguresItem = (ItemFigures) abstractItemFiguresItem;
            if (itemFiguresItem.itemModel.isVisible()) {
                if (itemFiguresItem.treeItemFigure.getPrefferedWidth() > maxWidth)
                    maxWidth = itemFiguresItem.treeItemFigure.getPrefferedWidth();
            }
        }
        return maxWidth;
    }

    @Override
    protected void addTreeItems() {
        // Clearing first keeps the list a one-to-one match of the current item models when this is
        // called again.
        allItemsList.clear();
        for (TreeItemModel treeItemModel : model.getGraphTreeModel().getItemModels()) {
            allItemsList.add(new ItemFigures(treeItemModel));
        }
    }

    @Override
    protected void addTreeItemFigures() {
        for (AbstractItemFigures abstractItemFiguresItem : allItemsList) {
            ItemFigures itemFiguresItem = (ItemFigures) abstractItemFiguresItem;

            TreeItemFigure treeItemFigure = new TreeItemFigure(this, itemFiguresItem.itemModel);
            // The label is added hidden at the origin with its preferred size, and is stored in
            // the entry so later passes can reach it.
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
    }

    @Override
    protected void updateItemFigures() {
        // Rows start one row height down, so item rows land at y = 80, then 160, and so on.
        int y = TREE_ITEM_HIGHT;
        // This counts only visible items and indexes the visible-item range, while itemIndex
        // indexes allItemsList.
        int visibleItemIndex = 0;
        for (int itemIndex = 0; itemIndex < allItemsList.size(); itemIndex++) {
            AbstractItemFigures abstractItemFiguresItem = allItemsList.get(itemIndex);
            ItemFigures itemFiguresItem = (ItemFigures) abstractItemFiguresItem;
            boolean needDrawItem = true;
            // The end of the visible range is inclusive, hence the + 1; for example, begin 2 and
            // end 4 covers the third to fifth visible items.
            if (itemFiguresItem.itemModel.isVisible()
                    && (visibleItemIndex >= model.getGraphTreeModel().getVisibleIndexBegin())
                    && (visibleItemIndex < (model.getGraphTreeModel().getVisibleIndexEnd() + 1))) {
                // An expanded item inside the range still takes a row and advances y, but it is
                // not drawn.
                needDrawItem = !itemFiguresItem.itemModel.isExpanded();
                updateSpanFiguresForItem(itemFiguresItem, y, needDrawItem);
                y += TREE_ITEM_HIGHT;
            } else {
                needDrawItem = false;
                updateSpanFiguresForItem(itemFiguresItem, y, needDrawItem);
            }
            // Hidden items do not consume a visible index, so items that are not visible do not
            // shift the range.
            if (itemFiguresItem.itemModel.isVisible())
                visibleItemIndex++;
            // If the selected item is not drawn in this pass, the model's span selection is
            // cleared with (-1, -1).
            if (model.getGraphTreeModel().getSelectedItemIndex() == itemIndex) {
                if (needDrawItem == false)
                    model.selectSpan(-1, -1);
            }
        }
    }

    @Override
    protected void addItemFigures() {
    }

    @Override
    protected void removeItemFigures() {
        // Each span figure is removed from this figure and the list is cleared, so a later rebuild
        // starts from an empty list.
        for (AbstractItemFigures abstractItemFiguresItem : allItemsList) {
            ItemFigures itemFiguresItem = (ItemFigures) abstractItemFiguresItem;

            for (IFigure spanFigure : itemFiguresItem.spanFigures) {
                remove(spanFigure);
            }
            itemFiguresItem.spanFigures.clear();
        }
    }
}
