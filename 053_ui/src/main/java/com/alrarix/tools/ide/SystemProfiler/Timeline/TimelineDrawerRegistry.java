package com.alrarix.tools.ide.SystemProfiler.Timeline;

import com.alrarix.tools.ide.SystemProfiler.ui.panes.ISystemProfilerDrawer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * The timeline drawers of the extension point com.alrarix.tools.ide.SystemProfiler.Timeline.TimelineDrawer
 * (element "drawer", attributes "name" and "class").
 */
public class TimelineDrawerRegistry {
	public static final String EXTENSION_POINT = "com.alrarix.tools.ide.SystemProfiler.Timeline.TimelineDrawer"; //$NON-NLS-1$

	private static final TimelineDrawerRegistry INSTANCE = new TimelineDrawerRegistry();

	public static TimelineDrawerRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * @return a new drawer of the name
	 * @throws CoreException when none is registered or it cannot be made
	 */
	public ISystemProfilerDrawer getTimelineDrawer(String name) throws CoreException {
		return (ISystemProfilerDrawer) create(EXTENSION_POINT, name);
	}

	/**
	 * Shared by both registries. The first element whose "name" attribute matches wins, and each
	 * call makes a new instance of its "class". No match throws CoreException naming the point and
	 * name; a null name throws NullPointerException.
	 */
	static Object create(String point, String name) throws CoreException {
		IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(point);
		for (int i = 0; i < elements.length; i++) {
			if (name.equals(elements[i].getAttribute("name"))) //$NON-NLS-1$
				return elements[i].createExecutableExtension("class"); //$NON-NLS-1$
		}
		throw new CoreException(Status.error("No drawer " + name + " at " + point));
	}
}
