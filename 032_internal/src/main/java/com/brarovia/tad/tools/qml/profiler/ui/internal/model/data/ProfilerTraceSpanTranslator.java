/*
 * Converts a profiler trace span tree into a flat list of spans, a list of root spans and a
 * deduplicated list of events, assigning each event a span type. The constructor does all the
 * work, and the getters only return its results. It first marks leading idle children of the root
 * to skip. It then flattens the tree to pull out a uiaSelector painting message and to find the
 * earliest start time, builds a URL resolver from the selector, and finally translates the tree
 * recursively from the root. Equal trace data shares one event, and parent and child events are
 * linked as caller and callee.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.model.data;

import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData;
import com.brarovia.tad.tools.qml.profiler.ProfilerTraceSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.Log;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.AssetUrlResolver;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.FileUtils;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.MathUtils;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.StringUtils;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates a ProfilerTraceSpan tree into a flat ProfilerSpan list.
 */
final class ProfilerTraceSpanTranslator {
    /**
     * Substituted in translateSpan only when a span reports exactly zero duration, so that span
     * still has a width; nonzero durations, even tiny ones, are kept as they are.
     */
    private final static long MIN_DURATION = 1000*1000; // 1 millisecond in Ns

    /**
     * Binding detail text such as "(function $width() { return 5 })" gives group 1 "width" and
     * group 2 " { return 5 }", which generateBindingFunction turns into "width:  { return 5 }".
     */
    private final static Pattern BIND_PATTERN =
            Pattern.compile("\\(function \\$(\\w+)\\(\\)(.*)\\).*", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Signal detail text of the form name(args):body; for "clicked(mouse): go()" group 1 is
     * "clicked", group 2 "mouse" and group 3 " go()".
     */
    private final static Pattern SIGNAL_PATTERN =
            Pattern.compile("(\\w+)\\((.*)\\):(.*)", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * The greedy group captures from after "uiaSelector":" up to the last double quote in the
     * message, so for {"uiaSelector":"abc"} it yields abc.
     */
    private final static Pattern INFO_MESSAGE_PATTERN =
            Pattern.compile(".*\"uiaSelector\":\"(.*)\".*", Pattern.DOTALL);

    private final ProfilerData data;
    /**
     * Canonical instance for each distinct event under ProfilerEvent.COMPARATOR, so spans with
     * equal type, detail and location share one event object.
     */
    private final TreeMap<ProfilerEvent, ProfilerEvent> events;
    /**
     * Events in first-seen order; each event's index argument is the map size when it was created,
     * which is its position here.
     */
    private final ArrayList<ProfilerEvent> eventList;
    /**
     * Every created span, in pre-order traversal order.
     */
    private final ArrayList<ProfilerSpan> beginList;
    /**
     * Spans whose nearest translated ancestor produced no span, including those under a root or
     * parent that yielded no event.
     */
    private final ArrayList<ProfilerSpan> rootSpans;

    /**
     * Earliest start time among the flattened traces, as an unsigned value; subtracted from every
     * span start so the first one begins at 0.
     */
    private final BigInteger startTimestampOffset;

    /**
     * Per-file group types for bindings and signal handlers, keyed by the last path segment of the
     * location, so files sharing a name in different directories share one group.
     */
    private final Map<String, ProfilerSpanType> mapBindingGroups;
    private final Map<String, ProfilerSpanType> mapSignalGroups;

    /**
     * Spans excluded from the offset list; translateSpan also drops their whole subtree.
     */
    private final Set<ProfilerTraceSpan> firstAndIdleSpans;

    private String uiaSelector;

    private final AssetUrlResolver urlResolver;

    /**
     * The order of steps matters: skipped spans must be marked before flattening and translating,
     * the selector must be found before the resolver is built, and the offset must be set before
     * translateSpan converts start times.
     */
    ProfilerTraceSpanTranslator(ProfilerData data, ProfilerTraceSpan traceRoot, boolean stripFirstIdleSpan, String projectName, String initUiaSelector) {
        this.data = data;
        this.uiaSelector = initUiaSelector;

        events = new TreeMap<ProfilerEvent, ProfilerEvent>(ProfilerEvent.COMPARATOR);
        mapBindingGroups = new HashMap<String, ProfilerSpanType>();
        mapSignalGroups = new HashMap<String, ProfilerSpanType>();
        eventList = new ArrayList<ProfilerEvent>();
        beginList = new ArrayList<ProfilerSpan>();
        rootSpans = new ArrayList<ProfilerSpan>();
        firstAndIdleSpans = new HashSet<ProfilerTraceSpan>();

        if (stripFirstIdleSpan) {
            findFirstAndIdleSpans(traceRoot, 1);
        }

        List<ProfilerTraceSpan> traces = new ArrayList<ProfilerTraceSpan>();
        // The list excludes the root, because it has no parent, and excludes marked idle spans.
        getTraceListFromTree(traceRoot, traces);
        tryInitializaeUiaSelector(traces);

        this.urlResolver = AssetUrlResolver.getAssetUrlResolver(projectName, uiaSelector);

        // Collections.min in getStartOffset throws on an empty list, so an empty trace falls back
        // to a zero offset.
        if (!traces.isEmpty()) {
            startTimestampOffset = getStartOffset(traces);
        } else {
            startTimestampOffset = BigInteger.ZERO;
        }

        translateSpan(traceRoot, null);
    }

    /**
     * Only the first painting span carrying a uiaSelector is used. It is removed from the list
     * even when parsing fails, so its start time does not affect the offset, and returning right
     * after the removal avoids iterating over shifted indexes.
     */
    private void tryInitializaeUiaSelector(List<ProfilerTraceSpan> traces) {
        for (int i = 0; i < traces.size(); ++i) {
            ProfilerTraceSpan traceSpan = traces.get(i);
            if (traceSpan.getType() == JQDeclarativeTraceData.Type.Painting &&
                    traceSpan.getDetailData().indexOf("\"uiaSelector\"") != -1) {
                Matcher matcher = INFO_MESSAGE_PATTERN.matcher(traceSpan.getDetailData());
                if (!matcher.matches()) {
                    Log.warning("Could not parse FRAME INFO message %s", traceSpan.getDetailData());
                    traces.remove(i);
                    return;
                }
                uiaSelector = matcher.group(1);
                traces.remove(i);
                return;
            }
        }
    }

    /**
     * Pre-order walk; a marked span is left out itself, but its children are still visited and
     * added.
     */
    private void getTraceListFromTree(ProfilerTraceSpan span, List<ProfilerTraceSpan> list) {
        if (span.getParent() != null && !firstAndIdleSpans.contains(span)) {
            list.add(span);
        }
        for (ProfilerTraceSpan child: span.getChildren()) {
            getTraceListFromTree(child, list);
        }
    }

    /**
     * Marks up to howMany leading children of the root whose detail mentions "idle", stopping at
     * the first that does not; the constructor passes 1, so at most the first child is marked.
     */
    private void findFirstAndIdleSpans(ProfilerTraceSpan traceRoot, int howMany) {
        if (traceRoot.getChildren().isEmpty()) { return; }
        int i = 0;
        // it is possible that there can be more than one first quantum span
        while (i < howMany && i < traceRoot.getChildren().size()
                && traceRoot.getChildren().get(i).getDetailData().indexOf("\"idle\"") != -1) {
            firstAndIdleSpans.add(traceRoot.getChildren().get(i));
            i++;
        }
    }

    /**
     * Each signed long is read as unsigned before comparing, so a start time with the high bit set
     * counts as large rather than negative.
     */
    private BigInteger getStartOffset(List<ProfilerTraceSpan> traces) {
        ArrayList<BigInteger> startTimeList = new ArrayList<BigInteger>(traces.size());
        for (ProfilerTraceSpan trace : traces) {
            startTimeList.add(MathUtils.ulongFromLong(trace.getStartTimeNs()));
        }
        return Collections.min(startTimeList, new Comparator<BigInteger>() {
            @Override
            public int compare(BigInteger s1, BigInteger s2) {
                return s1.compareTo(s2);
            }
        });
    }

    /**
     * The event is registered in events and eventList before the type check, so an event can be
     * listed even when it gets no span, for example a uiaSelector painting message.
     */
    private ProfilerEvent translateSpanEvent(ProfilerTraceSpan traceSpan) {
        ProfilerEvent event = generateSpanEvent(traceSpan);
        ProfilerSpanType type = getTypeFor(traceSpan, event);
        if (type == null || type.getName().isEmpty()) {
            return null;
        }
        return events.get(event);
    }

    /**
     * A fresh candidate is built for lookup; if an equal event already exists, the candidate is
     * discarded and the stored instance is returned.
     */
    private ProfilerEvent generateSpanEvent(ProfilerTraceSpan traceSpan) {
        ProfilerEvent event = new ProfilerEvent(traceSpan.getType(), traceSpan.getDetailData(),
                traceSpan.getLocationData(), traceSpan.getLocationLine(), events.size());
        if (!events.containsKey(event)) {
            events.put(event, event);
            eventList.add(event);
        }
        return events.get(event);
    }

    List<ProfilerEvent> getEvents() {
        return eventList;
    }

    List<ProfilerSpan> getSpans() {
        return beginList;
    }

    List<ProfilerSpan> getRootSpans() {
        return rootSpans;
    }

    String getUiaSelector() {
        return uiaSelector;
    }

    /**
     * For example, an offset of 1000 and a value of 1500 give 500; the subtraction is done
     * unsigned and then narrowed back to long.
     */
    private long getStartTimestampFor(long value) {
        BigInteger res = MathUtils.ulongFromLong(value);
        res = res.subtract(startTimestampOffset);
        return res.longValue();
    }

    private void translateSpan(ProfilerTraceSpan traceSpan, ProfilerSpan spanParent) {
        // Returning here skips the span and its whole subtree, not only the span itself.
        if (firstAndIdleSpans.contains(traceSpan)) {
            return;
        }
        if (!isTraceSpanValid(traceSpan)) {
            return;
        }

        ProfilerEvent event = translateSpanEvent(traceSpan);
        ProfilerSpan span = null;

        // With no event, span stays null, so this span's children are added as root spans rather
        // than under spanParent.
        if (event != null) {
            long duration = traceSpan.getDurationNs() == 0 ? MIN_DURATION : traceSpan.getDurationNs();
            span = new ProfilerSpan(getStartTimestampFor(traceSpan.getStartTimeNs()),
                    duration, event, spanParent);

            beginList.add(span);

            if (spanParent != null) {
                spanParent.addChild(span);
            } else {
                rootSpans.add(span);
            }

            // Caller and callee links are recorded on the shared events, so repeated calls between
            // the same pair accumulate on one object pair.
            if (spanParent != null && spanParent.getEvent() != null) {
                ProfilerEvent parentEvent = spanParent.getEvent();
                parentEvent.addCallee(event);
                event.addCaller(parentEvent);
            }
        }

        for (ProfilerTraceSpan child: traceSpan.getChildren()) {
            translateSpan(child, span);
        }
    }

    /**
     * Check if trace span has required data and prints the warning if not. Thrown messages
     * have Binding type and could have <code>locationData</code> empty.
     * @param traceSpan trace span which should be checked
     * @return false if trace span is to be purged
     */
    private boolean isTraceSpanValid(ProfilerTraceSpan traceSpan) {
        if (traceSpan.getType() == JQDeclarativeTraceData.Type.Binding && traceSpan.getLocationData().isEmpty()) {
            Log.warning("Received invalid trace span %s", traceSpan);
            return false;
        }
        return true;
    }

    private ProfilerSpanType getTypeFor(ProfilerTraceSpan traceSpan, ProfilerEvent event) {
        switch (traceSpan.getType()) {
            case Painting:
                return getPaintingTypeFor(traceSpan, event);
            case Compiling:
                return findChildTypeForSpanData(data.getType(ProfilerSpanTypeId.COMPILING),
                        traceSpan, event);
            case Creating:
                return findChildTypeForSpanData(data.getType(ProfilerSpanTypeId.CREATING),
                        traceSpan, event);
            case Binding:
                // Bindings and signal handlers are nested two levels deep: category type, then a
                // per-file group, then the per-detail child type.
                ProfilerSpanType type = getGroupType(data.getType(ProfilerSpanTypeId.BINDING),
                        mapBindingGroups, traceSpan);
                return findChildTypeForSpanData(type, traceSpan, event);
            case HandlingSignal:
                type = getGroupType(data.getType(ProfilerSpanTypeId.HANDLING_SIGNAL),
                        mapSignalGroups,traceSpan);
                return findChildTypeForSpanData(type, traceSpan, event);
            case Invalid:
                return null;
        }
        Log.warning("Unexpected trace span type %s", traceSpan.getType());
        return null;
    }

    private ProfilerSpanType getGroupType(ProfilerSpanType parent,
            Map<String, ProfilerSpanType> group, ProfilerTraceSpan traceSpan) {
        // For example, a location of "qml/ui/Main.qml" gives the group "Main.qml".
        String groupName = getQmlNameFromLocation(traceSpan.getLocationData());
        if (groupName == null) {
            Log.warning("Could not deterimne QML name from location for span %s", traceSpan);
            return null;
        }
        if (group.containsKey(groupName)) {
            return group.get(groupName);
        }
        // A new group inherits its parent's event and has empty display location and details.
        ProfilerSpanType newType = new ProfilerSpanType(data, groupName, parent,
                parent.getEvent(), "", "", true);
        group.put(groupName, newType);
        return newType;
    }

    private String getQmlNameFromLocation(String location) {
        // split drops trailing empty strings, so a location made only of slashes gives an empty
        // array and null, while an empty location gives an empty name.
        String[] names = location.split("/");
        if (names.length == 0) {
            return null;
        }

        return names[names.length - 1];
    }

    private ProfilerSpanType getPaintingTypeFor(ProfilerTraceSpan traceSpan, ProfilerEvent event) {
        // The checks run in order (frame, idle, image, uiaSelector), so detail text mentioning
        // several keys is classified by the first match.
        if (traceSpan.getDetailData().indexOf("\"frame\"") != -1) {
            // The first frame event seen becomes the event of the shared frame-rendering type and
            // takes that type; later frame events reuse the type without changing it.
            if (data.getType(ProfilerSpanTypeId.FRAME_RENDERING).getEvent() == null) {
                data.getType(ProfilerSpanTypeId.FRAME_RENDERING).setEvent(event);
                event.setType(data.getType(ProfilerSpanTypeId.FRAME_RENDERING));
            }

            return data.getType(ProfilerSpanTypeId.FRAME_RENDERING);
        }
        if (traceSpan.getDetailData().indexOf("\"idle\"") != -1) {
            if (data.getType(ProfilerSpanTypeId.IDLE).getEvent() == null) {
                data.getType(ProfilerSpanTypeId.IDLE).setEvent(event);
                event.setType(data.getType(ProfilerSpanTypeId.IDLE));
            }

            return data.getType(ProfilerSpanTypeId.IDLE);
        }
        if (traceSpan.getDetailData().indexOf("\"image\"") != -1) {
            return findChildTypeForSpanData(data.getType(ProfilerSpanTypeId.IMAGE_LOADING),
                    traceSpan, event);
        }
        // Returning null here makes translateSpanEvent yield no event, so selector messages never
        // become spans.
        if (traceSpan.getDetailData().indexOf("\"uiaSelector\"") != -1) {
            return null;
        }
        Log.warning("Unexpected trace span type %s", traceSpan);
        return null;
    }

    private ProfilerSpanType findChildTypeForSpanData(ProfilerSpanType parent, ProfilerTraceSpan traceSpan, ProfilerEvent event) {
        // An existing child is reused only when detail, location and line all match the span.
        for (ProfilerSpanType type: parent.getChildren()) {
            if (type.getEvent().getDetailedData().equals(traceSpan.getDetailData()) &&
                type.getEvent().getLocationData().equals(traceSpan.getLocationData()) &&
                type.getEvent().getLocationLine() == traceSpan.getLocationLine()) {
                return type;
            }
        }

        String typeName = generateTypeName(parent, traceSpan);
        String displayLocation = generateDisplayLocation(parent, traceSpan);
        String displayDetails = generateDisplayDetails(parent, traceSpan);
        // When no child matches, a new type is built from the generated name and display strings,
        // using the frame-rendering type's data as its data argument.
        ProfilerSpanType newType = new ProfilerSpanType(
                data.getType(ProfilerSpanTypeId.FRAME_RENDERING).getData(),
                typeName, parent, event, displayLocation, displayDetails, true);

        return newType;
    }

    private String generateDisplayDetails(ProfilerSpanType parent, ProfilerTraceSpan traceSpan) {
        // Line endings are translated before parsing only for display details; generateTypeName
        // parses the raw detail text.
        if (data.getType(ProfilerSpanTypeId.BINDING).hasDescent(parent)) {
            String str = StringUtils.translateEndLines(traceSpan.getDetailData());
            return generateBindingFunction(str);
        }
        else if (data.getType(ProfilerSpanTypeId.HANDLING_SIGNAL).hasDescent(parent)) {
            String str = StringUtils.translateEndLines(traceSpan.getDetailData());
            return generateSignalFunction(str);
        }
        return "";
    }

    private String generateDisplayLocation(ProfilerSpanType parent, ProfilerTraceSpan traceSpan) {
        if (data.getType(ProfilerSpanTypeId.IMAGE_LOADING) == parent) {
            return FileUtils.getFilenameRelativeToProjectDir(traceSpan.getLocationData());
        }
        // For compiling and creating, the detail data holds a URL, resolved through the resolver
        // when one exists.
        if (data.getType(ProfilerSpanTypeId.COMPILING) == parent ||
                data.getType(ProfilerSpanTypeId.CREATING) == parent) {
            if (urlResolver != null) {
                return urlResolver.resolveUrlToString(traceSpan.getDetailData());
            }
            return traceSpan.getDetailData();
        }
        if (data.getType(ProfilerSpanTypeId.BINDING).hasDescent(parent) ||
                data.getType(ProfilerSpanTypeId.HANDLING_SIGNAL).hasDescent(parent)) {
            // Produces text like "Main.qml:42" from the resolved or raw location and the line
            // number.
            String filename = urlResolver != null ? urlResolver.resolveUrlToString(traceSpan.getLocationData()) : traceSpan.getLocationData();
            return String.format("%s:%d", filename, traceSpan.getLocationLine());
        }
        return "";
    }

    private String generateTypeName(ProfilerSpanType parent, ProfilerTraceSpan traceSpan) {
        if (data.getType(ProfilerSpanTypeId.IMAGE_LOADING) == parent) {
            // For image loading, the name is the file part of the location, for example "icon.png"
            // from "/res/img/icon.png".
            File file = new File(traceSpan.getLocationData());
            return generateTypeName(file.getName());
        }
        if (data.getType(ProfilerSpanTypeId.COMPILING) == parent ||
                data.getType(ProfilerSpanTypeId.CREATING) == parent) {
            File file = new File(traceSpan.getDetailData());
            return generateTypeName(file.getName());
        }
        if (data.getType(ProfilerSpanTypeId.BINDING).hasDescent(parent)) {
            String bindingFunction = generateBindingFunction(traceSpan.getDetailData());
            return generateTypeName(bindingFunction);
        }
        if (data.getType(ProfilerSpanTypeId.HANDLING_SIGNAL).hasDescent(parent)) {
            String signalFunction = generateSignalFunction(traceSpan.getDetailData());
            return generateTypeName(signalFunction);
        }
        assert false: "Could not determine ProfilerSpanType for trace";
        Log.warning("Could not determine ProfilerSpanType for trace %s", traceSpan);
        return null;
    }

    /**
     * Keeps only the first line, so multi-line function bodies give a one-line type name.
     */
    private String generateTypeName(String rawName) {
        return StringUtils.getFirstLineFromRawString(rawName);
    }

    private String generateBindingFunction(String rawName) {
        Matcher matcher = BIND_PATTERN.matcher(rawName);
        // Text not in binding form is returned unchanged.
        if (!matcher.matches()) {
            return rawName;
        }
        String result = String.format("%s: %s", matcher.group(1), matcher.group(2));
        return result;
    }

    private String generateSignalFunction(String rawName) {
        Matcher matcher = SIGNAL_PATTERN.matcher(rawName);
        if (!matcher.matches()) {
            return rawName;
        }
        StringBuilder builder = new StringBuilder();
        // Builds "on" plus the signal name, then uppercases the character at index 2; for
        // "clicked" this gives "onClicked". Group 1 is never empty because it matches \w+.
        builder.append("on").append(matcher.group(1));
        builder.setCharAt(2, Character.toUpperCase(matcher.group(1).charAt(0)));
        String signalHandler = builder.toString();

        // With no arguments the result is "onClicked:  go()"; with arguments it is
        // "onClicked(mouse):  go()".
        if (matcher.group(2).isEmpty()) {
            return String.format("%s: %s", signalHandler, matcher.group(3));
        }
        else {
            return String.format("%s(%s): %s", signalHandler, matcher.group(2), matcher.group(3));
        }
    }

    /**
     * Reports only the number of distinct events.
     */
    @Override
    public String toString() {
        return new StringBuilder()
            .append("ProfilerTraceSpanTranslator[")
            .append("events.size=").append(events.size())
            .append("]")
            .toString();
    }
}
