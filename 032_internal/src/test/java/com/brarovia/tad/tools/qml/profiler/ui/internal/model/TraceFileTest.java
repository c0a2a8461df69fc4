package com.brarovia.tad.tools.qml.profiler.ui.internal.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData.Type;
import com.brarovia.tad.tools.qml.profiler.ProfilerTraceSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.ProfilerUIPlugin;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpan;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.xml.sax.SAXException;

/**
 * Trace files: the model's spans saved and read back, and the files the reader refuses. (Showing a
 * file that was read needs the workspace, for its asset urls: the IDE does that.)
 */
class TraceFileTest {

    @TempDir
    Path dir;

    /** Starts the plug-in on a bundle whose entries are this module's resources. */
    @BeforeAll
    static void startPlugin() throws Exception {
        // Only getEntry and getSymbolicName answer. Every other method returns null, which fails
        // for any method with a primitive result. An entry path resolves on the test class path
        // under a leading slash.
        Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] {Bundle.class},
            (proxy, method, args) -> method.getName().equals("getEntry") ? TraceFileTest.class.getResource("/" + args[0])
                : method.getName().equals("getSymbolicName") ? ProfilerUIPlugin.ID_PLUGIN : null);
        // The context answers only getBundle, with the bundle above.
        BundleContext context = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
            new Class<?>[] {BundleContext.class}, (proxy, method, args) -> method.getName().equals("getBundle") ? bundle : null);
        new ProfilerUIPlugin().start(context);
    }

    /**
     * The constructor attaches the span to its parent, so callers may ignore the result.
     */
    private static ProfilerTraceSpan span(ProfilerTraceSpan parent, Type type, long start, long duration, String detail,
        String location, int line) {
        ProfilerTraceSpan span = new ProfilerTraceSpan(type, parent);
        span.setStartTimeNs(start);
        span.setDurationNs(duration);
        span.setDetailData(detail);
        span.setLocationData(location);
        span.setLocationLine(line);
        return span;
    }

    /** A created object with a binding, a signal handler and two frames, as a session collects them. */
    private static ProfilerModel model() {
        // The root only holds the tree. spans() and read() never list it, so a model has five
        // spans.
        ProfilerTraceSpan root = new ProfilerTraceSpan(Type.Invalid);
        // Times in nanoseconds: the rectangle runs 5 to 45 ms, and its binding (10 to 12 ms) and
        // handler (20 to 21 ms) lie inside it. The frames start at 50 and 70 ms, after it.
        ProfilerTraceSpan rectangle = span(root, Type.Creating, 5_000_000, 40_000_000, "Rectangle", "", 0);
        span(rectangle, Type.Binding, 10_000_000, 2_000_000, "(function $height() { return width * 2 / 3 })", "qrc:/main.qml", 3);
        span(rectangle, Type.HandlingSignal, 20_000_000, 1_000_000, "completed():console.log()", "qrc:/main.qml", 8);
        span(root, Type.Painting, 50_000_000, 16_000_000, "{\"type\":\"frame\"}", "", 0);
        span(root, Type.Painting, 70_000_000, 15_000_000, "{\"type\":\"frame\"}", "", 0);
        ProfilerModel model = new ProfilerModel();
        model.setProjectName("hello");
        model.initializeFromTraceTree(root);
        return model;
    }

    /** Each span as start, duration, type and the type of its parent. */
    private static List<String> spans(ProfilerModel model) {
        List<String> spans = new ArrayList<String>();
        for (ProfilerSpan span : model.getData().getSpans()) {
            spans.add(span.getStartTimestamp() + "+" + span.getDuration() + " " + span.getType().getName()
                + (span.getParent() == null ? "" : " in " + span.getParent().getType().getName()));
        }
        // Natural string order, so "15000000+..." sorts before "5000000+...". The expected lists
        // follow that order.
        spans.sort(null);
        return spans;
    }

    /**
     * Detail, location and line are part of the key, so spans with equal times and types still
     * differ.
     */
    private static String key(long start, long duration, Type type, String detail, String location, int line) {
        return start + "+" + duration + " " + type + " " + detail + " " + location + ":" + line;
    }

    /** The model's spans as the writer saves them: times, event and the enclosing span. */
    private static List<String> saved(ProfilerModel model) {
        List<String> spans = new ArrayList<String>();
        for (ProfilerSpan s : model.getData().getSpans()) {
            // The parent goes in by its own key, so nesting is compared by content, not by
            // identity.
            ProfilerSpan p = s.getParent();
            spans.add(key(s.getStartTimestamp(), s.getDuration(), s.getEvent().getTypeCode(), s.getDetailedData(),
                s.getLocationData(), s.getLocationLine()) + (p == null ? "" : " in " + key(p.getStartTimestamp(),
                p.getDuration(), p.getEvent().getTypeCode(), p.getDetailedData(), p.getLocationData(), p.getLocationLine())));
        }
        spans.sort(null);
        return spans;
    }

    /** The spans that the reader rebuilds from a file, in the same form. */
    private static List<String> read(Path file) throws Exception {
        List<String> spans = new ArrayList<String>();
        addRead(new ProfilerDataReader(file.toString(), new NullProgressMonitor()).getRootSpan(), spans);
        spans.sort(null);
        return spans;
    }

    private static void addRead(ProfilerTraceSpan span, List<String> spans) {
        for (ProfilerTraceSpan s : span.getChildren()) {
            // Children of the root get no parent key, just as spans with a null parent get none in
            // saved().
            spans.add(key(s.getStartTimeNs(), s.getDurationNs(), s.getType(), s.getDetailData(), s.getLocationData(),
                s.getLocationLine()) + (span.getParent() == null ? "" : " in " + key(span.getStartTimeNs(),
                span.getDurationNs(), span.getType(), span.getDetailData(), span.getLocationData(), span.getLocationLine())));
            addRead(s, spans);
        }
    }

    private Path save(ProfilerModel model) throws Exception {
        // Every call writes the same file, so a second save in one test replaces the first.
        Path file = dir.resolve("hello.trace");
        model.saveToFile(file.toString(), new NullProgressMonitor());
        return file;
    }

    @Test
    void savedTraceReadsBackEqual() throws Exception {
        // Times shift by the first start, 5,000,000. The binding's 10,000,000 becomes 5,000,000
        // and the last frame's 70,000,000 becomes 65,000,000.
        ProfilerModel model = model();
        // spans start at the first one, and keep their nesting
        assertEquals(List.of("0+40000000 Rectangle", "15000000+1000000 onCompleted: console.log() in Rectangle",
            "45000000+16000000 Frame Rendering", "5000000+2000000 height:  { return width * 2 / 3 } in Rectangle",
            "65000000+15000000 Frame Rendering"), spans(model));
        // The rectangle's child points back to the same rectangle instance, not to a copy.
        ProfilerSpan rectangle = model.getData().getRootSpans().get(0);
        assertSame(rectangle, rectangle.getChildren().get(0).getParent());

        Path file = save(model);
        // Both sides are sorted keys, so only the set of spans and their parents counts, not their
        // order.
        assertEquals(saved(model), read(file));
        ProfilerDataReader reader = new ProfilerDataReader(file.toString(), new NullProgressMonitor());
        assertEquals("hello", reader.getProjectName());
    }

    @Test
    void timeWindowKeepsTheSpansInsideIt() throws Exception {
        ProfilerModel model = model();
        // In model time the binding (5,000,000 to 7,000,000) falls in the window. The handler
        // (15,000,000) and the frames fall after it. Sorted, all.get(0) is the rectangle and
        // all.get(3) the binding.
        model.setTimeWindow(4_000_000, 10_000_000);
        Path file = dir.resolve("window.trace");
        model.saveTimeWindowToFile(file.toString(), new NullProgressMonitor());
        List<String> all = saved(model);
        assertEquals(List.of(all.get(0), all.get(3)), read(file));
    }

    @Test
    void otherVersionsAreRefused() throws Exception {
        Path file = save(model());
        String xml = Files.readString(file);
        // The writer stamps version 1.3. The replacements below depend on this exact text.
        assertTrue(xml.contains("version=\"1.3\""));
        Files.writeString(file, xml.replace("version=\"1.3\"", "version=\"1.2\""));
        ProfilerDataReader.DataFormatException old = assertThrows(ProfilerDataReader.DataFormatException.class, () -> read(file));
        assertEquals("Only versions with major number equal to 1 and minor number equal or greater to 3 are supported.",
            old.getMessage());
        // A higher minor number is read, with all five spans.
        Files.writeString(file, xml.replace("version=\"1.3\"", "version=\"1.4\""));
        assertEquals(5, read(file).size());
    }

    @Test
    void filesOutsideTheSchemaAreRefused() throws Exception {
        Path file = save(model());
        String xml = Files.readString(file);
        // Drops the first duration attribute with its trailing space. The schema rejects the file
        // before the reader sees any span.
        Files.writeString(file, xml.replaceFirst("duration=\"\\d+\" ", ""));
        assertThrows(SAXException.class, () -> read(file));
        // Starts again from the saved text, so this file has only this change. The schema still
        // accepts it, but the reader's own check refuses it.
        Files.writeString(file, xml.replace("BBNDK", "Other"));
        ProfilerDataReader.FileFormatException other = assertThrows(ProfilerDataReader.FileFormatException.class, () -> read(file));
        assertEquals(Messages.ProfilerDataReader_File_is_not_CSprof_trace, other.getMessage());
    }
}
