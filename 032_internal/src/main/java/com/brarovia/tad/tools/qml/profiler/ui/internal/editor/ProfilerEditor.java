/*
 * Displays QML profiler data in an Eclipse editor with a toolbar and tabs for a timeline, an
 * events table and, when a dummy-data flag is set, graphs, all reading one shared ProfilerModel. A
 * ProfilerEditorInput ties the editor to a live trace connector: its status changes enable the
 * start toggle, run a progress job while data is collected, and on completion hand the collected
 * spans to the model on the display thread. An IURIEditorInput instead loads a saved trace from
 * file in a background Job. init must run before createPartControl, because it creates the model
 * that every view and toolbar listener uses. A one-thread scheduler updates the elapsed-time text
 * while profiling, and save-as actions write the model to file in background Jobs.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.editor;

import com.brarovia.tad.tools.qml.profiler.ProfilerDebugTraceConnector;
import com.brarovia.tad.tools.qml.profiler.ProfilerTraceSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.ErrorCodes;
import com.brarovia.tad.tools.qml.profiler.ui.internal.Log;
import com.brarovia.tad.tools.qml.profiler.ui.internal.ProfilerUIPlugin;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.events.ProfilerEventsView;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.graphs.ProfilerGraphView;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.spans.ProfilerSpanView;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.StringUtils;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.TimeUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.help.IContextProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Eclipse editor part that also serves as an IContextProvider, so the help system can use
 * getContext for this editor.
 */
public class ProfilerEditor extends EditorPart implements IContextProvider {

    /**
     * Kept so initViews, showSaveDialog and updateTooltip can choose between live-connector mode
     * and file mode.
     */
    private IEditorInput input;

    private TabFolder tabFolder;

    /**
     * Tab content roots; graphRoot is only created when the dummy-data flag is set.
     */
    private Composite timelineRoot;
    private Composite graphRoot;
    private Composite eventsRoot;

    private ToolBar commonToolbar;
    private ToolItem toolbarStartProfiling;
    private ToolItem toolbarSave;
    private SpansToolbar spansToolbar;
    private EventsToolbar eventsToolbar;

    /**
     * Stays null for file inputs; checkProfileFromStart and dispose check for null before using
     * it.
     */
    private ProfilerDebugTraceConnector traceConnector;
    /**
     * One-shot flag: checkProfileFromStart clears it before auto-starting, so a later reconnect
     * does not start profiling again.
     */
    private boolean profileFromStart;

    /**
     * Single model shared by the span, events and graph views and by the toolbar listeners.
     */
    private ProfilerModel model;

    /**
     * Package-visible accessor for the shared model.
     */
    ProfilerModel getModel() {
        return model;
    }

    // Used to update UI for elapsed profiling time
    private final ScheduledExecutorService profilingElapsedTimer = Executors.newScheduledThreadPool(1);
    /**
     * Non-null only while the elapsed timer runs; the timer task reads it to skip updates once
     * stopping has begun.
     */
    private ScheduledFuture<?> profilingElapsedTimerHandle = null;

