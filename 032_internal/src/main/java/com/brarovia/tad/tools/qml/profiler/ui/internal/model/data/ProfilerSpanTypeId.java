/*
 * Declares ten plain enum constants, in this order, with no fields or methods.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.model.data;

public enum ProfilerSpanTypeId {

	ROOT,
	FRAME_RENDERING_THREAD,
	FRAME_RENDERING,
	IDLE,
	IMAGE_LOADING,
	QML_ENGINE_THREAD,
	COMPILING,
	CREATING,
	BINDING,
	HANDLING_SIGNAL
}
