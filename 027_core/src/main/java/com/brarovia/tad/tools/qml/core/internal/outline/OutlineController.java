package com.brarovia.tad.tools.qml.core.internal.outline;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;

/**
 * Helper class that resides above the {@link IQMLContentOutlinePage}, and through it it will have access to the current IOutlineViewMode and the {@link TreeViewer}.
 */
public final class OutlineController {

    /**
     * Lock for redrawAtOnce, so two batched updates never interleave their setRedraw(false) and
     * setRedraw(true) calls on the tree.
     */
    private final Object redrawAtOnceSync = new Object();

    private final IQMLContentOutlinePage page;
    private final IQMLModelContext context;
    private final TreeViewer treeViewer;
    private final ModelNotifier modelNotifier;
    private final OutlineMenu outlineMenu;

    private final SingleClickListener singleClickListener;
    private final DoubleClickListener doubleClickListener;

    /**
     * Flag to discard selection events. This is used while the controller updates the {@link TreeViewer}.
     */
    private AtomicBoolean allowSingleClick = new AtomicBoolean(true);

    /**
     * Default controller constructor. Usually there is one controller per {@link IQMLContentOutlinePage}.
     * @param page the {@link IQMLContentOutlinePage} used by this controller.
     * @param context the {@link IQMLModelContext} used by this controller.
     */
    /* package */ OutlineController(final IQMLContentOutlinePage page, final IQMLModelContext context) {
        this.singleClickListener = new SingleClickListener();
        this.doubleClickListener = new DoubleClickListener();
        this.page = page;
        this.context = context;
        this.treeViewer = page.getTreeViewer();
        // With a viewer, model notifications are tied to its control; without one they are
        // delivered directly.
        this.modelNotifier = treeViewer != null ? ModelNotifier.createFor(treeViewer.getControl()) : ModelNotifier.createDirect();
        if (treeViewer != null) {
            treeViewer.addSelectionChangedListener(singleClickListener);
            treeViewer.addDoubleClickListener(doubleClickListener);
        }
        // The menu needs the viewer's tree, so without a viewer there is no menu.
        this.outlineMenu = treeViewer != null ? new OutlineMenu(this, treeViewer) : null;
        if (treeViewer != null) {
            treeViewer.getTree().setMenu(outlineMenu.getRootMenu());
        }
    }

    public IQMLModelContext getContext() {
        return context;
    }

    public ModelNotifier getModelNotifier() {
        return modelNotifier;
    }

    /* package */ void dispose() {
        // The viewer may be null, and then there is no menu either.
        if (treeViewer != null) {
            treeViewer.removeSelectionChangedListener(singleClickListener);
            treeViewer.removeDoubleClickListener(doubleClickListener);
            outlineMenu.dispose();
        }
    }

    /**
     * Replaces both the content and label providers of the current tree viewer. This method ensures that this new values are properly sync with the internal state of the viewer.
     */
    public void setupTreeViewer( //
            final BaseLabelProvider labelProvider, //
            final IContentProvider contentProvider) //
    {
        redrawAtOnce(new Runnable() {
            @Override
            public void run() {
                // Replacing providers and clearing the input fires selection changes that do not
                // come from the user; they must not reach the view mode.
                boolean asc = allowSingleClick.getAndSet(false);
                treeViewer.setLabelProvider(labelProvider);
                treeViewer.setContentProvider(contentProvider);
                // Input is reset to null so the new content provider starts from an empty tree;
                // callers set the real input afterwards.
                treeViewer.setInput(null);
                allowSingleClick.set(asc);
            }
        });
    }

    /**
     * @return the current input of the {@link TreeViewer} being used by this {@link OutlineController}.
     */
    public Object getTreeViewerInput() {
        return treeViewer != null ? treeViewer.getInput() : null;
    }

    /**
     * Sets the input of the {@link TreeViewer} used by this {@link OutlineController}.
     */
    public void setTreeViewerInput(final Object input) {
        if (treeViewer != null) {
            final boolean asc = allowSingleClick.getAndSet(false);
            treeViewer.setInput(input);
            allowSingleClick.set(asc);
        }
    }

