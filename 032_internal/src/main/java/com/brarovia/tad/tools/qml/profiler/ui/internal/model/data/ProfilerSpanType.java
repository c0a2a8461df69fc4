package com.brarovia.tad.tools.qml.profiler.ui.internal.model.data;

import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A ProfilerSpanType represents the type of a profiler span
 */
public final class ProfilerSpanType {

	/**
	 * The root data of the type
	 */
	private final ProfilerData data;

	/**
	 * The name of the type
	 */
	private final String name;

	/**
	 * The parent of the type
	 */
	private final ProfilerSpanType parent;

	/**
	 * The location data of the type
	 */
	private final String displayLocation;

	/**
	 * The detailed data of the type
	 */
	private final String displayDetails;

	/**
	 * List of sub profiler span types, if any
	 */
	private final List<ProfilerSpanType> children;

	/**
	 * Set of descents
	 */
	private final Set<ProfilerSpanType> descents;

	/**
	 * The maximum duration of all spans of this type
	 * @see #getMaxDuration()
	 */
	private long maxDuration;

	/**
	 * The minimum duration of all spans of this type
	 * @see #getMinDuration()
	 */
	private long minDuration;

	/**
	 * The median duration of all spans of this type
	 * @see #getMedianDuration()
	 */
	private long medianDuration;
	
	/**
	 * The mean duration of all spans of this type
	 * @see #getMeanDuration()
	 */
	private long meanDuration;

	/**
	 * The total time taken by all spans of this type
	 * @see #getTotalTime()
	 */
	private double totalTime;

	/**
	 * Event representing type of the profiler span
	 * @see ProfilerEvent
	 */
	private ProfilerEvent event;
	
	/**
	 * The array of all spans of this type, sorted by start time
	 */
	private final ArrayList<ProfilerSpan> spansByStart;

	/**
	 * A list of indexes of all spans of this type, sorted by duration (highest first)
	 */
	private ArrayList<Integer> spansIndexByDuration;

	/**
	 * Structure storing position of spans when sorted by duration
	 */
	private ArrayList<DurationPosition> spansDurationPosition;
	
	// For each span (by start), the index of the first span still running at its start
	private ArrayList<Integer> indexList;
	
	// Whether spans are added to the parent type
	private boolean addToParent = true;

	// True if this type uses the default color scheme
	private boolean isDefaultColorScheme = true;
	
	/**
	 * A flag set true if the type is dynamic (vs. static)
	 */	
	private final boolean isDynamicType;

