package com.alrarix.tools.ide.SystemProfiler.Timeline;

import com.alrarix.tools.ide.SystemProfiler.ui.panes.IIPCDrawer;

import org.eclipse.core.runtime.CoreException;

/**
 * The IPC drawers of the extension point com.alrarix.tools.ide.SystemProfiler.Timeline.IPCDrawer
 * (element "drawer", attributes "name" and "class").
 */
public class IPCDrawerRegistry {
	public static final String EXTENSION_POINT = "com.alrarix.tools.ide.SystemProfiler.Timeline.IPCDrawer"; //$NON-NLS-1$

	private static final IPCDrawerRegistry INSTANCE = new IPCDrawerRegistry();

	public static IPCDrawerRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * @return a new drawer of the name
	 * @throws CoreException when none is registered or it cannot be made
	 */
	public IIPCDrawer getIPCDrawer(String name) throws CoreException {
		// Goes through TimelineDrawerRegistry.create: the first "drawer" of that name wins and
		// every call makes a new instance.
		return (IIPCDrawer) TimelineDrawerRegistry.create(EXTENSION_POINT, name);
	}
}
