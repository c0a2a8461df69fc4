/*
 * Builds an editor area that shows a text source view and a visual editor in one SWT SashForm,
 * with a header of checkable mode buttons, a swap button and a toolbar filled by the visual
 * editor's display, and a breadcrumb in the footer. Construction runs in two steps: createPart1
 * builds the frame and hands out the sash as the parent for the source viewer, and createPart2
 * then adds the visual editor and applies the current view mode. setActivePage is where a mode
 * takes effect: it maximizes one pane or shows both with the stored weights and swap order, then
 * syncs the buttons and focus. Per-orientation weights and swap flags live in fields, are captured
 * on resize and are persisted through an IMemento. Tooltips show the key bindings of the mode
 * commands, both at creation and whenever active bindings change.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.IVisualEditorDisplay;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.BindingManagerEvent;
import org.eclipse.jface.bindings.IBindingManagerListener;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;

/**
 * Expected call order is createPart1, creating the source viewer inside getEditorParent, then
 * createPart2; teardown runs disposePart2 and then disposePart1.
 */
public class SplitViewComposite {

    /**
     * Every memento key is prefixed with the fully qualified class name, which keeps these keys
     * apart from keys that other code writes into the same memento.
     */
    private static final String MEM_ACTIVE_PAGE_INDEX = SplitViewComposite.class.getName() + ".activePageIndex"; //$NON-NLS-1$
    private static final String MEM_VERTICAL_SWAP = SplitViewComposite.class.getName() + ".verticalSwap"; //$NON-NLS-1$
    private static final String MEM_HORIZONTAL_SWAP = SplitViewComposite.class.getName() + ".horizontalSwap"; //$NON-NLS-1$
    private static final String MEM_VERTICAL_WEIGHT_0 = SplitViewComposite.class.getName() + ".verticalWeight0"; //$NON-NLS-1$
    private static final String MEM_VERTICAL_WEIGHT_1 = SplitViewComposite.class.getName() + ".verticalWeight1"; //$NON-NLS-1$
    private static final String MEM_HORIZONTAL_WEIGHT_0 = SplitViewComposite.class.getName() + ".horizontalWeight0"; //$NON-NLS-1$
    private static final String MEM_HORIZONTAL_WEIGHT_1 = SplitViewComposite.class.getName() + ".horizontalWeight1"; //$NON-NLS-1$

    /**
     * Gives an even 1:1 split. Both weight fields start out referencing this same array; the code
     * only ever replaces those fields and never writes into the array.
     */
    private static final int[] INITIAL_WEIGHTS = new int[] { 1, 1 };
    private static final VIEW_MODE DEFAULT_VIEW_MODE = VIEW_MODE.SOURCE_MODE;

    private final QMLEditor editor;

    private Composite root;
    private ToolItem sourceButton;
    private ToolItem designButton;
    private ToolItem verSplitButton;
    private ToolItem horSplitButton;
    private ToolItem swapButton;

    private SashForm sashForm;

    private VisualEditor visualEditor;

    private Control sourceControl;
    private Control visualControl;

    /**
     * Can differ from the mode a caller requested, because setActivePage falls back to source mode
     * when the visual editor is unavailable. restoreState may set it before createPart2 applies
     * it.
     */
    private VIEW_MODE activeViewMode = DEFAULT_VIEW_MODE;
    /**
     * When true, the visual control is moved to be the first child of the sash (left or top) in
     * that split mode; each orientation keeps its own flag.
     */
    private boolean verticalSwap = false;
    private boolean horizontalSwap = false;

    /**
     * Last weights read from the sash in each split orientation, reapplied with setWeights when
     * that mode becomes active again.
     */
    private int[] verticalWeights = INITIAL_WEIGHTS;
    private int[] horizontalWeights = INITIAL_WEIGHTS;

    /**
     * Turned off while setActivePage rearranges the sash. activeViewMode already holds the new
     * mode at that point, so resize events from maximizing or changing orientation would otherwise
     * record transient weights under the wrong mode.
     */
    private boolean allowStoringWeights = true;

    private QMLBreadcrumb breadcrumb;
    private ToolBar headerToolbar;

    /**
     * Holds items contributed by the visual editor display; its control is hidden in source mode.
     */
    private ToolBarManager additionToolbarManager;

    public SplitViewComposite(QMLEditor editor) {
        this.editor = editor;
    }

