/*
 * Shows a live stream of slog2 log entries in a virtual table, with filters above it and a
 * highlight search field below. processEvent receives batches of entries and appends them to a
 * synchronized list that is the table's input. It feeds each entry to two UniquePropertyTracker
 * instances that keep the buffer-set and buffer filter choices current, trims the oldest entries
 * past a limit, and posts a table refresh to the UI thread. All columns take their colors from one
 * shared HighlightManager. clearOutput empties everything and disables the panel until the next
 * batch is shown.
 */
package com.alrarix.tools.ide.bbt.debug.internal.ui.log;

import com.alrarix.tools.ide.bbt.debug.internal.ui.log.actions.CopyAction;
import com.alrarix.tools.ide.bbt.debug.internal.ui.log.filter.SeverityLevelFilter;
import com.alrarix.tools.ide.bbt.target.core.internal.log.ISloginfoListener;
import com.alrarix.tools.ide.bbt.target.core.internal.log.Slog2Entry;
import com.alrarix.tools.ide.bbt.target.core.internal.log.SloginfoEvent;
import com.alrarix.tools.ide.bbt.target.core.internal.log.SloginfoEventType;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.actions.ActionFactory;

public class StreamPanel extends Composite implements ISloginfoListener {

	/**
	 * Number of entries kept after a trim.
	 */
	private static final int maxEntries = 1000000;

	private static final int maxEntryBatchSize = 10000;

	/**
	 * The user's message highlight is registered with a larger priority value than the severity
	 * backgrounds, so HighlightManager can order the two when both match an entry.
	 */
	private static final int USER_HIGHLIGHT_PRIORITY = 200;

	private static final int SEVERITY_HIGHLIGHT_PRIORITY = 100;

	/**
	 * Shared by the buffer-set filter and its tracker, so both key entries on the same property;
	 * BUFFER_EXTRACTOR does the same for buffers.
	 */
	private static IPropertyExtractor<Slog2Entry, String> BUFFER_SET_EXTRACTOR = new IPropertyExtractor<Slog2Entry, String>() {

		public String extract(Slog2Entry item) {
			return item.getBufferSet();
		}
	};

	private static IPropertyExtractor<Slog2Entry, String> BUFFER_EXTRACTOR = new IPropertyExtractor<Slog2Entry, String>() {

		public String extract(Slog2Entry item) {
			return item.getBufferName();
		}
	};

	/**
	 * A synchronized LinkedList that is appended in processEvent and read by the table on the UI
	 * thread; trimming removes from the front, where remove(0) needs no shifting.
	 */
	private List<Slog2Entry> entries;

	private TableViewer table;

	/**
	 * When true, refreshes leave the scroll position where it is instead of revealing the newest
	 * entry.
	 */
	private boolean scrollLock;

	private UniquePropertyTracker<Slog2Entry, String>[] uniquePropertyTrackers;

	private IncrementalSearchPanel messageFilter;

	private DerivedCategoryFilter<Slog2Entry, String> bufferSetFilter;

	private DerivedCategoryFilter<Slog2Entry, String> bufferFilter;

	private IncrementalSearchPanel messageHighlighter;

	private SeverityLevelControl severityFilter;

	/**
	 * The most recently posted refresh. It is written in processEvent and compared inside the
	 * runnable on the UI thread.
	 */
	private Runnable lastTableUpdate;

	private HighlightManager highlightManager;

	private MenuManager contextMenuManager;

	/**
	 * Allocated against the display, so both colors are disposed in the constructor's dispose
	 * listener.
	 */
	private Color errorColor = new Color(getDisplay(), 0xff, 0xe3, 0xe3);

	private Color warningColor = new Color(getDisplay(), 0xff, 0xf5, 0xb3);