	/**
	 * Structure storing information about the position of a span  when sorted by duration
	 */
	private final class DurationPosition {
		private int previousIndex = -1;
		private int nextIndex = -1;
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("DurationPosition[");
			builder.append("previousIndex=");
			builder.append(previousIndex);
			builder.append(", nextIndex=");
			builder.append(nextIndex);
			builder.append("]");
			return builder.toString();
		}
		
	}

	/**
	 * Interface used to test the type of the span while scanning
	 */
	private interface SpanTest {
		boolean test(ProfilerSpan span, long timeWindowBegin, long timeWindowEnd);
	}

	public ProfilerSpanType(ProfilerData data, String name, ProfilerSpanType parent) {
		this(data, name, parent, null, "", "", false);
	}

	public ProfilerSpanType(ProfilerData data, String name, ProfilerSpanType parent, ProfilerEvent event, String displayLocation, String displayDetails, boolean isDynamicType) {
		this.data = data;
		// Links the event back to this type before anything else, so event.getType() answers with
		// this type from here on.
		if (event != null)
			event.setType(this);
		this.event = event;
		this.name = name;
		this.parent = parent;
		this.displayLocation = displayLocation;
		this.displayDetails = displayDetails;
		this.isDynamicType = isDynamicType;
		// Registering with the parent before the children and descents sets exist is allowed,
		// because addChild only touches the parent chain.
		if (parent != null) {
			parent.addChild(this);
		}
		this.children = new ArrayList<ProfilerSpanType>();
		this.descents = new HashSet<ProfilerSpanType>();
		this.maxDuration = 0;
		// Starting at Long.MAX_VALUE lets the first addSpan always set the minimum; postProcess
		// resets it to 0 when the type has no spans of its own.
		this.minDuration = Long.MAX_VALUE;
		this.totalTime = 0;
		this.spansByStart = new ArrayList<ProfilerSpan>();
		spansIndexByDuration = null;
		spansDurationPosition = null;
		indexList = null;
	}

	/**
	 * Returns the root data of the type
	 * @return the root data of the type
	 */
	public ProfilerData getData() {
		return data;
	}

	/**
	 * Returns the name of the type
	 * @return the name of the type
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the parent type
	 * @return the parent type
	 */
	public ProfilerSpanType getParent() {
		return parent;
	}

	/**
	 * Returns the maximum duration of the span for this type (dynamic type)
	 * @return the maximum duration of the span
	 */
	public long getMaxDuration() {
		return maxDuration;
	}	

	/**
	 * Returns the total sum of all time elapsed for spans of this type (dynamic type)
	 * @return the total sum of all time elapsed for spans of this type
	 */
	public double getTotalTime() {
		return totalTime;
	}	

	/**
	 * Returns the maximum duration of the span for the static type
	 * @return the maximum duration of the span (for the static type)
	 */
	public long getTypeMaxDuration() {
		final ProfilerSpanType staticType = getStaticType();
		return staticType.getMaxDuration();
	}	
	
	/**
	 * Returns the static type of this type
	 * @return the static type of this type
	 */
	public ProfilerSpanType getStaticType() {
		if(!isDynamicType)
			return this;
		ProfilerSpanType staticType = this.getParent();
		// Walks up until it finds a non-dynamic ancestor. This assumes every dynamic type has one,
		// otherwise getParent returns null and the loop throws.
		for(; staticType.isDynamicType; staticType = staticType.getParent());
		return staticType;
	}

	/**
	 * Returns true if the type is dynamic, false if it is static.
	 * @return true if the type is dynamic, false if it is static.
	 */	
	public boolean isDynamic() {
		return isDynamicType;
	}	
	
	/**
	 * Returns the minimum duration of the span for this type
	 * @return the minimum duration of the span
	 */
	public long getMinDuration() {
		return minDuration;
	}

	/**
	 * Returns the median duration of the span for this type
	 * @return the median duration of the span
	 */
	public long getMedianDuration() {
		return medianDuration;
	}
	
	/**
	 * Returns the mean duration of the span for this type
	 * @return the mean duration of the span
	 */
	public long getMeanDuration() {
		return meanDuration;
	}

	/**
	 * Returns a human readble description of the type based on the location information
	 * @return a human readable description of the type
	 */
	public String getDescription() {
		if (!"".equals(displayLocation) && !"".equals(displayDetails))
			return displayLocation + StringUtils.EOL + displayDetails;
		else
			return displayLocation + displayDetails;
	}
	
	/**
	 * Returns a human readble description of the type based on the location information
	 * @return a human readable description of the type
	 */
	public String getDisplayLocation() {
		return displayLocation;
	}

	/**
	 * Returns a human readable description of the type based on the detailed data
	 * @return a human readable description of the type
	 */
	public String getDisplayDetails() {
		return displayDetails;
	}

	/**
	 * Returns an unmodifiable list of all spans of the type, ordered by their start time
	 * @return an unmodifiable list of all spans of the type, ordered by their start time
	 */
	public List<ProfilerSpan> getSpansSortedByStart() {
		return Collections.unmodifiableList(spansByStart);
	}

	/**
	 * Returns a list of all span indexes of the type, ordered by their duration (longest first)
	 * @return a list of all span indexes of the type, ordered by their duration (longest first)
	 */
	public List<Integer> getSpansIndexSortedByDuration() {
		assert spansIndexByDuration != null;
		return Collections.unmodifiableList(spansIndexByDuration);
	}

	/**
	 * Returns the number of spans of this type
	 * @return the number of spans of this type
	 * 
	 * Note that this returns the number of spans of this exact type:
	 * spans of children types are excluded.
	 */
	public int getSpanCount() {
		// Reports 0 before postProcess has built the duration index.
		return spansIndexByDuration == null ? 0 : spansIndexByDuration.size();
	}

	/**
	 * Returns the index of the span of this type that has a shorter duration
	 * (getDuration()) than the duration of the span the provided index
	 * @param index the index of the span to be considered
	 * @return the index of the span of this type that has a shorter duration
	 * (getDuration()) than the duration of the span at the provided index
	 * 
	 * If no such span exist, -1 is returned.
	 */
	public int getNextSpanByDuration(int index) {
		// Both the index passed in and the result are positions in the start-ordered list, not in
		// the duration order.
		return spansDurationPosition.get(index).nextIndex;
	}

	/**
	 * Returns the index of the span of this type that has the greatest duration (getDuration())
	 * @return the index of the span of this type that has the greatest duration (getDuration())
	 * 
	 * If no such span exist (no spans exist), -1 is returned.
	 */
	public int getFirstSpanByDuration() {
		// Throws a NullPointerException if called before postProcess.
		return spansIndexByDuration.isEmpty() ? -1 : spansIndexByDuration.get(0);
	}

	/**
	 * Returns the index of the span of this type that has a longer duration
	 * (getDuration()) than the duration of the span the provided index
	 * @param index the index of the span to be considered
	 * @return the index of the span of this type that has a longer duration
	 * (getDuration()) than the duration of the span at the provided index
	 * 
	 * If no such span exist, -1 is returned.
	 */
	public int getPreviousSpanByDuration(int index) {
		return spansDurationPosition.get(index).previousIndex;
	}

	void addChild(ProfilerSpanType type) {
		this.children.add(type);
		// Adds the new type to the descents of this type and of every ancestor, so hasDescent
		// covers the whole subtree without walking it.
		ProfilerSpanType current = this;
		while (current != null) {
			current.descents.add(type);
			current = current.getParent();
		}
	}

	/**
	 * List of profiler span types that have this type as parent, if any
	 * @return the list of profiler span types that have this type as parent, if any
	 */
	public List<ProfilerSpanType> getChildren() {
		assert children != null;
		return Collections.unmodifiableList(children);
	}

	/**
	 * Return the number of all children and sub-children
	 * @return the number of all children and sub-children
	 */
	public int getChildrenCount() {
		int ret = children.size();
		for (ProfilerSpanType child : children) {
			ret += child.getChildrenCount();
		}
		return ret;
	}

	/**
	 * Returns true if the provided ProfilerSpanType is a descent of the type
	 * @param descent the descent to check
	 * @return true if the provided ProfilerSpanType is a descent of the type
	 */
	public boolean hasDescent(ProfilerSpanType descent) {
		return descents.contains(descent);
	}

	/**
	 * Add a new span of this type. This will update maximum and minimum
	 * duration, and total time.
	 * @param span the new span to be added
	 * 
	 * This function should only be called during model creation,
	 * postProcess() should be called after the last span has been added
	 */
	void addSpan(ProfilerSpan span) {
		// Spans may arrive in any order; postProcess sorts them. Nothing is deduplicated.
		spansByStart.add(span);
		if (maxDuration < span.getDuration())
			maxDuration = span.getDuration();
		if (minDuration > span.getDuration())
			minDuration = span.getDuration();
		totalTime += span.getDuration();
		assert maxDuration >= 0;
		assert minDuration >= 0;
		assert minDuration <= maxDuration;
	}

	/**
	 * Sort all spans by both their start time and duration
	 * @param maxTimestamp the maximum timestamp of the model
	 */
	void postProcess(long maxTimestamp) {
		// sort all span by their start time
		Collections.sort(spansByStart, ProfilerSpan.START_TIME_COMPARATOR);
		// The index list must be computed after sorting by start, because it depends on that
		// order.
		computeIndexList();
		
		// build the span duration list
		computeSpanByDurationIndexList();
	

		// Children are processed after this type, and each one handles its own subtree.
		for (ProfilerSpanType child : children) {
			child.postProcess(maxTimestamp);
		}
		// A type without spans of its own keeps Long.MAX_VALUE as its
		// minimum duration, reset it to 0.
		if (spansByStart.isEmpty())
			minDuration = 0;
	}

	/**
	 * Change the order of the children based on their name (from 'a' to 'z')
	 */
	void sortChildrenByName() {
		Collections.sort(children, new Comparator<ProfilerSpanType>(){
			@Override
			public int compare(ProfilerSpanType o1, ProfilerSpanType o2) {
				return o1.getName().compareTo(o2.getName());
			}			
		});
	}
	
	private void computeSpanByDurationIndexList() {
		// The duration list holds positions into spansByStart, so it must be rebuilt whenever
		// spansByStart is reordered.
		spansIndexByDuration = new ArrayList<Integer>(spansByStart.size());
		spansDurationPosition = new ArrayList<DurationPosition>(spansByStart.size());
		double sum = (double)0;
		for (int i = 0; i < spansByStart.size(); i++) {
			spansIndexByDuration.add(i);
			spansDurationPosition.add(new DurationPosition());
			sum += spansByStart.get(i).getDuration();
		}
		// With no spans, 0/0.0 gives NaN, which the cast turns into 0.
		meanDuration = (long) (sum/spansByStart.size());
		Collections.sort(spansIndexByDuration, new Comparator<Integer>(){
			@Override
			public int compare(Integer o1, Integer o2) {
				ProfilerSpan s1 = spansByStart.get(o1);
				ProfilerSpan s2 = spansByStart.get(o2);
				if (s1.getDuration() < s2.getDuration())
					return 1;
				else if (s1.getDuration() == s2.getDuration()) {
					// Spans of equal duration are ordered by earlier start, which keeps the
					// previous and next links stable across runs.
					if (s1.getStartTimestamp() < s2.getStartTimestamp())
						return -1; 
					else if (s1.getStartTimestamp() == s2.getStartTimestamp())
						return 0;
					return 1;
				}
				return -1;
			}
		});
		if(spansIndexByDuration.size() > 0){
			// An even count averages the two middle durations with integer division. For example,
			// durations 40, 30, 20, 10 give (30 + 20) / 2 = 25.
			if(spansIndexByDuration.size()%2 == 0){
				int middleIndex1 = spansIndexByDuration.get(spansIndexByDuration.size()/2);
				int middleIndex2 = spansIndexByDuration.get(spansIndexByDuration.size()/2 -1);
				medianDuration = (spansByStart.get(middleIndex1).getDuration() + spansByStart.get(middleIndex2).getDuration())/2;
			} else {
				int middleIndex = spansIndexByDuration.get(spansIndexByDuration.size()/2);
				medianDuration = spansByStart.get(middleIndex).getDuration();
			}
		}
		// Records, for each span, its neighbours in duration order so callers can step through
		// spans longest first without searching.
		for (int i = 0; i < spansIndexByDuration.size(); i++) {
			int index = spansIndexByDuration.get(i);
			DurationPosition info = spansDurationPosition.get(index);
			info.previousIndex = i == 0 ? -1 : spansIndexByDuration.get(i - 1);
			info.nextIndex = i == spansIndexByDuration.size() - 1 ? -1 : spansIndexByDuration.get(i + 1);
		}
	}

	/**
	 * For each span i, stores the smallest index j up to i whose span is still running at span i's
	 * start. Because the pointer only moves forward, the scan runs in linear time.
	 */
	private void computeIndexList() {
		int iIndex = 0; 
		indexList = new ArrayList<Integer>(spansByStart.size());
		for (int i = 0; i < spansByStart.size(); i++ ) {
			long windowBegin = spansByStart.get(i).getStartTimestamp();
			ProfilerSpan indexSpan = spansByStart.get(iIndex);
			// The overlap test runs against the window from span i's start to the model maximum,
			// so only the span's stop time matters here.
			while(!indexSpan.belongToTimeWindow(windowBegin, data.getMaxTimestamp())){
				iIndex++;
				assert(iIndex <= i);
				indexSpan = spansByStart.get(iIndex);
			}
			indexList.add(iIndex);
		}

	}
	
	/**
	 * Returns an unmodifiable list of indexes including all spans of this type
	 * that intersect the provided time window. These spans are sorted by their
	 * start time.
	 * @param begin the time of the beginning of the window
	 * @param size the duration of the time window
	 * @return list of indexes of spans intersecting the provided time window
	 */
	public List<Integer> getSpansForWindow(long begin, long size) {
		return getSpansForWindowWithTest(begin, size, new SpanTest(){
			@Override
			public boolean test(ProfilerSpan span, long timeWindowBegin, long timeWindowEnd) {
				return span.belongToTimeWindow(timeWindowBegin, timeWindowEnd);
			}
		});
	}

	/**
	 * Returns an unmodifiable list of indexes including all spans of this type
	 * that are fully included in (i.e it must start during _and_ end during)
	 * the provided time window. These spans are sorted by their start time.
	 * @param begin the time of the beginning of the window
	 * @param size the duration of the time window
	 * @return list of indexes of spans fully included in the provided time window
	 */
	public List<Integer> getCalledSpansForWindow(long begin, long size) {
		return getSpansForWindowWithTest(begin, size, new SpanTest(){
			@Override
			public boolean test(ProfilerSpan span, long timeWindowBegin, long timeWindowEnd) {
				return span.belongFullyToTimeWindow(timeWindowBegin, timeWindowEnd);
			}
		});
	}

	private List<Integer> getSpansForWindowWithTest(long begin, long size, SpanTest test) {
		assert indexList != null;
		ArrayList<Integer> ret = new ArrayList<Integer>();
		if (spansByStart.isEmpty())
			return ret;
		// The extra 1 makes the end of the window one past begin plus size, so spans starting
		// exactly at that point are also found.
		long end = begin + size + 1;
		ProfilerSpan spanBegin = new ProfilerSpan(begin, 0, null, null);
		ProfilerSpan spanEnd = new ProfilerSpan(end, 0, null, null);
		// The search keys are spans with no event; only their start times are compared.
		int iBegin = Collections.binarySearch(spansByStart, spanBegin, ProfilerSpan.START_TIME_COMPARATOR);
		if (iBegin < 0) {
			// For a negative insertion point p, abs(p) - 2 is the index just before where the key
			// would go, which is the last span starting before begin.
			iBegin = Math.abs(iBegin) - 2;
			if (iBegin < 0)
				iBegin = 0;
		}
		if (iBegin >= spansByStart.size())
			iBegin = spansByStart.size() - 1;
		// we may need to readjust begin so it does not starts from the middle of a span with the same start
		while (iBegin > 0 && spansByStart.get(iBegin).getStartTimestamp() == begin){
			iBegin--;
		}
		int iEnd = Collections.binarySearch(spansByStart, spanEnd, ProfilerSpan.START_TIME_COMPARATOR);
		if (iEnd < 0)
			iEnd = Math.abs(iEnd) + 1;
		if (iEnd >= spansByStart.size())
			iEnd = spansByStart.size() - 1;
		// we may need to readjust end so it does not finish in the middle of a span with the same start
		while (iEnd < spansByStart.size() - 1 && spansByStart.get(iEnd).getStartTimestamp() == end){
			iEnd++;
		}
		
		// Moves the start back to the first span still running at that point, so long spans that
		// began before the window are included.
		iBegin = indexList.get(iBegin); 
		for (int i = iBegin; i <= iEnd; i++) {
			ProfilerSpan span = spansByStart.get(i);
			if (test.test(span, begin, end))
				ret.add(i);
		}
		return Collections.unmodifiableList(ret);
	}

	/**
	 * Returns the event describing this profiler span type
	 * @return the event describing this profiler span type
	 *
	 * This may be null for types created without an event.
	 */
	public ProfilerEvent getEvent() {
		return event;
	}

	/**
	 * Set the event for this type
	 * @param event describing this profiler span type
	 */
	void setEvent(ProfilerEvent event) {
		this.event = event;
	}
	
	/**
	 * Return true if spans should be added to the parent type
	 * @return true if spans should be added to the parent type
	 * 
	 * This is TRUE by default.
	 */
	boolean getAddSpansToParent() {
		return this.addToParent;
	}
	
	void setAddSpansToParent(boolean set) {
		this.addToParent = set;
	}
	
	public boolean getDefaultColorScheme() {
		return this.isDefaultColorScheme;
	}

	public void setDefaultColorScheme(boolean set) {
		this.isDefaultColorScheme = set;
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ProfilerSpanType[");
		builder.append("name=\"");
		builder.append(getName());
		builder.append("\"]");
		return builder.toString();
	}

}
