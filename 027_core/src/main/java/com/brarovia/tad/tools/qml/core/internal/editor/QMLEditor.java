/*
 * Runs the QML source editor inside a split view that can also show a visual design part, and ties
 * its source viewer to a per-file MasterModel taken from the QML document provider. The
 * constructor sets up the configuration and listeners, init and doSetInput fetch the model
 * context, and createPartControl builds the split view around the text area. Creating the viewer
 * also installs the undo manager, the model updater, contributed ruler actions and an entry in a
 * static viewer-to-editor registry. Static lookups use that registry to find an open editor or its
 * context by viewer, context or file path until dispose removes the entry. Folding follows a
 * plugin preference and is toggled only once the editor's part is visible, and nested actions
 * replace word navigation with sub-word steps that skip folded text and stop at linked-mode
 * positions.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLDocumentProvider;
import com.brarovia.tad.tools.qml.core.IQMLEditorActionContributor;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.IVisualEditorDisplay;
import com.brarovia.tad.tools.qml.core.QMLCoreAPI;
import com.brarovia.tad.tools.qml.core.internal.QMLCoreOptions;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.codetemplates.QMLCodeTemplatePage;
import com.brarovia.tad.tools.qml.core.internal.model.DefaultMasterModelController;
import com.brarovia.tad.tools.qml.core.internal.model.MasterModel;
import com.brarovia.tad.tools.qml.core.internal.model.QMLDocumentProvider;
import com.brarovia.tad.tools.qml.core.internal.outline.QMLContentOutlinePage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.IContextProvider;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension2;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.link.LinkedModeModel;
import org.eclipse.jface.text.link.LinkedPosition;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.source.DefaultCharacterPairMatcher;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.ISourceViewerExtension2;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.dnd.IDragAndDropService;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.operations.IWorkbenchOperationSupport;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ChainedPreferenceStore;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.ui.texteditor.IUpdate;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;
import org.eclipse.ui.texteditor.TextNavigationAction;
import org.eclipse.ui.texteditor.templates.ITemplatesPage;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Contains editors related information and components, contributes to the main
 * editor page.
 */
