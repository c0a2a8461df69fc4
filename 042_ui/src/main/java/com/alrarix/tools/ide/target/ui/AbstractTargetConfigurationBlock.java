package com.alrarix.tools.ide.target.ui;

import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.model.ITargetElement;
import com.alrarix.tools.ide.target.core.model.ITargetModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * A list of the workspace's targets to pick one from, with a button that runs the subclass's
 * action for making a new target. Listeners hear when the selection changes; the selection stays
 * readable once the controls are gone.
 */
public abstract class AbstractTargetConfigurationBlock {

	private TableViewer viewer;
	private ViewerFilter filter;
	private final List<Listener> listeners = new ArrayList<>();
	private List<ITargetElement> selected = new ArrayList<>();

	/** @return the action that makes a new target, or null for none */
	protected abstract Action createNewTargetAction(Shell shell);

	public void fillComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		viewer = new TableViewer(composite, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 100;
		viewer.getTable().setLayoutData(data);
		// With TYPE_SYS as the depth only systems are listed, never their processes.
		viewer.setContentProvider(new NewTargetTreeContentProvider(ITargetElement.TYPE_SYS));
		viewer.setLabelProvider(new TargetElementLabelProvider());
		viewer.setComparator(new ViewerComparator());
		// A filter set before the controls exist is applied here, because setViewerFilter reaches
		// only an existing viewer.
		if (filter != null) {
			viewer.addFilter(filter);
		}
		viewer.setInput(TargetCorePlugin.getDefault().getTargetRegistry());
		viewer.addSelectionChangedListener(event -> {
			List<ITargetElement> targets = new ArrayList<>();
			for (Object element : ((IStructuredSelection) event.getSelection()).toList()) {
				if (element instanceof ITargetElement) {
					targets.add((ITargetElement) element);
				}
			}
			// A new list is assigned rather than the old one changed. Lists read earlier stay as
			// they were, and the selection stays readable after the table is disposed.
			selected = targets;
			Event changed = new Event();
			// Listeners get an SWT.Selection event whose widget is the table.
			changed.widget = viewer.getTable();
			changed.type = SWT.Selection;
			// Iterates over a copy, so a listener may add listeners while it is being told.
			for (Listener listener : new ArrayList<>(listeners)) {
				listener.handleEvent(changed);
			}
		});

		final Action action = createNewTargetAction(composite.getShell());
		if (action != null) {
			Button button = new Button(composite, SWT.PUSH);
			button.setText(action.getText());
			button.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
			button.addListener(SWT.Selection, event -> {
				action.run();
				// The action may have made a target, so the list is read again afterwards.
				updateTargets();
			});
		}
	}

	/** Listeners hear each change of the selection. */
	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	/** @return the selected targets' system elements */
	public List<ITargetElement> getSelectedTargets() {
		return new ArrayList<>(selected);
	}

	/** Shows only the targets the filter selects; null shows all. */
	public void setViewerFilter(ViewerFilter newFilter) {
		// The old filter is removed before the new one is added, so at most one of this block's
		// filters is set.
		if (viewer != null && filter != null) {
			viewer.removeFilter(filter);
		}
		filter = newFilter;
		if (viewer != null && filter != null) {
			viewer.addFilter(filter);
		}
	}

	/** Reads the targets again. */
	public void updateTargets() {
		// After the controls are disposed, this and selectTargetForModel do nothing.
		if (viewer != null && !viewer.getControl().isDisposed()) {
			viewer.refresh();
		}
	}

	/** Selects the model's target. */
	public void selectTargetForModel(ITargetModel model) {
		if (viewer != null && !viewer.getControl().isDisposed()) {
			// Selects and reveals the model's system element, since the table lists systems.
			viewer.setSelection(new StructuredSelection(model.getSystem()), true);
		}
	}
}
