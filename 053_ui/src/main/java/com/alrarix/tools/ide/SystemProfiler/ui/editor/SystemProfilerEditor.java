package com.alrarix.tools.ide.SystemProfiler.ui.editor;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceLoadParticipantRegistry;
import com.alrarix.tools.ide.SystemProfiler.core.filters.ITraceFilterManager;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.parser.NTOTraceParser;
import com.alrarix.tools.ide.SystemProfiler.ui.filters.ITraceFilterUIManager;
import com.alrarix.tools.ide.SystemProfiler.ui.filters.ITraceFilterUIManagerListener;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.ISystemProfilerPane;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.ITimeRangeSelection;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.PaneInfo;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.PaneInfoEvent;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.SystemProfilerPane;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * Opens a kernel trace (see NTOTraceParser), runs the registered load participants over it and
 * shows it in the panes registered with the extension point com.alrarix.tools.ide.SystemProfiler.ui.panes
 * (element "pane": "name", "class", and "order", lower first), one tab each.
 */
public class SystemProfilerEditor extends EditorPart implements ITimelineEditor {
	public static final String ID = "com.alrarix.tools.ide.SystemProfiler.ui.editor.SystemProfilerEditor"; //$NON-NLS-1$
	static final String PANES_POINT = "com.alrarix.tools.ide.SystemProfiler.ui.panes"; //$NON-NLS-1$

	ITraceEventProvider fProvider;
	PaneInfo fPaneInfo;
	SystemProfilerEditorUIModel fModel;
	final List<ISystemProfilerPane> fPanes = new ArrayList<ISystemProfilerPane>();
	CTabFolder fFolder;

