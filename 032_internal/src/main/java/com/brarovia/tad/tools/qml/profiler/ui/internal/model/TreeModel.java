package com.brarovia.tad.tools.qml.profiler.ui.internal.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TreeModel extends AbstractModel {
	/**
	 * Selected item index property
	 */
	public static final String PROP_SELECTED_ITEM_INDEX = "selectedItemIndex";
	/**
	 * Visible index begin
	 */
	public static final String PROP_VISIBLE_INDEX_BEGIN = "visibleIndexBegin";
	/**
	 * Items property
	 */
	public static final String PROP_ITEMS = "items";

	private final ArrayList<TreeItemModel> items;

	/**
	 * First visible index
	 */
	// set with setVisible method
	private int visibleIndexBegin = 0;

	/**
	 * Last visible index
	 */
	// set with setVisible method
	private int visibleIndexEnd = 0;

	/**
	 * While scrolling sets the proportional visible size
	 */
	// set with setVisible method
	private int visibleSize = 0;

	/**
	 * While scrolling sets the proportional visible lines count
	 */
	// set with setVisible method
	private double visibleLines = 0;

	public TreeModel() {
		items = new ArrayList<TreeItemModel>();
	}

	/**
	 * getter for item models
	 *
	 * @return item model list
	 */
	public List<TreeItemModel> getItemModels() {
		// The returned view reflects later adds and clears but cannot be used to modify the list.
		return Collections.unmodifiableList(items);
	}

	/**
	 * Adds item model to model list
	 *
	 * @param itemModel
	 *            the model to add
	 */
	public void addItemModel(TreeItemModel itemModel) {
		items.add(itemModel);
	}

	/**
	 * clear the models
	 */
	public void clear() {
		items.clear();
		// Resetting the selection here keeps getSelectedItemModel from indexing into the emptied
		// list.
		selectedItemIndex = NO_SELECTION;
		visibleIndexBegin = 0;
		visibleIndexEnd = 0;
		visibleSize = 0;
		visibleLines = 0.0;
	}

	/**
	 * no selection
	 */
	public static final int NO_SELECTION = -1;

	/**
	 * selected item index, -1 for no selection
	 */
	private int selectedItemIndex = NO_SELECTION;

	/**
	 * @return the selectedItemIndex
	 */
	public int getSelectedItemIndex() {
		return selectedItemIndex;
	}

	/**
	 * the custom data impacted by shown result, or null
	 *
	 * @return the custom data from the selected TreeItemModel
	 */
	public Object getSelectedItemCustomData() {
		if (selectedItemIndex == NO_SELECTION)
			return null;
		return items.get(selectedItemIndex).getCustomData();
	}

	/**
	 * the Item model impacted by selected item, or null
	 *
	 * @return the selected item model
	 */
	public TreeItemModel getSelectedItemModel() {
		if (selectedItemIndex == NO_SELECTION)
			return null;
		return items.get(selectedItemIndex);
	}

	/**
	 * Set selected item index. No property changes is fired if the newValue is
	 * equal to old.
	 *
	 * @param newValue
	 *            the new Value to set as selected item index
	 */
	public void setSelectedItemIndex(int newValue) {
		// Only checked when assertions are enabled; otherwise an out-of-range index is stored and
		// fails later in getSelectedItemModel.
		assert newValue >= NO_SELECTION;
		assert newValue < items.size();
		int oldValue = selectedItemIndex;
		selectedItemIndex = newValue;
		// PropertyChangeSupport fires nothing when old and new values are equal, so reselecting
		// the same index notifies no one.
		propertyChangeSupport.firePropertyChange(PROP_SELECTED_ITEM_INDEX, oldValue, newValue);
	}

	/**
	 * Informs listener that items was changed
	 * 
	 */
	void itemsChanged() {
		// The old value is null so the event always fires, even though the same list instance is
		// passed as the new value.
		propertyChangeSupport.firePropertyChange(PROP_ITEMS, null, items);
	}

	/**
	 *
	 * @return the visible index begin
	 */
	public int getVisibleIndexBegin() {
		return visibleIndexBegin;
	}

	/**
	 * Stores the viewport without firing events; it is fed back from the view, so firing here
	 * could loop. The lines value is not range-checked.
	 */
	public void setVisible(int indexBegin, int indexEnd, int size, double lines) {
		if ((indexBegin < 0) || (indexEnd < 0) || (size < 0)) {
			throw new IllegalArgumentException("Index could not be negative"); //$NON-NLS-1$
		}

		visibleIndexBegin = indexBegin;
		visibleIndexEnd = indexEnd;
		visibleSize = size;
		visibleLines = lines;
	}

	/**
	 *
	 * @param newValue
	 *            the new value to set
	 */
	private void setVisibleIndexBegin(int newValue) {
		assert newValue >= 0;
		int oldValue = visibleIndexBegin;
		visibleIndexBegin = newValue;
		propertyChangeSupport.firePropertyChange(PROP_VISIBLE_INDEX_BEGIN, oldValue, newValue);
	}

	/**
	 *
	 * @return the last visible index
	 */
	public int getVisibleIndexEnd() {
		return visibleIndexEnd;
	}

	/**
	 *
	 * @return size of visible parts
	 */
	public int getVisibleSize() {
		return visibleSize;
	}

	/**
	 *
	 * @return number of visible Lines
	 */
	public double getVisibleLines() {
		return visibleLines;
	}

	/**
	 * Sets the value for visible index begin. Fires property changes
	 * 
	 * @param index
	 *            the line index to use as visible index begin
	 */
	public void scrollToLine(int index) {
		// Skipping an unchanged begin index avoids a redundant property change and a repaint.
		if (visibleIndexBegin == index) {
			return;
		}
		setVisibleIndexBegin(index);
	}

	/**
	 * Get selected line in visible lines. The rows could be hidden due to
	 * collapsed parent item.
	 *
	 * @return index visible line index or -1
	 */
	private int getSelectedLineIndex() {
		// Counts only visible items, so rows hidden under a collapsed parent do not shift the line
		// index. Example: items 0 and 2 visible, item 1 hidden, selection 2 gives line 1.
		int visibleIndex = 0;
		for (int i = 0; i < items.size(); i++) {
			TreeItemModel item = items.get(i);
			if (item.isVisible()) {
				if (i == selectedItemIndex) {
					return visibleIndex;
				}
				visibleIndex++;

			}
		}
		return -1;
	}

	/**
	 * Scroll tree to show selected item
	 */
	private void scrollToSelectedLine() {
		int index = getSelectedLineIndex();
		if (index == -1) {
			return;
		}
		// The end index is exclusive; a line equal to visibleIndexEnd counts as off-screen and
		// triggers a scroll.
		if (index >= visibleIndexBegin && index < visibleIndexEnd) {
			return; // no scrolling needed, already visible
		}
		scrollToLine(index);
	}

	/**
	 * make the selected line and selected item visible. Scroll and expand as
	 * parents necessary
	 */
	public void showSelectedLine() {
		// add all parents to list and make the outer parent first
		List<TreeItemModel> modelList = new ArrayList<TreeItemModel>();
		// Requires a selection; with NO_SELECTION this get throws.
		TreeItemModel itemModel = items.get(selectedItemIndex);
		// The loop stops before the top-level item, so the list holds the selected item and its
		// ancestors below the root, outermost first.
		while (itemModel.getParent() != null) {
			modelList.add(0, itemModel);
			itemModel = itemModel.getParent();
		}
		// set expanded state, the outer parents first
		for (TreeItemModel item : modelList) {
			if (!item.isExpanded()) {
				item.setExpanded(true);
			}
		}
		// Must run after expanding, because getSelectedLineIndex only counts items that are
		// visible.
		scrollToSelectedLine();
	}
}
