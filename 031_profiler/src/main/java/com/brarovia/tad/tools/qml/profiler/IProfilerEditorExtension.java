/*
 * Hook for opening a profiler editor bound to a trace connector.
 */
package com.brarovia.tad.tools.qml.profiler;

public interface IProfilerEditorExtension {
	void createEditor(String path, String title, ProfilerDebugTraceConnector connector, int trace_end_port, boolean runtime_attach);
}
