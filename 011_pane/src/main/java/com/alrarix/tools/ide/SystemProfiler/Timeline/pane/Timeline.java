/*
 * Shows trace elements on a timeline canvas, drawn by a main drawer and an IPC drawer taken from
 * registries, and repaints when pane info, filters or property sets change. The constructor builds
 * the listeners and the toolbar action but does not register them. createControls loads three
 * property sets, registers every listener, installs the drawers and builds the colors. infoChanged
 * maps pane-info event bits to redraw calls, and the key listener scrolls, renames or filters the
 * selection. dispose removes what createControls registered and frees the colors created here.
 */
package com.alrarix.tools.ide.SystemProfiler.Timeline.pane;

import com.alrarix.tools.ide.SystemProfiler.Timeline.IPCDrawerRegistry;
import com.alrarix.tools.ide.SystemProfiler.Timeline.TimelineDrawerRegistry;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.filters.ITraceFilterApplier;
import com.alrarix.tools.ide.SystemProfiler.core.filters.ITraceFilterManager;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceInterruptElement;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceInterruptHandlerElement;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceProcessElement;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceThreadElement;
import com.alrarix.tools.ide.SystemProfiler.core.properties.IQPropertiesChangeListener;
import com.alrarix.tools.ide.SystemProfiler.core.properties.QPropertiesChangeEvent;
import com.alrarix.tools.ide.SystemProfiler.core.properties.SystemProfilerProperties;
import com.alrarix.tools.ide.SystemProfiler.core.properties.events.EventPropertiesContainer;
import com.alrarix.tools.ide.SystemProfiler.core.properties.events.EventsChangeEvent;
import com.alrarix.tools.ide.SystemProfiler.core.properties.events.IEventsChangeListener;
import com.alrarix.tools.ide.SystemProfiler.ui.actions.RenameOwnerAction;
import com.alrarix.tools.ide.SystemProfiler.ui.filters.ITraceFilterUIManager;
import com.alrarix.tools.ide.SystemProfiler.ui.filters.ITraceFilterUIManagerListener;
import com.alrarix.tools.ide.SystemProfiler.ui.filters.TraceFilterUIManagerListener;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.IIPCDrawer;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.ISystemProfilerDrawer;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.PaneInfo;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.PaneInfoEvent;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.RangeSelectionEvent;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.SystemProfilerDrawer;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.SystemProfilerPane;
import com.alrarix.tools.ide.SystemProfiler.ui.properties.cpu.CPUProperties;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;

/**
 * Implements IQPropertiesChangeListener so that it hears changes to the Timeline property set it
 * registers with in createControls.
 */
