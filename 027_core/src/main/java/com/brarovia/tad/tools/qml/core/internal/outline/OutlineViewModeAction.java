package com.brarovia.tad.tools.qml.core.internal.outline;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import org.eclipse.jface.action.Action;

/**
 * Triggers the setNextViewModeIndex operation of the assigned page, to change to the next view
 * mode.
 */
public final class OutlineViewModeAction extends Action {

	/**
	 * Page on which the action is working.
	 */
	private final IQMLContentOutlinePage page;

	/**
	 * @param page
	 *            to be controlled.
	 */
	public OutlineViewModeAction(IQMLContentOutlinePage page) {
		// No text is given; the image and tooltip are set later through updateDisplay.
		super(null, AS_PUSH_BUTTON);
		this.page = page;
	}

	/**
	 * Sticks the display values of the action to values the assigned viewModeFactory
	 * offers.
	 * 
	 * @param nextViewModeFactory
	 *            to be considered.
	 */
	public void updateDisplay(IOutlineViewMode.Factory nextViewModeFactory) {
		// The icon and tooltip describe the mode the button switches to next, not the current
		// mode. A null factory clears both.
		setImageDescriptor(nextViewModeFactory != null ? QMLCorePlugin.getImageDescriptor(nextViewModeFactory
				.getDisplayIconPath()) : null);
		setToolTipText(nextViewModeFactory != null ? nextViewModeFactory.getDisplayToolTipText() : null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		this.page.setNextViewModeIndex();
	}

}
