package com.alrarix.tools.ide.target.ui;

import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.TargetRegistry;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetEventListener;
import com.alrarix.tools.ide.target.core.model.TargetEvent;

import org.eclipse.jface.viewers.AbstractTableViewer;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

/**
 * Shows target elements down to a depth: 1 the systems, 2 with their processes, 3 with the
 * threads too. Its input is the target registry (the workspace's targets) or an element (its
 * children). It follows the target events: targets added and removed (with the registry as input)
 * and elements whose data changed.
 */
public class NewTargetTreeContentProvider implements ITreeContentProvider, ITargetEventListener {

	private static final Object[] NONE = new Object[0];

	private final int depth;
	private StructuredViewer viewer;
	private Object input;
	private boolean listening;

	/** @param depth the deepest element type shown (ITargetElement.TYPE_SYS to TYPE_THREAD) */
	public NewTargetTreeContentProvider(int depth) {
		this.depth = depth;
	}

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof TargetRegistry) {
			// With the registry as input, the top elements are the target models.
			return ((TargetRegistry) inputElement).getTargetModels();
		}
		// An array input is shown as it is.
		if (inputElement instanceof Object[]) {
			return (Object[]) inputElement;
		}
		return getChildren(inputElement);
	}

	public Object[] getChildren(Object parentElement) {
		// Only elements above the depth open. With depth TYPE_PROC a process has no children, so
		// threads stay hidden.
		if (parentElement instanceof ITargetDataElement && ((ITargetDataElement) parentElement).getType() < depth) {
			return ((ITargetDataElement) parentElement).getChildren();
		}
		return NONE;
	}

	public Object getParent(Object element) {
		return element instanceof ITargetDataElement ? ((ITargetDataElement) element).getParent() : null;
	}

	public boolean hasChildren(Object element) {
		// This follows getChildren, so an element at the depth never shows an expander.
		return getChildren(element).length > 0;
	}

	public void inputChanged(Viewer newViewer, Object oldInput, Object newInput) {
		viewer = newViewer instanceof StructuredViewer ? (StructuredViewer) newViewer : null;
		input = newInput;
		// Registers with the registry once, on the first input while the core plug-in runs, and
		// stays registered across later inputs until dispose.
		if (!listening && TargetCorePlugin.getDefault() != null) {
			TargetCorePlugin.getDefault().getTargetRegistry().addTargetListener(this);
			listening = true;
		}
	}

	public void dispose() {
		if (listening && TargetCorePlugin.getDefault() != null) {
			TargetCorePlugin.getDefault().getTargetRegistry().removeTargetListener(this);
		}
		listening = false;
	}

	public Object getInput() {
		return input;
	}

	/** Runs the action in the viewer's UI thread, unless the viewer is gone. */
	protected void doASyncAction(final Runnable action) {
		// The viewer is changed only on its display's thread, later. The action is dropped when
		// there is no viewer or the control is gone. The control is checked again when the action
		// runs, because it can be disposed in between.
		final Control control = viewer == null ? null : viewer.getControl();
		if (control != null && !control.isDisposed()) {
			control.getDisplay().asyncExec(() -> {
				if (!control.isDisposed()) {
					action.run();
				}
			});
		}
	}

	/**
	 * Shows a change of an element: it was removed, or added (below its parent, or the input
	 * when it has none), or its data and children changed. Runs in the UI thread.
	 */
	public void change(Object element, boolean delete, boolean add, Object inputElement) {
		if (viewer == null) {
			return;
		}
		if (delete) {
			// Trees and tables remove just the element. Any other structured viewer is refreshed
			// whole.
			if (viewer instanceof AbstractTreeViewer) {
				((AbstractTreeViewer) viewer).remove(element);
			} else if (viewer instanceof AbstractTableViewer) {
				((AbstractTableViewer) viewer).remove(element);
			} else {
				viewer.refresh();
			}
		} else if (add) {
			Object parent = getParent(element);
			if (viewer instanceof AbstractTreeViewer) {
				((AbstractTreeViewer) viewer).add(parent == null ? inputElement : parent, element);
			} else if (viewer instanceof AbstractTableViewer) {
				((AbstractTableViewer) viewer).add(element);
			} else {
				viewer.refresh();
			}
		} else {
			// The element and what lies below it are read again.
			viewer.refresh(element);
		}
	}

	/** Updates the element's label. Runs in the UI thread. */
	public void update(Object element, String[] properties) {
		if (viewer != null) {
			viewer.update(element, properties);
		}
	}

	/** Targets come and go only where the registry is the input; changed elements are shown anywhere. */
	public void handleTargetEvents(final TargetEvent[] events) {
		doASyncAction(() -> {
			for (TargetEvent event : events) {
				// A changed element is shown whatever the input is. Additions and removals apply
				// only where the registry is the input, since only there are the targets the top
				// elements.
				if (event.getType() == TargetEvent.CHANGED) {
					change(event.getElement(), false, false, input);
				} else if (input instanceof TargetRegistry) {
					change(event.getElement(), event.getType() == TargetEvent.REMOVED, event.getType() == TargetEvent.ADDED, input);
				}
			}
		});
	}
}