	/**
	 * Acts only when the change covers this editor's window. The panes are then told that element
	 * content changed, with the change type and hint passed on.
	 */
	final ITraceFilterUIManagerListener fFilterListener = new ITraceFilterUIManagerListener() {
		public void activeFilterModified(Object hint, int changeType, Collection<IWorkbenchWindow> windows) {
			if (windows.contains(getSite().getWorkbenchWindow()))
				fPaneInfo.fireEvent(new PaneInfoEvent(PaneInfoEvent.ELEMENT_CONTENT, changeType, hint));
		}

		// Activating another filter needs nothing here; only changes to the active filter are
		// forwarded.
		public void filterActivated(ITraceFilterManager.TraceFilterDefinition newFilter,
				ITraceFilterManager.TraceFilterDefinition oldFilter, IWorkbenchWindow window) {
		}
	};

	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		File file;
		// A workspace file with no local location goes to the URI case if the input also offers a
		// URI. Any other input fails to open.
		if (input instanceof IFileEditorInput && ((IFileEditorInput) input).getFile().getLocation() != null)
			file = ((IFileEditorInput) input).getFile().getLocation().toFile();
		else if (input instanceof IURIEditorInput)
			file = new File(((IURIEditorInput) input).getURI());
		else
			throw new PartInitException("Not a trace file: " + input.getName());
		try {
			// The trace is parsed during init. A read error becomes a PartInitException, so the
			// editor does not open.
			fProvider = NTOTraceParser.parse(file);
		} catch (IOException e) {
			throw new PartInitException("Cannot read the trace " + file + ": " + e.getMessage(), e);
		}
		// Load participants run with no progress monitor, before PaneInfo and the model are built
		// from the provider.
		ITraceLoadParticipantRegistry.INSTANCE.load(fProvider, (IProgressMonitor) null);
		// The IFile adapter can be null, for example for a file opened from outside the workspace.
		fPaneInfo = new PaneInfo(fProvider, input.getAdapter(IFile.class));
		fModel = new SystemProfilerEditorUIModel(fPaneInfo);
		// Registered only after fPaneInfo exists, because the listener uses it. It is removed
		// again in dispose.
		ITraceFilterUIManager.INSTANCE.addListener(fFilterListener);
	}

	public void createPartControl(Composite parent) {
		fFolder = new CTabFolder(parent, SWT.BOTTOM | SWT.FLAT);
		IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(PANES_POINT);
		// A pane with no order sorts last (Integer.MAX_VALUE). Arrays.sort on objects is stable,
		// so equal orders keep registry order.
		Arrays.sort(elements, Comparator.comparingInt(SystemProfilerEditor::order));
		for (int i = 0; i < elements.length; i++) {
			ISystemProfilerPane pane;
			try {
				pane = (ISystemProfilerPane) elements[i].createExecutableExtension("class"); //$NON-NLS-1$
			} catch (CoreException e) {
				// A pane whose class cannot be created is logged and left out; the other tabs
				// still open.
				Platform.getLog(getClass()).log(e.getStatus());
				continue;
			}
			Composite page = new Composite(fFolder, SWT.NONE);
			GridLayout layout = new GridLayout(1, false);
			layout.marginWidth = layout.marginHeight = 0;
			page.setLayout(layout);
			// The toolbar is added only when the pane has additions. It sits right-aligned above
			// the canvas.
			ActionContributionItem[] items = pane.getToolbarAdditions();
			if (items != null && items.length > 0) {
				ToolBarManager toolbar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
				for (int k = 0; k < items.length; k++)
					toolbar.add(items[k]);
				toolbar.createControl(page).setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
			}
			// Only SystemProfilerPane subclasses get scroll bars and double-buffered drawing
			// without a background erase. Other panes get a plain canvas.
			int style = pane instanceof SystemProfilerPane ? SWT.H_SCROLL | SWT.V_SCROLL | SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND : SWT.NONE;
			Canvas canvas = new Canvas(page, style);
			canvas.setLayoutData(new GridData(GridData.FILL_BOTH));
			// PaneInfo is set before createControls, so the pane can use it while building its
			// controls.
			pane.setPaneInfo(fPaneInfo);
			pane.createControls(canvas);
			CTabItem tab = new CTabItem(fFolder, SWT.NONE);
			tab.setText(elements[i].getAttribute("name")); //$NON-NLS-1$
			tab.setControl(page);
			fPanes.add(pane);
		}
		// With no panes the folder stays empty and nothing is selected.
		if (fFolder.getItemCount() > 0)
			fFolder.setSelection(0);
	}

	static int order(IConfigurationElement element) {
		String order = element.getAttribute("order"); //$NON-NLS-1$
		// The order attribute, when present, must be an integer.
		return order != null ? Integer.parseInt(order) : Integer.MAX_VALUE;
	}

	public void dispose() {
		// The listener is removed first, so no filter event reaches panes being disposed.
		ITraceFilterUIManager.INSTANCE.removeListener(fFilterListener);
		for (ISystemProfilerPane pane : fPanes)
			pane.dispose();
		fPanes.clear();
		// fProvider is null when init failed before parsing or during it.
		if (fProvider != null)
			ITraceLoadParticipantRegistry.INSTANCE.unload(fProvider);
		super.dispose();
	}

	public SystemProfilerEditorUIModel getUIModel() {
		return fModel;
	}

	public ITraceEventProvider getEventProvider() {
		return fProvider;
	}

	public ITimeRangeSelection getSelectedRange() {
		return fPaneInfo.getTimeRangeSelection();
	}

	public void setSelectedRange(ITimeRangeSelection range) {
		fPaneInfo.setTimeRangeSelection(range);
	}

	public ITimeRangeSelection getVisibleRange() {
		return fPaneInfo.getVisibleRange();
	}

	public void setVisibleRange(ITimeRangeSelection range) {
		fPaneInfo.setVisibleRange(range);
	}

	public ITraceElement[] getSelectedElements() {
		return fPaneInfo.getElementsStates().getSelectedElements(true);
	}

	public void setFocus() {
		// fFolder is null until createPartControl has run.
		if (fFolder != null)
			fFolder.setFocus();
	}

	/**
	 * Nothing is saved: isDirty is always false and Save As is not allowed.
	 */
	public void doSave(IProgressMonitor monitor) {
	}

	public void doSaveAs() {
	}

	public boolean isDirty() {
		return false;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}
}
