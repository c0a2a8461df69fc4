package com.brarovia.tad.tools.qml.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarovia.tad.tools.qml.declarative.connection.DeclarativeSessionManager;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativeSessionManager.DeclarativeSession;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;
import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData.Type;
import com.brarovia.tad.tools.qml.profiler.ProfilerDebugTraceConnector.SubscriberStatus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.device.Device;
import standin.device.QmlDebugServer;

/**
 * Trace collection from the device stand-in's QML debug server, with the subscriber this
 * plug-in's plugin.xml registers, and the rules of the span tree.
 */
class ProfilerTraceTest {

    @TempDir
    static File dir;

    static QmlDebugServer app;
    static DeclarativeSession session;
    static ProfilerDebugTraceConnector connector;

    @BeforeAll
    static void start() throws Exception {
        Object token = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
        String point = "<plugin><extension-point id=\"declarativeserver\" name=\"d\"/></plugin>";
        registry.addContribution(new ByteArrayInputStream(point.getBytes(StandardCharsets.UTF_8)),
            ContributorFactorySimple.createContributor("com.brarovia.tad.tools.qml.declarative"), false, null, null, token);
        try (InputStream plugin = new FileInputStream("plugin.xml")) {
            registry.addContribution(plugin, ContributorFactorySimple.createContributor(Activator.PLUGIN_ID), false, null, null, token);
        }
        RegistryFactory.setDefaultRegistryProvider(() -> registry);
        app = new QmlDebugServer(0);
        app.start(new Device(dir, ""));
        session = DeclarativeSessionManager.createDeclarativeSession(Map.of("host", "127.0.0.1",
            "port", String.valueOf(app.getPort()), "launch_type", "profiler"));
        // as the launch does: the connector follows the session from its start
        connector = new ProfilerDebugTraceConnector(session);
    }

    @AfterAll
    static void stop() throws Exception {
        session.dispose();
        app.close();
    }

    private static void await(ProfilerDebugTraceConnector connector, SubscriberStatus status) throws InterruptedException {
        for (int i = 0; i < 100 && connector.getSubscriberStatus() != status; i++) {
            Thread.sleep(50);
        }
        assertEquals(status, connector.getSubscriberStatus());
    }

    private static List<Type> types(ProfilerTraceSpan span) {
        return span.getChildren().stream().map(ProfilerTraceSpan::getType).collect(Collectors.toList());
    }

    @Test
    void profilingCollectsTheSpansOfTheApp() throws Exception {
        await(connector, SubscriberStatus.Connected);
        assertTrue(connector.startProfiling());
        Thread.sleep(200);
        assertTrue(connector.stopProfiling());
        await(connector, SubscriberStatus.CollectingComplete);

        // compiling, the created objects with their bindings and handler, then frames
        ProfilerTraceSpan root = connector.getSpans();
        assertEquals(List.of(Type.Compiling, Type.Creating, Type.Painting), types(root).subList(0, 3));
        assertEquals("qrc:/main.qml", root.getChildren().get(0).getLocationData());
        ProfilerTraceSpan rectangle = root.getChildren().get(1);
        assertEquals("Rectangle", rectangle.getDetailData());
        assertEquals(List.of(Type.Binding, Type.Binding, Type.Creating, Type.HandlingSignal), types(rectangle));
        assertEquals(3, rectangle.getChildren().get(1).getLocationLine());
        assertEquals("Text", rectangle.getChildren().get(2).getDetailData());
        assertTrue(rectangle.getDurationNs() >= rectangle.getChildren().get(2).getDurationNs());
    }

    /** One message of the profiler service, as the server sends it. */
    private static ByteBuffer message(long time, int messageType, int rangeType, String text, int line) {
        ByteBuffer b = ByteBuffer.allocate(64);
        b.putInt(0).putLong(time).putInt(messageType).putInt(rangeType);
        if (text != null) {
            b.put(JQUTFString.build(text).getBytes());
        }
        if (messageType == 3) {
            b.putInt(line);
        }
        b.putInt(0, b.position() - 4);
        return b.flip();
    }

    @Test
    void spansNestInOrderAndStrayMessagesAreSkipped() throws Exception {
        ProfilerDebugTraceConnector connector = new ProfilerDebugTraceConnector(session);
        DeclarativeProfilerServerSubscriber subscriber = new DeclarativeProfilerServerSubscriber();
        connector.setSubscriberService(subscriber);
        JQUTFString module = JQUTFString.build("CanvasFrameRate");
        subscriber.messageReceived(module, message(100, 1, 2, null, 0)); // creating starts
        subscriber.messageReceived(module, message(110, 1, 0, null, 0)); // a frame, kept under the root
        subscriber.messageReceived(module, message(150, 1, 3, null, 0)); // a binding inside the creating
        subscriber.messageReceived(module, message(150, 3, 3, "qrc:/a.qml", 7));
        subscriber.messageReceived(module, message(150, 4, 3, null, 0)); // zero length
        subscriber.messageReceived(module, message(160, 4, 0, null, 0));
        subscriber.messageReceived(module, message(170, 1, 9, null, 0)); // unknown range type
        subscriber.messageReceived(module, message(300, 4, 2, null, 0));
        subscriber.messageReceived(module, message(310, 4, 2, null, 0)); // one end too many
        subscriber.messageReceived(module, message(320, 1, 4, null, 0));
        subscriber.messageReceived(module, message(330, 5, 5, null, 0));

        ProfilerTraceSpan root = connector.getSpans();
        assertEquals(List.of(Type.Creating, Type.Painting, Type.HandlingSignal), types(root));
        ProfilerTraceSpan creating = root.getChildren().get(0);
        assertEquals(200, creating.getDurationNs());
        assertEquals(50, root.getChildren().get(1).getDurationNs());
        ProfilerTraceSpan binding = creating.getChildren().get(0);
        assertEquals(List.of(Type.Binding), types(creating));
        assertEquals(1000, binding.getDurationNs());
        assertEquals("qrc:/a.qml", binding.getLocationData());
        assertEquals(7, binding.getLocationLine());
        assertEquals(SubscriberStatus.CollectingComplete, connector.getSubscriberStatus());
        connector.dispose();
    }

    @Test
    void aStopAnsweredAtOnceCompletesTheCollection() throws Exception {
        ProfilerDebugTraceConnector connector = new ProfilerDebugTraceConnector(session);
        DeclarativeProfilerServerSubscriber subscriber = new DeclarativeProfilerServerSubscriber();
        connector.setSubscriberService(subscriber);
        // the server's Complete arrives before the stop request's send returns
        subscriber.serviceActivated(packet -> subscriber.messageReceived(JQUTFString.build("CanvasFrameRate"), message(10, 5, 5, null, 0)));
        assertTrue(connector.stopProfiling());
        assertEquals(SubscriberStatus.CollectingComplete, connector.getSubscriberStatus());
        connector.dispose();
    }
}
