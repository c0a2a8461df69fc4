package com.alrarix.tools.ide.target.core.model;

/**
 * A target was added or removed, or an element's data or children changed.
 */
public class TargetEvent {

	public static final int ADDED = 1;
	public static final int REMOVED = 2;
	public static final int CHANGED = 3;

	private final ITargetElement element;
	private final int type;

	public TargetEvent(ITargetElement element, int type) {
		this.element = element;
		this.type = type;
	}

	public ITargetElement getElement() {
		return element;
	}

	/** @return ADDED, REMOVED or CHANGED */
	public int getType() {
		return type;
	}

	@Override
	public String toString() {
		// Any type other than ADDED or REMOVED prints as changed.
		return element + (type == ADDED ? " added" : type == REMOVED ? " removed" : " changed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
