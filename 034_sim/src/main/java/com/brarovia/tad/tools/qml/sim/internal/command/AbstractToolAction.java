package com.brarovia.tad.tools.qml.sim.internal.command;

import com.brarovia.tad.tools.qml.sim.VetoToolException;
import com.brarovia.tad.tools.qml.sim.internal.InteractiveTool;
import com.brarovia.tad.tools.qml.sim.internal.ToolClient;
import com.brarovia.tad.tools.qml.sim.internal.ToolClientObserver;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Action that activates a tool on its ToolClient and, if enabled, mirrors which tool is active
 * through its checked state.
 */
abstract class AbstractToolAction extends Action implements ToolClientObserver {
	// checked when tool activated
	protected boolean checkOnToolActivation = false;
	/**
	 * May be null; run() then skips enabling the tool but may still mark the action checked.
	 */
	protected final ToolClient client;

	protected AbstractToolAction(final ToolClient client) {
		this.client = client;
	}

	protected AbstractToolAction(final String text, final ToolClient client) {
		super(text);
		this.client = client;
	}

	protected AbstractToolAction(final String nameLabel, final ImageDescriptor findImage, final ToolClient client) {
		super(nameLabel, findImage);
		this.client = client;
	}

	/**
	 * 
	 * @param label
	 *            the name of action
	 * @param property
	 *            SWT bit mask properties such as
	 *            {@link org.eclipse.jface.action.IAction#AS_CHECK_BOX} or
	 *            {@link org.eclipse.jface.action.IAction#AS_RADIO_BUTTON}
	 */
	protected AbstractToolAction(final String label, final int property, final ImageDescriptor icon, final ToolClient client) {
		super(label, property);
		this.client = client;
		// The image is set after super(label, property), so a style such as AS_CHECK_BOX is in
		// place before the icon.
		setImageDescriptor(icon);
	}

	/**
	 * 
	 * @param label
	 *            the name of action
	 * @param property
	 *            SWT bit mask properties such as
	 *            {@link org.eclipse.jface.action.IAction#AS_CHECK_BOX} or
	 *            {@link org.eclipse.jface.action.IAction#AS_RADIO_BUTTON}
	 */
	protected AbstractToolAction(final String label, final int property, final ToolClient client) {
		super(label, property);
		this.client = client;
	}

	protected boolean isCheckOnToolActivation() {
		return checkOnToolActivation;
	}

	protected void setCheckOnToolActivation(final boolean checkOnToolActivation) {
		this.checkOnToolActivation = checkOnToolActivation;
	}

	/**
	 * This is the tool being enabled by this action. 
	 * @return the non null instance of tool.
	 */
	protected abstract InteractiveTool getTool();

	@Override
	public void toolChanged(final ToolClient client, final InteractiveTool oldTool, final InteractiveTool newTool) {
		// Only reacts when check-on-activation is enabled and the change came from this action's
		// own client; events from other clients are ignored.
		if (this.isCheckOnToolActivation() && client.equals(this.client)) {
			// getTool() must not return null here, otherwise this throws NullPointerException on
			// every matching tool change.
			if (this.getTool().equals(newTool)) {
				this.setChecked(true);
			} else {
				this.setChecked(false);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brarovia.tad.tools.qml.sim.internal.ToolClientObserver#canDeactivateTool(com.brarovia.tad.tools.qml.sim.internal.ToolClient, com.brarovia.tad.tools.qml.sim.internal.InteractiveTool)
	 */
	@Override
	public void canDeactivateTool( ToolClient client, InteractiveTool tool )
			throws VetoToolException {
	}

	/**
	 * With check-on-activation the action is marked checked even when there is no client and no
	 * tool was enabled.
	 */
	@Override
	public void run() {
		if (this.client != null) {
			this.client.enableTool(this.getTool());
		}
		if (this.isCheckOnToolActivation()) {
			this.setChecked(true);
		}
	}
}
