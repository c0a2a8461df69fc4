/*
 * Displays profiling results as three SWT tables: a main events table on top, with caller and
 * callee tables side by side beneath it, all held in nested sash forms. Whenever the model's
 * "data" property changes, the main table is rebuilt from the model's events. Rows are grouped
 * into frame-rendering, image-loading and QML-engine sections, each headed by a bold summary row,
 * and each event's percentage is measured against its own section's total. Selecting an event,
 * either in the main table or through the type tree model, refills both call tables for that event
 * and passes the event on to the call stack model. itemMap ties each event to its current
 * main-table row, which is how selection by event finds the row to highlight.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.events;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerData;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerEvent;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpanType;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpanTypeId;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.FileUtils;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.StringUtils;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.TimeUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ProfilerEventsView {
	private Table table;
	private Table callerTable;
	private Table calleeTable;
	private final ProfilerModel model;
	private Composite parent;
	private SashForm sashFormEvent;
	private SashForm sashFormCall;
	/**
	 * Filled by addEventItemToTable on every rebuild; a later put for the same event replaces the
	 * earlier row, so lookups return the newest row.
	 */
	private final Map<ProfilerEvent, TableItem> itemMap;
	/**
	 * Created lazily by the first summary row, reused across rebuilds, and disposed when the main
	 * table is disposed.
	 */
	private Font boldFont;
	
	/**
	 * Index 2 in the main table is the Percent column (Location, Type, Percent, ...).
	 */
	private static int EVENTS_PERCENT_COLUMN_INDEX = 2;
	/**
	 * Index 2 in both call tables is the Total Time column (Caller or Callee, Type, Total Time,
	 * ...).
	 */
	private static int CALLS_TOTAL_COLUMN_INDEX = 2;
	
	/**
	 * Header-click sorting for the main table. The comparator passed in always sorts ascending,
	 * and descending order is obtained by reversing it. Clicking a new column starts at ascending;
	 * clicking the same column again flips the direction.
	 */
	private class SortEventsByColumnListener implements Listener {
		private final TableColumn column;
		private final Comparator<EventTableItemData> comparator;

		SortEventsByColumnListener(TableColumn column,
				Comparator<EventTableItemData> comparator) {
			this.column = column;
			this.comparator = comparator;
		}

		public void handleEvent(Event e) {
			TableColumn sortColumn = table.getSortColumn();
			if (sortColumn != column) {
				table.setSortColumn(column);
				table.setSortDirection(SWT.UP);
			} else {
				table.setSortDirection(table.getSortDirection() == SWT.UP ? SWT.DOWN : SWT.UP);
			}
			Comparator<EventTableItemData> selectedComparator = comparator;
			if (table.getSortDirection() == SWT.DOWN) {
				selectedComparator = EventTableItemData.getReverseComparatorFor(comparator);
			}
			// The whole table is rebuilt rather than reordered in place, and fillEventTable
			// restores the previous selection afterwards.
			fillEventTable(table, selectedComparator);
		}
	}
	
	/**
	 * Header-click sorting for one call table. Its own table field shadows the outer main table,
	 * so sort state is read and written on the clicked call table only.
	 */
	private class SortCallsByColumnListener implements Listener {
		private final Table table;
		private final TableColumn column;
		private final Comparator<CallTableItemData> comparator;

		SortCallsByColumnListener(Table table, TableColumn column,
				Comparator<CallTableItemData> comparator) {
			this.table = table;
			this.column = column;
			this.comparator = comparator;
		}

		public void handleEvent(Event e) {
			TableColumn sortColumn = table.getSortColumn();
			if (sortColumn != column) {
				table.setSortColumn(column);
				table.setSortDirection(SWT.UP);
			} else {
				table.setSortDirection(table.getSortDirection() == SWT.UP ? SWT.DOWN : SWT.UP);
			}
			Comparator<CallTableItemData> selectedComparator = comparator;
			if (table.getSortDirection() == SWT.DOWN) {
				selectedComparator = CallTableItemData.getReverseComparatorFor(comparator);
			}
			
			// Call rows are derived from the main table's selection, so with no single event
			// selected there is nothing to sort and both call tables are blanked.
			ProfilerEvent event = getSelectedEvent();
			if (event == null) {
				clearCallTables();
				return;
			}
			
			// The identity test against callerTable decides whether this table lists the event's
			// callers or its callees.
			Set<ProfilerData.Call> calls = callerTable == table ? 
								model.getData().getCallersFor(event) : 
								model.getData().getCalleesFor(event);
			fillCallTable(table, calls, selectedComparator);
		}
	}
	
	/**
	 * Clears the sort indicators as well, so an empty table shows no sorted header.
	 */
	private void clearCallTables() {
		callerTable.clearAll();
		callerTable.setSortColumn(null);
		calleeTable.clearAll();
		calleeTable.setSortColumn(null);
	}
	
	/**
	 * The order of creation fixes the layout. The main table is the first child of the vertical
	 * sash (top, weight 2), and the horizontal sash is its second child (bottom, weight 1). The
	 * caller table is created before the callee table, so it sits on the left. setWeights runs
	 * only after the children exist because each weight matches one child.
	 */
	public ProfilerEventsView(Composite parent, final ProfilerModel model) {
		this.parent = parent;
		this.model = model;

		itemMap = new HashMap<ProfilerEvent, TableItem>();
		
		sashFormEvent = new SashForm(parent, SWT.BORDER | SWT.VERTICAL);
		createMainTable();
				
		sashFormCall = new SashForm(sashFormEvent, SWT.BORDER | SWT.HORIZONTAL);

		createCallerTable();
		createCalleeTable();
		sashFormCall.setWeights(new int[] { 1,1 });	
		
		sashFormEvent.setWeights(new int[] { 2,1 });	
		
		// Keeps the view in step with the type tree. The selected item's custom data is cast to
		// ProfilerSpanType, and a missing item or an item without an event clears the call stack
		// model without touching these tables.
		model.getTypeTreeModel().addPropertyChangeListener("selectedItemIndex", new PropertyChangeListener() { //$NON-NLS-1$
			public void propertyChange(PropertyChangeEvent evt) {
				Object data = model.getTypeTreeModel().getSelectedItemCustomData();
				if (data == null) {
					model.getCallStackModel().clear();
					return;
				}
				ProfilerEvent event = ((ProfilerSpanType)data).getEvent();
				if (event == null) {
					model.getCallStackModel().clear();
					return;
				}
				selectEvent(event);
				model.getCallStackModel().select(event);
			}
		});
	}
	
	/**
	 * Builds the ten main-table columns. addEventItemToTable writes texts by these same indices,
	 * so a column added or removed here must be matched there. setMoveable changes only the
	 * on-screen order, not the indices.
	 */
	private void createMainTable() {
		table = new Table(sashFormEvent, SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		
		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setText(Messages.ProfilerEventsView_Location);
		column.setMoveable(true);
		column.addListener(SWT.Selection, new SortEventsByColumnListener(
				column, EventTableItemData.LOCATION_COMPARATOR));
		
		column = new TableColumn(table, SWT.NONE);
		column.setText(Messages.ProfilerEventsView_Type);
		column.setMoveable(true);
		column.addListener(SWT.Selection, new SortEventsByColumnListener(
				column, EventTableItemData.TYPE_COMPARATOR));
		
		column = new TableColumn(table, SWT.RIGHT);
		column.setText(Messages.ProfilerEventsView_Percent);
		column.setMoveable(true);
		column.addListener(SWT.Selection, new SortEventsByColumnListener(
				column, EventTableItemData.PERCENT_COMPARATOR));

		column = new TableColumn(table, SWT.RIGHT);
		column.setText(Messages.ProfilerEventsView_TotalTime);
		column.setMoveable(true);
		column.addListener(SWT.Selection, new SortEventsByColumnListener(
				column, EventTableItemData.TOTAL_TIME_COMPARATOR));
		
		column = new TableColumn(table, SWT.RIGHT);
		column.setText(Messages.ProfilerEventsView_Calls);
		column.setMoveable(true);
		column.addListener(SWT.Selection, new SortEventsByColumnListener(
				column, EventTableItemData.CALLS_COMPARATOR));

		column = new TableColumn(table, SWT.RIGHT);
		column.setText(Messages.ProfilerEventsView_MinTime);
		column.setMoveable(true);
		column.addListener(SWT.Selection, new SortEventsByColumnListener(
				column, EventTableItemData.MIN_TIME_COMPARATOR));
		
		column = new TableColumn(table, SWT.RIGHT);
		column.setText(Messages.ProfilerEventsView_MedianTime);
		column.setMoveable(true);
		column.addListener(SWT.Selection, new SortEventsByColumnListener(
				column, EventTableItemData.MEDIAN_TIME_COMPARATOR));
		
		column = new TableColumn(table, SWT.RIGHT);
		column.setText(Messages.ProfilerEventsView_MeanTime);
		column.setMoveable(true);
		column.addListener(SWT.Selection, new SortEventsByColumnListener(
				column, EventTableItemData.MEAN_TIME_COMPARATOR));
		
		column = new TableColumn(table, SWT.RIGHT);
		column.setText(Messages.ProfilerEventsView_MaxTime);
		column.setMoveable(true);
		column.addListener(SWT.Selection, new SortEventsByColumnListener(
				column, EventTableItemData.MAX_TIME_COMPARATOR));
		
		column = new TableColumn(table, SWT.NONE);
		column.setText(Messages.ProfilerEventsView_Details);
		column.setMoveable(true);
		column.addListener(SWT.Selection, new SortEventsByColumnListener(
				column, EventTableItemData.DETAILS_COMPARATOR));

		// On new data, the sort indicator is reset to Percent descending, but the rows are sorted
		// by total time descending. Within a section both give the same order, because percent is
		// total time divided by that section's fixed total. deselectAll stops fillEventTable from
		// restoring a row from the old data.
		model.addPropertyChangeListener("data", new PropertyChangeListener() { //$NON-NLS-1$
			public void propertyChange(PropertyChangeEvent evt) {
				table.setSortColumn(table.getColumn(EVENTS_PERCENT_COLUMN_INDEX));
				table.setSortDirection(SWT.DOWN);
				table.deselectAll();
				fillEventTable(table, EventTableItemData.getReverseComparatorFor(EventTableItemData.TOTAL_TIME_COMPARATOR));
			}
		});
		
		// Opens the source location of the selected event; summary rows and empty selections yield
		// null and are ignored.
		table.addListener(SWT.MouseDoubleClick, new Listener() {
			public void handleEvent(Event e) {
				ProfilerEvent event = getSelectedEvent();
				if (event == null) {
					return;
				}
				FileUtils.openSpanLocation(model.getProjectName(), model.getUiaSelector(), event);
			}
		});
		
		// Clicking a bold summary row gives a null event, which clears the call tables and passes
		// null to the call stack model.
		table.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				ProfilerEvent event = getSelectedEvent();
				selectEvent(event);
				model.getCallStackModel().select(event);
			}
		});
	}

	/**
	 * Five columns whose indices must match the order used in addCallItemToTable.
	 */
	private void createCallerTable() {
		callerTable = new Table(sashFormCall, SWT.FULL_SELECTION);
		callerTable.setHeaderVisible(true);
		callerTable.setLinesVisible(true);
		
		TableColumn column = new TableColumn(callerTable, SWT.NONE);
		column.setText(Messages.ProfilerEventsView_Caller);
		column.setMoveable(true);
		column.addListener(SWT.Selection, new SortCallsByColumnListener(
				callerTable, column, CallTableItemData.LOCATION_COMPARATOR));
		
		column = new TableColumn(callerTable, SWT.NONE);
		column.setText(Messages.ProfilerEventsView_Type);
		column.setMoveable(true);
		column.addListener(SWT.Selection, new SortCallsByColumnListener(
				callerTable, column, CallTableItemData.TYPE_COMPARATOR));

		column = new TableColumn(callerTable, SWT.RIGHT);
		column.setText(Messages.ProfilerEventsView_TotalTime);
		column.setMoveable(true);
		column.addListener(SWT.Selection, new SortCallsByColumnListener(
				callerTable, column, CallTableItemData.TOTAL_TIME_COMPARATOR));
		
		column = new TableColumn(callerTable, SWT.RIGHT);
		column.setText(Messages.ProfilerEventsView_Calls);
		column.setMoveable(true);
		column.addListener(SWT.Selection, new SortCallsByColumnListener(
				callerTable, column, CallTableItemData.CALLS_COMPARATOR));

		column = new TableColumn(callerTable, SWT.NONE);
		column.setText(Messages.ProfilerEventsView_Details);
		column.setMoveable(true);
		column.addListener(SWT.Selection, new SortCallsByColumnListener(
				callerTable, column, CallTableItemData.DETAILS_COMPARATOR));

		// Blanks the caller rows when new data arrives, since they describe an event from the old
		// data.
		model.addPropertyChangeListener("data", new PropertyChangeListener() { //$NON-NLS-1$
			public void propertyChange(PropertyChangeEvent evt) {
				callerTable.clearAll();
			}
		});
		
		// Double-clicking a caller moves the main selection to that caller, which also refills
		// both call tables around it, and then informs the call stack model.
		callerTable.addListener(SWT.MouseDoubleClick, new Listener() {
			public void handleEvent(Event e) {
				ProfilerEvent event = getSelectedCallEvent(callerTable);
				selectEvent(event);
				model.getCallStackModel().selectCaller(event);
			}
		});
	}

	/**
	 * Mirror of the caller table; the same five column indices are shared through
	 * addCallItemToTable.
	 */
	private void createCalleeTable() {
		calleeTable = new Table(sashFormCall, SWT.FULL_SELECTION);
		calleeTable.setHeaderVisible(true);
		calleeTable.setLinesVisible(true);
		
		TableColumn column = new TableColumn(calleeTable, SWT.NONE);
		column.setText(Messages.ProfilerEventsView_Callee);
		column.setMoveable(true);
		column.addListener(SWT.Selection, new SortCallsByColumnListener(
				calleeTable, column, CallTableItemData.LOCATION_COMPARATOR));
		
		column = new TableColumn(calleeTable, SWT.NONE);
		column.setText(Messages.ProfilerEventsView_Type);
		column.setMoveable(true);
		column.addListener(SWT.Selection, new SortCallsByColumnListener(
				calleeTable, column, CallTableItemData.TYPE_COMPARATOR));
		
		column = new TableColumn(calleeTable, SWT.RIGHT);
		column.setText(Messages.ProfilerEventsView_TotalTime);
		column.setMoveable(true);
		column.addListener(SWT.Selection, new SortCallsByColumnListener(
				calleeTable, column, CallTableItemData.TOTAL_TIME_COMPARATOR));
		
		column = new TableColumn(calleeTable, SWT.RIGHT);
		column.setText(Messages.ProfilerEventsView_Calls);
		column.setMoveable(true);
		column.addListener(SWT.Selection, new SortCallsByColumnListener(
				calleeTable, column, CallTableItemData.CALLS_COMPARATOR));
		
		column = new TableColumn(calleeTable, SWT.NONE);
		column.setText(Messages.ProfilerEventsView_Details);
		column.setMoveable(true);
		column.addListener(SWT.Selection, new SortCallsByColumnListener(
				calleeTable, column, CallTableItemData.DETAILS_COMPARATOR));

		model.addPropertyChangeListener("data", new PropertyChangeListener() { //$NON-NLS-1$
			public void propertyChange(PropertyChangeEvent evt) {
				calleeTable.clearAll();
			}
		});		
		
		// Same navigation as the caller table, but the call stack model is told through
		// selectCallee.
		calleeTable.addListener(SWT.MouseDoubleClick, new Listener() {
			public void handleEvent(Event e) {
				ProfilerEvent event = getSelectedCallEvent(calleeTable);
				selectEvent(event);
				model.getCallStackModel().selectCallee(event);
			}
		});
	}
	
	/**
	 * The outer vertical sash, which holds all three tables.
	 */
	public Composite getRootComposite() {
		return sashFormEvent;
	}
	
	/**
	 * Central selection routine used by every path that picks an event. A null event, or an event
	 * with no row in the main table, leaves nothing selected and both call tables blank. Otherwise
	 * it highlights the row and refills both call tables with Total Time descending marked as the
	 * sort. Programmatic setSelection does not send an SWT Selection event, so this cannot
	 * re-enter the main table's selection listener.
	 */
	private void selectEvent(ProfilerEvent event) {
		if (event == null) {
			table.deselectAll();
			clearCallTables();
			return;
		}
		TableItem item = itemMap.get(event);
		if (item == null) {
			table.deselectAll();
			clearCallTables();
			return;
		} 
		table.setSelection(item);
		callerTable.setSortColumn(callerTable.getColumn(CALLS_TOTAL_COLUMN_INDEX));
		callerTable.setSortDirection(SWT.DOWN);
		fillCallTable(callerTable, model.getData().getCallersFor(event), CallTableItemData.getReverseComparatorFor(CallTableItemData.TOTAL_TIME_COMPARATOR));
		calleeTable.setSortColumn(calleeTable.getColumn(CALLS_TOTAL_COLUMN_INDEX));
		calleeTable.setSortDirection(SWT.DOWN);
		fillCallTable(calleeTable, model.getData().getCalleesFor(event), CallTableItemData.getReverseComparatorFor(CallTableItemData.TOTAL_TIME_COMPARATOR));
	}
	
	/**
	 * Returns null unless exactly one row is selected. Summary rows carry no "event" data, so they
	 * also give null.
	 */
	private ProfilerEvent getSelectedEvent() {
		if (table.getSelection().length != 1) {
			return null;
		}
		TableItem selection = table.getSelection()[0];
		ProfilerEvent event = (ProfilerEvent)selection.getData("event"); //$NON-NLS-1$
		return event;
	}
	
	/**
	 * Same lookup as getSelectedEvent, applied to whichever call table is passed in.
	 */
	private ProfilerEvent getSelectedCallEvent(Table table) {
		if (table.getSelection().length != 1) {
			return null;
		}
		TableItem selection = table.getSelection()[0];
		ProfilerEvent event = (ProfilerEvent)selection.getData("event"); //$NON-NLS-1$
		return event;
	}
		
	/**
	 * Works in two passes over the events. The first sums total time per section, because each
	 * percentage needs its section total before any row can be built. The second builds the row
	 * data, and the rows are then sorted within each section. Events with a null type are skipped
	 * in both passes, so they add nothing to any total.
	 */
	private void fillEventTable(Table table, Comparator<EventTableItemData> comparator) {
		ProfilerEvent selectedEvent = null;
		// The selected event is captured before removeAll disposes the rows and the selection with
		// them.
		if (table.getSelectionCount() > 0) {
			selectedEvent = (ProfilerEvent)table.getSelection()[0].getData("event"); //$NON-NLS-1$
		}
		ArrayList<EventTableItemData> renderingItems = new ArrayList<EventTableItemData>();
		ArrayList<EventTableItemData> imageItems = new ArrayList<EventTableItemData>();
		ArrayList<EventTableItemData> qmlItems = new ArrayList<EventTableItemData>();
		long renderingTotalTime = 0;
		long imageTotalTime = 0;
		long qmlTotalTime = 0;
		ProfilerData data = model.getData();
		for (ProfilerEvent event : model.getData().getEvents()) {
			ProfilerSpanType eventType = event.getType();
			if (eventType == null){
				continue;
			}
			long totalTime = (long) eventType.getTotalTime();
			// Classification rule, repeated in the second pass: IDLE or FRAME_RENDERING types,
			// compared by identity, are rendering; a type whose static type is IMAGE_LOADING is
			// image loading; everything else is QML. All four copies must agree, or rows would
			// land in a section whose total they were not counted in.
			if (eventType == data.getType(ProfilerSpanTypeId.IDLE) || eventType == data.getType(ProfilerSpanTypeId.FRAME_RENDERING)) {
				renderingTotalTime += totalTime;
			} else if (eventType.getStaticType() == data.getType(ProfilerSpanTypeId.IMAGE_LOADING)) {
				imageTotalTime += totalTime;
			} else {
				qmlTotalTime += totalTime;
			}
		}
		for (ProfilerEvent event : model.getData().getEvents()) {
			ProfilerSpanType eventType = event.getType();
			if (eventType == null){
				continue;
			}
			String location;
			// Every rendering row shares one location label instead of a per-type location.
			if (eventType == data.getType(ProfilerSpanTypeId.IDLE) || eventType == data.getType(ProfilerSpanTypeId.FRAME_RENDERING)) {
				location = Messages.ProfilerEventsView_Frame_Rendering;
			} else {
				location = eventType.getDisplayLocation();
			}
			long totalTimeForThread = 0;
			if (eventType == data.getType(ProfilerSpanTypeId.IDLE) || eventType == data.getType(ProfilerSpanTypeId.FRAME_RENDERING)) {
				totalTimeForThread = renderingTotalTime;
			} else if (eventType.getStaticType() == data.getType(ProfilerSpanTypeId.IMAGE_LOADING)) {
				totalTimeForThread = imageTotalTime;
			} else {
				totalTimeForThread = qmlTotalTime;
			}
			// Computed in double against the section total; for example, QML types totaling 30 and
			// 10 give qmlTotalTime 40, so 75.00 % and 25.00 %.
			double timeInPercent = (100.0 * (eventType.getTotalTime()))/(totalTimeForThread);
			String type;
			// Image-loading rows get a fixed type label; all other rows, rendering ones included,
			// show their static type's name.
			if (eventType.getStaticType() == data.getType(ProfilerSpanTypeId.IMAGE_LOADING)) {
				type = Messages.ProfilerEventsView_Image_Loading;
				} else {
				type = eventType.getStaticType().getName();
			}
			long totalTime = (long) eventType.getTotalTime();
			// The call count is the number of spans recorded for this type.
			int calls = eventType.getSpansSortedByStart().size();
			long meanTime = eventType.getMeanDuration();
			long minTime = eventType.getMinDuration();
			long maxTime = eventType.getMaxDuration();
			long medianTime = eventType.getMedianDuration();
			String details = StringUtils.getFirstLineFromRawString(eventType.getDisplayDetails());

			EventTableItemData item = new EventTableItemData(event, location,
					type, timeInPercent, totalTime, calls, meanTime, minTime, maxTime, medianTime, details);
			
			if (eventType == data.getType(ProfilerSpanTypeId.IDLE) || eventType == data.getType(ProfilerSpanTypeId.FRAME_RENDERING)) {
				renderingItems.add(item);
			} else if (eventType.getStaticType() == data.getType(ProfilerSpanTypeId.IMAGE_LOADING)) {
				imageItems.add(item);
			} else {
				qmlItems.add(item);
			}
			
		}
		// Sorting each section separately keeps the sections in the fixed order rendering, image,
		// QML, so the comparator only reorders rows within a section.
		Collections.sort(renderingItems, comparator);
		Collections.sort(imageItems, comparator);
		Collections.sort(qmlItems, comparator);
		// Redraw is suspended so the table is not repainted once per added row.
		table.setRedraw(false);
		table.removeAll();
		
		// A section with no rows gets no summary header either.
		if (renderingItems.size() != 0) {
			addBoldItemToTable(Messages.ProfilerEventsView_Frame_Rendering_Thread, renderingTotalTime);			
			addEventItemsToTable(renderingItems);
		}
		if (imageItems.size() != 0) {
			addBoldItemToTable(Messages.ProfilerEventsView_Image_Loading_Thread, imageTotalTime);
			addEventItemsToTable(imageItems);
		}
		if (qmlItems.size() != 0) {
			addBoldItemToTable(Messages.ProfilerEventsView_QML_Engine_Thread, qmlTotalTime);
			addEventItemsToTable(qmlItems);
		}
		// Columns are re-packed so their widths fit the new texts.
		for (TableColumn tc : table.getColumns()) {
			tc.pack();
		}
		table.setRedraw(true);
		// itemMap now points at the rows just added, so the same event is selected again in its
		// new position.
		if (selectedEvent != null) {
			TableItem item = itemMap.get(selectedEvent);
			table.setSelection(item);
		}
	}
	
	private void addEventItemsToTable(ArrayList<EventTableItemData> items) {
		for (EventTableItemData event : items) {
			addEventItemToTable(event);
		}
	}
	
	/**
	 * The two leading spaces indent event rows under their bold section header. The "event" data
	 * is what getSelectedEvent reads back, and the itemMap entry is what selectEvent uses to find
	 * the row.
	 */
	private void addEventItemToTable(EventTableItemData eventData) {
		TableItem item;
		item = new TableItem(table, SWT.NONE);
		
		int c = 0;
		item.setText(c++, "  " + eventData.location); //$NON-NLS-1$
		item.setText(c++, eventData.type);
		item.setText(c++, String.format("%.2f %%", eventData.timeInPercent)); //$NON-NLS-1$
		item.setText(c++, TimeUtils.getSummaryDurationAsString(eventData.totalTime, eventData.calls));
		item.setText(c++, eventData.calls + ""); //$NON-NLS-1$
		item.setText(c++, TimeUtils.getSummaryDurationAsString(eventData.minTime, eventData.calls));
		item.setText(c++, TimeUtils.getSummaryDurationAsString(eventData.medianTime, eventData.calls));
		item.setText(c++, TimeUtils.getSummaryDurationAsString(eventData.meanTime, eventData.calls));
		item.setText(c++, TimeUtils.getSummaryDurationAsString(eventData.maxTime, eventData.calls));
		item.setText(c++, eventData.details);
		item.setData("event", eventData.event); //$NON-NLS-1$
		itemMap.put(eventData.event, item);
	}
	
	private void addCallItemsToTable(Table table, ArrayList<CallTableItemData> items) {
		for (CallTableItemData event : items) {
			addCallItemToTable(table, event);
		}
	}
	
	/**
	 * Unlike main-table rows, call rows get no itemMap entry; they are reached only through their
	 * "event" data.
	 */
	private void addCallItemToTable(Table table, CallTableItemData eventData) {
		TableItem item;
		item = new TableItem(table, SWT.NONE);
		
		int c = 0;
		item.setText(c++, "  " + eventData.location); //$NON-NLS-1$
		item.setText(c++, eventData.type);
		item.setText(c++, TimeUtils.getSummaryDurationAsString(eventData.totalTime, eventData.calls));
		item.setText(c++, eventData.calls + ""); //$NON-NLS-1$
		item.setText(c++, eventData.details);
		item.setData("event", eventData.event); //$NON-NLS-1$
	}
	
	/**
	 * Adds a section summary row that carries no "event" data, so selecting it counts as no event.
	 * Percent is fixed at 100 %, and total time is shown at millisecond precision. Columns beyond
	 * the seventh are left at their default text.
	 */
	private void addBoldItemToTable(String location, long totalTime) {
		TableItem item;
		item = new TableItem(table, SWT.NONE);
		// The bold font is built from the first summary row's default font with the bold bit
		// added, and disposing it with the table releases the native resource.
		if (boldFont == null) {
			Font oldFont = item.getFont();
			FontData[] fontData = oldFont.getFontData();
			fontData[0].setStyle(fontData[0].getStyle() | SWT.BOLD);
			boldFont = new Font(parent.getDisplay(), fontData[0]);
			table.addListener(SWT.Dispose, new Listener() {
				public void handleEvent(Event e) {
					boldFont.dispose();
				}
			});
		}
		item.setFont(boldFont);
		int c = 0;
		item.setText(c++, location);
		item.setText(c++, ""); //$NON-NLS-1$
		item.setText(c++, "100 %"); //$NON-NLS-1$
		item.setText(c++, TimeUtils.getDurationAsString(totalTime, TimeUtils.TimestampPrecision.MSEC));
		item.setText(c++, ""); //$NON-NLS-1$
		item.setText(c++, ""); //$NON-NLS-1$
		item.setText(c++, ""); //$NON-NLS-1$
	}
	
	/**
	 * Replaces a call table's rows with one row per call. Row figures come from the call record
	 * itself, so they describe this caller-callee pair rather than the whole type.
	 */
	private void fillCallTable(Table table, Set<ProfilerData.Call> callSet, Comparator<CallTableItemData> comparator) {
		ArrayList<CallTableItemData> items = new ArrayList<CallTableItemData>();
		for (ProfilerData.Call call : callSet) {
			// The caller table shows the caller side of each call, and the callee table shows the
			// callee side.
			ProfilerEvent event = table == callerTable ? call.getCaller() : call.getCallee();
			ProfilerSpanType eventType = event.getType();
			String location = eventType.getDisplayLocation();
			String type = eventType.getStaticType().getName();
			long totalTime = call.getTotalTime();
			int calls = call.getCalls();
			String details = StringUtils.getFirstLineFromRawString(eventType.getDisplayDetails());
			CallTableItemData item = new CallTableItemData(event, location,
					type, totalTime, calls, details);
			items.add(item);
		}
		Collections.sort(items, comparator);
		
		table.setRedraw(false);
		table.removeAll();
		addCallItemsToTable(table, items);
		for (TableColumn tc : table.getColumns()) {
			tc.pack();
		}
		table.setRedraw(true);
	}
}