    /**
     * Sets the selected objects for the {@link TreeViewer} in the outline
     * @param selectedObjectList is a {@link List} that corresponds to the content provider's model objects
     */
    public void setTreeViewerSelectedObjectList(final List<?> selectedObjectList) {
        if (treeViewer != null) {
            final boolean asc = allowSingleClick.getAndSet(false);
            // Suppressed so pushing a selection into the viewer does not echo back as a user
            // click.
            treeViewer.setSelection(new StructuredSelection(selectedObjectList));
            allowSingleClick.set(asc);
        }
    }

    /**
     * Behaves similar to {@link Display#asyncExec(Runnable)} except that will filter out the scheduled {@link Runnable} if the underlying {@link TreeViewer#getControl()} is disposed.
     * @throws NullPointerException if {@code runnable} is {@code null}.
     */
    public void asyncExec(final Runnable runnable) {
        if (treeViewer != null) {
            final Control control = treeViewer.getControl();
            // The control is checked both here and inside the scheduled task, because it can be
            // disposed before the queued task runs.
            if (control != null && !control.isDisposed()) {
                final Display display = control.getDisplay();
                display.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        if (!control.isDisposed()) {
                            runnable.run();
                        }
                    }
                });
            }
        }
    }

    /**
     * Executes the given {@link Runnable} while temporary deactivating the {@link Tree#setRedraw(boolean)} of the underlying {@link #treeViewer}.
     */
    private void redrawAtOnce(final Runnable runnable) {
        synchronized (redrawAtOnceSync) {
            final Tree tree = treeViewer.getTree();
            // A disposed tree makes the runnable a silent no-op. Redraw is re-enabled in finally
            // so an exception cannot leave the tree frozen.
            if (!tree.isDisposed()) {
                tree.setRedraw(false);
                try {
                    runnable.run();
                } finally {
                    tree.setRedraw(true);
                }
            }
        }
    }

    public void refreshTreeContent(final boolean expandAll) {
        redrawAtOnce(new Runnable() {
            @Override
            public void run() {
                // The refresh reads the model, so it runs under the context's read access; the
                // view mode then reapplies its selection with events still suppressed.
                context.readAccess(new Runnable() {
                    @Override
                    public void run() {
                        boolean asc = allowSingleClick.getAndSet(false);
                        treeViewer.refresh(true);
                        if (expandAll) {
                            treeViewer.expandAll();
                        }
                        page.getActualViewMode().refreshSelection();
                        allowSingleClick.set(asc);
                    }
                });
            }
        });
    }

    //-----------------------------------------------
    //----SingleClickListener------------------------------------------
    //-----------------------------------------------

    /**
     * This listener executes the {@link IOutlineViewMode#singleClicked(List)} method.
     */
    private final class SingleClickListener implements ISelectionChangedListener {

        @Override
        public void selectionChanged(final SelectionChangedEvent event) {
            // Selection events fired while the controller itself changes the viewer are dropped
            // here.
            if (!allowSingleClick.get()) {
                return;
            }

            final ISelection selection = event.getSelection();
            if (selection instanceof IStructuredSelection) {
                final Iterator<?> iterator = ((IStructuredSelection) selection).iterator();
                // An empty selection still produces an empty list, so the view mode is told about
                // deselection too.
                final List<Object> list = new ArrayList<Object>();
                while (iterator.hasNext()) {
                    final Object selectedObject = iterator.next();
                    list.add(selectedObject);
                }

                final IOutlineViewMode actualViewMode = page.getActualViewMode();
                if (actualViewMode != null) {
                    actualViewMode.singleClicked(list);
                }
            }
        }
    }

    //-----------------------------------------------
    //----double click listener------------------------------------------
    //-----------------------------------------------

    /**
     * This listener executes the {@link IOutlineViewMode#doubleClicked(Object)} method.
     */
    private final class DoubleClickListener implements IDoubleClickListener {

        @Override
        public void doubleClick(final DoubleClickEvent event) {
            final ISelection selection = event.getSelection();
            if (selection instanceof IStructuredSelection) {
                final IStructuredSelection ss = (IStructuredSelection) selection;
                // Only the first element is forwarded; it is null when the selection is empty.
                final Object selectedModelObject = ss.getFirstElement();
                final IOutlineViewMode actualViewMode = page.getActualViewMode();
                if (actualViewMode != null) {
                    actualViewMode.doubleClicked(selectedModelObject);
                }
            }
        }
    }

}