    /**
     * Shows 0 at once, then ticks every second after a one-second delay. The counter lives in the
     * new task, so each start counts from zero: after three ticks the text shows three seconds.
     */
    private void startElapsedTimer() {
        updateProfilingTimeElapsedAsync(0);
        profilingElapsedTimerHandle = profilingElapsedTimer.scheduleAtFixedRate(new Runnable() {
            private int seconds = 0;

            @Override
            public void run() {
                // cancel(true) cannot stop a tick that is already running, so this check keeps a
                // late tick from overwriting the cleared text.
                if (profilingElapsedTimerHandle != null) {
                    ++seconds;
                    updateProfilingTimeElapsedAsync(seconds);
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Calling this when no timer runs does nothing. Passing -1 asks the display update to show
     * empty text.
     */
    private void stopElapsedTimer() {
        if (profilingElapsedTimerHandle != null) {
            profilingElapsedTimerHandle.cancel(true);
            profilingElapsedTimerHandle = null;

            // Clear the elapsed time text
            updateProfilingTimeElapsedAsync(-1);
        }
    }

    /**
     * -1 is the sentinel for clearing. Any other count is converted to nanoseconds by multiplying
     * by SEC_IN_NSEC and then formatted at second precision.
     */
    private void updateProfilingTimeElapsedAsync(int seconds) {
        final String text = (seconds == -1) ? "" : String.format(Messages.ProfilerEditor_Elapsed_Time,
            TimeUtils.getTimestampAsStringWithPrecision(seconds * TimeUtils.SEC_IN_NSEC, TimeUtils.TimestampPrecision.SEC));
        // May be called from the timer thread, so the widgets are updated on the display thread
        Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    // The editor can be disposed before this queued runnable runs, and touching
                    // disposed widgets would throw.
                    if (toolbarStartProfiling.isDisposed() || commonToolbar.isDisposed()) {
                        return;
                    }
                    toolbarStartProfiling.setText(text);
                    // The toolbar's grandparent is the editor's root composite, so laying it out
                    // lets the toolbar row resize as the text width changes.
                    commonToolbar.getParent().getParent().layout();
                }
            });
    }

    /**
     * Creates the model here, so createPartControl can attach views and listeners to it. Inputs
     * other than the two supported kinds are rejected.
     */
    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        this.setSite(site);
        this.setInput(input);
        this.input = input;
        model = new ProfilerModel();
        setPartName(input.getName());
        setTitleImage(ProfilerUIPlugin.getImageDescriptor("icons/profiler.png").createImage()); //$NON-NLS-1$
        setTitleToolTip(input.getToolTipText());

        if (input instanceof ProfilerEditorInput) {
            ProfilerEditorInput pe_input = (ProfilerEditorInput)input;
            traceConnector = pe_input.getConnector();
            // The listener can fire before any control exists; its handlers go through asyncExec
            // and null/disposed checks.
            traceConnector.addPropertyChangeListener(new ProfilerConnectorStatusChangeListener());

            // Profile from start
            profileFromStart = pe_input.isProfileFromStart();
        } else if (!(input instanceof IURIEditorInput)) {
            // Any other input type fails editor creation with PartInitException.
            throw new PartInitException("ProfilerEditor works with ProfilerEditorInput or IURIEditorInput only: " + input);
        }
    }

    @Override
    public void createPartControl(Composite parent) {
        // Each createEditor call is paired with disposeEditor when the parent composite is
        // disposed.
        NativeResourceManager.getInstance().createEditor();
        parent.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                NativeResourceManager.getInstance().disposeEditor();
            }
        });

        GridLayout rootLayout = new GridLayout();
        rootLayout.numColumns = 1;
        parent.setLayout(rootLayout);

        GridData data;

        // Toolbar
        createToolbar(parent);

        // The tab folder takes all space below the toolbar row.
        tabFolder = new TabFolder(parent, SWT.NONE);
        data = new GridData(GridData.FILL_BOTH);
        data.grabExcessVerticalSpace = true;
        data.grabExcessHorizontalSpace = true;
        tabFolder.setLayoutData(data);

        // Tab 0 (timeline) shows only the spans toolbar and tab 1 (events) shows only the events
        // toolbar. The graph tab, index 2, hides both and stores no data, so the early return
        // skips the focus step.
        tabFolder.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                spansToolbar.setVisible(tabFolder.getSelectionIndex() == 0);
                eventsToolbar.setVisible(tabFolder.getSelectionIndex() == 1);
                commonToolbar.getParent().getParent().layout();
                Object data= tabFolder.getItem(tabFolder.getSelectionIndex()).getData();
                if(data == null)
                    return;
                Composite composite = (Composite)data;
                composite.setFocus();
            }
        });

        // The timeline tab stores its root composite as item data so the selection listener can
        // focus it.
        TabItem timelineItem = new TabItem(tabFolder, SWT.NONE);
        timelineItem.setText(Messages.ProfilerEditor_TimelineTabTitle);
        timelineRoot = new Composite(tabFolder, SWT.NONE);
        timelineItem.setData(timelineRoot);
        createSpanView(timelineRoot);
        timelineItem.setControl(timelineRoot);

        TabItem eventsItem = new TabItem(tabFolder, SWT.NONE);
        eventsItem.setText(Messages.ProfilerEditor_EventsTabTitle);
        // The events view builds its own root composite, which becomes both the item data and the
        // tab control.
        eventsRoot = createEventsView(tabFolder);
        eventsItem.setData(eventsRoot);
        eventsItem.setControl(eventsRoot);

        // Graphs tab exists only in dummy-data mode, which is why graphRoot can be null.
        if (ProfilerUIPlugin.CSPROFILER_DUMMY_DATA) {
            TabItem graphItem = new TabItem(tabFolder, SWT.NONE);
            graphItem.setText(Messages.ProfilerEditor_Graphs);
            graphRoot = new Composite(tabFolder, SWT.NONE);
            createGraphView(graphRoot);
            graphItem.setControl(graphRoot);
        }

        // Runs after the views exist, so they already observe the model when a file load or
        // project name fills it.
        initViews();

        tabFolder.pack();

        // The status listener only reacts to changes, so a connector that is already connected
        // when the editor opens is handled here.
        checkProfileFromStart();
    }

    /**
     * Enables the toggle only when the connector reports Connected, and auto-starts once if
     * requested; in every other case, including file mode, the toggle is disabled.
     */
    private void checkProfileFromStart() {
        if (traceConnector != null && traceConnector.getSubscriberStatus() == ProfilerDebugTraceConnector.SubscriberStatus.Connected) {
            setStartProfilingButtonEnabled(true);
            // Start profiling automatically if needed.
            if (profileFromStart) {
                profileFromStart = false;
                pushStartProfilingButton();
            }
        } else {
            setStartProfilingButtonEnabled(false);
        }
    }

    /**
     * Returns the view's root composite for use as the tab control.
     */
    private Composite createEventsView(Composite parent) {
        ProfilerEventsView view = new ProfilerEventsView(parent, model);
        return view.getRootComposite();
    }

    /**
     * Three-column row: the common toolbar, then the spans toolbar and events toolbar, which the
     * tab listener shows or hides.
     */
    private void createToolbar(Composite parent) {
        Composite toolbarComposite = new Composite(parent, SWT.NONE);
        //create parent layout
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 3;
        toolbarComposite.setLayout(gridLayout);

        // Common Toolbar
        commonToolbar = new ToolBar(toolbarComposite, SWT.FLAT | SWT.RIGHT | SWT.WRAP);
        commonToolbar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

        // Toolbar: Start profiling
        toolbarStartProfiling = new ToolItem(commonToolbar, SWT.CHECK);
        toolbarStartProfiling.setImage(ProfilerUIPlugin.getImage("icons/start.png")); //$NON-NLS-1$
        toolbarStartProfiling.setToolTipText(Messages.ProfilerEditor_Tooltip_Start);
        toolbarStartProfiling.setEnabled(false);
        toolbarStartProfiling.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                final ToolItem bt = (ToolItem)event.widget;
                if (bt.getSelection()) {
                    startProfiling();
                } else {
                    stopProfiling();
                }
            }
        });

        // Toolbar: Save
        toolbarSave = new ToolItem(commonToolbar, SWT.PUSH);
        toolbarSave.setImage(ProfilerUIPlugin.getImage("icons/save.png")); //$NON-NLS-1$
        toolbarSave.setToolTipText(Messages.ProfilerEditor_Tooltip_Save_As);
        toolbarSave.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                doSaveAs();
            }
        });
        // Save follows the model's "data" property: it is disabled whenever the model's data
        // becomes empty and enabled when it holds anything.
        model.addPropertyChangeListener("data", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                toolbarSave.setEnabled(!model.getData().isEmpty());
            }
        });

        // Test-only button that passes null to initializeFromTraceTree, the same call
        // resetTimeLineModel makes.
        if (ProfilerUIPlugin.CSPROFILER_DUMMY_DATA) {
            // Test Toolbar
            new ToolItem(commonToolbar, SWT.SEPARATOR);
            ToolItem itemDummy = new ToolItem(commonToolbar, SWT.PUSH);
            itemDummy.setText("DummyData"); //$NON-NLS-1$
            itemDummy.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    model.initializeFromTraceTree(null);
                }
            });
        }

        // Both context toolbars get the editor itself, and they sit in the second and third
        // columns of the row.
        spansToolbar = new SpansToolbar(toolbarComposite, this);
        eventsToolbar = new EventsToolbar(toolbarComposite, this);

        toolbarComposite.pack();
    }

    /**
     * Gives the timeline view a single column and makes it fill its parent in both directions.
     */
    private void createSpanView(Composite parent) {
        GridLayout rootLayout = new GridLayout();
        rootLayout.numColumns = 1;
        parent.setLayout(rootLayout);

        ProfilerSpanView timelineView = new ProfilerSpanView(parent, model);
        GridData canvasGridData = new GridData();
        canvasGridData.grabExcessVerticalSpace = true;
        canvasGridData.grabExcessHorizontalSpace = true;
        canvasGridData.verticalAlignment = GridData.FILL;
        canvasGridData.horizontalAlignment = GridData.FILL;
        timelineView.setLayoutData(canvasGridData);

        timelineView.setFocus();
    }

    /**
     * Same layout as the span view, used only for the dummy-data graph tab.
     */
    private void createGraphView(Composite parent) {
        GridLayout rootLayout = new GridLayout();
        rootLayout.numColumns = 1;
        parent.setLayout(rootLayout);

        ProfilerGraphView graphView = new ProfilerGraphView(parent, model);
        GridData canvasGridData = new GridData();
        canvasGridData.grabExcessVerticalSpace = true;
        canvasGridData.grabExcessHorizontalSpace = true;
        canvasGridData.verticalAlignment = GridData.FILL;
        canvasGridData.horizontalAlignment = GridData.FILL;
        graphView.setLayoutData(canvasGridData);

        graphView.setFocus();
    }

    /**
     * Moves connector status handling onto the display thread. On disconnect it disables and
     * unpresses the toggle and stops the timer; on connect it reruns the start check.
     */
    private void onTargetConnectedChangedAsync(final boolean connected) {
        org.eclipse.swt.widgets.Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    checkProfileFromStart();
                } else {
                    setStartProfilingButtonEnabled(false);
                    stopElapsedTimer();
                }
            }
        });
    }

    /**
     * Also clears the selection so the toggle looks unpressed. The null check covers status events
     * that arrive before the toolbar is built.
     */
    private void setStartProfilingButtonEnabled(boolean enable) {
        if (toolbarStartProfiling != null && !toolbarStartProfiling.isDisposed()) {
            toolbarStartProfiling.setEnabled(enable);
            toolbarStartProfiling.setSelection(false);
        }
    }

    /**
     * SWT's setSelection does not send a Selection event, so startProfiling must be called
     * directly after pressing the toggle in code.
     */
    private void pushStartProfilingButton() {
        if (toolbarStartProfiling != null && !toolbarStartProfiling.isDisposed()) {
            toolbarStartProfiling.setSelection(true);
            startProfiling();
        }
    }

    /**
     * The model is reset before the connector is asked to start, so earlier data is dropped even
     * if starting fails. Both a false return and an IOException disable the toggle, and only
     * success starts the timer.
     */
    private void startProfiling() {
        toolbarStartProfiling.setImage(ProfilerUIPlugin.getImage("icons/start_running.png")); //$NON-NLS-1$
        resetTimeLineModel();

        try {
            if (!traceConnector.startProfiling()) {
                toolbarStartProfiling.setEnabled(false);
                return;
            }
            startElapsedTimer();
        } catch (IOException e) {
            toolbarStartProfiling.setEnabled(false);
            ProfilerUIPlugin.error(e);
        }
    }

    /**
     * Every path stops the elapsed timer. A false return or an IOException also disables the
     * toggle.
     */
    private void stopProfiling() {
        toolbarStartProfiling.setImage(ProfilerUIPlugin.getImage("icons/start.png")); //$NON-NLS-1$

        try {
            if (!traceConnector.stopProfiling()) {
                toolbarStartProfiling.setEnabled(false);
                stopElapsedTimer();
                return;
            }
            stopElapsedTimer();
        } catch (IOException e) {
            toolbarStartProfiling.setEnabled(false);
            stopElapsedTimer();
            ProfilerUIPlugin.error(e);
        }
    }

    private void resetTimeLineModel() {
        model.initializeFromTraceTree(null);
    }

    /**
     * A live input only sets the project name. A file input is loaded in a Job, and the Display is
     * passed to the model for its updates. The tooltip is then updated right away from the model's
     * current project name.
     */
    private void initViews() {
        if (input instanceof ProfilerEditorInput) {
            ProfilerEditorInput input = (ProfilerEditorInput)this.input;
            model.setProjectName(input.getProjectName());
        } else if (input instanceof IURIEditorInput) {
            final IURIEditorInput input = (IURIEditorInput)this.input;
            Job loadJob = new Job(Messages.ProfilerEditor_Profiling + getPartName()) {
                @Override
                public IStatus run(IProgressMonitor monitor) {
                    try {
                        monitor.beginTask(Messages.ProfilerEditor_Loading_data_from_file, 100);
                        // The local file path comes from the URI's path component.
                        model.loadFromFileInBackground(input.getURI().getPath(), monitor, Display.getDefault());
                        return Status.OK_STATUS;
                    }
                    catch (OperationCanceledException e) {
                        return Status.CANCEL_STATUS;
                    }
                    catch (Exception e) {
                        IStatus status = new Status(IStatus.ERROR, "com.brarovia.tad.tools.qml.profiler", //$NON-NLS-1$
                                ErrorCodes.PROFILER_LOAD.ordinal(), String.format(Messages.ProfilerEditor_Could_not_load, input.getURI().getPath()),
                                e);
                        StatusManager.getManager().handle(status, StatusManager.SHOW | StatusManager.LOG);
                        return  Status.CANCEL_STATUS;
                    }
                    finally {
                        // Always closes the progress task, whether the load succeeds, fails or is
                        // cancelled.
                        monitor.done();
                    }
                }
            };
            loadJob.schedule();
        }

        updateTooltip();
    }

    /*
     * Sets the Traces to show in the views.
     */
    public void setTracesAsync(final ProfilerTraceSpan profilerTraceSpanTree) {
        org.eclipse.swt.widgets.Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                model.initializeFromTraceTree(profilerTraceSpanTree);
            }
        });
    }

    /**
     * Always false, so the workbench never prompts to save when the editor closes.
     */
    @Override
    public boolean isDirty() {
        // Prevent save file operations
        return false;
    }

    /**
     * Disposes the connector for live sessions, and shutdownNow stops the timer thread and
     * interrupts any running tick.
     */
    @Override
    public void dispose() {
        if (traceConnector != null) {
            traceConnector.dispose();
        }
        profilingElapsedTimer.shutdownNow();
        super.dispose();
    }

    /**
     * Focus always goes to the timeline root, whichever tab is selected.
     */
    @Override
    public void setFocus() {
        timelineRoot.setFocus();
    }

    @Override
    public boolean isSaveAsAllowed() {
        return true;
    }

    /**
     * Empty. Saving goes through doSaveAs, which isSaveAsAllowed enables.
     */
    @Override
    public void doSave(IProgressMonitor arg0) {
        // Not implemented

    }

    /**
     * Proposes a file name: for a live input with project "demo" on host "dev1" it is
     * "demo_on_dev1"; for a file input it is the input's name. Returns null for other inputs, for
     * a cancelled dialog or for a declined overwrite.
     */
    private String showSaveDialog(String label) {
        String filename;
        if (input instanceof ProfilerEditorInput) {
            ProfilerEditorInput input = (ProfilerEditorInput) this.input;
            filename = String.format("%s_on_%s", input.getProjectName(), input.getTargetDeviceHostName()); //$NON-NLS-1$
        } else if (input instanceof IURIEditorInput) {
            IURIEditorInput input = (IURIEditorInput) this.input;
            filename = input.getName();
        } else {
            return null;
        }

        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        FileDialog fd = new FileDialog(shell, SWT.SAVE);
        fd.setText(label);
        fd.setFileName(filename);
        String [] filterExt = { "*.trace", "*.*" }; //$NON-NLS-1$ //$NON-NLS-2$
        fd.setFilterExtensions(filterExt);

        String selectedFilename = fd.open();
        if (selectedFilename == null) {
            return null;
        }
        // With the *.trace filter (index 0) the extension is added when missing, so "run" becomes
        // "run.trace". With *.* the name is kept as typed.
        if (fd.getFilterIndex() == 0) {
            final String ext = ".trace"; //$NON-NLS-1$
            if (!selectedFilename.endsWith(ext)) {
                selectedFilename = selectedFilename + ext;
            }
        }

        File f = new File(selectedFilename);
        // Asks before overwriting an existing file; answering no returns null, and the caller then
        // does nothing.
        if (f.exists()) {
            boolean result = MessageDialog.openQuestion(shell, String.format(Messages.ProfilerEditor_File_Already_Exists, selectedFilename),
                Messages.ProfilerEditor_Do_you_want_overwrite);
            if (!result) {
                return null;
            }
        }
        return selectedFilename;
    }


    /**
     * Writes the whole model in a background Job. Errors are shown and logged with PROFILER_SAVE's
     * ordinal as the code.
     */
    public void doSaveAs() {
        final String selected = showSaveDialog(Messages.ProfilerEditor_Save_As);
        if (selected == null) {
            return;
        }

        Job saveJob = new Job(Messages.ProfilerEditor_Profiling + getPartName()) {
            @Override
            public IStatus run(IProgressMonitor monitor) {
                try {
                    monitor.beginTask(Messages.ProfilerEditor_Saving_data_to_file, 100);
                    model.saveToFile(selected, monitor);
                    return Status.OK_STATUS;
                }
                catch (OperationCanceledException e) {
                    return Status.CANCEL_STATUS;
                }
                catch (Exception e) {
                    IStatus status = new Status(IStatus.ERROR, "com.brarovia.tad.tools.qml.profiler", //$NON-NLS-1$
                            ErrorCodes.PROFILER_SAVE.ordinal(), String.format(Messages.ProfilerEditor_Could_not_save, selected),
                            e);
                    StatusManager.getManager().handle(status, StatusManager.SHOW | StatusManager.LOG);
                    return  Status.CANCEL_STATUS;
                }
                finally {
                    monitor.done();
                }
            }
        };
        saveJob.schedule();
    }

    /**
     * Same flow as doSaveAs, but saveTimeWindowToFile writes the model's time-window data.
     */
    public void doSaveTimeWindowAs() {
        final String selected = showSaveDialog(Messages.ProfilerEditor_Save_Time_Window_Title);
        if (selected == null) {
            return;
        }

        Job saveJob = new Job(Messages.ProfilerEditor_Profiling + getPartName()) {
            @Override
            public IStatus run(IProgressMonitor monitor) {
                try {
                    monitor.beginTask(Messages.ProfilerEditor_Saving_data_to_file, 100);
                    model.saveTimeWindowToFile(selected, monitor);
                    return Status.OK_STATUS;
                }
                catch (OperationCanceledException e) {
                    return Status.CANCEL_STATUS;
                }
                catch (Exception e) {
                    IStatus status = new Status(IStatus.ERROR, "com.brarovia.tad.tools.qml.profiler", //$NON-NLS-1$
                            ErrorCodes.PROFILER_SAVE.ordinal(), String.format(Messages.ProfilerEditor_Could_not_save, selected),
                            e);
                    StatusManager.getManager().handle(status, StatusManager.SHOW | StatusManager.LOG);
                    return  Status.CANCEL_STATUS;
                }
                finally {
                    monitor.done();
                }
            }
        };
        saveJob.schedule();
    }

    /**
     * Only file inputs get a new tooltip: a non-empty project name is put on its own line above
     * the input's tooltip, as "demo" + EOL + tooltip. Live inputs keep the tooltip set in init.
     */
    private void updateTooltip() {
        String tooltip = input.getToolTipText();
        if (input instanceof IURIEditorInput) {
            String projectName = model.getProjectName();
            if (!projectName.equals("")) {
                tooltip = projectName + StringUtils.EOL + tooltip;
            }
            setTitleToolTip(tooltip);
        }
    }

    /**
     * Reacts only to the "DeclarativeServerSubscriber" property and reads the current status from
     * the connector rather than from the event.
     */
    class ProfilerConnectorStatusChangeListener implements PropertyChangeListener {
        /**
         * At most one collecting progress job exists: a new Collecting status cancels the previous
         * one, and CollectingComplete cancels the current one.
         */
        private Job collectingJob;

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("DeclarativeServerSubscriber".equals(evt.getPropertyName())) {
                final ProfilerDebugTraceConnector.SubscriberStatus sstat =
                        traceConnector.getSubscriberStatus();

                switch (sstat) {
                case Disconnected:
                    Log.info("Disconnected.");
                    onTargetConnectedChangedAsync(false);
                    break;
                case Connected:
                    Log.info("Connected.");
                    onTargetConnectedChangedAsync(true);
                    break;
                case Collecting: {
                    if (collectingJob != null) {
                        collectingJob.cancel();
                        collectingJob = null;
                    }
                    // With a duration of 0 or less no progress job is created, but collection
                    // still completes through CollectingComplete.
                    final int profiling_duration_ms = traceConnector.getProfilingDurationMs();
                    Log.info("Collecting profiling data (duration: %d ms)", profiling_duration_ms);
                    if (profiling_duration_ms > 0) {
                        collectingJob = new Job(Messages.ProfilerEditor_Profiling + getPartName()) {
                            @Override
                            public IStatus run(IProgressMonitor monitor) {
                                // Progress is reported in increments: offsets of 0, 500 and 1200
                                // ms give worked(500) and then worked(700), against a total equal
                                // to the duration.
                                int recent_tm_offset = 0;
                                try {
                                    monitor.beginTask(Messages.ProfilerEditor_Collecting_Data, profiling_duration_ms);
                                    while (true) {
                                        // Cancellation comes from the user or from
                                        // CollectingComplete. Collection is finished only while
                                        // the status is still Collecting, so a cancel caused by
                                        // completion does not finish it a second time.
                                        if (monitor.isCanceled()) {
                                            if (traceConnector.getSubscriberStatus() == ProfilerDebugTraceConnector.SubscriberStatus.Collecting) {
                                                Log.getLogger().fine("Spans collecting canceled by user.");
                                                traceConnector.finishDataCollecting();
                                            }
                                            return Status.CANCEL_STATUS;
                                        }
                                        final int tm_offset = traceConnector.getRecentlyReceivedTraceMessageTimeOffsetMs();
                                        monitor.worked(tm_offset - recent_tm_offset);
                                        monitor.subTask(String.format(Messages.ProfilerEditor_Collected, tm_offset, profiling_duration_ms));
                                        recent_tm_offset = tm_offset;
                                        try {
                                            // Polls every 500 ms; the loop ends only through
                                            // cancellation or an interrupt.
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            return Status.CANCEL_STATUS;
                                        }
                                    }
                                } finally {
                                    monitor.done();
                                }
                            }
                        };
                        collectingJob.schedule();
                    }
                    break;
                }
                case CollectingComplete:
                    Log.info("Collecting completed.");
                    if (collectingJob != null) {
                        collectingJob.cancel();
                        collectingJob = null;
                    }
                    // Completion hands the connector's spans to the model on the display thread.
                    setTracesAsync(traceConnector.getSpans());
                    break;
                default:
                    break;
                }
            }
        }

    }

    @Override
    public IContext getContext(Object target) {
        // Help context for this editor, looked up by its fixed id.
        return HelpSystem.getContext("com.brarovia.tad.tools.qml.help.profiler_editor"); //$NON-NLS-1$
    }

    @Override
    public int getContextChangeMask() {
        // Zero means the help context does not change with selection.
        return 0;
    }

    @Override
    public String getSearchExpression(Object target) {
        return null;
    }

}