public class Timeline extends SystemProfilerPane implements
		IQPropertiesChangeListener {

	/**
	 * Like the other colors below, it is rebuilt by updateProperties on each property change and
	 * freed in dispose.
	 */
	protected Color timelineColor = null;

	protected Color eventColor = null;

	protected Color rangeSelectionColor = null;

	protected Color rangeMarkersColor = null;

	protected Color searchMarkersColor = null;

	/**
	 * The Timeline property set is the source of every color that updateProperties builds.
	 */
	protected SystemProfilerProperties properties = null;

	protected EventPropertiesContainer eventsProperties = null;

	protected CPUProperties cpuProperties = null;

	protected ITraceFilterUIManagerListener filterManagerListener = null;

	protected KeyListener keyListener = null;

	protected ContextFocusListener focusListener = null;

	/**
	 * Held in a field so that dispose can remove the same instance that createControls added.
	 */
	protected IEventsChangeListener EventsChangeListener = null;

	protected IQPropertiesChangeListener CPUPropertiesChangeListener = null;

	/**
	 * Appears on the toolbar through getToolbarAdditions, and setPaneInfo keeps its checked state
	 * in step with the pane info.
	 */
	protected ActionContributionItem showEventsAction;

	class ShowEventsAction extends Action {
		public ShowEventsAction() {
			super();
			setText("Show events");
			this.setChecked(true);
		}

		/**
		 * Copies the toggle's current checked state into the pane info and then repaints.
		 */
		public void run() {
			getPaneInfo().setShowEvents(
					showEventsAction.getAction().isChecked());
			redraw(30);
		}
	}

	/**
	 * Activates the timeline key-binding context while the canvas has focus, and keeps the
	 * activation so it can be deactivated later.
	 */
	class ContextFocusListener implements FocusListener {

		IContextActivation activation = null;

		public void focusGained(FocusEvent e) {
			IEditorPart part = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage()
					.getActiveEditor();

			IContextService service = (IContextService) part.getSite()
					.getService(IContextService.class);

			if (service == null)
				return;

			activation = service
					.activateContext("com.alrarix.tools.ide.SystemProfiler.ui.context.timeline");
		}

		public void focusLost(FocusEvent e) {
			deregister();
		}

		public void dispose() {
			deregister();
		}

		/**
		 * Looks up the context service through whichever editor is active at call time, and does
		 * nothing if there is no editor, no service or no recorded activation.
		 */
		private void deregister() {

			IEditorPart part = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage()
					.getActiveEditor();

			// No active editor: nothing to deactivate
			if (part == null)
				return;

			IContextService service = (IContextService) part.getSite()
					.getService(IContextService.class);

			if (service == null || activation == null)
				return;

			service.deactivateContext(activation);
		}
	}

	/**
	 * Only builds the listeners and the action here; createControls attaches them to the canvas,
	 * the filter manager and the property sets.
	 */
	public Timeline() {
		super();

		// Any change to or switch of the active trace filter repaints the pane with the same
		// argument as events and CPU property changes.
		filterManagerListener = new TraceFilterUIManagerListener() {

			public void activeFilterModified(Object hint, int changeType,
					Collection<IWorkbenchWindow> window) {
				redraw(4);
			}

			public void filterActivated(
					ITraceFilterManager.TraceFilterDefinition newFilter,
					ITraceFilterManager.TraceFilterDefinition oldFilter,
					IWorkbenchWindow window) {
				redraw(4);
			}
		};

		// Arrow keys move a scroll bar by its increment and Page keys by its page increment. Home
		// and End jump to the minimum or maximum. Ctrl sends Page, Home and End to the horizontal
		// bar instead of the vertical one.
		keyListener = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				ScrollBar hbar = getCanvas().getHorizontalBar();
				int lastHorizontal = hbar.getSelection();
				ScrollBar vbar = getCanvas().getVerticalBar();
				int lastVertical = vbar.getSelection();
				switch (e.keyCode) {
				case SWT.ARROW_UP:
					vbar.setSelection(vbar.getSelection() - vbar.getIncrement());
					break;
				case SWT.ARROW_DOWN:
					vbar.setSelection(vbar.getSelection() + vbar.getIncrement());
					break;
				case SWT.ARROW_LEFT:
					hbar.setSelection(hbar.getSelection() - hbar.getIncrement());
					break;
				case SWT.ARROW_RIGHT:
					hbar.setSelection(hbar.getSelection() + hbar.getIncrement());
					break;
				case SWT.PAGE_UP:
					if ((e.stateMask & SWT.CTRL) != 0)
						hbar.setSelection(hbar.getSelection()
								- hbar.getPageIncrement());
					else
						vbar.setSelection(vbar.getSelection()
								- vbar.getPageIncrement());
					break;
				case SWT.PAGE_DOWN:
					if ((e.stateMask & SWT.CTRL) != 0)
						hbar.setSelection(hbar.getSelection()
								+ hbar.getPageIncrement());
					else
						vbar.setSelection(vbar.getSelection()
								+ vbar.getPageIncrement());
					break;
				case SWT.HOME:
					if ((e.stateMask & SWT.CTRL) != 0)
						hbar.setSelection(hbar.getMinimum());
					else
						vbar.setSelection(vbar.getMinimum());
					break;
				case SWT.END:
					if ((e.stateMask & SWT.CTRL) != 0)
						hbar.setSelection(hbar.getMaximum());
					else
						vbar.setSelection(vbar.getMaximum());
					break;
				case SWT.F2:
					renameOwner();
					break;

				// Filtering
				case SWT.DEL:
				case SWT.BS: {
					PaneInfo info = getPaneInfo();
					if (info == null)
						break;
					// With Ctrl held the opposite selection set is filtered
					boolean invert = ((e.stateMask & SWT.CTRL) != 0);
					// The flag passed to getSelectedElements is true without Ctrl and false with
					// Ctrl.
					ITraceElement[] nuked = info.getElementsStates()
							.getSelectedElements(!invert);
					if (nuked == null || nuked.length == 0)
						break;
					// Elements that have children are swapped for their children. Selecting a
					// process with three threads adds the three threads, not the process, and a
					// childless thread adds itself. The set drops duplicates, such as a thread
					// that was selected together with its parent process.
					HashSet removedSet = new HashSet();
					for (int i = 0; i < nuked.length; i++) {
						ITraceElement[] children = nuked[i].getChildren();
						if (children.length > 0)
							removedSet.addAll(Arrays.asList(children));
						else
							removedSet.add(nuked[i]);
					}
					// The removed elements go to the applier of the active filter in the active
					// window, and nothing happens if that filter has no applier.
					ITraceFilterApplier applier = ITraceFilterUIManager.INSTANCE
							.getActiveTraceFilter(
									PlatformUI.getWorkbench()
											.getActiveWorkbenchWindow())
							.getFilterApplier();
					if (applier != null)
						applier.adjustFilterData(removedSet.toArray(),
								"element", 1, 1);
				}
					break;
				default:
					break;
				}
				// ScrollBar.setSelection does not send a Selection event, so one is sent here to
				// make the view follow the bar. setSelection also clamps to the bar's range, so a
				// key pressed at an edge changes nothing and sends nothing.
				if (lastVertical != vbar.getSelection()) {
					vbar.notifyListeners(SWT.Selection, new Event());
				} else if (lastHorizontal != hbar.getSelection()) {
					hbar.notifyListeners(SWT.Selection, new Event());
				}
			}

			// Renames only when exactly one element is selected; with zero or several selected, F2
			// does nothing.
			private void renameOwner() {
				PaneInfo info = getPaneInfo();
				if (info == null)
					return;
				ITraceElement[] selectedElements = info.getElementsStates().getSelectedElements(true);
				if (selectedElements.length == 1) {
					RenameOwnerAction renameAction = new RenameOwnerAction(
							selectedElements[0], getCanvas().getShell());
					renameAction.run();
				}

			}
		};

		// actions
		showEventsAction = new ActionContributionItem(new ShowEventsAction());

		focusListener = new ContextFocusListener();
	}

	/**
	 * Syncs the Show events toggle with the new info, so that switching pane info does not leave a
	 * stale check mark.
	 */
	public void setPaneInfo(PaneInfo info) {
		super.setPaneInfo(info);
		if (info != null) {
			showEventsAction.getAction().setChecked(info.isShowEvents());
		}
	}

	/**
	 * Each property set is loaded in its own try block, so a failure prints a trace and the rest
	 * of the setup still runs. Super set-up, the filter and key listeners, the drawers and the
	 * colors follow in that order.
	 */
	public void createControls(Canvas l_canvas) {

		l_canvas.addFocusListener(focusListener);

		try {
			properties = SystemProfilerProperties.getProperties(
					"com.alrarix.tools.ide.SystemProfiler.Timeline.properties.Timeline",
					paneInfo.getResource());
			properties.addPropertiesChangeListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			eventsProperties = (EventPropertiesContainer) SystemProfilerProperties
					.getProperties(
							"com.alrarix.tools.ide.SystemProfiler.core.properties.events",
							paneInfo.getResource());

			EventsChangeListener = new IEventsChangeListener() {

				public void eventsChanged(EventsChangeEvent event) {
					redraw(4);
				}

			};

			eventsProperties.addChangeListener(EventsChangeListener);

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			cpuProperties = (CPUProperties) SystemProfilerProperties
					.getProperties(
							"com.alrarix.tools.ide.SystemProfiler.ui.properties.cpu",
							paneInfo.getResource());

			CPUPropertiesChangeListener = new IQPropertiesChangeListener() {
				public void propertyChanged(QPropertiesChangeEvent event) {
					redraw(4);
				}
			};

			cpuProperties.addPropertiesChangeListener(CPUPropertiesChangeListener);

		} catch (Exception e) {
			e.printStackTrace();
		}
		super.createControls(l_canvas);

		ITraceFilterUIManager.INSTANCE.addListener(filterManagerListener);

		l_canvas.addKeyListener(keyListener);
		
		// A CoreException from the drawer lookup is swallowed, and the pane keeps whatever drawers
		// it already had.
		try {
			updateDrawers();
		} catch (CoreException e) {
			// Ignore
		}

		// Builds the colors from the Timeline property set, which was loaded above.
		updateProperties();
	}

	public void fillMenu(IMenuManager menuMgr) {
	}

	/**
	 * Redraws the pane according to the kind of pane info change.
	 */
	public void infoChanged(PaneInfoEvent e) {

		// Only the first matching branch runs, so the order of the tests matters. Type 0x14 takes
		// this first branch because 0x14 & 0xc is 4. With type 0x10 and subtype 3, the test 3 & 5
		// is 1 and gives redraw(30), so the subtype-2 branch below is never reached.
		if ((e.type & 0xc) > 0) {
			redraw(30);
		}

		else if ((e.type & 0x10) > 0 && (e.subtype & 5) > 0) {
			redraw(30);
		}

		else if ((e.type & 0x10) > 0 && (e.subtype & 2) > 0) {
			redraw(2);
		}

		else if ((e.type & 0x10) > 0 && (e.subtype & 0x10) > 0) {
			redraw(9);
		}

		else if ((e.type & 0x10) > 0 && (e.subtype & 0x20) > 0) {
			redraw(30);
		}

		else if ((e.type & 0x10) > 0 && (e.subtype & 8) > 0) {
			redraw(30);
		}

		else if ((e.type & 0x10) > 0 && (e.subtype & 0x40) > 0) {
			redraw(30);
		}

		else if ((e.type & 0x10) > 0 && (e.subtype & 0x80) > 0) {
			redraw(30);
		}

		else if ((e.type & 0x10) > 0 && (e.subtype & 0x100) > 0) {
			redraw(30);
		}

		// Range Selection 'Changed': repaint the old and the new range
		else if ((e.type & 0x20) > 0) {
			// The old range comes from the sub-event and the new range from the current pane info.
			// Both are repainted, so the old highlight is cleared and the new one is drawn.
			RangeSelectionEvent subEvent = (RangeSelectionEvent) e.subEvent;

			redrawOnCycles(2,
					subEvent.oldStartCycle, subEvent.oldEndCycle);
			redrawOnCycles(2,
					getPaneInfo().getTimeRangeSelection().getStartCycle(),
					getPaneInfo().getTimeRangeSelection().getEndCycle());
		}

		else if ((e.type & 0x100) > 0) {
			redraw(16);
		}

		// Drawers are recreated
		else if ((e.type & 0x400) > 0) {
			// The repaint happens only if the drawers were rebuilt; on a CoreException nothing is
			// redrawn.
			try {
				updateDrawers();
				redraw(31);
			} catch (CoreException e1) {
				// Ignore
			}
		}

		else if ((e.type & 0x2000) > 0) {
			redraw(31);
		}

		else if ((e.type & 0x4000) > 0) {
			redraw(31);
		}

	}

	/**
	 * The colors are rebuilt before the repaint so that the drawers see the new values.
	 */
	public void propertyChanged(QPropertiesChangeEvent event) {
		updateProperties();

		redraw(31);
	}

	/**
	 * Returns true when any of the low nine bits (mask 0x1FF) is set. For example 0x201 gives
	 * true, while 0x200 and 0 give false.
	 */
	public boolean isSupported(int type) {

		if ((type & 1) != 0) {
			return true;
		}

		if ((type & 2) != 0) {
			return true;
		}

		if ((type & 4) != 0) {
			return true;
		}

		if ((type & 8) != 0) {
			return true;
		}

		if ((type & 0x10) != 0) {
			return true;
		}

		if ((type & 0x20) != 0) {
			return true;
		}

		if ((type & 0x40) != 0) {
			return true;
		}

		if ((type & 0x80) != 0) {
			return true;
		}

		if ((type & 0x100) != 0) {
			return true;
		}

		return false;
	}

	public Color getRangeSelectionColor() {
		return rangeSelectionColor;
	}

	public Color getRangeMarkersColor() {
		return rangeMarkersColor;
	}

	/**
	 * Returns the inherited field that updateProperties replaces on each property change.
	 */
	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public Color getForegroundColor() {
		return foregroundColor;
	}

	/**
	 * Removes the pane-info and filter listeners, frees the colors created in this class, detaches
	 * focus handling, removes the three property listeners and then runs the superclass dispose.
	 */
	public void dispose() {

		PaneInfo info = getPaneInfo();

		// Release listeners
		if (info != null) {
			info.removeListener(this);
		}

		ITraceFilterUIManager.INSTANCE.removeListener(filterManagerListener);

		// Each color is set to null after it is freed, so the getters return null instead of a
		// disposed Color.
		if (timelineColor != null) {
			timelineColor.dispose();
			timelineColor = null;
		}

		if (eventColor != null) {
			eventColor.dispose();
			eventColor = null;
		}

		if (rangeSelectionColor != null) {
			rangeSelectionColor.dispose();
			rangeSelectionColor = null;
		}

		if (rangeMarkersColor != null) {
			rangeMarkersColor.dispose();
			rangeMarkersColor = null;
		}

		if (searchMarkersColor != null) {
			searchMarkersColor.dispose();
			searchMarkersColor = null;
		}

		// SWT throws when a listener is removed from a disposed widget, so the canvas is checked
		// first.
		if (canvas != null && !canvas.isDisposed() ) {
			canvas.removeFocusListener(focusListener);
		}

		if (focusListener != null) {
			// Deactivates the key-binding context in case focus never left the canvas before
			// disposal.
			focusListener.dispose();
		}

		// remove the change listeners
		properties.removePropertiesChangeListener(this);
		eventsProperties.removeChangeListener(EventsChangeListener);
		cpuProperties.removePropertiesChangeListener(CPUPropertiesChangeListener);
		properties = null;

		super.dispose();
	}

	/**
	 * The old color is freed before each new one is made, because SWT Colors hold OS resources
	 * that are not released when the object is dropped. Each color comes from an RGB stored under
	 * the property key named in the call.
	 */
	private void updateProperties() {
		if (backgroundColor != null)
			backgroundColor.dispose();
		backgroundColor = new Color(Display.getDefault(),
				(RGB) properties.getPropertyData("Background"));

		if (foregroundColor != null)
			foregroundColor.dispose();
		foregroundColor = new Color(Display.getDefault(),
				(RGB) properties.getPropertyData("Text"));

		if (selectionColor != null)
			selectionColor.dispose();
		selectionColor = new Color(Display.getDefault(),
				(RGB) properties.getPropertyData("Element Selection"));

		if (rangeSelectionColor != null)
			rangeSelectionColor.dispose();
		rangeSelectionColor = new Color(Display.getDefault(),
				(RGB) properties.getPropertyData("Range Selection"));

		if (rangeMarkersColor != null)
			rangeMarkersColor.dispose();
		rangeMarkersColor = new Color(Display.getDefault(),
				(RGB) properties.getPropertyData("Range Markers"));

		if (searchMarkersColor != null)
			searchMarkersColor.dispose();
		searchMarkersColor = new Color(Display.getDefault(),
				(RGB) properties.getPropertyData("Search Markers"));

		if (timelineColor != null)
			timelineColor.dispose();
		timelineColor = new Color(Display.getDefault(),
				(RGB) properties.getPropertyData("Timeline"));

		if (eventColor != null)
			eventColor.dispose();
		eventColor = new Color(Display.getDefault(),
				(RGB) properties.getPropertyData("Event"));
	}

	public Color getSearchMarkersColor() {
		return searchMarkersColor;
	}

	/**
	 * The new drawer is fetched before the old one is freed. The main drawer is set up first
	 * because the IPC drawer is initialized with it.
	 */
	public void updateDrawers() throws CoreException {
		SystemProfilerDrawer new_drawer = (SystemProfilerDrawer)TimelineDrawerRegistry.getInstance().getTimelineDrawer("Neutrino");
		if (drawer != null)
			drawer.dispose();
		drawer = new_drawer;
		drawer.initialize(canvas, paneInfo);
		
		IIPCDrawer new_ipcDrawer=IPCDrawerRegistry.getInstance().getIPCDrawer("Neutrino");
		if (ipcDrawer != null)
			ipcDrawer.dispose();
		ipcDrawer = new_ipcDrawer;
		ipcDrawer.initialize(canvas, paneInfo, drawer);
	}

	/**
	 * A null name falls back to "Neutrino". A name with no matching contribution leaves the
	 * current IPC drawer in place and does not repaint.
	 */
	public void setIPCDrawer(String drawerName) throws CoreException {
		IIPCDrawer new_drawer=null;
		if(drawerName==null)
			new_drawer=getIPCDrawer("Neutrino");
		else
			new_drawer=getIPCDrawer(drawerName);
			
		if(new_drawer==null)
			return;
		if(ipcDrawer!=null)
			ipcDrawer.dispose();
		
		ipcDrawer=new_drawer;
		ipcDrawer.initialize(canvas, paneInfo, drawer);
		redraw(9);		
	}

	
	/**
	 * Scans the timeline-drawer extension point and instantiates the first contribution whose name
	 * attribute equals the name. A null name takes the first contribution, and the method returns
	 * null if nothing matches.
	 */
	public static ISystemProfilerDrawer getTimelineDrawer(String name) throws CoreException {
			ISystemProfilerDrawer drawer = null;
			// Get the extension point for timeline drawers
			IConfigurationElement[] elements = Platform
					.getExtensionRegistry()
					.getExtensionPoint(
							"com.alrarix.tools.ide.SystemProfiler.Timeline.TimelineDrawer")
					.getConfigurationElements();
			// iterate over the elements to find the matching drawer and
			// create an instance of it.
			for (int i = 0; i < elements.length; i++) {
				if ((name == null)
						|| name.equals(elements[i].getAttribute("name"))) { //$NON-NLS-1$
					drawer = (ISystemProfilerDrawer) elements[i]
							.createExecutableExtension("class"); //$NON-NLS-1$
					break;
				}
			}
			
			return drawer;
	}
	
	/**
	 * Works like getTimelineDrawer but on the IPC-drawer extension point: the first match wins, a
	 * null name takes the first contribution, and it returns null when nothing matches.
	 */
	public static IIPCDrawer getIPCDrawer(String name) throws CoreException {
		IIPCDrawer drawer = null;
		// Get the extension point for IPC drawers
		IConfigurationElement[] elements = Platform
		.getExtensionRegistry()
		.getExtensionPoint(
				"com.alrarix.tools.ide.SystemProfiler.Timeline.IPCDrawer")
		.getConfigurationElements();
		// iterate over the elements to find the matching drawer and
		// create an instance of it.
		for (int i = 0; i < elements.length; i++) {
			if ((name == null)
					|| name.equals(elements[i].getAttribute("name"))) { //$NON-NLS-1$
				drawer = (IIPCDrawer) elements[i].createExecutableExtension("class"); //$NON-NLS-1$
				break;
			}
		}
		
		return drawer;
	}

	
	/**
	 * Only process, thread, interrupt and interrupt-handler elements count as drawable; every
	 * other element type returns false.
	 */
	public boolean isDrawable(ITraceElement lElement) {
				
		if ((lElement instanceof TraceProcessElement)
				|| (lElement instanceof TraceThreadElement)
				|| (lElement instanceof TraceInterruptElement)
				|| (lElement instanceof TraceInterruptHandlerElement)) {
			return true;
		}
		return false;
	}

	/**
	 * Builds a new array on each call that holds the single Show events toggle.
	 */
	public ActionContributionItem[] getToolbarAdditions() {
		return new ActionContributionItem[]{showEventsAction};
	}
	
}
