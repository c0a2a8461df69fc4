package com.brarovia.tad.tools.qml.profiler.ui.internal.model;

import com.brarovia.tad.tools.qml.profiler.ProfilerTraceSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.Graph;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerData;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerEvent;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpanType;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpanTypeId;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.swt.widgets.Display;
import org.xml.sax.SAXException;

/**
 * Main QML Profiler model class. Stores trace data, trace view tree models and 
 * represents current view state.
 *
 */
public class ProfilerModel extends AbstractModel {
	// Model property names
	public static final String PROP_SELECTED_SPAN_INDEX = "selectedSpanIndex"; //$NON-NLS-1$
	public static final String PROP_TIME_WINDOW = "timeWindow"; //$NON-NLS-1$
	public static final String PROP_TRAVERSE_MODE = "traverseMode"; //$NON-NLS-1$
	public static final String PROP_SHOW_IDLE = "showIdle"; //$NON-NLS-1$
	public static final String PROP_DATA = "data"; //$NON-NLS-1$
	public static final String PROP_PROJECT_NAME = "projectName"; //$NON-NLS-1$

	/**
	 * Multiplied into the window size: a factor below 1 zooms in and a factor above 1 zooms out.
	 * Both fields are public and not final, so any caller can change them.
	 */
	public static double ZOOM_IN_FACTOR = 0.90;
	public static double ZOOM_OUT_FACTOR = 1.1;

	// Root profiler data
	private ProfilerData data;
	/** Trace view tree model */
	private final TreeModel typeTreeModel;
	/** Graph view tree model */
	private final TreeModel graphTreeModel;
	/** Call stack model */
	private final CallStackModel callStackModel;

	// Time window shown to the user
	private long timeWindowBegin = 0;
	private long timeWindowSize;
	/**
	 * Lower bound for zooming in: canZoom refuses a factor below 1 once the window is narrower
	 * than this many time units.
	 */
	private static final long MIN_TIME_WINDOW_SIZE = 10000000;
	// Index of selected span in selected type
	private int selectedSpanIndex = -1;
	// Traverse mode (using spans duration or timestamp)
	private TraverseMode traverseMode = TraverseMode.BY_TIMESTAMP;
	// Show/hide idle state (show idle graph or not)
	private boolean showIdle = false;
	// Name of the project, containing the trace data 
	private String projectName = "";
	// Whether to move time window to the first span in the type or not
	private boolean doNotResetSpanIndex = false;
	/**
	 * Counts the trace trees loaded. A nonzero value tells ProfilerData that this is not the first
	 * data set. A null tree does not advance it.
	 */
	private int dataSequenceNumber = 0;
	private String uiaSelector;

