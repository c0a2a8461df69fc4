/*
 * Tracks the active editor's QML model context for an Eclipse view and tells the subclass when
 * that context changes. createPartControl binds a ModelNotifier to the parent composite and
 * restores state from the memento kept by init, in two steps around the subclass's own control
 * creation. It then registers as a part listener and picks up the current context. Part
 * activation, deactivation and closing, and editor input changes, all lead to updateEditorPart,
 * which adapts the active editor to IQMLModelContext and hands it to setContext. setContext swaps
 * the model listener under activeContextSync and then calls notifyContextChanged.
 */
package com.brarovia.tad.tools.qml.core;

import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.part.ViewPart;

public abstract class QMLAbstractViewPart extends ViewPart implements
		IModelListener, IPartListener, IPropertyListener {

	/**
	 * When false, this view is never registered as a model listener on a context; setContext and
	 * dispose both check it before adding or removing.
	 */
	private final boolean enableNotifyModelChanged;
	/**
	 * Controls whether partActivated and partClosed attach this view as a property listener to
	 * QMLEditor parts.
	 */
	private final boolean enablePropertyChangeListener;

	/**
	 * The single QMLEditor this view currently listens to for property changes, or null.
	 */
	private QMLEditor currentEditor;
	private IPartService partService;
	/**
	 * Lock for every read and write of activeContext in setContext, getContext and dispose.
	 */
	private final Object activeContextSync = new Object();
	private IQMLModelContext activeContext;
	/**
	 * Kept from init so that createPartControl can pass it to both load hooks; it is null when no
	 * state was saved.
	 */
	private IMemento loadMemento;
	private ModelNotifier modelNotifier;

	/**
	 * Initializes the qml abstract view part.
	 * 
	 * @param enableNotifyModelChanged
	 *            the enable notify model changed. true, if the view should be
	 *            notified about model changes
	 * @param enablePropertyChangeListener
	 * 			  true, if the view can listen to the editor property changes
	 */
	protected QMLAbstractViewPart(boolean enableNotifyModelChanged,
			boolean enablePropertyChangeListener) {
		super();
		this.enableNotifyModelChanged = enableNotifyModelChanged;
		this.enablePropertyChangeListener = enablePropertyChangeListener;
	}

	/**
	 * Gets called before createPartControl.
	 * 
	 * @param parent
	 */
	protected abstract void beforeCreatePartControl(Composite parent);

	/**
	 * Notify context changed.
	 */
	protected abstract void notifyContextChanged();

	/**
	 * Loads the part state before part control creation.
	 * 
	 * @param memento
	 */
	protected abstract void loadStateBeforePartControlCreation(IMemento memento);

	/**
	 * Loads the part state after part control creation.
	 * 
	 * @param memento
	 */
	protected abstract void loadStateAfterPartControlCreation(IMemento memento);

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.part.ViewPart#init(org.eclipse.ui.IViewSite,
	 * org.eclipse.ui.IMemento)
	 */
	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		// Stored before super.init, because createPartControl runs later and needs it.
		loadMemento = memento;
		super.init(site, memento);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.part.ViewPart#createPartControl(org.eclipse.swt.widgets
	 * .Composite)
	 */
	public final void createPartControl(Composite parent) {
		// MUST BE FIRST
		modelNotifier = ModelNotifier.createFor(parent);

		if (loadMemento != null) {
			loadStateBeforePartControlCreation(loadMemento);
		}

		beforeCreatePartControl(parent);

		// Registered only after beforeCreatePartControl has built the subclass controls, so part
		// callbacks that reach notifyContextChanged find them in place.
		partService = (IPartService) getSite().getService(IPartService.class);
		partService.addPartListener(this);

		// Syncs with the editor that is already active, since no part event has fired yet.
		updateEditorPart();

		if (loadMemento != null) {
			loadStateAfterPartControlCreation(loadMemento);
		}

		// activeContext starts as null, so when no QML editor is active, setContext(null) returns
		// early without notifying; this call makes sure the subclass is notified at least once.
		notifyContextChanged();
	}

	@Override
	public void dispose() {
		partService.removePartListener(this);
		partService = null;
		synchronized (activeContextSync) {
			// Mirrors the condition in setContext, so the listener is removed only if it was
			// added.
			if (enableNotifyModelChanged && activeContext != null) {
				activeContext.removeListener(this);
			}
			activeContext = null;
		}
		if (currentEditor != null) {
			currentEditor.removePropertyListener(this);
			currentEditor = null;
		}
		modelNotifier = null;

		super.dispose();
	}

	@Override
	public ModelNotifier getModelNotifier() {
		return modelNotifier;
	}

	/**
	 * Update editor part.
	 */
	protected final void updateEditorPart() {
		final IWorkbenchPage page = getSite().getWorkbenchWindow()
				.getActivePage();
		final IEditorPart editorPart = page != null ? page.getActiveEditor()
				: null;

		// The context is null when there is no active page, no active editor, or the editor does
		// not adapt to IQMLModelContext.
		final IQMLModelContext context = editorPart != null ? (IQMLModelContext) editorPart
				.getAdapter(IQMLModelContext.class) : null;
		if (context != null) {
			IActionBars actionBars = getViewSite().getActionBars();

			// Precondition: any editor that adapts to IQMLModelContext must be a TextEditor.
			TextEditor editor = (TextEditor) editorPart;
			// Set undo/redo actions to editor
			actionBars.setGlobalActionHandler(ActionFactory.UNDO.getId(),
					editor.getAction(ActionFactory.UNDO.getId()));
			actionBars.setGlobalActionHandler(ActionFactory.REDO.getId(),
					editor.getAction(ActionFactory.REDO.getId()));
		}
		// A null context is also passed on; this clears the listener when no QML editor is active.
		setContext(context);
	}

	/**
	 * Changes active context, if it was changed.
	 * 
	 * @param newContext
	 *            the new context
	 */
	private void setContext(IQMLModelContext newContext) {
		synchronized (activeContextSync) {
			// Identity check, so activating the same editor again neither re-registers nor
			// notifies.
			if (activeContext == newContext) {
				return;
			}

			if (enableNotifyModelChanged && activeContext != null) {
				activeContext.removeListener(this);
			}

			activeContext = newContext;

			if (enableNotifyModelChanged && activeContext != null) {
				activeContext.setListener(this, getModelChangeFlag());
			}
		}
		// Runs after the lock is released, so the subclass callback does not hold
		// activeContextSync.
		notifyContextChanged();
	}

	/**
	 * Returns the mask of changes to be notified when document was changed.
	 * 
	 * @return
	 */
	protected IFlag getModelChangeFlag() {
		// Reached only from setContext inside the lock with a non-null activeContext; by default
		// it asks for every kind of change.
		return activeContext.getAnyFlag();
	}

	protected final IQMLModelContext getContext() {
		synchronized (activeContextSync) {
			return activeContext;
		}
	}

	@Override
	public void propertyChanged(Object source, int propId) {
		// Only input changes matter here, for example when the editor switches to another file,
		// which can bring a new context.
		if (propId == IEditorPart.PROP_INPUT) {
			updateEditorPart();
		}
	}

	@Override
	public void partActivated(IWorkbenchPart part) {
		updateEditorPart();
		// updateEditorPart runs for every part, views included, but the property listener is
		// attached only to QMLEditor parts.
		if (enablePropertyChangeListener && part instanceof QMLEditor) {
			// Detaches the previous editor first, so only one editor reports to this view.
			if (currentEditor != null) {
				currentEditor.removePropertyListener(this);
				currentEditor = null;
			}
			currentEditor = (QMLEditor) part;
			part.addPropertyListener(this);
		}
	}

	@Override
	public void partBroughtToTop(IWorkbenchPart part) {
	}

	@Override
	public void partClosed(IWorkbenchPart part) {
		updateEditorPart();

		if (enablePropertyChangeListener && part instanceof QMLEditor) {
			// Detaches only when the closing editor is the tracked one; closing another QMLEditor
			// leaves tracking unchanged.
			if (currentEditor != null && currentEditor == part) {
				part.removePropertyListener(this);
				currentEditor = null;
			}
		}
	}

	@Override
	public void partDeactivated(IWorkbenchPart part) {
		updateEditorPart();
	}

	@Override
	public void partOpened(IWorkbenchPart part) {
	}
}
