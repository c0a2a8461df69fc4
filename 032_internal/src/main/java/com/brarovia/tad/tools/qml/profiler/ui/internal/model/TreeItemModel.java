package com.brarovia.tad.tools.qml.profiler.ui.internal.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Model of type tree element (representing one of the trace view tree model rows).
 */
public class TreeItemModel extends AbstractModel {
	// Model property names
	public static final String PROP_EXPANDED = "expanded";
	public static final String PROP_SELECTED = "selected";
	/** Item name */
	private final String name;
	private Object customData;
	private final TreeItemModel parent;
	private final int level;
	private final ArrayList<TreeItemModel> children;
	/** Whether item representation visible or not */
	private boolean visible;
	/** Whether item children are visible or not */
	private boolean expanded;
	/**
	 * Set apart from visible, so an item can be hidden by a filter whatever its parent's expansion
	 * state.
	 */
	private boolean hidden;

	public TreeItemModel(TreeItemModel parent, String name, int level, Object customData) {
		this.parent = parent;
		this.name = name;
		this.level = level;
		this.customData = customData;
		this.children = new ArrayList<TreeItemModel>();
		this.visible = false;
		this.hidden = false;
		this.expanded = false;
	}

	/** Change children visibility; hiding is applied recursively */
	private void setChildrenVisibility(boolean visible) {
		for (TreeItemModel item : children) {
			// Fields are set directly, so no property events fire for the descendants.
			item.visible = visible;
			// Showing reaches only direct children, because their own children stay collapsed.
			// Hiding reaches every level below.
			if (!visible)
				item.setChildrenVisibility(visible);
		}
	}

	/** Change children expansion recursively */
	private void setChildrenExpanded(boolean expaded) {
		for (TreeItemModel item : children) {
			item.expanded = expaded;
			item.setChildrenExpanded(expaded);
		}
	}

	public String getName() {
		return name;
	}

	public Object getCustomData() {
		return customData;
	}

	public void setCustomData(Object customData) {
		this.customData = customData;
	}

	public TreeItemModel getParent() {
		return parent;
	}

	public int getLevel() {
		return level;
	}

	public List<TreeItemModel> getChildren() {
		return Collections.unmodifiableList(children);
	}

	public boolean hasChildrens() {
		if (children.size() != 0)
			return true;
		return false;
	}

	/** Visible if shown by parent's expansion state and not hidden */
	public boolean isVisible() {
		// A non-short-circuit and. Both flags are plain fields, so the result is the same as with
		// &&.
		return !hidden & visible;
	}
	
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean newValue) {
		// Do not try to expand leaf nodes
		if (hasChildrens() == false && newValue)
			return;
		boolean oldValue = this.expanded;
		this.expanded = newValue;
		// If we expand item, show its children
		setChildrenVisibility(newValue);
		// Always make children state 'collapsed'
		setChildrenExpanded(false);
		propertyChangeSupport.firePropertyChange(PROP_EXPANDED, oldValue, newValue);
	}

	public void select() {
		// Always fires, because the old and new values differ. The listener in ProfilerModel
		// selects this item's row.
		propertyChangeSupport.firePropertyChange(PROP_SELECTED, false, true);
	}

	/** Add child item */
	void addChild(TreeItemModel child) {
		this.children.add(child);
	}

	@Override
	public String toString() {
		return "TreeItemModel[customData=" + customData + ", level=" + level + ", expanded=" + expanded + ", visible="
				+ visible + "]";
	}
}
