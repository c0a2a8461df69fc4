package com.brarovia.tad.tools.qml.profiler;

/** base type of the trace messages handled by the profiler */
public class ProfilerTraceMessage {
  public ProfilerTraceMessage() {
    super();
  }

}
