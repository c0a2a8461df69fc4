package com.brarovia.tad.tools.qml.profiler.ui.internal.model.data;

import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A ProfilerSpan represents an interval of an activity in the qml profiler
 */
public final class ProfilerSpan {

	/**
	 * The time at which the profiler span started (defined in microseconds)
	 * from the beginning of the qml profiler (which always starts with a root ProfilerSpan)
	 */
	private final long startTimestamp;

	/**
	 * The duration of the profiler span
	 */
	private final long duration;

	/**
	 * The parent profiler span
	 * 
	 * The parent is the span that started this span.
	 * 
	 * Note that if function A calls function B that itself calls function C
	 * Then function C's span's parent is still function A (its caller is function B though,
	 * and function B's callee is function C).
	 */
	private final ProfilerSpan parent;

	/**
	 * The profiler span event of the ProfilerSpan
	 */
	private final ProfilerEvent event;

	/**
	 * List of profiler spans caused by this span
	 */
	private final List<ProfilerSpan> children;

	/**
	 * Default constructor of the class
	 * @param startTimestamp the time of the beginning of the span
	 * @param time the duration of the span
	 * @param event event of the span
	 * @param parent the parent of the span
	 */
	public ProfilerSpan(long startTimestamp, long time, ProfilerEvent event, ProfilerSpan parent) {
		// Nothing here checks the values; the getters assert that the start and duration are
		// non-negative. A null event is accepted, as for the search keys in ProfilerSpanType, but
		// then the accessors that go through the event throw.
		this.startTimestamp = startTimestamp;
		this.duration = time;
		this.event = event;
		this.parent = parent;
		this.children = new ArrayList<ProfilerSpan>();
	}

	/**
	 * Return the parent of the span.
	 * 
	 * The parent is the span that started this span.
	 * 
	 * @return the parent of the span
	 */
	public ProfilerSpan getParent() {
		return parent;
	}

	/**
	 * List of profiler spans caused by this span
	 * @return the list of profiler spans caused by this span
	 */
	public List<ProfilerSpan> getChildren() {
		// Returns the live, mutable list, unlike the read-only views handed out by
		// ProfilerSpanType.
		return children;
	}

	void addChild(ProfilerSpan span) {
		children.add(span);
	}

	/**
	 * Return the start timestamp of the span
	 * @return the start timestamp of the span
	 * 
	 * The time at which the profiler span started (defined in microseconds)
	 * from the beginning of the qml profiler (which always starts with a root ProfilerSpan)
	 */
	public long getStartTimestamp() {
		assert startTimestamp >= 0;
		return startTimestamp;
	}

	/**
	 * Returns the model's span duration
	 * @return the model's span duration
	 */
	public long getDuration() {
		assert duration >= 0;
		return duration;
	}

	/**
	 * Returns the model's span stop timestamp
	 * @return the model's span stop timestamp
	 */
	public long getStopTimestamp() {
		// The stop time includes the duration, so a span starting at 100 with duration 50 stops at
		// 150.
		long stop = startTimestamp + duration;
		assert stop >= 0;
		return stop;
	}
	
	public String getDetailedData() {
		return event.getDetailedData();
	}
	
	public String getLocationData() {
		return event.getLocationData();
	}
	
	public int getLocationLine() {
		return event.getLocationLine();
	}
	
	/**
	 * Returns the profiler type of the span
	 * @return the profiler type of the span
	 */
	public ProfilerSpanType getType() {
		return event.getType();
	}
	
	/**
	 * Returns the profiler event of the span
	 * @return the profiler event of the span
	 */	
	public ProfilerEvent getEvent() {
		return event;
	}
	
	/**
	 * Returns the profiler event of the span, same as getEvent
	 * @return the profiler event of the span
	 */	
	public ProfilerEvent getSpanData() {
		return event;
	}

	/**
	 * True when the span overlaps the window, with both ends inclusive. For the window 150 to 200,
	 * the span 100 to 150 counts because its stop equals the window start.
	 */
	public boolean belongToTimeWindow(long windowBegin, long windowEnd) {
		assert windowBegin >= 0;
		assert windowEnd >= 0;
		assert windowBegin <= windowEnd;
		final long spanStart = this.getStartTimestamp();
		final long spanStop = this.getStopTimestamp();
		return spanStop >= windowBegin && spanStart <= windowEnd;
	}

	/**
	 * True only when the span both starts and stops inside the inclusive window. For the window
	 * 100 to 150, the span 100 to 150 is fully included.
	 */
	public boolean belongFullyToTimeWindow(long windowBegin, long windowEnd) {
		assert windowBegin >= 0;
		assert windowEnd >= 0;
		assert windowBegin <= windowEnd;
		final long spanStart = this.getStartTimestamp();
		final long spanStop = this.getStopTimestamp();
		if (spanStart >= windowBegin && spanStop <= windowEnd)
			return true;
		else
			return false;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ProfilerSpan[");
		builder.append("type=");
		builder.append(event.getType());
		builder.append(", startTimestamp=");
		builder.append(TimeUtils.getTimestampAsString(startTimestamp));
		builder.append(", duration=");
		builder.append(TimeUtils.getDurationAsString(duration, TimeUtils.TimestampPrecision.USEC));
		builder.append("]");
		return builder.toString();
	}

	public static final Comparator<ProfilerSpan> START_TIME_COMPARATOR = new Comparator<ProfilerSpan>(){
		@Override
		public int compare(ProfilerSpan o1, ProfilerSpan o2) {
			// Only the start time is compared, so spans that start together compare equal and keep
			// no other ordering.
			if (o1.getStartTimestamp() < o2.getStartTimestamp())
				return -1;
			else if (o1.getStartTimestamp() == o2.getStartTimestamp())
				return 0;
			else
				return 1;
		}

	};

	/**
	 * Sorts by descending duration, longest first, and durations that are equal compare as equal.
	 */
	public static final Comparator<ProfilerSpan> DURATION_COMPARATOR = new Comparator<ProfilerSpan>(){
		@Override
		public int compare(ProfilerSpan o1, ProfilerSpan o2) {
			if (o1.getDuration() < o2.getDuration())
				return 1;
			else if (o1.getDuration() == o2.getDuration())
				return 0;
			else
				return -1;
		}
	};

}
