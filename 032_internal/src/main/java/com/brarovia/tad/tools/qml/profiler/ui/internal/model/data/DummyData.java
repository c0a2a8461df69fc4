/*
 * Builds synthetic QML profiler trace spans in memory for tests. Each populate method runs 100
 * steps, from 1,000,000,000,000 up to 1,100,000,000,000 in steps of 1,000,000,000. Each step adds
 * five spans (frame, image, font, signal and binding) at the same start time, with durations
 * scaled by a factor that changes from step to step. All spans go into one shared list, and
 * getTraces returns that list itself.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.model.data;

import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData.Type;
import com.brarovia.tad.tools.qml.profiler.ProfilerTraceSpan;

import java.util.ArrayList;

public final class DummyData {
	/**
	 * Nothing ever clears this list, so calling a populate method again, or calling both, appends
	 * another batch of 500 spans.
	 */
	private final ArrayList<ProfilerTraceSpan> traces = new ArrayList<ProfilerTraceSpan>();

	/**
	 * @return the traces
	 */
	public ArrayList<ProfilerTraceSpan> getTraces() {
		return traces;
	}

	public void testPopulate() {

		final String imageName = "/apps/com.example.minimal.testDev_ple_minimal3a71e2b0/native/assets//globe"; //$NON-NLS-1$
		final String qmlName = "file:///accounts/1000/appdata/com.example.minimal.testDev_ple_minimal3a71e2b0/app/native/assets/main.qml"; //$NON-NLS-1$

		long start = 1000000000000L;
		long end = 1100000000000L;
		long spanLenght = 1000000000L;
		int repeat = 1;
		double durationfactor = 0.5;
		int sign = -1;
		for (long i = start; i < end; i += spanLenght) {
			// Durations are fractions of the step length: with factor 0.5, the frame span lasts
			// 0.5 * 1,000,000,000 / 2 = 250,000,000 and the binding span lasts 100,000,000.
			addTestSpan(i, (long) (durationfactor * spanLenght) / 2, Type.Painting, "", 0, "\"frame\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			addTestSpan(i, (long) (durationfactor * spanLenght) / 3, Type.Painting,
					imageName + (repeat % 5) + ".jpg", 0, "\"image\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			addTestSpan(i, (long) (durationfactor * spanLenght) / 4, Type.Painting,
					"/some/path/somefont" + (repeat % 5) + ".ttf", 0, "\"font\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			addTestSpan(i, (long) (durationfactor * spanLenght) / 4, Type.HandlingSignal, "assets/main.qml", repeat % 5, //$NON-NLS-1$
					"Some Signal Code"); //$NON-NLS-1$
			addTestSpan(i, (long) (durationfactor * spanLenght) / 5, Type.Binding, qmlName, repeat % 5,
					"Some Binding Code"); //$NON-NLS-1$
			repeat++;
			// The sign flips at the edges, so the factor bounces roughly between 0.1 and 1.0 in
			// steps of 0.1.
			if (durationfactor <= 0.1)
				sign = 1;
			if (durationfactor >= 1.0)
				sign = -1;
			durationfactor += sign * 0.1;
		}

	}

	public void testPopulateSpecturm() {
		long start = 1000000000000L;
		long end = 1100000000000L;
		long spanLenght = 1000000000L;
		int repeat = 1;
		double durationfactor = 1;
		int sign = -1;
		for (long i = start; i < end; i += spanLenght) {
			addTestSpan(i, (long) (durationfactor * spanLenght) / 2, Type.Painting, "", 0, "\"frame\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			addTestSpan(i, (long) (durationfactor * spanLenght) / 3, Type.Painting,
					"/some/path/someimage" + (repeat % 5) + ".jpeg", 0, "\"image\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			addTestSpan(i, (long) (durationfactor * spanLenght) / 4, Type.Painting,
					"/some/path/somefont" + (repeat % 5) + ".ttf", 0, "\"font\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			addTestSpan(i, (long) (durationfactor * spanLenght) / 4, Type.HandlingSignal, "/some/path/somefile.qml", //$NON-NLS-1$
					repeat % 5, "Some Signal Code"); //$NON-NLS-1$
			addTestSpan(i, (long) (durationfactor * spanLenght) / 5, Type.Binding, "/some/path/somefile.qml", //$NON-NLS-1$
					repeat % 5, "Some Binding Code"); //$NON-NLS-1$
			repeat++;
			// The factor falls by 0.01 from 1.0. After about 90 steps it reaches about 0.1 and
			// then alternates up and down around that value for the remaining steps.
			if (durationfactor > 0.1 && durationfactor <= 1.0)
				sign = -1;
			else
				sign = 1;
			durationfactor += sign * 0.01;
		}

	}

	/**
	 * Wraps one set of values in a ProfilerTraceSpan of the given type and appends it to traces.
	 */
	private void addTestSpan(long start, long duration, Type type, String locationData, int locationLine,
			String detailData) {
		ProfilerTraceSpan span = new ProfilerTraceSpan(type);
		span.setStartTimeNs(start);
		span.setDurationNs(duration);
		span.setDetailData(detailData);
		span.setLocationData(locationData);
		span.setLocationLine(locationLine);
		traces.add(span);

	}
}
