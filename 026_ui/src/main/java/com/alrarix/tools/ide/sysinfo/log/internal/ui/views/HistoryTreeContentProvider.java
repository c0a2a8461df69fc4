/*
 * Supplies the history tree's content. The HistoryManager singleton acts as the root, its target
 * systems form the top level, and deeper levels come from the base provider only under snapshot
 * elements. Each instance registers itself as a history listener when it is constructed and
 * deregisters in dispose, so it must be disposed to stop receiving notifications. Added, changed
 * and removed systems are queued through doASyncAction and replayed through change(). That method,
 * like update() and handleTargetEvents, drops anything that is not a snapshot.
 */
package com.alrarix.tools.ide.sysinfo.log.internal.ui.views;

import com.alrarix.tools.ide.sysinfo.log.core.HistoryManager;
import com.alrarix.tools.ide.sysinfo.log.core.IHistoryManagerListener;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetDataElementSnapshot;
import com.alrarix.tools.ide.target.core.model.ITargetElement;
import com.alrarix.tools.ide.target.core.model.TargetEvent;
import com.alrarix.tools.ide.target.ui.NewTargetTreeContentProvider;

import java.util.ArrayList;

/**
 * Content provider for the history tree.
 */
public class HistoryTreeContentProvider extends NewTargetTreeContentProvider
	implements IHistoryManagerListener {

	public HistoryTreeContentProvider() {
		super(3);
		HistoryManager.getManager().addHistoryManagerListener(this);
	}
	
	public Object getParent(Object element) {
		if (element instanceof ITargetDataElement) {
			ITargetDataElement edata = (ITargetDataElement)element;
			// System-type elements hang directly under the manager root, so the viewer can walk up
			// from a system to the input.
			if (edata.getType() == ITargetElement.TYPE_SYS) {
				return HistoryManager.getManager();
			}
		}
		return super.getParent(element);
	}
	
	public Object[] getChildren(Object parentElement) {
		if (parentElement == HistoryManager.getManager()) {
			return HistoryManager.getManager().getTargetSystems();
		}
		if (parentElement instanceof ITargetDataElementSnapshot) {
			return super.getChildren(parentElement);
		}
		// Any other parent, including a non-snapshot data element, is shown as a leaf.
		return new Object[0];
	}
	
	public Object[] getElements(Object parent) {
		// HistoryView sets the manager as input, so the top-level elements are its target systems.
		return getChildren(parent);
	}
	
	public void handleTargetEvents(TargetEvent[] events) {
		ArrayList newEvents = new ArrayList();
		for (int i=0; i<events.length; i++) {
			if (events[i].getElement() instanceof ITargetDataElementSnapshot)
				newEvents.add(events[i]);
		}
		// When no snapshot events remain after filtering, the base handler is not called at all.
		if (newEvents.size() > 0)
			super.handleTargetEvents((TargetEvent[])newEvents.toArray(new TargetEvent[newEvents.size()]));
	}
		
	public void dispose() {
		HistoryManager.getManager().removeHistoryManagerListener(this);
		super.dispose();
	}

	public void systemAdded(final ITargetDataElementSnapshot system) {
		doASyncAction(new Runnable() {
			public void run() {
				// The flags are delete and then add. An added system passes add=true, a changed
				// one passes both false, and a removed one passes delete=true. The input is read
				// when the runnable executes, not when it was queued.
				change(system, false, true, getInput());
			}
		});
	}

	public void systemChanged(final ITargetDataElementSnapshot system) {
		doASyncAction(new Runnable() {
			public void run() {
				change(system, false, false, getInput());
			}
		});
	}

	public void systemRemoved(final ITargetDataElementSnapshot system) {
		doASyncAction(new Runnable() {
			public void run() {
				change(system, true, false, getInput());
			}
		});
	}
	
	public void change(Object element, boolean delete, boolean add, Object input) {
		if (element instanceof ITargetDataElementSnapshot)
			super.change(element, delete, add, input);
	}
	
	public void update(Object element, String properties[]) {
		if (element instanceof ITargetDataElementSnapshot)
			super.update(element, properties);
	}
}
