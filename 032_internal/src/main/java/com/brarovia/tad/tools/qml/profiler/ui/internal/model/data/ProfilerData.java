package com.brarovia.tad.tools.qml.profiler.ui.internal.model.data;

import com.brarovia.tad.tools.qml.profiler.ProfilerTraceSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ProfilerData {
	/**
	 * Unmodifiable empty call Set. Using to not create new object to indicate,
	 * that we don't have any data.
	 */
	private static final Set<Call> EMPTY_SET = Collections.unmodifiableSet(new HashSet<Call>());

	/**
	 * Span dictionary search key
	 */
	public static final class CallKey {
		private final ProfilerEvent caller;
		private final ProfilerEvent callee;

		public CallKey(ProfilerEvent caller, ProfilerEvent callee) {
			this.caller = caller;
			this.callee = callee;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// Consistent with equals, but caller/callee and callee/caller give the same hash, so
			// swapped pairs share a bucket.
			return caller.hashCode() * callee.hashCode();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof CallKey))
				return false;
			CallKey key = (CallKey) obj;
			// Compares by reference, so two equal-valued but distinct event objects form different
			// keys.
			if (this.caller == key.caller && this.callee == key.callee) {
				return true;
			}
			return false;
		}
	}

	/**
	 * This class represents summary data about call
	 */
	public static final class Call {
		private final ProfilerEvent caller;
		private final ProfilerEvent callee;
		private int calls;
		private long totalTime;

		/**
		 * Ctor
		 */
		public Call(ProfilerEvent caller, ProfilerEvent callee) {
			this.caller = caller;
			this.callee = callee;
			calls = 0;
			totalTime = 0;
		}

		/**
		 * Getter for callee
		 * 
		 * @return the callee
		 */
		public ProfilerEvent getCallee() {
			return callee;
		}

		/**
		 * Getter for caller
		 * 
		 * @return the caller
		 */
		public ProfilerEvent getCaller() {
			return caller;
		}

		/**
		 * Getter for total time
		 * 
		 * @return the total time spent in callee set by the caller
		 */
		public long getTotalTime() {
			return totalTime;
		}

		/**
		 * Getter for total calls count
		 * 
		 * @return total calls count of callee by the caller
		 */
		public int getCalls() {
			return calls;
		}

		/**
		 * Method used to construction of dependency graph
		 * 
		 * @param time
		 *            new time that should be added to callee total time
		 */
		void addCall(long time) {
			// Called once per span pair, so calls counts occurrences and totalTime sums the callee
			// span durations.
			calls++;
			totalTime += time;
		}
	}

	/**
	 * Map of span types
	 */
	private final Map<ProfilerSpanTypeId, ProfilerSpanType> typeMap;

	private final Map<ProfilerEvent, Set<Call>> callerMap;
	private final Map<ProfilerEvent, Set<Call>> calleeMap;

	/**
	 * Span list
	 */
	private List<ProfilerSpan> beginList = new ArrayList<ProfilerSpan>();

	/**
	 * Root ProfilerSpan list
	 */
	private List<ProfilerSpan> rootSpans;

	private List<ProfilerEvent> events;
	/**
	 * Graph list
	 */
	private final List<Graph> graphs;

	/**
	 * Duration of longest ProfilerSpan
	 */
	private long maxDuration;

	/**
	 * Duration of shortest ProfilerSpan
	 */
	private long minDuration;

	/**
	 * Max timestamp
	 */
	private long maxTimestamp;

	/**
	 * Application selector
	 */
	private String uiaSelector;

	/**
	 * ProfilerData ctor
	 */
	public ProfilerData() {

		// Types are created once per instance and looked up by id. getType returns null for ids
		// never put here.
		typeMap = new HashMap<ProfilerSpanTypeId, ProfilerSpanType>(50);
		callerMap = new HashMap<ProfilerEvent, Set<Call>>();
		calleeMap = new HashMap<ProfilerEvent, Set<Call>>();
		events = new ArrayList<ProfilerEvent>();
		rootSpans = new ArrayList<ProfilerSpan>();
		graphs = new ArrayList<Graph>();
		maxDuration = 0;
		minDuration = 0;
		// These stay 0 when there is no trace; the minimum is raised to Long.MAX_VALUE only once
		// spans are about to be scanned.
		maxTimestamp = 0;

		/*
		 * Build ProfilerSpan type tree.
		 */
		ProfilerSpanType rootType = new ProfilerSpanType(this, "", null); //$NON-NLS-1$
		typeMap.put(ProfilerSpanTypeId.ROOT, rootType);

		ProfilerSpanType frameRenderingThreadType = new ProfilerSpanType(this,
				Messages.ProfilerData_Frame_Rendering_Thread, rootType);
		typeMap.put(ProfilerSpanTypeId.FRAME_RENDERING_THREAD, frameRenderingThreadType);

		ProfilerSpanType frameType = new ProfilerSpanType(this, Messages.ProfilerData_Frame_Rendering,
				frameRenderingThreadType);
		typeMap.put(ProfilerSpanTypeId.FRAME_RENDERING, frameType);

		ProfilerSpanType idleType = new ProfilerSpanType(this, Messages.ProfilerData_Idle, frameRenderingThreadType);
		typeMap.put(ProfilerSpanTypeId.IDLE, idleType);
		// idle spans are not added to the parent type
		idleType.setAddSpansToParent(false);
		idleType.setDefaultColorScheme(false);

		ProfilerSpanType imageLoadingType = new ProfilerSpanType(this, Messages.ProfilerData_Image_Loading_Thread,
				rootType);
		typeMap.put(ProfilerSpanTypeId.IMAGE_LOADING, imageLoadingType);

		ProfilerSpanType qmlEngineThreadType = new ProfilerSpanType(this, Messages.ProfilerData_QML_Engine_Thread,
				rootType);
		typeMap.put(ProfilerSpanTypeId.QML_ENGINE_THREAD, qmlEngineThreadType);

		ProfilerSpanType compilingType = new ProfilerSpanType(this, Messages.ProfilerData_Compiling,
				qmlEngineThreadType);
		typeMap.put(ProfilerSpanTypeId.COMPILING, compilingType);
		ProfilerSpanType creatingType = new ProfilerSpanType(this, Messages.ProfilerData_Creating, qmlEngineThreadType);
		typeMap.put(ProfilerSpanTypeId.CREATING, creatingType);

		ProfilerSpanType bindingType = new ProfilerSpanType(this, Messages.ProfilerData_Binding, qmlEngineThreadType);
		typeMap.put(ProfilerSpanTypeId.BINDING, bindingType);

		ProfilerSpanType handlingSignalType = new ProfilerSpanType(this, Messages.ProfilerData_Handling_Signal,
				qmlEngineThreadType);
		typeMap.put(ProfilerSpanTypeId.HANDLING_SIGNAL, handlingSignalType);
	}

	/**
	 * ProfilerData ctor
	 * 
	 * @param traceRoot
	 *            Root-level trace node
	 * @param stripFirstIdleSpan
	 *            true if leading idle ProfilerSpan must be ignored
	 * @param projectName
	 *            Project name
	 * @param initialUiaSelector
	 *            Application selector
	 */
	public ProfilerData(ProfilerTraceSpan traceRoot, boolean stripFirstIdleSpan, String projectName,
			String initialUiaSelector) {
		this();
		// A null or childless trace leaves an empty model with no graphs and all extremes at 0.
		if (traceRoot == null) {
			return;
		}
		if (traceRoot.getChildren().isEmpty()) {
			return;
		}

		// Seeded at the maximum so the first span always lowers it; if the translator returns no
		// spans it stays Long.MAX_VALUE.
		minDuration = Long.MAX_VALUE;

		ProfilerTraceSpanTranslator translator = new ProfilerTraceSpanTranslator(this, traceRoot, stripFirstIdleSpan,
				projectName, initialUiaSelector);
		// Replaces the empty lists made by this(), so these fields must not be made final.
		events = translator.getEvents();
		beginList = translator.getSpans();
		rootSpans = translator.getRootSpans();
		uiaSelector = translator.getUiaSelector();

		for (ProfilerSpan s : beginList) {
			if (s.getDuration() > maxDuration) {
				maxDuration = s.getDuration();
			}
			if (s.getDuration() < minDuration) {
				minDuration = s.getDuration();
			}
		}
		// Must run before the graph is built, because buildFpsGraph reads maxTimestamp, which
		// postProcess sets.
		postProcess();

		GraphBuilder graphBuilder = new GraphBuilder(this);
		graphs.add(graphBuilder.buildFpsGraph());
	}

	/**
	 * Returns ProfilerSpan type with specified ID
	 * 
	 * @param id
	 *            The id of the type to be returned
	 * @return ProfilerSpan type with specified ID
	 */
	public ProfilerSpanType getType(ProfilerSpanTypeId id) {
		return typeMap.get(id);
	}

	/**
	 * Returns application selector
	 * 
	 * @return Application selector
	 */
	public String getUiaSelector() {
		return uiaSelector;
	}

	/**
	 * Gets duration of longest ProfilerSpan
	 * 
	 * @return Duration of longest ProfilerSpan in the model
	 */
	public long getMaxDuration() {
		assert (maxDuration >= 0);
		return maxDuration;
	}

	/**
	 * Gets duration of shortest ProfilerSpan
	 * 
	 * @return Duration of shortest ProfilerSpan in the model
	 */
	public long getMinDuration() {
		assert (minDuration >= 0);
		return minDuration;
	}

	/**
	 * Gets max Timestamp for stored spans
	 * 
	 * @return Max Timestamp for stored spans
	 */
	public long getMaxTimestamp() {
		assert (maxTimestamp >= 0);
		return maxTimestamp;
	}

	/**
	 * Post-build actions
	 */
	private void postProcess() {

		// Sorted by start time before the loop below, so spans are added to their types in time
		// order.
		Collections.sort(beginList, ProfilerSpan.START_TIME_COMPARATOR);

		getType(ProfilerSpanTypeId.IMAGE_LOADING).sortChildrenByName();
		getType(ProfilerSpanTypeId.CREATING).sortChildrenByName();
		getType(ProfilerSpanTypeId.COMPILING).sortChildrenByName();
		getType(ProfilerSpanTypeId.BINDING).sortChildrenByName();
		getType(ProfilerSpanTypeId.HANDLING_SIGNAL).sortChildrenByName();

		// Iterate over the list and build ProfilerSpan tree
		for (ProfilerSpan span : beginList) {
			// The maximum is the latest stop time of any span, not the stop time of the
			// last-starting span.
			if (maxTimestamp < span.getStopTimestamp()) {
				maxTimestamp = span.getStopTimestamp();
			}
			addToType(span);
		}

		// Runs only after every span is added to its types, so the type tree sees the final
		// maximum timestamp.
		getType(ProfilerSpanTypeId.ROOT).postProcess(maxTimestamp);
		computeCallerGraph();
	}

	/**
	 * Compute caller graphs
	 */
	private void computeCallerGraphForSpan(ProfilerSpan span, Map<CallKey, Call> callMap) {
		// add new element in hashmap with call info
		if (span.getParent() != null && span.getParent().getEvent() != null) {
			CallKey key = new CallKey(span.getParent().getEvent(), span.getEvent());
			// Call pairs that repeat across the tree share one Call, so counts and times add up
			// per caller and callee pair.
			if (!callMap.containsKey(key)) {
				callMap.put(key, new Call(span.getParent().getEvent(), span.getEvent()));
			}
			Call call = callMap.get(key);
			call.addCall(span.getDuration());
		}

		List<ProfilerSpan> children = span.getChildren();
		for (ProfilerSpan child : children) {
			// Recursion depth equals the span nesting depth.
			computeCallerGraphForSpan(child, callMap);
		}
	}

	/**
	 * Compute dependency graph
	 */
	private void computeCallerGraph() {
		Map<CallKey, Call> callMap = new HashMap<CallKey, ProfilerData.Call>();
		ProfilerSpanType qmlEngineThread = getType(ProfilerSpanTypeId.QML_ENGINE_THREAD);
		for (ProfilerSpan span : rootSpans) {
			// Only spans under the QML engine thread type go into the caller graph; rendering and
			// image spans are skipped.
			if (qmlEngineThread.hasDescent(span.getType())) {
				computeCallerGraphForSpan(span, callMap);
			}
		}
		// Each Call goes into both indexes, so getCallersFor and getCalleesFor share the same
		// objects.
		for (Map.Entry<CallKey, Call> entry : callMap.entrySet()) {
			if (!callerMap.containsKey(entry.getKey().caller)) {
				callerMap.put(entry.getKey().caller, new HashSet<Call>());
			}
			callerMap.get(entry.getKey().caller).add(entry.getValue());

			if (!calleeMap.containsKey(entry.getKey().callee)) {
				calleeMap.put(entry.getKey().callee, new HashSet<Call>());
			}
			calleeMap.get(entry.getKey().callee).add(entry.getValue());
		}
	}

	/**
	 * Returns read-only set of calls that could perform specified event
	 */
	public Set<Call> getCallersFor(ProfilerEvent event) {
		if (event == null) {
			throw new IllegalArgumentException("Event could not be null"); //$NON-NLS-1$
		}

		if (!calleeMap.containsKey(event)) {
			return EMPTY_SET;
		}
		// The view is read-only, but the Call objects inside it can still be updated through
		// addCall in this package.
		return Collections.unmodifiableSet(calleeMap.get(event));
	}

	/**
	 * Returns read-only set of calls that could be called by specified event
	 */
	public Set<Call> getCalleesFor(ProfilerEvent event) {
		if (event == null) {
			throw new IllegalArgumentException("Event could not be null"); //$NON-NLS-1$
		}

		if (!callerMap.containsKey(event)) {
			return EMPTY_SET;
		}
		return Collections.unmodifiableSet(callerMap.get(event));
	}

	/**
	 * Adds the span to its type and each ancestor until a type that stops propagation; that type
	 * still gets the span.
	 */
	private void addToType(ProfilerSpan span) {
		ProfilerSpanType curType = span.getType();
		while (curType != null) {
			curType.addSpan(span);
			if (!curType.getAddSpansToParent()) {
				break;
			}
			curType = curType.getParent();
		}

	}

	/**
	 * Is model empty?
	 * 
	 * @return true is model is empty
	 */
	public boolean isEmpty() {
		return beginList.isEmpty();
	}

	/**
	 * Returns list of graphs belonging to result
	 * 
	 * @return the graphs
	 */
	public List<Graph> getGraphs() {
		return Collections.unmodifiableList(graphs);
	}

	/**
	 * Returns list of events
	 * 
	 * @return the events
	 */
	public List<ProfilerEvent> getEvents() {
		return Collections.unmodifiableList(events);
	}

	/**
	 * Returns list of spans
	 * 
	 * @return the spans
	 */
	public List<ProfilerSpan> getSpans() {
		return Collections.unmodifiableList(beginList);
	}

	/**
	 * Filter spans for timeWindow. Return list of spans that belongs to the TimeWindow
	 * 
	 * @param timeWindowBegin
	 *            - begin time window
	 * @param timeWindowSize
	 *            - size time window
	 * @return List of spans for current TimeWindow
	 */
	public List<ProfilerSpan> getSpansForTimeWindow(long timeWindowBegin, long timeWindowSize) {
		List<ProfilerSpan> result = new ArrayList<ProfilerSpan>();
		for (ProfilerSpan span : beginList) {
			// Passes an end time of begin plus size; a size near Long.MAX_VALUE would overflow
			// into a negative end.
			if (span.belongToTimeWindow(timeWindowBegin, timeWindowBegin + timeWindowSize)) {
				result.add(span);
			}
		}
		return result;
	}

	/**
	 * @return the rootSpans
	 */
	public List<ProfilerSpan> getRootSpans() {
		return Collections.unmodifiableList(rootSpans);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ProfilerData["); //$NON-NLS-1$
		builder.append("size="); //$NON-NLS-1$
		builder.append(beginList.size());
		builder.append(", maxDuration="); //$NON-NLS-1$
		builder.append(maxDuration);
		builder.append(", maxTimestamp="); //$NON-NLS-1$
		builder.append(maxTimestamp);
		builder.append("]"); //$NON-NLS-1$
		return builder.toString();
	}

	/**
	 * Prints the spans tree to the error stream.
	 */
	public void printSpans() {
		for (ProfilerSpan s : rootSpans) {
			printSpan(s, ""); //$NON-NLS-1$
		}
	}

	private void printSpan(ProfilerSpan span, String delim) {
		// Prints the identity hash so spans with the same text can be told apart. Each level adds
		// four spaces.
		System.err.printf(delim + "%d %s%n", span.hashCode(), span); //$NON-NLS-1$
		delim += "    "; //$NON-NLS-1$
		for (ProfilerSpan s : span.getChildren()) {
			printSpan(s, delim);
		}
	}

}