	public ProfilerModel() {
		this.typeTreeModel = new TreeModel();
		this.graphTreeModel = new TreeModel();
		this.callStackModel = new CallStackModel(this);

		// Update span index when new type selection changed
		this.typeTreeModel.addPropertyChangeListener("selectedItemIndex",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						typeTreeSelectionChanged();
					}
				});
		// Update span index to sync it with shown graph when tree item is expanded/collapsed
		this.typeTreeModel.addPropertyChangeListener("items", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				typeTreeExpansionChanged();
			}
		});
		// Starts from an empty data set so that the tree models, the time window and the selection
		// are valid before any trace is loaded.
		initialize(new ProfilerData());
	}

	public TreeModel getTypeTreeModel() {
		return typeTreeModel;
	}

	public TreeModel getGraphTreeModel() {
		return graphTreeModel;
	}

	public CallStackModel getCallStackModel() {
		return callStackModel;
	}

	private void initialize(ProfilerData data) {
		this.data = data;
		if(data.getUiaSelector() != null){
			this.uiaSelector = data.getUiaSelector();
		}
		
		// The trees must be rebuilt before the selection resets below. The selection listeners
		// read the custom data of the new items.
		addTypeTreeItems();
		addGraphTreeItems();
		// The size is set to the maximum timestamp, so a fresh load shows the whole trace from
		// zero.
		setTimeWindow(0, getMaxTimestamp());
		this.typeTreeModel.setSelectedItemIndex(-1);
		this.graphTreeModel.setSelectedItemIndex(-1);
		this.setSelectedSpanIndex(-1);
		this.setTraverseMode(TraverseMode.BY_TIMESTAMP);
		this.setShowIdle(false);
		// Fired with false and true so that the two values always differ and listeners are
		// notified even when the same data is loaded again.
		this.propertyChangeSupport.firePropertyChange(PROP_DATA, false, true);
	}

	/**
	 * A null span is not checked. A span without a parent is not checked itself, but its children
	 * are. Only the top-level span of a trace is expected to have no parent.
	 */
	private void validateSpan(ProfilerTraceSpan span) {
		if (span == null)
			return;
		if (span.getParent() != null) {
			if (span.getDurationNs() < 0)
				throw new IllegalArgumentException("Span duration could not negative:" + span);
			if (span.getLocationData() == null)
				throw new IllegalArgumentException("Location data could not be null:" + span);
			if (span.getDetailData() == null)
				throw new IllegalArgumentException("Detail data could not be null:" + span);
		}
		for (ProfilerTraceSpan child : span.getChildren())
			validateSpan(child);
	}

	/**
	 * Initialize profiler model with qml trace client data
	 * @param profilerTraceSpanTree Top level qml trace client span
	 */
	public void initializeFromTraceTree(ProfilerTraceSpan profilerTraceSpanTree) {
		validateSpan(profilerTraceSpanTree);
		// A null tree is allowed here and produces empty data without advancing the sequence
		// number.
		initialize(new ProfilerData(profilerTraceSpanTree, dataSequenceNumber != 0, this.projectName, this.uiaSelector));
		if (profilerTraceSpanTree != null)
			dataSequenceNumber++;
	}

	public String getProjectName() {
		return projectName;
	}

	/** Set project name */
	public void setProjectName(String newValue) {
		String oldValue = this.projectName;
		this.projectName = newValue;
		propertyChangeSupport.firePropertyChange(PROP_PROJECT_NAME, oldValue, newValue);
	}

	/** Data */
	public ProfilerData getData() {
		return data;
	}

	public long getMaxTimestamp() {
		if (data == null)
			return 0;
		return data.getMaxTimestamp();
	}

	/** Time window */
	public long getTimeWindowBegin() {
		return timeWindowBegin;
	}

	public long getTimeWindowSize() {
		return timeWindowSize;
	}

	public void setTimeWindow(long newBeginValue, long newSizeValue) {
		if (newBeginValue < 0 || newSizeValue < 0)
			throw new IllegalArgumentException("Time could not be negative");
		// TimeWindow has no equals, so listeners are notified on every call, even when begin and
		// size are unchanged.
		TimeWindow oldValue = new TimeWindow(this.timeWindowBegin, this.timeWindowSize);
		this.timeWindowBegin = newBeginValue;
		this.timeWindowSize = newSizeValue;
		TimeWindow newValue = new TimeWindow(this.timeWindowBegin, this.timeWindowSize);
		propertyChangeSupport.firePropertyChange(PROP_TIME_WINDOW, oldValue, newValue);
	}

	public void setTimeWindowBegin(long newValue) {
		if (newValue < 0)
			throw new IllegalArgumentException("Time could not be negative");
		setTimeWindow(newValue, this.timeWindowSize);
	}

	public void setTimeWindowSize(long newValue) {
		if (newValue < 0)
			throw new IllegalArgumentException("Time could not be negative");
		setTimeWindow(this.timeWindowBegin, newValue);
	}

	/** Selection of the trace item */
	public int getSelectedSpanIndex() {
		return selectedSpanIndex;
	}

	public void setSelectedSpanIndex(int newValue) {
		assert newValue >= -1;
		int oldValue = this.selectedSpanIndex;
		this.selectedSpanIndex = newValue;
		propertyChangeSupport.firePropertyChange(PROP_SELECTED_SPAN_INDEX, oldValue, newValue);
	}

	/**
	 * Select span by event class
	 * @param event event associated with span to select
	 */
	public void selectEvent(ProfilerEvent event) {
		if (event == null) {
			typeTreeModel.setSelectedItemIndex(-1);
			// A null event clears the type selection but sets the span index to 0 and not -1. The
			// type listener has already set it to -1 before this line runs.
			setSelectedSpanIndex(0);
			return;
		}
		int i;
		for (i = 0; i < typeTreeModel.getItemModels().size(); i++) {
			ProfilerSpanType type = (ProfilerSpanType) typeTreeModel.getItemModels().get(i).getCustomData();
			if (type.getEvent() == event)
				break;
		}
		// An event that belongs to no type item leaves the selection unchanged.
		if (i == typeTreeModel.getItemModels().size())
			return;
		typeTreeModel.setSelectedItemIndex(i);
		typeTreeModel.showSelectedLine();
	}

	/** Mode (by duration / by timestamp) */
	public TraverseMode getTraverseMode() {
		return traverseMode;
	}

	public void setTraverseMode(TraverseMode newValue) {
		TraverseMode oldValue = traverseMode;
		traverseMode = newValue;
		propertyChangeSupport.firePropertyChange(PROP_TRAVERSE_MODE, oldValue, newValue);
	}

	private void changeTimeWindowSizeByFactor(double factor, long timestamp, double position) {
		// Zooming out past the end of the trace is clamped. If the scaled size exceeds the whole
		// trace, the window becomes the full trace. Otherwise the window keeps its new size and is
		// pinned to the end. Example: maximum 1000, begin 800, size 300, factor 1.1 gives a size
		// of 330, so the new window is [670, 1000].
		if (timeWindowBegin + timeWindowSize * factor > data.getMaxTimestamp()) {
			if (timeWindowSize * factor > data.getMaxTimestamp()) {
				setTimeWindow(0, data.getMaxTimestamp());
			} else {
				long newWindowSize = (long) (timeWindowSize * factor);
				setTimeWindow(data.getMaxTimestamp() - newWindowSize, newWindowSize);
			}
		} else {
			// The size is changed first because moveTimeWindowToTimestamp computes the new begin
			// from the new size.
			setTimeWindowSize((long) (timeWindowSize * factor));
			moveTimeWindowToTimestamp(timestamp, position);
		}
	}

	/** Test whether we could move to next span */
	public boolean hasNextSpan() {
		if (typeTreeModel.getSelectedItemCustomData() == null || selectedSpanIndex == -1)
			return false;
		ProfilerSpanType itemType = (ProfilerSpanType) typeTreeModel.getSelectedItemCustomData();
		if (traverseMode == TraverseMode.BY_TIMESTAMP) {
			// In timestamp mode the span index is a position in getSpansSortedByStart, so the last
			// valid index is size - 1.
			if (selectedSpanIndex < itemType.getSpansSortedByStart().size() - 1)
				return true;
			return false;
		} else {
			// In duration mode, getNextSpanByDuration returns -1 when no span has a longer
			// duration.
			if (itemType.getNextSpanByDuration(selectedSpanIndex) != -1)
				return true;
			return false;
		}
	}

	/** Test whether we could move to previous span */
	public boolean hasPreviousSpan() {
		if (typeTreeModel.getSelectedItemCustomData() == null || selectedSpanIndex == -1)
			return false;
		if (traverseMode == TraverseMode.BY_TIMESTAMP) {
			if (selectedSpanIndex > 0)
				return true;
			return false;
		} else {
			ProfilerSpanType itemType = (ProfilerSpanType) typeTreeModel.getSelectedItemCustomData();
			if (itemType.getPreviousSpanByDuration(selectedSpanIndex) != -1)
				return true;
			return false;
		}
	}

	/** Move to previous span (see {@link TraverseMode}) */
	public void moveToPreviousSpan() {
		if (!hasPreviousSpan())
			return;
		int index;
		if (traverseMode == TraverseMode.BY_TIMESTAMP) {
			index = selectedSpanIndex - 1;
		} else {
			ProfilerSpanType itemType = (ProfilerSpanType) typeTreeModel.getSelectedItemCustomData();
			index = itemType.getPreviousSpanByDuration(selectedSpanIndex);
		}
		setSelectedSpanIndex(index);
		moveTimeWindowToSelectedSpan();
	}

	/** Move to next span (see {@link TraverseMode}) */
	public void moveToNextSpan() {
		if (!hasNextSpan())
			return;
		int index;
		if (traverseMode == TraverseMode.BY_TIMESTAMP) {
			index = selectedSpanIndex + 1;
		} else {
			ProfilerSpanType itemType = (ProfilerSpanType) typeTreeModel.getSelectedItemCustomData();
			index = itemType.getNextSpanByDuration(selectedSpanIndex);
		}
		setSelectedSpanIndex(index);
		moveTimeWindowToSelectedSpan();
	}

	/** Move to first span in current type */
	public void moveToFirstSpan() {
		int index;
		if (traverseMode == TraverseMode.BY_TIMESTAMP) {
			index = 0;
		} else {
			// If no type is selected, getSelectedItemCustomData returns null and this line throws.
			// Callers are expected to select a type first.
			ProfilerSpanType itemType = (ProfilerSpanType) typeTreeModel.getSelectedItemCustomData();
			index = itemType.getFirstSpanByDuration();
		}
		setSelectedSpanIndex(index);
		moveTimeWindowToSelectedSpan();
	}

	/**
	 * Test whether zooming by specified factor is possible.
	 * @param factor factor to use for zooming
	 */
	public boolean canZoom(double factor) {
		if (data == null || data.isEmpty())
			return false;
		// This test is made before the zoom, so the last zoom-in step can still end below the
		// minimum size.
		if (factor < 1 && timeWindowSize < MIN_TIME_WINDOW_SIZE)
			return false;
		if (factor > 1 && timeWindowSize >= data.getMaxTimestamp())
			return false;
		return true;
	}

	/**
	 * Zoom by specified factor, keeping the given timestamp at its
	 * relative position in the time window.
	 * @param factor factor to use for zooming
	 * @param timestamp timestamp to use for zooming (usually mouse cursor x position)
	 */
	public void zoom(double factor, long timestamp) {
		// This is the cursor's fraction of the current window. Example: begin 100, size 400 and a
		// timestamp of 300 give 0.5, so the cursor stays in the middle after the zoom.
		double position = (double) (timestamp - timeWindowBegin) / (double) timeWindowSize;
		zoomOnPoint(timestamp, position, factor);
	}

	/**
	 * Zoom by specified factor.
	 * @param timestamp time to use as center of zoom operation
	 * @param position relative position of the timestamp in the new time window
	 * @param factor factor to use for zooming
	 */
	public void zoomOnPoint(long timestamp, double position, double factor) {
		if (timestamp < 0)
			throw new IllegalArgumentException("Time could not be negative");
		if (position < 0)
			throw new IllegalArgumentException("Position could not be negative");
		changeTimeWindowSizeByFactor(factor, timestamp, position);
	}

	/** On change type tree selection, set the first span index  */
	private void typeTreeSelectionChanged() {
		if (typeTreeModel.getSelectedItemIndex() == -1
				|| ((ProfilerSpanType) typeTreeModel.getSelectedItemCustomData()).getSpansSortedByStart().isEmpty()) {
			// Nothing has been selected
			setSelectedSpanIndex(-1);
		} else {
			// Move to first line in selected type
			if (!doNotResetSpanIndex) {
				if (traverseMode == TraverseMode.BY_TIMESTAMP) {
					setSelectedSpanIndex(0);
				} else {
					ProfilerSpanType itemType = (ProfilerSpanType) typeTreeModel.getSelectedItemCustomData();
					// Select the first span in duration order
					setSelectedSpanIndex(itemType.getSpansIndexSortedByDuration().get(0));
				}
				moveTimeWindowToSelectedSpan();
			}
		}
	}

	/**
	 * Reset selected span index to -1 when selected tree item is expanded
	 * to handle visibility change correctly.
	 */
	private void typeTreeExpansionChanged() {
		TreeItemModel itemModel = typeTreeModel.getSelectedItemModel();
		if (itemModel == null)
			return;
		// Expanding the selected item shows its children as separate rows, so the old span index
		// no longer matches the shown graph.
		if (itemModel.isExpanded())
			setSelectedSpanIndex(-1);
	}

	/** Select span, or clear selection if it is already selected */
	public void selectSpan(int itemIndex, int spanIndex) {
		// Clicking the span that is already selected toggles the selection off.
		if (typeTreeModel.getSelectedItemIndex() == itemIndex && selectedSpanIndex == spanIndex) {
			typeTreeModel.setSelectedItemIndex(-1);
			setSelectedSpanIndex(-1);
		} else {
			doNotResetSpanIndex = true;
			typeTreeModel.setSelectedItemIndex(itemIndex);
			doNotResetSpanIndex = false;
			setSelectedSpanIndex(spanIndex);
		}
	}

	public ProfilerSpan getSelectedSpan() {
		if (typeTreeModel.getSelectedItemCustomData() == null || selectedSpanIndex == -1)
			return null;
		ProfilerSpanType itemType = (ProfilerSpanType) typeTreeModel.getSelectedItemCustomData();
		// selectedSpanIndex is always a position in start order, whatever the traverse mode.
		return itemType.getSpansSortedByStart().get(selectedSpanIndex);
	}

	/** Move time window so that it shows selected span */
	private void moveTimeWindowToSelectedSpan() {
		ProfilerSpan span = getSelectedSpan();
		if (span == null)
			return;
		if (!span.belongFullyToTimeWindow(timeWindowBegin, timeWindowSize)) {
			// The selected span is placed one fifth of the way into the window, so some context
			// before it stays in view.
			long newTimeWindowBegin = span.getStartTimestamp() - this.timeWindowSize / 5;
			if (newTimeWindowBegin < 0)
				newTimeWindowBegin = 0;
			// This clamp comes after the clamp at zero. If the window is larger than the trace,
			// the begin value goes negative and setTimeWindowBegin throws.
			if (newTimeWindowBegin + this.timeWindowSize > getMaxTimestamp())
				newTimeWindowBegin = getMaxTimestamp() - this.timeWindowSize;
			setTimeWindowBegin(newTimeWindowBegin);
		}
	}

	/**
	 * Move time window so that specified time is at the given relative position.
	 * If move result goes off bounds, move one of the bounds.
	 */
	private void moveTimeWindowToTimestamp(long timestamp, double position) {
		// Example: timestamp 500, size 200 and position 0.25 give a begin of 450.
		long newTimeWindowBegin = timestamp - (long) (this.timeWindowSize * position);
		if (newTimeWindowBegin < 0)
			newTimeWindowBegin = 0;
		if (newTimeWindowBegin + this.timeWindowSize > getMaxTimestamp())
			newTimeWindowBegin = getMaxTimestamp() - this.timeWindowSize;
		setTimeWindowBegin(newTimeWindowBegin);
	}

	private boolean isTreeItemNeeded(ProfilerSpanType type, TreeItemModel parentItemModel) {
		if (type.getSpanCount() != 0)
			return true;
		// The frame rendering thread item is kept even without spans of its own when idle spans
		// exist, because the idle item is its child.
		if(type == data.getType(ProfilerSpanTypeId.FRAME_RENDERING_THREAD)
				&& data.getType(ProfilerSpanTypeId.IDLE).getSpanCount() != 0)
			return true;
		return false;
	}

	/**
	 * Add model for one trace tree item.
	 * @param type Type to add
	 * @param parentItemModel parent type model
	 */
	private void addTreeItem(ProfilerSpanType type, TreeItemModel parentItemModel) {
		if (!isTreeItemNeeded(type, parentItemModel))
			return;
		TreeItemModel newItem = new TreeItemModel(parentItemModel, type.getName(), parentItemModel.getLevel() + 1, type);
		// Add notifiers to track visibility change
		newItem.addPropertyChangeListener(TreeItemModel.PROP_EXPANDED, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				typeTreeModel.itemsChanged();
			}
		});
		newItem.addPropertyChangeListener(TreeItemModel.PROP_SELECTED, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// The index of the item in the flat item list is used, not its position among its
				// parent's children.
				int index = typeTreeModel.getItemModels().indexOf(evt.getSource());
				if (index != -1)
					typeTreeModel.setSelectedItemIndex(index);
			}
		});
		// The flat list is filled in depth-first order, parent before children. This is the order
		// that the selection indexes refer to.
		typeTreeModel.addItemModel(newItem);
		parentItemModel.addChild(newItem);
		// Collapse item on creation
		newItem.setExpanded(false);
		// Show child items only in case if parent item is the root one
		newItem.setVisible((newItem.getLevel() == 1));
		if(type == data.getType(ProfilerSpanTypeId.IDLE)) {
			newItem.setHidden(!showIdle);
		}
		for (ProfilerSpanType child : type.getChildren()) {
			addTreeItem(child, newItem);
		}
	}

	private void addTypeTreeItems() {
		typeTreeModel.clear();
		ProfilerSpanType root = data.getType(ProfilerSpanTypeId.ROOT);
		// Add top level elements
		TreeItemModel rootItemInfo = new TreeItemModel(null, "", 0, root);
		rootItemInfo.setExpanded(true);
		for (ProfilerSpanType child : root.getChildren()) {
			addTreeItem(child, rootItemInfo);
		}
		// Expand some elements
		for (TreeItemModel itemModel : typeTreeModel.getItemModels()) {
			Object customData = itemModel.getCustomData();
			if (customData == null)
				continue;
			ProfilerSpanType type = (ProfilerSpanType) customData;
			// These items are expanded after the whole tree is built. Expanding during the build
			// would happen before the item's children exist, and leaf nodes ignore expand
			// requests.
			if (type == data.getType(ProfilerSpanTypeId.FRAME_RENDERING_THREAD)
					|| type == data.getType(ProfilerSpanTypeId.QML_ENGINE_THREAD))
				itemModel.setExpanded(true);
		}
	}

	private void addGraphTreeItems() {
		graphTreeModel.clear();
		// Add top level elements
		TreeItemModel rootItemInfo = new TreeItemModel(null, "", 0, null);
		rootItemInfo.setExpanded(true);
		for (Graph graph : data.getGraphs()) {
			TreeItemModel newItem = new TreeItemModel(rootItemInfo, graph.getName(), 1, graph);
			rootItemInfo.addChild(newItem);
			newItem.setExpanded(false);
			newItem.setVisible(true);
			graphTreeModel.addItemModel(newItem);
		}
	}

	public void saveToFile(String filename, IProgressMonitor monitor) throws IOException,
			ParserConfigurationException, TransformerException {
		ProfilerDataWriter writer = new ProfilerDataWriter(projectName, uiaSelector, data, monitor);
		// The maximum timestamp is passed as a size, which with a begin of 0 covers the whole
		// trace.
		writer.saveTimeWindowToFile(filename, 0, data.getMaxTimestamp(), monitor);
	}

	public void saveTimeWindowToFile(String filename, IProgressMonitor monitor) throws IOException,
			ParserConfigurationException, TransformerException {
		ProfilerDataWriter writer = new ProfilerDataWriter(projectName, uiaSelector, data, monitor);
		writer.saveTimeWindowToFile(filename, timeWindowBegin, timeWindowSize, monitor);
	}

	/**
	 * Read the file content on current thread and initialize model with read data after that.
	 */
	public void loadFromFile(String filename, IProgressMonitor monitor) throws IOException,
			ParserConfigurationException, SAXException, NumberFormatException, ProfilerDataReader.DataFormatException,
			URISyntaxException, ProfilerDataReader.FileFormatException {
		ProfilerDataReader reader = new ProfilerDataReader(filename, monitor);
		projectName = reader.getProjectName();
		uiaSelector = reader.getUiaSelector();
		initializeFromTraceTree(reader.getRootSpan());
	}

	/**
	 * Read the file content on current thread and then initialize model with
	 * read data in UI runnable.
	 */
	public void loadFromFileInBackground(String filename, IProgressMonitor monitor, Display display) throws IOException,
			ParserConfigurationException, SAXException, NumberFormatException, ProfilerDataReader.DataFormatException,
			URISyntaxException, ProfilerDataReader.FileFormatException {
		// The file is parsed on the calling thread. Only the model update below runs on the UI
		// thread.
		final ProfilerDataReader reader = new ProfilerDataReader(filename, monitor);

		if (monitor.isCanceled()) {
			throw new OperationCanceledException();
		}

		// The model fires change events that UI listeners handle, so the update must run on the
		// display thread.
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				projectName = reader.getProjectName();
				uiaSelector = reader.getUiaSelector();
				initializeFromTraceTree(reader.getRootSpan());
			}
		});
	}

	public boolean getShowIdle() {
		return showIdle;
	}

	public void setShowIdle(boolean showIdle) {
		if (showIdle == this.showIdle)
			return;
		this.showIdle = showIdle;
		for (TreeItemModel itemModel : typeTreeModel.getItemModels()) {
			ProfilerSpanType type = (ProfilerSpanType) itemModel.getCustomData();
			// Turning idle on expands the idle item's parent so the idle row can be seen.
			if (type == data.getType(ProfilerSpanTypeId.FRAME_RENDERING_THREAD) && showIdle)
				itemModel.setExpanded(true);
			if (type == data.getType(ProfilerSpanTypeId.IDLE)) {
				itemModel.setHidden(!showIdle);
				// The loop stops at the idle item. This works because the parent appears before it
				// in the flat list.
				break;
			}
		}
		typeTreeModel.itemsChanged();
		// The values differ whenever this line is reached, because an unchanged value returns
		// early.
		propertyChangeSupport.firePropertyChange(PROP_SHOW_IDLE, !showIdle, showIdle);
	}

	public String getUiaSelector() {
		return uiaSelector;
	}
}
