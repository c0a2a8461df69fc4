package com.alrarix.tools.ide.qde.debug.core;

import com.alrarix.tools.ide.utils.target.IQNXTargetProcessInfo;

import org.eclipse.debug.core.model.IProcess;

/**
 * A process of a launch that runs on a target: its target process id, connection and launch
 * service are those of the system process it wraps (a {@link com.alrarix.tools.ide.utils.target.TargetProcess}
 * or another {@link IQNXTargetProcessInfo}).
 */
public interface IQNXProcess extends IProcess, IQNXTargetProcessInfo {
}