    public void createPart1(Composite parent) {

        root = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        root.setLayout(gridLayout);

        // header with buttons and separator
        Composite header = new Composite(root, SWT.NONE);
        // Two columns: the mode toolbar, which grabs the spare width, and the additions toolbar to
        // its right.
        header.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        GridLayout headerLayout = new GridLayout(2, false);
        headerLayout.marginTop = 0;
        headerLayout.marginRight = 0;
        headerLayout.marginLeft = 0;
        headerLayout.marginBottom = 0;

        headerLayout.marginWidth = 4;
        headerLayout.marginHeight = 4;

        header.setLayout(headerLayout);

        // create toolbar with buttons
        headerToolbar = new ToolBar(header, SWT.FLAT);
        
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
        headerToolbar.setLayoutData(layoutData);
        
        
        // CHECK style lets each button show whether its mode is active; setActivePage sets the
        // selection of all four, so they act as a radio group.
        sourceButton = new ToolItem(headerToolbar, SWT.FLAT | SWT.CHECK);
        sourceButton.setImage(QMLCorePlugin.getImage("icons/mode-source.png")); //$NON-NLS-1$
        sourceButton.addSelectionListener(buttonListener);

        designButton = new ToolItem(headerToolbar, SWT.FLAT | SWT.CHECK);
        designButton.setImage(QMLCorePlugin.getImage("icons/mode-design.png")); //$NON-NLS-1$
        designButton.addSelectionListener(buttonListener);

        verSplitButton = new ToolItem(headerToolbar, SWT.FLAT | SWT.CHECK);
        verSplitButton.setImage(QMLCorePlugin.getImage("icons/split-vertical.png")); //$NON-NLS-1$
        verSplitButton.addSelectionListener(buttonListener);

        horSplitButton = new ToolItem(headerToolbar, SWT.FLAT | SWT.CHECK);
        horSplitButton.setImage(QMLCorePlugin.getImage("icons/split-horizontal.png")); //$NON-NLS-1$
        horSplitButton.addSelectionListener(buttonListener);

        // Must run after all four mode buttons exist, because it writes their tooltips.
        setTooltipTexts();

        new ToolItem(headerToolbar, SWT.FLAT | SWT.SEPARATOR);

        swapButton = new ToolItem(headerToolbar, SWT.FLAT | SWT.PUSH);
        swapButton.setToolTipText("Swap Editors"); //$NON-NLS-1$
        swapButton.addSelectionListener(swapListener);

        // Spacer item whose width the resize listener below stretches to fill whatever the other
        // header items leave free.
        final ToolItem springItem = new ToolItem(headerToolbar, SWT.SEPARATOR);


        //adding additional toolbars
        
        additionToolbarManager = new ToolBarManager(SWT.FLAT);
        // Refreshes the still-empty manager before its control is created;
        // updateForVisualEditorDisplay fills it later.
        additionToolbarManager.update(true);
        
        ToolBar toolBar2 = additionToolbarManager.createControl(header);
        GridData layoutData2 = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
        
        toolBar2.setLayoutData(layoutData2);
        
        
        // Sets the spacer to the toolbar width minus every other item's width, with a floor of 20.
        // For example, a 300 px toolbar whose other items take 180 px gives a spacer of 120, while
        // items taking 290 px would give 10, which is raised to 20. The width is only set when it
        // changes.
        headerToolbar.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                int width = headerToolbar.getSize().x;
                for (ToolItem item : headerToolbar.getItems()) {
                    if (item != springItem) {
                        width -= item.getWidth();
                    }
                }
                width = Math.max(20, width);
                if (width != springItem.getWidth()) {
                    springItem.setWidth(width);
                }
            }
        });


        Label topSeparator = new Label(root, SWT.HORIZONTAL | SWT.SEPARATOR);
        topSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Holds exactly two children, the source control first and then the visual control;
        // setActivePage changes its orientation for each mode.
        sashForm = new SashForm(root, SWT.HORIZONTAL | SWT.SMOOTH);
        sashForm.setSashWidth(5);
        sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Label bottomSeparator = new Label(root, SWT.HORIZONTAL | SWT.SEPARATOR);
        bottomSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Composite footer = new Composite(root, SWT.NONE);
        footer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        breadcrumb = new QMLBreadcrumb(this, footer);

        // The listener keeps tooltips in sync with binding changes; disposePart1 removes it.
        IBindingService bindingService = (IBindingService) PlatformUI.getWorkbench().getAdapter(IBindingService.class);
        bindingService.addBindingManagerListener(bindingListener);

    }

    /**
     * The caller builds the source viewer here between createPart1 and createPart2, so it becomes
     * the sash's first child.
     */
    public Composite getEditorParent() {
        return sashForm;
    }

    public void createPart2() {
        visualEditor = new VisualEditor(this);
        visualEditor.createPartControl(sashForm);
        // Child order is relied on: index 0 is the control created through getEditorParent, and
        // index 1 is the one VisualEditor just added.
        sourceControl = sashForm.getChildren()[0];
        visualControl = sashForm.getChildren()[1];
        sourceControl.addControlListener(storeWeightsListener);
        visualControl.addControlListener(storeWeightsListener);
        // Keeps the resize events caused by attaching and laying out these controls from
        // overwriting weights that restoreState may have loaded. setActivePage turns storing back
        // on when it finishes.
        allowStoringWeights = false;
        
        updateForVisualEditorDisplay();
        setActivePage(activeViewMode);

    }


    /**
     * Does nothing while the display is null. When a display exists, the additions toolbar is
     * cleared before repopulating so repeated calls don't pile up items, and design and split
     * buttons are enabled only if the visual editor is available.
     */
    private void updateForVisualEditorDisplay() {
    	IVisualEditorDisplay display = visualEditor.getDisplay();
    	if (display != null) {
            boolean available = display.isAvailable(); 

            additionToolbarManager.removeAll();
            display.populateToolbar(additionToolbarManager,"toolbar:com.brarovia.tad.tools.qml.editor.main?after=additions");
            breadcrumb.populateToolbar(display);
            
            designButton.setEnabled(available);
            verSplitButton.setEnabled(available);
            horSplitButton.setEnabled(available);
            
            breadcrumb.setToolbarEnabled(available);
    	}
    }

    /**
     * Returns null before createPart2 has created the visual editor.
     */
    IVisualEditorDisplay getVisualEditorDisplay() {
    	return visualEditor != null ? visualEditor.getDisplay() : null;
    }


    /**
     * Captures the current split weights first, while the sash can still be read; storeWeights
     * skips the read once the sash is disposed.
     */
    public void disposePart2() {
        storeWeights();
        if (breadcrumb != null) {
            breadcrumb.dispose();
        }
        if (visualEditor != null) {
            visualEditor.dispose();
        }
    }

    /**
     * Disposing root also disposes every widget built under it in createPart1, including the sash
     * and both toolbars.
     */
    public void disposePart1() {
        if (root != null) {
            root.dispose();
        }
        if (bindingListener != null) {
            IBindingService bindingService = (IBindingService) PlatformUI.getWorkbench().getAdapter(
                    IBindingService.class);
            bindingService.removeBindingManagerListener(bindingListener);
        }
    }

    public IQMLModelContext getActiveContext() {
        return editor.getContext();
    }

    /**
     * The null checks allow this call before the breadcrumb or visual editor have been created.
     */
    public void notifyActualContextChanged() {
        if (breadcrumb != null) {
            breadcrumb.notifyActiveContextChanged();
        }
        if (visualEditor != null) {
            visualEditor.notifyActiveContextChanged();
        }
    }

    /**
     * Maps a toolbar item back to its mode; any other source falls back to the default source
     * mode.
     */
    private VIEW_MODE button2ViewMode(Object source) {
        if (source == sourceButton) {
            return VIEW_MODE.SOURCE_MODE;
        } else if (source == designButton) {
            return VIEW_MODE.DESIGN_MODE;
        } else if (source == verSplitButton) {
            return VIEW_MODE.VERTICAL_SPLIT_MODE;
        } else if (source == horSplitButton) {
            return VIEW_MODE.HORIZONTAL_SPLIT_MODE;
        }
        return DEFAULT_VIEW_MODE;
    }

    /**
     * Field initializers run during construction, so this listener exists before createPart1
     * attaches it.
     */
    private final SelectionListener buttonListener = new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
            setActivePage(button2ViewMode(e.getSource()));
        }
    };

    /**
     * Reacts only when the set of active bindings changes. For each mode command it rewrites the
     * tooltip with the best active binding's formatted key; when a command has no active binding
     * the previous tooltip stays.
     */
    private final IBindingManagerListener bindingListener = new IBindingManagerListener() {
        public void bindingManagerChanged(BindingManagerEvent event) {
            if (event.isActiveBindingsChanged()) {
                String binding;

                binding = event.getManager().getBestActiveBindingFormattedFor(
                        "com.brarovia.tad.tools.ui.editor.source_view_mode"); //$NON-NLS-1$
                if (binding != null && !binding.equals(sourceButton.getToolTipText())) {
                    sourceButton.setToolTipText("Source Mode (" + binding + ")"); //$NON-NLS-1$ //$NON-NLS-2$
                }

                binding = event.getManager().getBestActiveBindingFormattedFor(
                        "com.brarovia.tad.tools.ui.editor.design_view_mode"); //$NON-NLS-1$
                if (binding != null && !binding.equals(designButton.getToolTipText())) {
                    designButton.setToolTipText("Design Mode (" + binding + ")"); //$NON-NLS-1$ //$NON-NLS-2$
                }

                binding = event.getManager().getBestActiveBindingFormattedFor(
                        "com.brarovia.tad.tools.ui.editor.vertical_split_view_mode"); //$NON-NLS-1$
                if (binding != null && !binding.equals(verSplitButton.getToolTipText())) {
                    verSplitButton.setToolTipText("Vertical Split Mode (" + binding + ")"); //$NON-NLS-1$ //$NON-NLS-2$
                }

                binding = event.getManager().getBestActiveBindingFormattedFor(
                        "com.brarovia.tad.tools.ui.editor.horizontal_split_view_mode"); //$NON-NLS-1$
                if (binding != null && !binding.equals(horSplitButton.getToolTipText())) {
                    horSplitButton.setToolTipText("Horizontal Split Mode (" + binding + ")"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
    };

    /**
     * Scans every binding in the workbench for the four mode command ids. If a command has several
     * bindings, the last one in the array sets the tooltip; a command without a binding leaves its
     * button with no tooltip.
     */
    private void setTooltipTexts() {
        IBindingService bindingService = (IBindingService) PlatformUI.getWorkbench().getAdapter(IBindingService.class);
        Binding[] bindings = bindingService.getBindings();

        for (int i = 0; i < bindings.length; i++) {
            if (bindings[i].getParameterizedCommand() != null
                    && bindings[i].getParameterizedCommand().getCommand() != null) {
                String commandId = bindings[i].getParameterizedCommand().getCommand().getId();

                String key;

                if (commandId.equals("com.brarovia.tad.tools.ui.editor.source_view_mode")) {
                    key = bindings[i].getTriggerSequence().format();
                    sourceButton.setToolTipText("Source Mode (" + key + ")");
                } else if (commandId.equals("com.brarovia.tad.tools.ui.editor.design_view_mode")) {
                    key = bindings[i].getTriggerSequence().format();
                    designButton.setToolTipText("Design Mode (" + key + ")");
                } else if (commandId.equals("com.brarovia.tad.tools.ui.editor.vertical_split_view_mode")) {
                    key = bindings[i].getTriggerSequence().format();
                    verSplitButton.setToolTipText("Vertical Split Mode (" + key + ")");
                } else if (commandId.equals("com.brarovia.tad.tools.ui.editor.horizontal_split_view_mode")) {
                    key = bindings[i].getTriggerSequence().format();
                    horSplitButton.setToolTipText("Horizontal Split Mode (" + key + ")");
                }
            }
        }
    }

    /**
     * Applies a mode in a fixed order: save the outgoing split weights, block further saving,
     * resolve the effective mode, update buttons and toolbars, rearrange the sash, unblock saving,
     * then move focus.
     */
    void setActivePage(VIEW_MODE viweMode) {
        // Runs before activeViewMode changes, so the weights are stored under the mode being left.
        storeWeights();
        allowStoringWeights = false;

        final IVisualEditorDisplay display = visualEditor != null ? visualEditor.getDisplay() : null;
        final boolean veAvailable = display != null && display.isAvailable();

        // fall back to the source view when the visual editor is not available
        activeViewMode = veAvailable ? viweMode : VIEW_MODE.SOURCE_MODE;

        // Exactly one button ends up selected, which also undoes the toggle SWT applied to a CHECK
        // item the user clicked.
        sourceButton.setSelection(activeViewMode == VIEW_MODE.SOURCE_MODE);
        designButton.setSelection(activeViewMode == VIEW_MODE.DESIGN_MODE);
        verSplitButton.setSelection(activeViewMode == VIEW_MODE.VERTICAL_SPLIT_MODE);
        horSplitButton.setSelection(activeViewMode == VIEW_MODE.HORIZONTAL_SPLIT_MODE);

        if (breadcrumb != null) {
            breadcrumb.setToolbarEnabled(activeViewMode != VIEW_MODE.SOURCE_MODE);
        }
        
        additionToolbarManager.getControl().setVisible(activeViewMode != VIEW_MODE.SOURCE_MODE);
        // Only vertical split stacks the panes top and bottom; every other mode uses a horizontal
        // sash.
        sashForm.setOrientation(activeViewMode == VIEW_MODE.VERTICAL_SPLIT_MODE ? SWT.VERTICAL : SWT.HORIZONTAL);

        switch (activeViewMode) {
        case SOURCE_MODE:
            sashForm.setMaximizedControl(sourceControl);
            swapButton.setEnabled(false);
            swapButton.setImage(QMLCorePlugin.getImage("icons/swap-no.png")); //$NON-NLS-1$
            break;

        case DESIGN_MODE:
            sashForm.setMaximizedControl(visualControl);
            swapButton.setEnabled(false);
            swapButton.setImage(QMLCorePlugin.getImage("icons/swap-no.png")); //$NON-NLS-1$
            break;

        case VERTICAL_SPLIT_MODE:
            // The swap order is applied before setWeights, and weights follow child position
            // rather than editor. A stored {2, 1} therefore always gives the first pane two
            // thirds, whichever editor is in it.
            setActiveSwap(verticalSwap);
            sashForm.setMaximizedControl(null);
            sashForm.setWeights(verticalWeights);
            swapButton.setEnabled(true);
            swapButton.setImage(QMLCorePlugin.getImage("icons/swap-vertical.png")); //$NON-NLS-1$
            break;

        case HORIZONTAL_SPLIT_MODE:
            setActiveSwap(horizontalSwap);
            sashForm.setMaximizedControl(null);
            sashForm.setWeights(horizontalWeights);
            swapButton.setEnabled(true);
            swapButton.setImage(QMLCorePlugin.getImage("icons/swap-horizontal.png")); //$NON-NLS-1$
            break;
        }

        // From here on, resizes caused by dragging the sash update the stored weights of the new
        // mode.
        allowStoringWeights = true;

        setFocus();
    }

    /**
     * Flips the swap flag of the current split orientation and reapplies the mode to rebuild the
     * pane order. In source and design mode the swap button is disabled, so the default branch
     * only reapplies the mode.
     */
    private final SelectionListener swapListener = new SelectionAdapter() {

        public void widgetSelected(SelectionEvent e) {
            switch (activeViewMode) {
            case VERTICAL_SPLIT_MODE:
                verticalSwap = !verticalSwap;
                break;

            case HORIZONTAL_SPLIT_MODE:
                horizontalSwap = !horizontalSwap;
                break;

            default:
                break;
            }
            setActivePage(activeViewMode);
        }

    };

    /**
     * Attached to both sash children, so dragging the divider records new weights for the active
     * split mode whenever storing is allowed.
     */
    private ControlListener storeWeightsListener = new ControlAdapter() {

        public void controlResized(ControlEvent e) {
            storeWeights();
        }

    };

    /**
     * moveAbove(null) puts the control at the top of its siblings' order, which makes it the
     * sash's first child; layout then repositions the panes.
     */
    private void setActiveSwap(boolean activeSwap) {
        if (activeSwap) {
            visualControl.moveAbove(null);
        } else {
            sourceControl.moveAbove(null);
        }
        sashForm.layout();
    }

    /**
     * Records only in the two split modes. In source and design mode one pane is maximized, so the
     * sash weights describe no split worth keeping.
     */
    private void storeWeights() {
        if (allowStoringWeights && sashForm != null && !sashForm.isDisposed()) {
            if (activeViewMode == VIEW_MODE.VERTICAL_SPLIT_MODE) {
                verticalWeights = sashForm.getWeights();
            } else if (activeViewMode == VIEW_MODE.HORIZONTAL_SPLIT_MODE) {
                horizontalWeights = sashForm.getWeights();
            }
        }
    }

    /**
     * Only design mode focuses the visual editor; source and both split modes focus the text
     * widget, if a text viewer exists.
     */
    public void setFocus() {
        if (activeViewMode == VIEW_MODE.DESIGN_MODE) {
            visualEditor.setFocus();
        } else {
            ISourceViewer viewer = editor.getTextViewer();
            if (viewer != null) {
                viewer.getTextWidget().setFocus();
            }
        }
    }

    /**
     * Calls storeWeights first so a divider drag since the last resize event is included. The mode
     * is written as its enum value, and each orientation as two integers, one per sash child.
     */
    public void saveState(IMemento memento) {
        storeWeights();
        memento.putInteger(MEM_ACTIVE_PAGE_INDEX, activeViewMode.value);
        memento.putBoolean(MEM_VERTICAL_SWAP, verticalSwap);
        memento.putBoolean(MEM_HORIZONTAL_SWAP, horizontalSwap);
        memento.putInteger(MEM_VERTICAL_WEIGHT_0, verticalWeights[0]);
        memento.putInteger(MEM_VERTICAL_WEIGHT_1, verticalWeights[1]);
        memento.putInteger(MEM_HORIZONTAL_WEIGHT_0, horizontalWeights[0]);
        memento.putInteger(MEM_HORIZONTAL_WEIGHT_1, horizontalWeights[1]);
        // let the visual editor save its own state
        visualEditor.saveState(memento);
    }

    /**
     * Only fills fields; the widgets change when setActivePage runs, for instance from
     * createPart2. A key missing from the memento leaves the current value as it is.
     */
    public void restoreState(IMemento memento) {

        {
            Integer pageIndex = memento.getInteger(MEM_ACTIVE_PAGE_INDEX);
            if (pageIndex != null) {
                // Maps the persisted number back to a mode using the same numbers as
                // VIEW_MODE.value. An unknown number such as 7 gives the default source mode.
                switch (pageIndex) {
                case 0:
                    activeViewMode = VIEW_MODE.SOURCE_MODE;
                    break;
                case 1:
                    activeViewMode = VIEW_MODE.DESIGN_MODE;
                    break;
                case 2:
                    activeViewMode = VIEW_MODE.VERTICAL_SPLIT_MODE;
                    break;
                case 3:
                    activeViewMode = VIEW_MODE.HORIZONTAL_SPLIT_MODE;
                    break;
                default:
                    activeViewMode = DEFAULT_VIEW_MODE;
                    break;
                }
            }

            // The local variable shadows the field, hence the explicit this below.
            Boolean verticalSwap = memento.getBoolean(MEM_VERTICAL_SWAP);
            if (verticalSwap != null) {
                this.verticalSwap = verticalSwap;
            }
            Boolean horizontalSwap = memento.getBoolean(MEM_HORIZONTAL_SWAP);
            if (horizontalSwap != null) {
                this.horizontalSwap = horizontalSwap;
            }

            Integer weight0;
            Integer weight1;
            weight0 = memento.getInteger(MEM_VERTICAL_WEIGHT_0);
            weight1 = memento.getInteger(MEM_VERTICAL_WEIGHT_1);
            // Weights are replaced only if both halves are present; otherwise the previous or
            // initial weights stay.
            if (weight0 != null && weight1 != null) {
                verticalWeights = new int[] { weight0, weight1 };
            }
            weight0 = memento.getInteger(MEM_HORIZONTAL_WEIGHT_0);
            weight1 = memento.getInteger(MEM_HORIZONTAL_WEIGHT_1);
            if (weight0 != null && weight1 != null) {
                horizontalWeights = new int[] { weight0, weight1 };
            }
        }

        // the visual editor's state is restored separately in doRestoreState()
    }

    /**
     * Always reports that saved state is present, whatever the memento holds.
     */
    public boolean containsSavedState(IMemento memento) {
        return true;
    }

    /**
     * Delegates to the visual editor, which restores its own part of the state apart from
     * restoreState.
     */
    public void doRestoreState(IMemento memento) {
        visualEditor.doRestoreState(memento);
    }

    /**
     * Rebuilds the toolbars for the new display, then lays out the sash and root with changed and
     * all set to true, so every descendant recomputes its size.
     */
    public void notifyVisualEditorDisplayChanged() {
        updateForVisualEditorDisplay();
        sashForm.layout(true, true);
        root.layout(true, true);
    }

    /**
     * Ignored until createPart2 has created the visual editor.
     */
    public void setIsEditorVisible(boolean visible) {
        if (visualEditor != null) {
            visualEditor.setIsEditorVisible(visible);
        }
    }

    /**
     * value is the number saveState persists; restoreState maps numbers back with literal cases,
     * so the two must stay in step.
     */
    public enum VIEW_MODE {

        SOURCE_MODE(0), DESIGN_MODE(1), VERTICAL_SPLIT_MODE(2), HORIZONTAL_SPLIT_MODE(3);

        private final int value;

        private VIEW_MODE(int value) {
            this.value = value;
        }
    }

}
