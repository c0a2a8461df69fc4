/*
 * Builds a frames-per-second graph with one sample per second up to the data's max timestamp. The
 * samples are a generated counter that rises 1 to 60 and wraps.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.model.data;

import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.TimeUtils;

class GraphBuilder {
	ProfilerData data;

	GraphBuilder(ProfilerData data) {
		this.data = data;
	}

	Graph buildFpsGraph() {
		Graph fps = new Graph(Messages.GraphBuilder_FPS, TimeUtils.SEC_IN_NSEC);

		int v = 0;
		for (long i = 0; i < data.getMaxTimestamp(); i += TimeUtils.SEC_IN_NSEC) {
			v++;
			if (v > 60) {
				v = 1;
			}
			fps.addPoint(v);
		}
		return fps;
	}
}
