/*
 * Single-method callback that receives an Eclipse workspace resource delta.
 */
package com.brarovia.tad.tools.qml.sim;

import org.eclipse.core.resources.IResourceDelta;

public interface ResourceMonitor {

	void resourceChanged(IResourceDelta resourceDelta);

}