	public StreamPanel(Composite parent, int style) {
		super(parent, style);
		addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				errorColor.dispose();
				warningColor.dispose();
			}
		});

		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 2;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);

		// Widgets
		createHeader();
		createTable();
		createFooter();
		// Must follow the three create calls, because it wires the table and highlightManager from
		// createTable to the widgets made by createHeader and createFooter.
		attachFiltersAndHighlighters();

		// Initialize message streaming
		initStreaming();
	}

	/**
	 * Call once a view site exists. It installs a CopyAction over the table both as the site's
	 * global Copy handler and as the first context-menu item. The "additions" separator gives
	 * contributions registered through site.registerContextMenu a place in the menu.
	 */
	public void registerContextMenu(IViewSite site) {
		CopyAction copyAction = new CopyAction(table);
		site.getActionBars().setGlobalActionHandler(ActionFactory.COPY.getId(), copyAction);
		site.getActionBars().updateActionBars();
		contextMenuManager = new MenuManager();
		contextMenuManager.add(copyAction);
		contextMenuManager.add(new Separator("additions"));
		Menu menu = contextMenuManager.createContextMenu(table.getControl());
		table.getControl().setMenu(menu);
		site.registerContextMenu(contextMenuManager, table);
	}

	private void createTable() {
		// VIRTUAL lets the table create items only as rows are shown, which suits a list of
		// maxEntries plus a batch. Hash lookup speeds mapping elements to items on refresh.
		table = new TableViewer(this, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER | SWT.VIRTUAL);
		table.setContentProvider(ArrayContentProvider.getInstance());
		// Dragging selected rows offers them as text through LogEntryDragListener.
		table.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, new Transfer[] { TextTransfer.getInstance() }, new LogEntryDragListener(table));
		table.setUseHashlookup(true);
		table.getTable().setHeaderVisible(true);
		table.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));

		// Every column's label provider asks this one manager for colors by element, so a
		// highlight colors the whole row.
		highlightManager = new HighlightManager();

		// Timestamp Column
		TableViewerColumn timestamp = new TableViewerColumn(table, SWT.NONE);
		timestamp.getColumn().setText("Timestamp");
		timestamp.getColumn().setWidth(120);
		timestamp.getColumn().setResizable(true);
		timestamp.setLabelProvider(new StyleDelegatingColumnLabelProvider(highlightManager) {

			public String getText(Object element) {
				Slog2Entry entry = (Slog2Entry) element;
				return entry.getTimestamp().toString();
			}
		});

		// Message Column
		TableViewerColumn message = new TableViewerColumn(table, SWT.NONE);
		message.getColumn().setText("Message");
		message.getColumn().setWidth(550);
		message.getColumn().setMoveable(true);
		message.setLabelProvider(new StyleDelegatingColumnLabelProvider(highlightManager) {

			public String getText(Object element) {
				Slog2Entry entry = (Slog2Entry) element;
				return entry.getMessage();
			}
		});

		// Severity Column
		TableViewerColumn severity = new TableViewerColumn(table, SWT.NONE);
		severity.getColumn().setText("Severity");
		severity.getColumn().setWidth(85);
		severity.getColumn().setMoveable(true);
		severity.setLabelProvider(new StyleDelegatingColumnLabelProvider(highlightManager) {

			public String getText(Object element) {
				Slog2Entry entry = (Slog2Entry) element;
				return entry.getSeverity().toString();
			}
		});

		// Buffer Name
		TableViewerColumn bufferName = new TableViewerColumn(table, SWT.CENTER);
		bufferName.getColumn().setText("Buffer");
		bufferName.getColumn().setWidth(100);
		bufferName.getColumn().setMoveable(true);
		bufferName.setLabelProvider(new StyleDelegatingColumnLabelProvider(highlightManager) {

			public String getText(Object element) {
				Slog2Entry entry = (Slog2Entry) element;
				return entry.getBufferName();
			}
		});

		// Buffer Set
		TableViewerColumn bufferSet = new TableViewerColumn(table, SWT.CENTER);
		bufferSet.getColumn().setText("Buffer Set");
		bufferSet.getColumn().setWidth(120);
		bufferSet.getColumn().setMoveable(true);
		bufferSet.setLabelProvider(new StyleDelegatingColumnLabelProvider(highlightManager) {

			public String getText(Object element) {
				Slog2Entry entry = (Slog2Entry) element;
				return entry.getBufferSet();
			}
		});

		// Process ID
		TableViewerColumn pid = new TableViewerColumn(table, SWT.RIGHT);
		pid.getColumn().setText("PID");
		pid.getColumn().setWidth(75);
		pid.getColumn().setMoveable(true);
		pid.setLabelProvider(new StyleDelegatingColumnLabelProvider(highlightManager) {

			public String getText(Object element) {
				Slog2Entry entry = (Slog2Entry) element;
				return Integer.toString(entry.getPid());
			}
		});

		// User Code
		TableViewerColumn userCode = new TableViewerColumn(table, SWT.RIGHT);
		userCode.getColumn().setText("User Code");
		userCode.getColumn().setWidth(85);
		userCode.getColumn().setMoveable(true);
		userCode.setLabelProvider(new StyleDelegatingColumnLabelProvider(highlightManager) {

			public String getText(Object element) {
				Slog2Entry entry = (Slog2Entry) element;
				return Integer.toString(entry.getUserCode());
			}
		});
	}

	/**
	 * Four-column header row holding the buffer-set filter, buffer filter, severity control and
	 * message filter, in that order.
	 */
	private void createHeader() {
		Composite header = new Composite(this, SWT.NONE);
		header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout headerLayout = new GridLayout();
		headerLayout.numColumns = 4;
		headerLayout.marginHeight = 2;
		header.setLayout(headerLayout);
		// Each DerivedCategoryFilter gets the extractor for the property it filters on; its
		// choices arrive later from the matching tracker.
		bufferSetFilter = new DerivedCategoryFilter<Slog2Entry, String>(header);
		bufferSetFilter.getFilter().setPropertyExtractor(BUFFER_SET_EXTRACTOR);
		bufferSetFilter.setText("BufferSet");
		bufferSetFilter.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		bufferFilter = new DerivedCategoryFilter<Slog2Entry, String>(header);
		bufferFilter.getFilter().setPropertyExtractor(BUFFER_EXTRACTOR);
		bufferFilter.setText("Buffer");
		bufferFilter.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		severityFilter = new SeverityLevelControl(header);

		messageFilter = new IncrementalSearchPanel(header);
		messageFilter.setText("Message");
		messageFilter.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

	}

	private void createFooter() {
		// The footer search field is wired as a highlighter in attachFiltersAndHighlighters.
		messageHighlighter = new IncrementalSearchPanel(this);
		messageHighlighter.setText("Highlight");
		messageHighlighter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	/**
	 * Enables each child control explicitly, then the composite itself. clearOutput disables the
	 * panel through this method, and the next UPDATE refresh enables it again.
	 */
	public void setEnabled(boolean enabled) {
		table.getTable().setEnabled(enabled);
		bufferSetFilter.setEnabled(enabled);
		bufferFilter.setEnabled(enabled);
		messageFilter.setEnabled(enabled);
		messageHighlighter.setEnabled(enabled);
		severityFilter.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	@SuppressWarnings("unchecked")
	private void attachFiltersAndHighlighters() {
		bufferSetFilter.setViewer(table);
		bufferFilter.setViewer(table);
		messageFilter.setViewer(table);
		severityFilter.setViewer(table);

		// Severity highlighters
		highlightManager.addHighlight(SeverityLevelFilter.ERROR_FILTER, null, errorColor, SEVERITY_HIGHLIGHT_PRIORITY);
		highlightManager.addHighlight(SeverityLevelFilter.WARNING_FILTER, null, warningColor, SEVERITY_HIGHLIGHT_PRIORITY);

		// Message Highlighter
		messageHighlighter.setViewer(table);
		messageHighlighter.setHighlighter(highlightManager);
		messageHighlighter.setBackground(getDisplay().getSystemColor(SWT.COLOR_YELLOW));
		messageHighlighter.setHighlightPriority(USER_HIGHLIGHT_PRIORITY);
	}

	@SuppressWarnings("unchecked")
	private void initStreaming() {
		// Because the live list is the input, table.refresh picks up appended entries without a
		// new setInput.
		entries = Collections.synchronizedList(new LinkedList<Slog2Entry>());
		table.setInput(entries);
		UniquePropertyTracker<Slog2Entry, String> uniqueBufferSetTracker = new UniquePropertyTracker<Slog2Entry, String>();
		uniqueBufferSetTracker.setPropertyExtractor(BUFFER_SET_EXTRACTOR);
		uniqueBufferSetTracker.addConsumer(bufferSetFilter);
		UniquePropertyTracker<Slog2Entry, String> uniqueBufferTracker = new UniquePropertyTracker<Slog2Entry, String>();
		uniqueBufferTracker.setPropertyExtractor(BUFFER_EXTRACTOR);
		uniqueBufferTracker.addConsumer(bufferFilter);
		uniquePropertyTrackers = new UniquePropertyTracker[] { uniqueBufferSetTracker, uniqueBufferTracker };
	}

	@SuppressWarnings("unchecked")
	public void processEvent(SloginfoEvent event) {

		// Events can still arrive after the table is disposed; they are then ignored.
		if (table.getTable().isDisposed()) {
			return;
		}

		switch (event.getType()) {

		case UPDATE:
			// UPDATE events carry a list of new entries, which is added to the shared list before
			// the trackers see it.
			List<Slog2Entry> newEntries = (List<Slog2Entry>) event.getData();
			entries.addAll(newEntries);
			for (Slog2Entry entry : newEntries) {
				// Each tracker counts the entry's property value and tells its filter when a value
				// first appears.
				for (int i = 0; i < uniquePropertyTrackers.length; i++) {
					uniquePropertyTrackers[i].notifyEntryAdded(entry);
				}
			}
			// Only drop entries once a whole batch over the limit has built up
			if (entries.size() > (maxEntries + maxEntryBatchSize)) {
				// For example, after a batch leaves 1,010,001 entries, the loop removes the 10,001
				// oldest. Each removal is reported, so tracker counts match what the list holds.
				while (entries.size() > maxEntries) {
					Slog2Entry dropped = entries.remove(0);
					for (int i = 0; i < uniquePropertyTrackers.length; i++) {
						uniquePropertyTrackers[i].notifyEntryRemoved(dropped);
					}
				}
			}
			// Replacing the last pending table update makes any earlier one a no-op
			lastTableUpdate = new Runnable() {

				// Runs on the UI thread. A superseded runnable, or one that runs after disposal,
				// does nothing.
				public void run() {
					Table swtTable = table.getTable();
					if (this == lastTableUpdate && !swtTable.isDisposed()) {
						
						// Re-enables a panel that clearOutput disabled, once new entries are
						// shown.
						if (!isEnabled()) {
							setEnabled(true);
						}

						// Update the table
						table.refresh();

						// Pin the scroll to the last entry if scroll locking is disabled
						if (!scrollLock) {

							int itemCount = swtTable.getItemCount();
							// Guards an empty table, where the last item would be at index -1.
							if (itemCount > 0) {
								TableItem lastItem = swtTable.getItem(itemCount - 1);
								swtTable.showItem(lastItem);
							}
						}
					}
				}
			};
			table.getTable().getDisplay().asyncExec(lastTableUpdate);
			break;
		// ERROR and DONE are only printed to standard output, and the table keeps its entries.
		case ERROR:
			System.out.println("Error reading slog2info");
			break;
		case DONE:
			System.out.println("Done reading slog2info");
			break;
		default:
			break;
		}
	}

	public boolean getScrollLock() {
		return scrollLock;
	}

	public void setScrollLock(boolean scrollLock) {
		this.scrollLock = scrollLock;
	}

	/**
	 * Empties the list, has the trackers clear the filter choices, refreshes the table only if it
	 * still exists, and disables the panel until the next UPDATE batch is displayed.
	 */
	public void clearOutput() {
		entries.clear();
		for (int i = 0; i < uniquePropertyTrackers.length; i++) {
			uniquePropertyTrackers[i].notifyEntriesCleared();
		}
		if (!table.getTable().isDisposed()) {
			table.refresh();
		}
		setEnabled(false);
	}

	public void refresh() {
		table.refresh();
	}

	/**
	 * Counts every stored entry, including entries the filters hide.
	 */
	public int getEventCount() {
		return entries.size();
	}
}
