package com.brarovia.tad.tools.qml.sim.ws;

import org.eclipse.swt.widgets.Control;

/**
 * This platform always reports -1, the value the base class documents for a handle that can not be
 * accessed.
 */
public class NativeHandleAccessor_gtk extends NativeHandleAccessor {

	@Override
	public long getNativeHandle( Control control )
	{
		// the native handle is not accessed on this platform
		return -1;
	}

}