public class QMLEditor extends TextEditor implements IQMLEditorActionConstants,
		DefaultMasterModelController.IQMLEditor {
	/**
	 * The setting for the preference "Highlight matching brackets".
	 * 
	 * @see Preference Key
	 */
	public final static String EDITOR_MATCHING_BRACKETS = "matchingBrackets";
	/**
	 * The setting for the preference "Matching bracket color".
	 * 
	 * @see Preference Key
	 */
	public final static String EDITOR_MATCHING_BRACKETS_COLOR = "matchingBracketsColor";

	/** Map editor to textviewer. */
	private final static Map<ITextViewer, QMLEditor> MAP_EDITOR;
	/** Synchronization object for {@link #MAP_EDITOR}. */
	private final static Object MAP_EDITOR_SYNC;
	/**
	 * Initialize mapping.
	 */
	static {
		// The keys are weak, so an entry disappears once its viewer is no longer reachable, even
		// if dispose never ran; registerEditor, unregisterEditor and both getEditorFor methods
		// read or write it only while holding MAP_EDITOR_SYNC.
		MAP_EDITOR = new WeakHashMap<ITextViewer, QMLEditor>();
		MAP_EDITOR_SYNC = new Object();
	}

	/** The <code>MasterModel</code> process for this file/editor. */
	private MasterModel masterModel;

	/** The manager for the styles of each scope. */
	private final StyleManager colorManager = new StyleManager();

	/** The views and the VisualEditors in Design mode and Split mode. */
	private final SplitViewComposite splitView;

	/** The drop listener for this editor. */
	private final QMLEditorDropListener dropListener;

	/** The QML model updater. */
	private QMLModelUpdater modelUpdater;

	/** The outline. */
	private QMLContentOutlinePage outline;

	/** The contributed actions by external component. */
	private IAction[] contributedActions;

	/**
	 * Created lazily by getAdapter the first time a templates page is requested, then reused for
	 * every later request.
	 */
	private ITemplatesPage templatesPage;
	/** Simple editor undo manager. */
	private IUndoManager undoManager;
	/** The help context provider for the editor. */
	private Object helpContextProvider;

	/** The action group for the generated actions. */
	private QMLEditorActionGroup generateActionGroup;

	/** The Folding support (backed by ProjectionSupport object) */
	private ProjectionSupport projectionSupport;

	/*
	 * The listener that runs toggleFolding on preference changes.
	 */
	private IPropertyChangeListener propertyChangeListner;

	/** Action group for folding. */
	private QMLEditorFoldingActionGroup foldingActionGroup;

	/**
	 * Whether the editor's part is visible.
	 */
	private boolean isEditorVisible = false;


	/**
	 * Behavior for toggleFolding.
	 */
	private final class ToggleFoldingRunner implements IPartListener2 {
		/**
		 * Non-null only while this runner waits as a part listener on that page; cancel clears it
		 * so the listener is removed only once.
		 */
		private IWorkbenchPage fPage;

		/**
		 * Toggles only when the viewer's projection mode differs from the folding preference, so
		 * repeated calls are harmless; for example, with projection on and folding now disabled, a
		 * single TOGGLE turns projection off.
		 */
		private void toggleFolding() {
			ISourceViewer sourceViewer = getSourceViewer();
			if (sourceViewer instanceof ProjectionViewer) {
				ProjectionViewer pv = (ProjectionViewer)sourceViewer;
				if (pv.isProjectionMode() != isFoldingEnabled()) {
					if (pv.canDoOperation(ProjectionViewer.TOGGLE)) {
						pv.doOperation(ProjectionViewer.TOGGLE);
					}
				}
			}
		}

		/**
		 * When a runner is already pending, that runner is cancelled and this request returns
		 * without toggling anything.
		 */
		public void runWhenNextVisible() {
			if (foldingRunner != null) {
				foldingRunner.cancel();
				return;
			}

			IWorkbenchPartSite site = getSite();
			if (site != null) {
				IWorkbenchPage page = site.getPage();
				// A hidden editor cannot toggle yet, so this runner registers itself as the
				// pending one and waits for partVisible; a visible editor, or one with no site,
				// falls through and toggles at once.
				if (!page.isPartVisible(QMLEditor.this)) {
					fPage = page;
					foldingRunner = this;
					page.addPartListener(this);
					return;
				}
			}

			toggleFolding();
		}

		/**
		 * Detaches from the page and clears the shared pending slot, but only when this runner is
		 * the one stored there, so cancelling an old runner never drops a newer one.
		 */
		private void cancel() {
			if (fPage != null) {
				fPage.removePartListener(this);
				fPage = null;
			}
			if (foldingRunner == this) {
				foldingRunner = null;
			}
		}

		public void partVisible(IWorkbenchPartReference partRef) {
			// The page reports every part, so only a visibility event for this editor ends the
			// wait and applies the folding state.
			if (QMLEditor.this.equals(partRef.getPart(false))) {
				cancel();
				toggleFolding();
			}
		}

		public void partClosed(IWorkbenchPartReference partRef) {
			// Closing the editor before it becomes visible drops the listener without toggling.
			if (QMLEditor.this.equals(partRef.getPart(false))) {
				cancel();
			}
		}

		public void partActivated(IWorkbenchPartReference partRef) {
		}

		public void partBroughtToTop(IWorkbenchPartReference partRef) {
		}

		public void partDeactivated(IWorkbenchPartReference partRef) {
		}

		public void partOpened(IWorkbenchPartReference partRef) {
		}

		public void partHidden(IWorkbenchPartReference partRef) {
		}

		public void partInputChanged(IWorkbenchPartReference partRef) {
		}
	}

	/** The pending folding runner waiting for the editor to become visible. */
	private ToggleFoldingRunner foldingRunner;

	/** Whether the next reconcile is the initial one. */
	private boolean initialReconcile;
	/**
	 * Updated by the key listener added in createSourceViewer on every key press in the text
	 * widget and read through getLastKeyCode.
	 */
	private int lastKeyCode;

	/** Constructs the editor with the appropriate settings */
	public QMLEditor() {
		super();

		// Each constructed editor activates the scope; unregisterEditor deactivates it only once
		// the registry has no editors left.
		QMLEditorScope.attach();	// Activate key binding scope

		setHelpContextId("com.brarovia.tad.tools.qml.help.qml_editor");
		setEditorContextMenuId("com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor.context");
		// The configuration is built with the preference store in place at construction time;
		// doSetInput later replaces the editor's store with a combined one.
		setSourceViewerConfiguration(new QMLSourceViewerConfiguration(this,colorManager,getPreferenceStore()));
		splitView = new SplitViewComposite(this);
		dropListener = new QMLEditorDropListener(this);
		// Any property change in the plugin store, not only the folding one, schedules a folding
		// check; the check is cheap because toggleFolding does nothing when the mode already
		// matches.
		propertyChangeListner = new IPropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent event) {
				new ToggleFoldingRunner().runWhenNextVisible();
			}

 		};

 		// Must be removed in dispose, since the plugin store outlives the editor and would
 		// otherwise keep calling into it.
 		QMLCorePlugin.getDefault().getPreferenceStore().addPropertyChangeListener(propertyChangeListner);

 		setDocumentProvider(QMLDocumentProvider.getInstance());
 		setRulerContextMenuId("#QMLEditorRulerContext");
 		// Makes the first call to reconcile run the strategy's initial reconcile instead of an
 		// incremental one.
 		initialReconcile = true;
	}

	/** @see AbstractTextEditor#init(IEditorSite, IEditorInput) */
	public void init(IEditorSite eSite, IEditorInput eInput) throws PartInitException {
	    // The master model must be present before createPartControl runs, because the model
	    // updater callbacks and the visibility handling dereference it.
	    super.init(eSite, eInput);
		if (eInput != null) {
			initializeQMLContext(eInput);
		}
	}

	/** Read out the master model context for the given EditorInput. */
	private void initializeQMLContext(IEditorInput eInput) {
		IQMLDocumentProvider docProvider = QMLCoreAPI.getQMLDocumentProvider();
		IQMLModelContext qmlContext = docProvider.getQMLModelContext(eInput);
		// Assert throws when no context exists, so an editor is never initialized without a model;
		// the cast that follows requires the context to be a MasterModel.
		Assert.isNotNull(qmlContext, "The master model is null");
		this.masterModel = (MasterModel) qmlContext;
		// notify the outline and the split view of the new context
		if (outline != null){
		    outline.notifyActualContextChanged();
		}
		if (splitView != null) {
			splitView.notifyActualContextChanged();
		}
    }

	/** @see IAdaptable#getAdapter(Class) */
	public Object getAdapter(Class adapter) {
		// isAssignableFrom matches any requested type that the named type extends or implements,
		// so a broad type such as Object falls into the first branch and returns the master model;
		// the branch order therefore decides the result.
		if (adapter != null) {
			if (adapter.isAssignableFrom(IQMLModelContext.class)) {
				return masterModel;
			} else if (adapter.isAssignableFrom(IContentOutlinePage.class)) {
				if (this.outline == null) {
					this.outline = new QMLContentOutlinePage(this);
				}
			    return this.outline;
			} else if (adapter.isAssignableFrom(ITemplatesPage.class)) {
				if (this.templatesPage == null) {
					// The templates page needs the source viewer, so requesting it before the part
					// control exists passes a null viewer.
					this.templatesPage = new QMLCodeTemplatePage(this, getSourceViewer());
				}
			    return this.templatesPage;
			} else if (adapter.isAssignableFrom(IVisualEditorDisplay.class)) {
				if (this.splitView != null) {
				    return this.splitView.getVisualEditorDisplay();
				} else {
					return null;
				}
			} else if (adapter.isAssignableFrom(IContextProvider.class)) {
				if (this.helpContextProvider == null) {
					this.helpContextProvider = new QMLEditorHelpContextProvider();
				}
				return this.helpContextProvider;
			}
		}
		// Types not handled above, or a null adapter, fall back to the text editor's default
		// adapters.
		return super.getAdapter(adapter);
	}

	/** @see IQMLEditor#getContext() */
	public IQMLModelContext getContext() {
		// Null until init or doSetInput has read a context for the input.
		return this.masterModel;
	}

	/** @see IQMLEditor#getModelUpdater() */
	public QMLModelUpdater getModelUpdater() {
		// Created in createSourceViewer, so this returns null before the part control is built.
		return this.modelUpdater;
	}

	/** @see IQMLEditor#getTextViewer() */
	public ISourceViewer getTextViewer() {
		return this.getSourceViewer();
	}

	/** @see IQMLEditor#getUndoManager() */
	public IUndoManager getUndoManager() {
		return this.undoManager;
	}

	/** @see org.eclipse.ui.texteditor.AbstractDecoratedTextEditor#initializeKeyBindingScopes() */
	protected void initializeKeyBindingScopes() {
		setKeyBindingScopes(new String[] { "com.brarovia.tad.tools.qml.core.internal.editor.QMLEditorScope" });
	}

	/*
	 * @see ITextEditor#createPartControl(Composite)
	 */
	public void createPartControl(Composite parent) {
		//create the areas where the part 1 and part 2 are placed
		splitView.createPart1(parent);
		//create the source area
		super.createPartControl(splitView.getEditorParent());
		//set the part 1 in the correct place
		splitView.createPart2();

		// Reads name and tooltip from the editor input, which init has already set by the time the
		// part control is created.
		updatePartHeader();

		// Relies on createSourceViewer having built a ProjectionViewer; folding support needs the
		// annotation access and shared colors set up by the superclass call above.
		ProjectionViewer pv= (ProjectionViewer) getSourceViewer();
        projectionSupport= new ProjectionSupport(pv, getAnnotationAccess(), getSharedColors());
		// Annotations of these listed types that fall inside a collapsed region are summarized on
		// the folded line instead of being hidden.
		projectionSupport.addSummarizableAnnotationType("org.eclipse.ui.workbench.texteditor.error");
		projectionSupport.addSummarizableAnnotationType("org.eclipse.ui.workbench.texteditor.warning");
		projectionSupport.addSummarizableAnnotationType("org.eclipse.ui.workbench.texteditor.info");
		projectionSupport.addSummarizableAnnotationType("org.eclipse.ui.workbench.texteditor.task");
		projectionSupport.addSummarizableAnnotationType("org.eclipse.ui.workbench.texteditor.bookmark");
		// Support must be installed before projection is enabled, otherwise the viewer has no
		// projection annotation model to fold with.
		projectionSupport.install();

		// turn projection mode on
		if (isFoldingEnabled())
			pv.enableProjection();
	}

	private void updatePartHeader() {
		IEditorInput editorInput = getEditorInput();
		setPartName(editorInput.getName());
		setTitleToolTip(editorInput.getToolTipText());
	}

    /**
	 * Shows the content assist in drop down mode.
	 */
	public void showCodeCompletion() {
		((QMLProjectionViewer)getSourceViewer()).showProposals();
	}


	/** @see AbstractDecoratedTextEditor#createSourceViewer(Composite, IVerticalRuler, int) */
	protected ISourceViewer createSourceViewer(Composite parent,IVerticalRuler ruler, int styles) {
		// The viewer receives the editor's preference store and overview ruler; decoration support
		// is fetched right away so it exists for the viewer from the start.
		ISourceViewer viewer = new QMLProjectionViewer(parent, ruler,getOverviewRuler(), isOverviewRulerVisible(), styles,getPreferenceStore());
		getSourceViewerDecorationSupport(viewer);
		// custom undo manager
		this.undoManager = new QMLEditorUndoManager(200);
		// The custom undo manager replaces the configuration's default and must be connected to
		// the viewer before it records any change.
		viewer.setUndoManager(this.undoManager);
		undoManager.connect(viewer);

		// Each callback reads masterModel when it runs, not when the updater is built, so it
		// follows a context replaced later by doSetInput.
		this.modelUpdater = new QMLModelUpdater(new QMLModelUpdater.IModelUpdaterController() {
			public void assertDisplayThread() {
				QMLEditor.this.masterModel.getController().assertDisplayThread();
			}
			public boolean shouldScheduleUpdate() {
				return QMLEditor.this.masterModel.shouldScheduleUpdate();
			}
			public void setLastTextSnapshot(TextSnapshot newLastTextSnapshot) {
				QMLEditor.this.masterModel.getController().setLastTextSnapshot(newLastTextSnapshot);
			}
			public void invokeUpdateFromLastTextSnapshot() {
				QMLEditor.this.masterModel.update();
			}
		}, viewer);

		// Only the first extension that yields an IQMLEditorActionContributor is used; the loop
		// breaks after it, and later contributors are never asked.
		IConfigurationElement[] config = Platform.getExtensionRegistry().getConfigurationElementsFor("com.brarovia.tad.tools.qml.core.editor.actions");
        try {
            for (IConfigurationElement e : config) {
                Object o = e.createExecutableExtension("class");
                if (o instanceof IQMLEditorActionContributor) {
                    IQMLEditorActionContributor actionContributor = (IQMLEditorActionContributor) o;
                    // The contributor's double-click action is registered under the ruler
                    // double-click id, replacing the superclass one.
                    IAction action = actionContributor.createRulerDoubleclickAction(this, getVerticalRuler());
                    setAction("RulerDoubleClick", action);

                    // These actions appear later in the ruler context menu; a null array stops
                    // editor creation with an IllegalArgumentException, which the CoreException
                    // handler does not catch.
                    contributedActions= actionContributor.createActions(this, getVerticalRuler());
                    if (contributedActions == null)
                        throw new IllegalArgumentException("IQMLEditorActionContributor.createActions() returned null");
                    break;
                }

            }
        } catch (CoreException e) {
        }
        // Registration happens here, once the viewer exists, so the static lookups can map this
        // viewer back to the editor.
        QMLEditor.registerEditor(this, viewer);
        viewer.getTextWidget().addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Stores the SWT key code of every press, overwriting the previous one, so the
                // value is always the most recent key.
                lastKeyCode = e.keyCode;
            }
        });
		return viewer;
	}

	/**
	 * @see org.eclipse.ui.texteditor.AbstractTextEditor#configureSourceViewerDecorationSupport
	 *      (SourceViewerDecorationSupport)
	 */
	protected void configureSourceViewerDecorationSupport(SourceViewerDecorationSupport support) {
		super.configureSourceViewerDecorationSupport(support);

		// Matches the three bracket pairs, ignoring brackets that the named partitioning places in
		// other partitions; the two keys link the highlight and its color to the preference
		// constants above.
		support.setCharacterPairMatcher(new DefaultCharacterPairMatcher(new char[] { '(', ')', '{', '}', '[', ']' }, "__comment_partitioning"));	//$NON-NLS-1$
		support.setMatchingCharacterPainterPreferenceKeys(EDITOR_MATCHING_BRACKETS, EDITOR_MATCHING_BRACKETS_COLOR);
	}

	protected void initializeDragAndDrop(ISourceViewer viewer) {
		super.initializeDragAndDrop(viewer);
		// Without the drag and drop service no extra drop target is added, and only the superclass
		// drag and drop stays active.
		IDragAndDropService dndService = (IDragAndDropService) getSite().getService(IDragAndDropService.class);
		if (dndService != null) {
			// Drops onto the text widget accept default, copy and move operations for the transfer
			// types the drop listener declares, merged with the existing drop target.
			dndService.addMergedDropTarget(getTextViewer().getTextWidget(), DND.DROP_DEFAULT
					| DND.DROP_COPY | DND.DROP_MOVE, QMLEditorDropListener.TRANSFERS, dropListener);
		}
	}

	/** @see org.eclipse.ui.texteditor.AbstractTextEditor#dispose() */
	public void dispose() {
		// Unregistering first removes the editor from the static lookups before any part is torn
		// down, and may deactivate the key binding scope.
		QMLEditor.unregisterEditor(this);
		// The split view's second part is disposed before the text editor and its first part
		// afterwards, mirroring createPartControl, where the source area lives inside the first
		// part's editor parent.
		splitView.disposePart2();
		if (this.modelUpdater != null) {
		  this.modelUpdater.dispose();
		}
		this.colorManager.dispose();
		super.dispose();
		splitView.disposePart1();
		if (this.generateActionGroup != null) {
			this.generateActionGroup.dispose();
			this.generateActionGroup = null;
		}

		if(propertyChangeListner!=null){
			// Detaches the listener added in the constructor so later preference changes no longer
			// schedule folding runners on this editor.
			QMLCorePlugin.getDefault().getPreferenceStore().removePropertyChangeListener(propertyChangeListner);
		}
	}

	/** @see org.eclipse.ui.part.WorkbenchPart#saveState(IMemento) */
	public void saveState(IMemento memento) {
		// The editor and the split view write into the same memento, so both the text state and
		// the view state are kept.
		super.saveState(memento);
		splitView.saveState(memento);
	}
	/** @see org.eclipse.ui.editors.text.TextEditor#doRestoreState(org.eclipse.ui.IMemento) */
	protected void doRestoreState(IMemento memento) {
		super.doRestoreState(memento);
		splitView.doRestoreState(memento);
	}
	/** @see org.eclipse.ui.editors.text.TextEditor#containsSavedState(org.eclipse.ui.IMemento) */
	protected boolean containsSavedState(IMemento memento) {
		// Saved state exists when either the text editor or the split view stored something.
		return super.containsSavedState(memento) || splitView.containsSavedState(memento);
	}

	/**
	 * @see IWorkbenchPart#restoreState(IMemento) (this method was defined
	 *      in {@link WorkbenchPart})
	 */
	public void restoreState(IMemento memento) {
		// Restores the split view's state after the text editor's, from the same memento.
		super.restoreState(memento);
		splitView.restoreState(memento);
	}

	/**
	 * Returns the <code>offset</code>'s line number (1-based) and the column index of
	 * <code>offet</code> relative to its line (1-based).
	 *
	 * @param offset the file offset
	 * @return int[2], where int[0] = line # (1-based) and int[1] =
	 *         column # (1-based).
	 */
	public int[] getLocationForOffset(int offset) throws BadLocationException {
		IDocumentProvider docProvider = getDocumentProvider();
		IDocument document = docProvider.getDocument(getEditorInput());
		int line = document.getLineOfOffset(offset);
		int startOfLine = document.getLineOffset(line);
		int column = offset - startOfLine;
		return new int[] { line + 1, column + 1 };
	}

	/** Returns the context of the open editor editing the given path, or <code>null</code>. */
	public static IQMLModelContext getContextForPath(IPath path) {
		// Iterate thru all editor
		Iterator<QMLEditor> iterator = MAP_EDITOR.values().iterator();
		// Only editors whose input is a file input are compared, and the first editor whose file
		// path equals the given path wins.
		while (iterator.hasNext()) {
			QMLEditor editor = iterator.next();

			IEditorInput input = editor.getEditorInput();
			if (input instanceof IFileEditorInput) {
				FileEditorInput fileInput = (FileEditorInput) input;

				IPath editedFilePath = fileInput.getPath();
				if (editedFilePath.equals(path)) {
					return editor.getContext();
				}
			}
		}

		// Didn't found any
		return null;
	}

	/** Register an editor for a textviewer. */
	private static void registerEditor(QMLEditor editor, ITextViewer textViewer) {
		// Putting the same viewer again replaces its editor, so each viewer maps to at most one
		// editor.
		synchronized (MAP_EDITOR_SYNC) {
			MAP_EDITOR.put(textViewer, editor);
		}
	}

	/** Remove editor to textviewer mapping. */
	private static void unregisterEditor(QMLEditor editor) {
		synchronized (MAP_EDITOR_SYNC) {
			// Loop on map
			Iterator<Map.Entry<ITextViewer, QMLEditor>> entryIterator = MAP_EDITOR.entrySet()
			        .iterator();
			// Removes every entry whose value is this exact editor instance, compared by identity.
			while (entryIterator.hasNext()) {
				Map.Entry<ITextViewer, QMLEditor> entry = entryIterator.next();
				if (entry.getValue() == editor) {
					entryIterator.remove();
				}
			}

			// Deactivate key binding scope once no editor is left
			if (MAP_EDITOR.isEmpty()) {
				// Pairs with the attach call in the constructor, so the scope stays active while
				// any editor remains registered.
				QMLEditorScope.detach();
			}
		}
	}

	/** Return editor for a textviewer. */
	private static QMLEditor getEditorFor(ITextViewer textViewer) {
		synchronized (MAP_EDITOR_SYNC) {
			// Returns null for a viewer that was never registered or has already been removed.
			return MAP_EDITOR.get(textViewer);
		}
	}

	/** Return editor for a model context. */
	public static QMLEditor getEditorFor(IQMLModelContext context) {
		synchronized (MAP_EDITOR_SYNC) {
			// Loop on map
			Iterator<QMLEditor> editorIterator = MAP_EDITOR.values().iterator();
			while (editorIterator.hasNext()) {
				QMLEditor editor = editorIterator.next();
				// Contexts are compared by identity, and the first editor holding that context
				// object is returned.
				if (editor.getContext() == context) {
					return editor;
				}
			}

			// Didn't found any
			return null;
		}
	}

	/** Return editor context for a textviewer. */
	public static IQMLModelContext getContextFor(ITextViewer textViewer) {
		QMLEditor editor = getEditorFor(textViewer);
		// Null when no editor is registered for the viewer.
		return (editor != null ? editor.getContext() : null);
	}

	/** @see AbstractDecoratedTextEditor#createActions() */
	protected void createActions() {
		// Runs after the source viewer exists, so the folding group below can be given the viewer.
		super.createActions();
		// All actions below take their labels and tooltips from this bundle, using the prefix
		// passed to each constructor.
		ResourceBundle bundle = ResourceBundle.getBundle("com.brarovia.tad.tools.qml.core.messages");
		IAction a;


		//Toggle Comment
		a= new ToggleCommentAction(bundle, "ToggleComment.", this);		//$NON-NLS-1$
		a.setActionDefinitionId("org.eclipse.cdt.ui.edit.text.c.toggle.comment");
		setAction("ToggleComment", a);						//$NON-NLS-1$
		// State-dependent actions are updated when the editor's modifiable state changes,
		// selection-dependent ones when the selection changes.
		markAsStateDependentAction("ToggleComment", true);			//$NON-NLS-1$


		// Add Block Comment
		a= new AddBlockCommentAction(bundle, "AddBlockComment.", this);	//$NON-NLS-1$
		a.setActionDefinitionId("org.eclipse.cdt.ui.edit.text.c.add.block.comment");
		setAction("AddBlockComment", a);					//$NON-NLS-1$
		markAsStateDependentAction("AddBlockComment", true);		//$NON-NLS-1$
		markAsSelectionDependentAction("AddBlockComment", true);	//$NON-NLS-1$

		// Remove Block Comment
		a= new RemoveBlockCommentAction(bundle, "RemoveBlockComment.", this);		//$NON-NLS-1$
		a.setActionDefinitionId("org.eclipse.cdt.ui.edit.text.c.remove.block.comment");
		setAction("RemoveBlockComment", a);										//$NON-NLS-1$
		markAsStateDependentAction("RemoveBlockComment", true);					//$NON-NLS-1$
		markAsSelectionDependentAction("RemoveBlockComment", true);				//$NON-NLS-1$

		// Indent
		a= new IndentationAction(bundle, "Indent.", this);										//$NON-NLS-1$
		a.setActionDefinitionId("org.eclipse.cdt.ui.edit.text.c.indent");
		setAction("Indent", a);								//$NON-NLS-1$
		markAsStateDependentAction("Indent", true);			//$NON-NLS-1$
		markAsSelectionDependentAction("Indent", true);		//$NON-NLS-1$

		// Format
		a= new FormatAction(bundle, "Format.", this);		//$NON-NLS-1$
		a.setActionDefinitionId("org.eclipse.cdt.ui.edit.text.c.format");
		setAction("Format", a);								//$NON-NLS-1$
		markAsStateDependentAction("Format", true);			//$NON-NLS-1$

		// Shift Right
		a= new QMLShiftAction(bundle, "ShiftRight.", this, ITextOperationTarget.SHIFT_RIGHT);	//$NON-NLS-1$
		a.setActionDefinitionId(ITextEditorActionDefinitionIds.SHIFT_RIGHT);
		setAction("ShiftRight", a);							//$NON-NLS-1$

		// Shift Left
		a= new QMLShiftAction(bundle, "ShiftLeft.", this, ITextOperationTarget.SHIFT_LEFT);	//$NON-NLS-1$
		a.setActionDefinitionId(ITextEditorActionDefinitionIds.SHIFT_LEFT);
		setAction("ShiftLeft", a);								//$NON-NLS-1$

		// Shift Right Tab
		a= new QMLShiftAction(bundle, "ShiftRight.", this, ITextOperationTarget.SHIFT_RIGHT) { //$NON-NLS-1$
			public void update() {
				super.updateForTab();
			}
		};
		setAction("ShiftRightTab", a);						//$NON-NLS-1$

		// The four mode actions each switch the split view to one fixed view mode through
		// setActivePage.
		a = new SwitchViewModeAction(bundle, "SourceViewMode", this, SplitViewComposite.VIEW_MODE.SOURCE_MODE);
		a.setActionDefinitionId("com.brarovia.tad.tools.ui.editor.source_view_mode");
		setAction("SourceViewMode", a); //$NON-NLS-1$

		a = new SwitchViewModeAction(bundle, "DesignViewMode", this, SplitViewComposite.VIEW_MODE.DESIGN_MODE);
		a.setActionDefinitionId("com.brarovia.tad.tools.ui.editor.design_view_mode");
		setAction("DesignViewMode", a); //$NON-NLS-1$

		a = new SwitchViewModeAction(bundle, "VerticalSplitViewMode", this, SplitViewComposite.VIEW_MODE.VERTICAL_SPLIT_MODE);
		a.setActionDefinitionId("com.brarovia.tad.tools.ui.editor.vertical_split_view_mode");
		setAction("VerticalSplitViewMode", a); //$NON-NLS-1$

		a = new SwitchViewModeAction(bundle, "HorizontalSplitViewMode", this, SplitViewComposite.VIEW_MODE.HORIZONTAL_SPLIT_MODE);
		a.setActionDefinitionId("com.brarovia.tad.tools.ui.editor.horizontal_split_view_mode");
		setAction("HorizontalSplitViewMode", a); //$NON-NLS-1$

		// Kept in a field because the context menu and fillActionBars use it, and dispose releases
		// it.
		this.generateActionGroup = new QMLEditorActionGroup(this, ITextEditorActionConstants.GROUP_EDIT);

		this.foldingActionGroup = new QMLEditorFoldingActionGroup(this, this.getSourceViewer());
	}

	/** @see AbstractDecoratedTextEditor#editorContextMenuAboutToShow(IMenuManager) */
	public void editorContextMenuAboutToShow(IMenuManager menu) {
		super.editorContextMenuAboutToShow(menu);

		// The group reads the current selection from this context while filling the menu; clearing
		// it afterwards keeps the group from holding a stale selection.
		ActionContext context = new ActionContext(getSelectionProvider().getSelection());
		this.generateActionGroup.setContext(context);
		this.generateActionGroup.fillContextMenu(menu);
		this.generateActionGroup.setContext(null);
	}


	public IWorkbenchOperationSupport getWorkbenchOperationSupport() {
		// Goes through the site's workbench window, so it is valid only while the editor has a
		// site.
		IWorkbench workbench = getSite().getWorkbenchWindow().getWorkbench();
		IWorkbenchOperationSupport operationSupport = workbench.getOperationSupport();
		return operationSupport;
	}

	public void fillActionBars(IActionBars actionBars){
		// Both groups are created in createActions, which must have run before this is called.
		generateActionGroup.fillActionBars(actionBars);
		foldingActionGroup.updateActionBars();
	}

	/** Returns <code>true</code> is the editor's part is visible
	 *
	 * @return <code>true</code> is the editor's part is visible
	 */
	public boolean isEditorVisible() {
		return isEditorVisible;
	}

	/**
	 * Fills the QMLEditor's ruler context menu.
	 *
	 * @param menu the menu to be filled.
	 */
	protected void rulerContextMenuAboutToShow(IMenuManager menu) {
		super.rulerContextMenuAboutToShow(menu);

		// Contributed actions are added in order; a null entry becomes a separator, and IUpdate
		// actions refresh their enabled state before the menu shows.
		if (contributedActions != null)
		for (IAction action : contributedActions) {
	        if (action != null) {
	            menu.add(action);
	            if (action instanceof IUpdate)
	                ((IUpdate)action).update();
	        } else
	            menu.add(new Separator());
		}

		IMenuManager foldingMenu= new MenuManager("Folding", "projection");
		// The folding submenu is appended to the ruler group and then filled by the folding action
		// group.
		menu.appendToGroup(ITextEditorActionConstants.GROUP_RULERS, (IContributionItem)foldingMenu);
		foldingActionGroup.fillMenu(foldingMenu);
	}

	public void resetProjection() {
		ProjectionViewer pv= (ProjectionViewer) getSourceViewer();
		// Turns projection off first, so the scheduled toggle re-enables it only if the folding
		// preference is on, which rebuilds the folded regions.
		pv.disableProjection();
    	new ToggleFoldingRunner().runWhenNextVisible();
	}
	/**
	 * Sets the isVisible flag and does the necessary updating on the models
	 * @param isVisible
	 */
	void setIsEditorVisible(final boolean isVisible) {
		// The log line reads the input file from the master model, so logging assumes a context
		// has been set.
		if (QMLCoreOptions.OPTION_INDEXER_LOG_ENABLED)
			QMLCorePlugin.note("Visibility changed for " + masterModel.getInputFile() + ": "
			        + isVisible);

		// The model update and reconcile run only when visibility actually changes to visible;
		// hiding or a repeated call changes nothing here.
		if (isVisible != this.isEditorVisible) {
    		// update visibility flag
    		this.isEditorVisible = isVisible;

    		// is now visible?
    		if (isVisible) {
    		  // The model is refreshed from the indexer before the reconcile so the reconcile sees
    		  // current index data.
    		  this.masterModel.updateFromIndexer();

    		  // Reconcile now
    		  this.reconcile();	// Full reconcile
    		}
		}

        // The split view is told the visibility on every call, even when it did not change.
        this.splitView.setIsEditorVisible(isVisible);
	}

	void reconcile() {
		IReconciler reconciler= getSourceViewerConfiguration().getReconciler(getSourceViewer());
		// The reconcile strategy is looked up for the content type given as an empty string and is
		// assumed to be the QML strategy; it gets the current document before each run.
		QMLEditorReconcilingStrategy strategy= (QMLEditorReconcilingStrategy)reconciler.getReconcilingStrategy("");
		strategy.setDocument(getTextViewer().getDocument());

		// Only the first reconcile of this editor is an initial one; every later call reconciles
		// with a null partition.
		if (initialReconcile) {
			strategy.initialReconcile();
			initialReconcile= false;
		} else {
			strategy.reconcile(null);
		}
	}

	/**
	 * Switches the split view to the given view mode.
	 */
	void setActivePage(SplitViewComposite.VIEW_MODE viewMode) {
		this.splitView.setActivePage(viewMode);
	}

	/**
	 * @return the key code of the last key pressed in the text widget
	 */
	public int getLastKeyCode() {
		return this.lastKeyCode;
	}

	/*
	 * @see org.eclipse.ui.texteditor.AbstractTextEditor#affectsTextPresentation(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	protected boolean affectsTextPresentation(PropertyChangeEvent event) {
		QMLSourceViewerConfiguration config = (QMLSourceViewerConfiguration) getSourceViewerConfiguration();
		// A change counts as affecting presentation when either the QML configuration or the
		// superclass says so.
		return config.affectsTextPresentation(event) || super.affectsTextPresentation(event);
	}

	/*
	 * @see AbstractTextEditor#doSetInput(IEditorInput)
	 */
	protected void doSetInput(IEditorInput input) throws CoreException {
		super.doSetInput(input);
		// The context is read again for the new input, so outline, split view and model updater
		// follow the new model.
		initializeQMLContext(input);
		ISourceViewer sourceViewer = getSourceViewer();

		// When input is set during init the viewer does not exist yet, so only the store is
		// replaced; once it exists, decoration and configuration are removed, the store replaced,
		// and both reinstalled in that order against the new store.
		if (sourceViewer instanceof ISourceViewerExtension2) {
			// reconfigure the viewer with the new preference store
			getSourceViewerDecorationSupport(sourceViewer).uninstall();
			((ISourceViewerExtension2) sourceViewer).unconfigure();
			setPreferenceStore(createCombinedPreferenceStore(input));
			sourceViewer.configure(getSourceViewerConfiguration());
			getSourceViewerDecorationSupport(sourceViewer).install(getPreferenceStore());
		} else {
			setPreferenceStore(createCombinedPreferenceStore(input));
		}
	}

	/*
	 * @see org.eclipse.ui.texteditor.AbstractTextEditor#handlePreferenceStoreChanged(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	protected void handlePreferenceStoreChanged(PropertyChangeEvent event) {

		String property = event.getProperty();

		try {

			ISourceViewer sourceViewer = getSourceViewer();
			// Before the viewer exists there is nothing to update, but the finally block still
			// passes the event to the superclass.
			if (sourceViewer == null)
			  return;

			if (isQMLEditorHoverProperty(property)) {
				updateHoverBehavior();
			}

		} finally {
			super.handlePreferenceStoreChanged(event);
		}
	}

	private boolean isQMLEditorHoverProperty(String property) {
		// Only the hover modifier key triggers a hover rebuild; every other property is left to
		// the superclass.
		return "hoverModifiers".equals(property);
	}

	/**
	 * Updates the hover behavior depending on the preferences.
	 */
	private void updateHoverBehavior() {
		SourceViewerConfiguration configuration = getSourceViewerConfiguration();
		String[] types = configuration.getConfiguredContentTypes(getSourceViewer());

		// Each configured content type gets its hovers rebuilt from the configuration, so new
		// modifier masks take effect at once.
		for (int i = 0; i < types.length; i++) {

			String t = types[i];

			ISourceViewer sourceViewer = getSourceViewer();
			if (sourceViewer instanceof ITextViewerExtension2) {
				// Remove existing hovers
				((ITextViewerExtension2) sourceViewer).removeTextHovers(t);

				int[] stateMasks = configuration.getConfiguredTextHoverStateMasks(getSourceViewer(), t);

				// With state masks from the configuration, one hover is installed per mask;
				// without them a single hover uses the default mask.
				if (stateMasks != null) {
					for (int j = 0; j < stateMasks.length; j++) {
						int stateMask = stateMasks[j];
						ITextHover textHover = configuration.getTextHover(sourceViewer, t, stateMask);
						((ITextViewerExtension2) sourceViewer).setTextHover(textHover, t, stateMask);
					}
				} else {
					ITextHover textHover = configuration.getTextHover(sourceViewer, t);
					((ITextViewerExtension2) sourceViewer).setTextHover(textHover, t, ITextViewerExtension2.DEFAULT_HOVER_STATE_MASK);
				}
			} else {
				// Viewers without the hover extension support one hover per content type and no
				// modifier masks.
				sourceViewer.setTextHover(configuration.getTextHover(sourceViewer, t), t);
			}
		}
	}

	/**
	 * Creates the preference store for this editor.
	 */
	private IPreferenceStore createCombinedPreferenceStore(IEditorInput input) {

		// Plugin settings come first in the chain, so they win over the shared editor settings
		// when both define a key.
		List<IPreferenceStore> stores = new ArrayList<IPreferenceStore>(3);

		stores.add(QMLCorePlugin.getDefault().getPreferenceStore());
		stores.add(EditorsUI.getPreferenceStore());

		return new ChainedPreferenceStore(stores.toArray(new IPreferenceStore[stores.size()]));
	}

	/**
	 * @return whether folding is enabled
	 */
	boolean isFoldingEnabled() {
		// The flag read here decides the initial projection mode in createPartControl and every
		// later toggleFolding check.
		return QMLCorePlugin.getDefault().getPreferenceStore().getBoolean("code.folding.enable");
	}

	@Override
	protected void createNavigationActions() {
		super.createNavigationActions();
		// Each sub-word action replaces the standard word action under its definition id, and the
		// widget's own key binding for the same keys is cleared so the keys reach the registered
		// action instead of StyledText.
		StyledText textWidget= getSourceViewer().getTextWidget();

		IAction action;

		action= new NavigatePreviousSubWordAction();
		action.setActionDefinitionId(ITextEditorActionDefinitionIds.WORD_PREVIOUS);
		setAction(ITextEditorActionDefinitionIds.WORD_PREVIOUS, action);
		textWidget.setKeyBinding(SWT.CTRL | SWT.ARROW_LEFT, SWT.NULL);

		action= new NavigateNextSubWordAction();
		action.setActionDefinitionId(ITextEditorActionDefinitionIds.WORD_NEXT);
		setAction(ITextEditorActionDefinitionIds.WORD_NEXT, action);
		textWidget.setKeyBinding(SWT.CTRL | SWT.ARROW_RIGHT, SWT.NULL);

		action= new SelectPreviousSubWordAction();
		action.setActionDefinitionId(ITextEditorActionDefinitionIds.SELECT_WORD_PREVIOUS);
		setAction(ITextEditorActionDefinitionIds.SELECT_WORD_PREVIOUS, action);
		textWidget.setKeyBinding(SWT.CTRL | SWT.SHIFT | SWT.ARROW_LEFT, SWT.NULL);

		action= new SelectNextSubWordAction();
		action.setActionDefinitionId(ITextEditorActionDefinitionIds.SELECT_WORD_NEXT);
		setAction(ITextEditorActionDefinitionIds.SELECT_WORD_NEXT, action);
		textWidget.setKeyBinding(SWT.CTRL | SWT.SHIFT | SWT.ARROW_RIGHT, SWT.NULL);

		action= new DeletePreviousSubWordAction();
		action.setActionDefinitionId(ITextEditorActionDefinitionIds.DELETE_PREVIOUS_WORD);
		setAction(ITextEditorActionDefinitionIds.DELETE_PREVIOUS_WORD, action);
		textWidget.setKeyBinding(SWT.CTRL | SWT.BS, SWT.NULL);
		// The two delete actions change text, so they are state-dependent and turn off through
		// their update when the input cannot be modified.
		markAsStateDependentAction(ITextEditorActionDefinitionIds.DELETE_PREVIOUS_WORD, true);

		action= new DeleteNextSubWordAction();
		action.setActionDefinitionId(ITextEditorActionDefinitionIds.DELETE_NEXT_WORD);
		setAction(ITextEditorActionDefinitionIds.DELETE_NEXT_WORD, action);
		textWidget.setKeyBinding(SWT.CTRL | SWT.DEL, SWT.NULL);
		markAsStateDependentAction(ITextEditorActionDefinitionIds.DELETE_NEXT_WORD, true);

	}




	protected abstract class NextSubWordAction extends TextNavigationAction {

		protected NextSubWordAction(int code) {
			// The navigation code passed here is used by the superclass run, which handles moves
			// that cross lines in block selection mode.
			super(QMLEditor.this.getSourceViewer().getTextWidget(), code);
		}

		/**
		 * Each action keeps its own iterator and loads the whole document text into it at every
		 * run, so boundaries always reflect the current text.
		 */
		protected QMLWordIterator fIterator= new QMLWordIterator();

		protected abstract void setCaretPosition(int position);

		/* @see StyledTextEditorAction#run()
		 */
		public void run() {
			ISourceViewer viewer = getSourceViewer();
			IDocument document= viewer.getDocument();
			fIterator.setText(document.get());

			// A caret inside folded text has no model offset, giving -1, and then the action does
			// nothing.
			int caret= widgetOffset2ModelOffset(viewer, viewer.getTextWidget().getCaretOffset());
			if (caret == -1)
				return;

			int position= findNextPosition(caret);

			try {

				// In block selection mode a step that would change lines is left to the widget's
				// own action; with no boundary found, getLineOfOffset rejects -1 and the catch
				// ends the run.
				if (isBlockSelectionModeEnabled() && document.getLineOfOffset(position) != document.getLineOfOffset(caret)) {
					super.run(); // may fail but will not change the damage region
					return;
				}

				// When no boundary is found the position stays -1 and the caret is left where it
				// is.
				if (position != -1) {
					setCaretPosition(position);
					getTextWidget().showSelection();
					fireSelectionChanged();
				}

			} catch (BadLocationException x) {
				// ignore - getLineOfOffset failed
			}
		}

		protected int findNextPosition(int position) {
			ISourceViewer viewer = getSourceViewer();
			int widget= -1;
			int next= position;
			// skip word boundaries that are not visible in the widget
			while (next != -1 && widget == -1) {
				next= fIterator.following(next);
				if (next != -1)
					widget= modelOffset2WidgetOffset(viewer, next);
			}

			IDocument document= viewer.getDocument();
			LinkedModeModel model= LinkedModeModel.getModel(document, position);
			// In linked mode the step stops at linked edges: with the caret at 10 inside a linked
			// position spanning 8 to 14 and the next boundary at 20, next becomes 14; with the
			// caret outside and boundary 20 inside a position spanning 17 to 25, next becomes 17.
			if (model != null) {
				LinkedPosition linkedPosition= model.findPosition(new LinkedPosition(document, position, 0));
				if (linkedPosition != null) {
					int linkedPositionEnd= linkedPosition.getOffset() + linkedPosition.getLength();
					if (position != linkedPositionEnd && linkedPositionEnd < next)
						next= linkedPositionEnd;
				} else {
					linkedPosition= model.findPosition(new LinkedPosition(document, next, 0));
					if (linkedPosition != null) {
						int linkedPositionOffset= linkedPosition.getOffset();
						if (position != linkedPositionOffset && linkedPositionOffset < next)
							next= linkedPositionOffset;
					}
				}
			}

			return next;
		}
	}

	protected class NavigateNextSubWordAction extends NextSubWordAction {

		public NavigateNextSubWordAction() {
			super(ST.WORD_NEXT);
		}
/* @see QMLEditor.NextSubWordAction#setCaretPosition(int)
 */
protected void setCaretPosition(int position) {
	// The model offset is turned back into a widget offset because the caret is set on the widget,
	// where folded text is not counted.
	getTextWidget().setCaretOffset(modelOffset2WidgetOffset(getSourceViewer(), position));
}

	}




	protected class DeleteNextSubWordAction extends NextSubWordAction implements IUpdate {

		public DeleteNextSubWordAction() {
			super(ST.DELETE_WORD_NEXT);
		}

		protected void setCaretPosition(int position) {
			// Stops when the input cannot be made editable, for example a read-only file the user
			// declines to change.
			if (!validateEditorInputState())
				return;

			ISourceViewer viewer = getSourceViewer();
			StyledText text= viewer.getTextWidget();

			Point widgetSelection= text.getSelection();
			// With a non-empty block selection, the selection is extended from its anchor end to
			// the new position and the widget deletes it as a whole.
			if (isBlockSelectionModeEnabled() && widgetSelection.y != widgetSelection.x) {
				int caret= text.getCaretOffset();
				position= modelOffset2WidgetOffset(viewer, position);
				if (caret == widgetSelection.x)
					text.setSelectionRange(widgetSelection.y, position - widgetSelection.y);
				else
					text.setSelectionRange(widgetSelection.x, position - widgetSelection.x);
				text.invokeAction(ST.DELETE_NEXT);
			} else {
				Point selection= viewer.getSelectedRange();
				int caret;
				int length;
				// A non-empty selection is deleted as is; otherwise the text from the caret to the
				// boundary goes, for example caret 5 and boundary 12 delete seven characters
				// starting at 5.
				if (selection.y != 0) {
					caret= selection.x;
					length= selection.y;
				} else {
					caret= widgetOffset2ModelOffset(viewer, text.getCaretOffset());
					length= position - caret;
				}
				try {
					viewer.getDocument().replace(caret, length, ""); //$NON-NLS-1$
				} catch (BadLocationException e) {
				}
			}
		}

		public void update() {
			// Enabled only while the editor input can be modified.
			setEnabled(isEditorInputModifiable());
		}
	}




	protected class SelectNextSubWordAction extends NextSubWordAction {

		public SelectNextSubWordAction() {
			super(ST.SELECT_WORD_NEXT);
		}
/* @see QMLEditor.NextSubWordAction#setCaretPosition(int)
 */
protected void setCaretPosition(int position) {

	ISourceViewer viewer = getSourceViewer();
	StyledText text= viewer.getTextWidget();
	// Does nothing when the widget is missing or disposed.
	if (text != null  &&  !text.isDisposed()) {

		Point selection= text.getSelection();
		int caret= text.getCaretOffset();
		// The anchor is the selection end opposite the caret: a selection from 4 to 9 with the
		// caret at 4 keeps 9 as anchor and extends from there, and a negative length gives a
		// backward selection with the caret at the new position.
		position= modelOffset2WidgetOffset(viewer, position);

		if (caret == selection.x)
			text.setSelectionRange(selection.y, position - selection.y);
		else
			text.setSelectionRange(selection.x, position - selection.x);
	}
}

	}


	protected abstract class PreviousSubWordAction extends TextNavigationAction {

		protected PreviousSubWordAction(int code) {
			// Same setup as the next-word actions, with the widget action code used by the
			// superclass run for cross-line moves in block selection mode.
			super(getSourceViewer().getTextWidget(), code);
		}

		/**
		 * Reloaded with the full document text at every run, so boundaries match the current text.
		 */
		protected QMLWordIterator fIterator= new QMLWordIterator();

		protected abstract void setCaretPosition(int position);


/* @see Action#run()
 */
public void run() {

	ISourceViewer viewer = getSourceViewer();
	IDocument document= viewer.getDocument();
	fIterator.setText(document.get());

	// A caret hidden in folded text maps to -1 and ends the run.
	int caret= widgetOffset2ModelOffset(viewer, viewer.getTextWidget().getCaretOffset());
	if (caret == -1)
		return;

	int position= findPreviousPosition(caret);

	try {
		// In block selection mode, a step that would change lines uses the widget's own action; a
		// failed line lookup, as for a missing boundary, ends the run.
		if (isBlockSelectionModeEnabled()) {
			if (document.getLineOfOffset(position) != document.getLineOfOffset(caret)) {
				super.run(); // may fail but will not change the damage region
				return;
			}
		}
	} catch (BadLocationException x) {
		// ignore - getLineOfOffset failed
		return;
	}

	// With no boundary before the caret the position is -1 and nothing moves.
	if (position != -1) {
		setCaretPosition(position);
		getTextWidget().showSelection();
		fireSelectionChanged();
	}
}

protected int findPreviousPosition(int position) {
	ISourceViewer viewer = getSourceViewer();
	int widget= -1;
	int previous= position;
	// skip word boundaries that are not visible in the widget
	while (previous != -1 && widget == -1) {
		previous= fIterator.preceding(previous);
		if (previous != -1)
			widget= modelOffset2WidgetOffset(viewer, previous);
	}

	IDocument document= viewer.getDocument();
	LinkedModeModel model= LinkedModeModel.getModel(document, position);
	// Linked positions stop the step: with the caret at 10 inside a position spanning 8 to 14 and
	// the previous boundary at 3, previous becomes 8; with the caret outside and boundary 3 inside
	// a position spanning 1 to 6, previous becomes 6.
	if (model != null) {
		LinkedPosition linkedPosition= model.findPosition(new LinkedPosition(document, position, 0));
		if (linkedPosition != null) {
			int linkedPositionOffset= linkedPosition.getOffset();
			if (position != linkedPositionOffset && previous < linkedPositionOffset)
				previous= linkedPositionOffset;
		} else {
			linkedPosition= model.findPosition(new LinkedPosition(document, previous, 0));
			if (linkedPosition != null) {
				int linkedPositionEnd= linkedPosition.getOffset() + linkedPosition.getLength();
				if (position != linkedPositionEnd && previous < linkedPositionEnd)
					previous= linkedPositionEnd;
			}
		}
	}

	return previous;
}

	}


	protected class NavigatePreviousSubWordAction extends PreviousSubWordAction {

		public NavigatePreviousSubWordAction() {
			super(ST.WORD_PREVIOUS);
		}


/* @see QMLEditor.PreviousSubWordAction#setCaretPosition(int)
 */
protected void setCaretPosition(int position) {
	// Converts the model offset to a widget offset, since the widget does not count folded text.
	getTextWidget().setCaretOffset(modelOffset2WidgetOffset(getSourceViewer(), position));
}

	}


	protected class DeletePreviousSubWordAction extends PreviousSubWordAction implements IUpdate {

		public DeletePreviousSubWordAction() {
			super(ST.DELETE_WORD_PREVIOUS);
		}

		protected void setCaretPosition(int position) {
			// Stops when the input cannot be made editable.
			if (!validateEditorInputState())
				return;

			ISourceViewer viewer = getSourceViewer();
			StyledText text= viewer.getTextWidget();

			Point widgetSelection= text.getSelection();
			// With a non-empty block selection, the selection is extended from its anchor to the
			// boundary and deleted by the widget's own backward delete.
			if (isBlockSelectionModeEnabled() && widgetSelection.y != widgetSelection.x) {
				int caret= text.getCaretOffset();
				int offset= modelOffset2WidgetOffset(viewer, position);
				if (caret == widgetSelection.x)
					text.setSelectionRange(widgetSelection.y, offset - widgetSelection.y);
				else
					text.setSelectionRange(widgetSelection.x, offset - widgetSelection.x);
				text.invokeAction(ST.DELETE_PREVIOUS);
			} else {
				Point selection= viewer.getSelectedRange();
				int length;
				// A non-empty selection is deleted as is; otherwise the text from the boundary up
				// to the caret goes, for example caret 12 and boundary 5 delete seven characters
				// starting at 5.
				if (selection.y != 0) {
					position= selection.x;
					length= selection.y;
				} else {
					length= widgetOffset2ModelOffset(viewer, text.getCaretOffset()) - position;
				}
				try {
					viewer.getDocument().replace(position, length, ""); //$NON-NLS-1$
				} catch (BadLocationException e) {
				}
			}
		}

		public void update() {
			// Enabled only while the editor input can be modified.
			setEnabled(isEditorInputModifiable());
		}
	}




	protected class SelectPreviousSubWordAction extends PreviousSubWordAction {

		public SelectPreviousSubWordAction() {
			super(ST.SELECT_WORD_PREVIOUS);
		}

		/* @see QMLEditor.PreviousSubWordAction#setCaretPosition(int)
		 */
		protected void setCaretPosition(int position) {

			ISourceViewer viewer = getSourceViewer();
			StyledText text= viewer.getTextWidget();
			// Skips the update when the widget is missing or disposed.
			if (text != null  &&  !text.isDisposed()) {

				Point selection= text.getSelection();
				int caret= text.getCaretOffset();
				// Extends from the end opposite the caret to the previous boundary, so a negative
				// length gives a backward selection that ends with the caret at the boundary.
				position= modelOffset2WidgetOffset(viewer, position);

				if (caret == selection.x)
					text.setSelectionRange(selection.y, position - selection.y);
				else
					text.setSelectionRange(selection.x, position - selection.x);
			}
		}

	}



}
