/*
 * Outline page for a QML editor: a tree viewer filtered by a search panel, a toolbar action that
 * cycles through view modes, and drag and drop of components. The constructor only fixes the list
 * of view mode factories; createControl builds the widgets and then the controller, whose creation
 * opens the view mode at the current index. The controller is rebuilt when the editor's context
 * changes and is dropped in dispose. viewModeIndex is -1 before createControl and after dispose,
 * which makes createActualController do nothing in those phases.
 */
package com.brarovia.tad.tools.qml.core.internal.outline;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCoreOptions;
import com.brarovia.tad.tools.qml.core.internal.model.DefaultMasterModelController;
import com.brarovia.tad.tools.qml.core.internal.outline.semantic.SemanticOutlineNode;
import com.brarovia.tad.tools.qml.core.internal.outline.semantic.SemanticOutlineViewMode;
import com.brarovia.tad.tools.qml.core.internal.outline.syntax.SyntaxOutlineViewMode;
import com.brarovia.tad.tools.qml.core.internal.util.ClearCacheTreeViewer;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.util.PaletteItemInfoTransfer;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;
import com.brarovia.tad.tools.qml.core.util.SearchForPanel;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class QMLContentOutlinePage extends Page implements IContentOutlinePage, SearchForPanel.ISearchForListener,
		IQMLContentOutlinePage {

	/**
	 * Editor this outline is created for.
	 */
	private final DefaultMasterModelController.IQMLEditor qmlEditor;

	/**
	 * Action which switches between the possible actualViewMode's.
	 */
	private final OutlineViewModeAction modeAction;

	/**
	 * List of possible actualViewMode's.
	 */
	private final List<IOutlineViewMode.Factory> viewModeFactoryList;

	/**
	 * Current mode, for which the actualViewMode is created.
	 */
	private int viewModeIndex;

	/**
	 * Root of all widgets.
	 */
	private Composite root;

	/**
	 * Filter for outputs.
	 */
	private OutlineSearchForViewerFilter searchForFilter;

	/**
	 * Viewer for the actual shown content.
	 */
	private TreeViewer treeViewer;

	/**
	 * Filter text panel.
	 */
	private SearchForPanel searchForPanel;

	/**
	 * Controller for the actual mode.
	 */
	private volatile OutlineController actualController;

	/**
	 * Current shown mode.
	 */
	private volatile IOutlineViewMode actualViewMode;

	/**
	 * Constructor
	 * 
	 * @param qmlEditor
	 *            QML Editor this component is created for.
	 */
	public QMLContentOutlinePage(DefaultMasterModelController.IQMLEditor qmlEditor) {
		this.qmlEditor = qmlEditor;
		this.modeAction = new OutlineViewModeAction(this);

		// Debug factories, when their options are on, are added before the two regular ones, so
		// index 0, which createControl opens first, is then a debug mode.
		final List<IOutlineViewMode.Factory> viewModeFactoryList = new ArrayList<IOutlineViewMode.Factory>();

		if (QMLCoreOptions.DEBUG_SEMANTIC_OUTLINE_VIEW_MODE) {
			viewModeFactoryList.add(new SemanticOutlineViewMode.DebugOutlineFactory());
		}
		if (QMLCoreOptions.DEBUG_SYNTAX_OUTLINE_VIEW_MODE) {
			viewModeFactoryList.add(new SyntaxOutlineViewMode.DebugSyntaxOutlineFactory());
		}

		viewModeFactoryList.add(new SemanticOutlineViewMode.ComponentsOutlineFactory());
		viewModeFactoryList.add(new SyntaxOutlineViewMode.ObjectsAndPropertiesSyntaxOutlineFactory());
		this.viewModeFactoryList = TypeUtil.immutableList(viewModeFactoryList, IOutlineViewMode.Factory.class);

		// -1 marks the page as not yet created; createActualController returns early until
		// createControl sets the index to 0.
		this.viewModeIndex = -1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.Page#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(final Composite parent) {
		this.root = new Composite(parent, SWT.NONE);
		this.root.setLayout(SWTUtil.createGridLayoutNoMarginNoSpacing(1, true));
		// Add Help information
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(this.root, "com.brarovia.tad.tools.qml.help.outline_view");

		this.searchForFilter = new OutlineSearchForViewerFilter(this);

		// The viewer's cache-clearing callback is routed to the filter, so the filter's cached
		// child results are thrown away whenever the viewer clears its own cache and are not
		// reused for tree content they were not computed for.
		this.treeViewer = new ClearCacheTreeViewer(this.root, SWT.MULTI) {

			protected void clearCache() {
				searchForFilter.clearCache();
			}
		};
		this.treeViewer.setFilters(new ViewerFilter[] {
				this.searchForFilter
		});
		this.treeViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Every level is expanded when content is set, so matches kept by the search filter show
		// at any depth without manual expanding.
		this.treeViewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);

		this.treeViewer.addDragSupport(DND.DROP_MOVE | DND.DROP_DEFAULT | DND.DROP_COPY,
				new Transfer[] {
					ComponentLocalTransfer.getInstance()
				}, new DragSourceListener() {

					public void dragStart(DragSourceEvent event) {
						// Data is filled only when not already set; the ID comes from the current
						// selection, and the data type is set only when an ID was found.
						if (event.data == null) {

							event.data = getComponentID(event);
							if (event.data != null) {
								event.dataType = ComponentLocalTransfer.getInstance().getSupportedTypes()[0];
							}
						}
					}

					public void dragSetData(DragSourceEvent event) {
						if (ComponentLocalTransfer.getInstance().isSupportedType(event.dataType)) {
							event.data = getComponentID(event);
						}
						// doit is false when no ID could be found, which cancels the drag, for
						// example when the first selected element is not a semantic node.
						event.doit = event.data != null;
					}

					public void dragFinished(DragSourceEvent event) {
					}

					// Only the first selected element counts, even though the tree allows multiple
					// selection; the result is null unless it is a SemanticOutlineNode with a
					// related component.
					private String getComponentID(DragSourceEvent event) {
						final TreeSelection treeSelection = (TreeSelection) QMLContentOutlinePage.this.treeViewer
								.getSelection();

						if (treeSelection != null) {
							final Object selectedObject = treeSelection.getFirstElement();
							if (selectedObject instanceof SemanticOutlineNode) {
								IComponent comp = ((SemanticOutlineNode) selectedObject).getRelatedComponent();
								if (comp != null) {
									return comp.getComponentInfo().getComponentID();
								}
							}
						}
						return null;
					}
				});

		// Drops accept palette items as well as components dragged within the outline; how a drop
		// is applied is left to OutlineDropListener.
		this.treeViewer.addDropSupport(DND.DROP_MOVE | DND.DROP_DEFAULT | DND.DROP_COPY | DND.DROP_LINK,
				new Transfer[] {
						PaletteItemInfoTransfer.getInstance(), ComponentLocalTransfer.getInstance()
				}, new OutlineDropListener(this, this.treeViewer));

		this.searchForPanel = new SearchForPanel(this.root, this);
		this.searchForPanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Initialize the controller after all controls are created.
		this.viewModeIndex = 0;
		// Setting the index to 0 just before lets createActualController proceed; it opens the
		// first view mode, which is why this runs only after the tree viewer and the search panel
		// exist.
		createActualController();

		this.refreshTreeContent(true);

		// The tree viewer serves as the site's selection provider.
		getSite().setSelectionProvider(this.treeViewer);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.Page#dispose()
	 */
	public void dispose() {
		// Reset first so that a context-change runnable still queued on the display thread finds a
		// negative index and does not build a new controller after disposal.
		this.viewModeIndex = -1;
		disposeActualController();
		if (this.searchForPanel != null) {
			this.searchForPanel.dispose();
		}
	}

	/**
	 * The assigned content has changed. Recreate the controller on this content.
	 */
	public void notifyActualContextChanged() {
		if (this.treeViewer != null) {
			// The rebuild runs on the display thread of the tree control, since it closes and
			// opens view modes on the viewer; before createControl the viewer is null and the
			// notice is dropped.
			SWTUtil.runOnDisplayThreadOf(this.treeViewer.getControl(), new Runnable() {
				public void run() {
					disposeActualController();
					createActualController();
				}
			});
		}
	}

	/**
	 * Creates a actualController for the page. The controller is used to manipulate the tree of the
	 * page.
	 */
	private void createActualController() {
		if (this.viewModeIndex < 0) {
			return;
		}
		final IQMLModelContext context = this.qmlEditor.getContext();
		// Without a context no controller is made and the tree stays as it is; otherwise the
		// current index is reapplied so the same view mode is reopened on the new controller.
		if (context != null) {
			this.actualController = new OutlineController(this, context);
			setViewModeIndex(this.viewModeIndex);
		}
	}

	/**
	 * Disposes the current controller.
	 */
	private void disposeActualController() {
		// The view mode is closed before the controller it was created from is disposed.
		closeActualViewMode();
		if (this.actualController != null) {
			this.actualController.dispose();
			this.actualController = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.Page#getControl()
	 */
	public Control getControl() {
		return this.root;
	}

	public void setActionBars(IActionBars actionBars) {
		// The toolbar gets the mode-cycling button, and undo and redo are routed to the editor's
		// own actions.
		actionBars.getToolBarManager().add(this.modeAction);
		if (this.qmlEditor != null) {
			actionBars
					.setGlobalActionHandler(ActionFactory.UNDO.getId(), this.qmlEditor.getAction(ActionFactory.UNDO
							.getId()));
			actionBars
					.setGlobalActionHandler(ActionFactory.REDO.getId(), this.qmlEditor.getAction(ActionFactory.REDO
							.getId()));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.Page#setFocus()
	 */
	public void setFocus() {
		getControl().setFocus();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.views.contentoutline.IContentOutlinePage#addSelectionChangedListener(org.eclipse.jface.viewers.ISelectionChangedListener)
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.views.contentoutline.IContentOutlinePage#getSelection()
	 */
	public ISelection getSelection() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.views.contentoutline.IContentOutlinePage#
	 * removeSelectionChangedListener(org.eclipse.jface.viewers.ISelectionChangedListener)
	 */
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.views.contentoutline.IContentOutlinePage#setSelection(org.eclipse.jface.viewers.ISelection)
	 */
	public void setSelection(ISelection selection) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brarovia.tad.tools.qml.core.internal.outline.IQMLContentOutlinePage#getTreeViewer()
	 */
	@Override
	public TreeViewer getTreeViewer() {
		return this.treeViewer;
	}

	/**
	 * Passes the value of the searchForPanel to allow to filter.
	 * 
	 * @param searchFor
	 */
	@Override
	public void notifySearchForModified(String searchFor) {
		// The filter lower-cases the text, ignores it when unchanged, and otherwise clears its
		// caches and calls refreshTreeContent back on this page.
		this.searchForFilter.setSearchFor(searchFor);
	}

	@Override
	public void notifySearchForConfirmed() {
	}

	/**
	 * @return the index of the view mode following the current one, wrapping around.
	 */
	private int getNextActualViewModeIndex() {
		// Example with no debug factories, so two entries: index 0 gives 1, index 1 gives (1+1)%2
		// = 0, and a negative index gives 0.
		return (this.viewModeIndex >= 0) ? (((this.viewModeIndex + 1) % this.viewModeFactoryList.size())) : 0;
	}

	/**
	 * Change to the next view mode.
	 */
	@Override
	public void setNextViewModeIndex() {
		setViewModeIndex(getNextActualViewModeIndex());
	}

	/**
	 * @param index
	 *            to be returned factory.
	 * @return get mode factory or null.
	 */
	private IOutlineViewMode.Factory getViewModeFactory(int index) {
		// A negative index yields null, which the mode action shows as no icon and no tooltip.
		return (index >= 0) ? this.viewModeFactoryList.get(index) : null;
	}

	/**
	 * @return the context of the actual controller, or null if there is none
	 */
	@Override
	public IQMLModelContext getActualContext() {
		// The volatile field is read once into a local, so a concurrent dispose that sets it to
		// null cannot take effect between the null check and the call.
		OutlineController ctrl = this.actualController;
		return (ctrl != null) ? ctrl.getContext() : null;
	}

	@Override
	public IOutlineViewMode getActualViewMode() {
		return this.actualViewMode;
	}

	/**
	 * @param index
	 *            the viewModeIndex to set
	 */
	private void setViewModeIndex(int index) {
		// Order: close the old mode, store the index, open the new mode, update the button, then
		// refresh the tree.
		closeActualViewMode();

		this.viewModeIndex = index;

		openActualViewMode();

		// The button shows the mode a click would switch to, not the one now shown.
		final IOutlineViewMode.Factory nextViewMode = getViewModeFactory(getNextActualViewModeIndex());
		this.modeAction.updateDisplay(nextViewMode);

		refreshTreeContent(true);
	}

	/**
	 * Closes the currently shown view mode, if any.
	 */
	private void closeActualViewMode() {
		if (this.actualViewMode != null) {
			this.actualViewMode.close();
			this.actualViewMode = null;
		}
	}

	/**
	 * Creates and opens the view mode for the current index.
	 */
	private void openActualViewMode() {
		OutlineController ctrl = this.actualController;
		// Without a controller nothing is created; since setViewModeIndex has just closed the old
		// mode, actualViewMode is then null and nothing is opened.
		if (ctrl != null) {
			final IOutlineViewMode.Factory viewModeFactory = getViewModeFactory(this.viewModeIndex);
			if (viewModeFactory != null) {
				this.actualViewMode = viewModeFactory.create(ctrl);
			}
		}
		if (this.actualViewMode != null) {
			this.actualViewMode.open();
		}
	}

	/**
	 * Refresh the assigned application part.
	 * 
	 * @param expand
	 *            the tree for initialisation.
	 */
	@Override
	public void refreshTreeContent(final boolean expand) {
		// Same single read of the volatile field; the refresh is queued through the controller's
		// asyncExec and nothing happens without a controller.
		final OutlineController ctrl = this.actualController;
		if (ctrl != null) {
			ctrl.asyncExec(new Runnable() {
				public void run() {
					ctrl.refreshTreeContent(true);
				}
			});
		}
	}
}
