/*
 * Keeps a back-and-forward history of profiler events that the user moves through by caller and
 * callee, with position as the cursor into callStack. A position of -1 means the stack is empty.
 * Each change selects the current event in the owning ProfilerModel and fires PROP_CALL_STACK.
 * While that selection runs, ignoreSelect is set, so a select call made back into this model at
 * that time does not reset the history.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.model;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerEvent;

import java.util.ArrayList;
import java.util.List;

public final class CallStackModel extends AbstractModel {
	public static final String PROP_CALL_STACK = "callStack"; //$NON-NLS-1$
	
	private final ProfilerModel model;
	/**
	 * Index of the current event in callStack, or -1 when the stack is empty.
	 */
	private int position;
	private final List<ProfilerEvent> callStack;
	/**
	 * Set only while selectEvent forwards a selection to the model.
	 */
	private boolean ignoreSelect = false;
	
	CallStackModel(ProfilerModel model) {
		this.model = model;
		this.callStack = new ArrayList<ProfilerEvent>();
		// Starts empty, with position -1.
		clear();
	}

	public boolean hasNext() {
		if (position == -1) {
			return false;
		}
		if (position < callStack.size() - 1) {
			return true;
		}
		return false;
	}

	public boolean hasPrevious() {
		if (position == -1) {
			return false;
		}
		if (position > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Starts a new history that holds only this event. The call is ignored while this model is
	 * itself forwarding a selection.
	 */
	public void select(ProfilerEvent event) {
		if (ignoreSelect) {
			return;
		}
		
		callStack.clear();
		callStack.add(event);
		position = 0;
		selectEvent(event);
		
		// The false/true pair is only a changed signal, and listeners re-read the stack.
		propertyChangeSupport.firePropertyChange(PROP_CALL_STACK, false, true);
	}

	/**
	 * At the head, the caller is inserted in front and position stays 0. Otherwise the cursor
	 * steps back, and if that entry is not the same object, entries before it are dropped and it
	 * is replaced. Example: [A,B,C] at 2, selectCaller(X) gives position 1, removes A, and leaves
	 * [X,C] at 0.
	 */
	public void selectCaller(ProfilerEvent event) {
		if (position == 0) {
			callStack.add(0, event);
		} else {
			position--;
			if (event != callStack.get(position)) {
				adjustStackHead();
				callStack.set(0, event);
				position = 0;
			}
		}
		selectEvent(event);
		propertyChangeSupport.firePropertyChange(PROP_CALL_STACK, false, true);
	}

	/**
	 * Drops everything after the cursor before appending, so forward history is lost. Example:
	 * [A,B,C] at 0, selectCallee(D) gives [A,D] at 1.
	 */
	public void selectCallee(ProfilerEvent event) {
		adjustStackTail();
		callStack.add(event);
		position++;
		selectEvent(event);
		propertyChangeSupport.firePropertyChange(PROP_CALL_STACK, false, true);
	}
	
	private void adjustStackTail() {
		// Removes from the end until the cursor is the last entry.
		while (callStack.size() != 0 && position < callStack.size() - 1) {
			callStack.remove(callStack.size() - 1);
		}
	}
	
	private void adjustStackHead() {
		// Removes from the front, shifting the cursor down, until it reaches index 0.
		while (callStack.size() != 0 && position != 0) {
			callStack.remove(0);
			position--;
		}
	}

	public void clear() {
		callStack.clear();
		position = -1;
		propertyChangeSupport.firePropertyChange(PROP_CALL_STACK, false, true);
	}

	public void moveToNext() {
		if (!hasNext()) {
			return;
		}
		position++;
		selectEvent(callStack.get(position));
		propertyChangeSupport.firePropertyChange(PROP_CALL_STACK, false, true);
	}

	public void moveToPrevious() {
		if (!hasPrevious()) {
			return;
		}
		position--;
		selectEvent(callStack.get(position));
		propertyChangeSupport.firePropertyChange(PROP_CALL_STACK, false, true);
	}

	public String toString() {
		StringBuilder stack = new StringBuilder();
		for (ProfilerEvent event : callStack) {
			stack.append(String.format("\"%s:%s\";", event.getLocationData(), event.getLocationLine())); //$NON-NLS-1$
		}
		return String.format("CallStackModel[position=%d, callStack.size=%d stack=%s]", //$NON-NLS-1$
				position, callStack.size(), stack.toString());
	}
	
	/**
	 * The flag is reset in finally so that an exception from the model cannot leave later select
	 * calls ignored.
	 */
	private void selectEvent(ProfilerEvent event) {
		try {
			ignoreSelect = true;
			model.selectEvent(event);
		} finally {
			ignoreSelect = false;
		}
	}
}
