package com.brarovia.tad.tools.qml.sim.internal.command;

import com.brarovia.tad.tools.qml.sim.internal.InteractiveTool;
import com.brarovia.tad.tools.qml.sim.internal.ToolClient;
import com.brarovia.tad.tools.qml.sim.internal.ZoomSupport;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Toolbar action that runs one kind of zoom on its own ZoomSupport instance; the ratio is used
 * only by the FIXED type.
 */
public class ZoomHandler extends AbstractToolAction {

	/**
	 * 
	 * Indicates what type of zoom to use.
	 * 
	 */
	static enum Type {

		/**
		 * Indicates free-hand zooming.
		 */
		FREE,

		/**
		 * Indicates zooming will be set to working as is.
		 */
		RESET,

		/**
		 * Indicates zooming will be set to such value that whole scene will be visible in editing area.
		 */
		FIT_ALL,

		/**
		 * Indicates zooming will show selection as large as possible.
		 */
		FIT_SELECTION,

		/**
		 * Used along with fixed value percentage set in ratio. Sets scene to that percent of zooming.
		 */
		FIXED
	}

	private Type type;
	/**
	 * The default of 1 means 100%; it only matters for FIXED handlers.
	 */
	private float ratio = 1f;

	private ZoomSupport zoom = new ZoomSupport();


	public ZoomHandler(Type type, ImageDescriptor image, ToolClient client) {
		this(type, IAction.AS_CHECK_BOX, image, client);
	}
	public ZoomHandler(Type type, int actionStyle, ImageDescriptor image, ToolClient client) {
		super(null, actionStyle, image, client);
		this.type = type;
		
		// Only the check-box style constructors ask for the action to be checked when the tool is
		// activated; ratio-based handlers are plain actions.
		setCheckOnToolActivation(true);
	}
	public ZoomHandler(Type type, float ratio, ImageDescriptor image, ToolClient client) {
		super(null, image, client);
		this.type = type;
		this.ratio = ratio;
	}
	/**
	 * Text-only variant used for combo items; the client may be null there because run only calls
	 * into ZoomSupport.
	 */
	public ZoomHandler(Type type, float ratio, String text, ToolClient client) {
		super(text, client);
		this.type = type;
		this.ratio = ratio;
	}
	
	@Override
	protected InteractiveTool getTool() {
		return zoom;
	}
	
	@Override
	public void run() {
		try {
			switch (type) {
			case FREE:
				zoom.freeHand();
				break;
			case RESET:
				zoom.reset();
				break;
			case FIT_ALL:
				zoom.fitAll();
				break;
			case FIT_SELECTION:
				zoom.fitSelection();
				break;
			case FIXED:
				zoom.setZoom(ratio);
				break;
			}
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

}
