package com.brarovia.tad.tools.qml.sim.internal.paint;

import com.brarovia.tad.tools.qml.sim.Activator;
import com.brarovia.tad.tools.qml.sim.Disposable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;

/**
 * 
 * Resources can be defined by computed identification key. Once used for accessing resource.
 * 
 * TODO This class requires careful handling of multithreaded environment.
 * 
 */
public final class ResourcePallet implements Disposable {

	/**
	 * Owns every stored resource; dispose releases all of them together.
	 */
	private final Map<String, Resource> resources = new HashMap<String, Resource>();
	private boolean disposed = false;


	public static final String COLOR_SELECTION_ORANGE = "color.selection.orange";
	public static final String COLOR_UniversalGray = "color.universalGray";
	

	/**
	 * Registering before init lets the activator dispose this pallet along with its colors.
	 */
	public ResourcePallet(Display display) {
		Activator.register(this);
		init(display);
	}

	private void init(Display display) {
		// Colors are created once per pallet and shared by every figure that draws with it.
		resources.put(COLOR_SELECTION_ORANGE, new Color(display, 255, 140, 0));
		resources.put(COLOR_UniversalGray, new Color(display, 222, 222, 222));
	}
	
	/**
	 * Get resource identified by id. Returns <code>null</code> in case there is no such resource.
	 * 
	 * @param id
	 *            unique identification of some resource
	 */
	@SuppressWarnings("unchecked")
	public <T extends Resource> T get(String id) {
		// The cast is unchecked, so a caller asking for the wrong Resource subtype only fails with
		// ClassCastException where the value is used.
		return (T) get(id, null);
	}
	
	/**
	 * Get resource identified by id. In case there is no such resource defined by
	 * id, <code>def</code> is returned (keep in mind this might be <code>null</code> too).
	 * 
	 * @param <T>
	 *            type of resource to use
	 * @param id
	 *            id of supposed to be resource
	 * @param def
	 *            default value in case not such resource exists
	 * @return resource identified by id or <code>def</code>
	 */
	@SuppressWarnings("unchecked")
	public <T extends Resource> T get(String id, T def) {
		if (resources.containsKey(id)) {
			return (T) resources.get(id);
		}
		return def;
	}

	@Override
	public void dispose() {
		// After dispose the map is empty, so every get returns its default or null.
		Collection<Resource> values = resources.values();
		for (Resource value : values) {
			value.dispose();
		}
		resources.clear();
		disposed = true;
	}

	@Override
	public boolean isDisposed() {
		return disposed;
	}

}
