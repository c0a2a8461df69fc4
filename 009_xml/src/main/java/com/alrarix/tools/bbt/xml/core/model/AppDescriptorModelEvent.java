package com.alrarix.tools.bbt.xml.core.model;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorResource;

import java.util.EventObject;

/**
 * The event in which an AppDescriptor model was modified.
 */
public class AppDescriptorModelEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The {@link AppDescriptorResource} was loaded from an external source.
	 */
	public static final int MODEL_LOADED = 0;
	/**
	 * The {@link AppDescriptorResource} is no longer valid.
	 */
	public static final int MODEL_UNLOADED = 1;
	/**
	 * The {@link AppDescriptorResource} has been written to another external
	 * source or a different reference now points of the same file.
	 */
	public static final int MODEL_RELOADED = 2;
	/**
	 * The model has been marked dirty or saved.
	 */
	public static final int MODEL_DIRTY_STATE_CHANGED = 3;
	/**
	 * One of the MODEL_* constants; the constructor does not check the value.
	 */
	private final int type;

	/**
	 * Creates a new event.
	 *
	 * @param source
	 *            the observing agent
	 * @param type
	 *            one of {@link #MODEL_LOADED}, {@link #MODEL_UNLOADED},
	 *            {@link #MODEL_RELOADED} or {@link #MODEL_DIRTY_STATE_CHANGED}
	 */
	public AppDescriptorModelEvent(IAppDescriptorModelReference source, int type) {
		super(source);
		this.type = type;
	}

	@Override
	public IAppDescriptorModelReference getSource() {
		return (IAppDescriptorModelReference) super.getSource();
	}

	public final AppDescriptorResource getModel() {
		// Delegates to the reference, so the resource returned is whatever the reference holds
		// now, not when the event was made.
		return getSource().get();
	}

	/**
	 * The type of event.
	 *
	 * @return one of {@link #MODEL_LOADED}, {@link #MODEL_UNLOADED},
	 *         {@link #MODEL_RELOADED} or {@link #MODEL_DIRTY_STATE_CHANGED}
	 */
	public int getType() {
		return type;
	}

}
