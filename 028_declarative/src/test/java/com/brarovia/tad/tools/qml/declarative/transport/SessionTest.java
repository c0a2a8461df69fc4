package com.brarovia.tad.tools.qml.declarative.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarovia.tad.tools.qml.declarative.commands.JQCommand;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativeSessionManager;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativeSessionManager.DeclarativeSession;
import com.brarovia.tad.tools.qml.declarative.extensions.IDeclarativeServerSubscriber.IDeclarativeServer;
import com.brarovia.tad.tools.qml.declarative.types.JQBool;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.device.Device;
import standin.device.QmlDebugServer;

/** Sessions against the device stand-in's QML debug server. */
class SessionTest {

    /**
     * Sent with true it starts the trace. Sent with false it stops the trace and the recording is
     * sent.
     */
    private static final JQCommand TRACE = JQCommand.build(JQUTFString.build("CanvasFrameRate"));

    @TempDir
    File dir;

    private QmlDebugServer app;
    private DeclarativeSession session;
    private final BlockingQueue<PropertyChangeEvent> events = new LinkedBlockingQueue<PropertyChangeEvent>();

    @BeforeEach
    void start() throws Exception {
        ProfilerSubscriber.register();
        // Cleared so a subscriber left from an earlier test is not taken as activated.
        ProfilerSubscriber.active = null;
        // Constructed with 0. The tests read the listening port back with getPort().
        app = new QmlDebugServer(0);
        app.start(new Device(dir, ""));
    }

    @AfterEach
    void stop() throws IOException {
        if (session != null) {
            // The session is disposed before the app is closed.
            session.dispose();
        }
        app.close();
    }

    /** Opens a profiler session and, when asked, waits for its service to be activated. */
    private ProfilerSubscriber attach(int port, boolean wait) throws Exception {
        Map<String, String> arguments = new HashMap<String, String>();
        arguments.put("host", "127.0.0.1");
        arguments.put("port", String.valueOf(port));
        arguments.put("launch_type", "profiler");
        session = DeclarativeSessionManager.createDeclarativeSession(arguments);
        session.addPropertyChangeListener(events::add);
        // Waits at most 100 × 50 ms = 5 s. Returns null if no service was activated.
        for (int i = 0; wait && i < 100 && ProfilerSubscriber.active == null; i++) {
            Thread.sleep(50);
        }
        return ProfilerSubscriber.active;
    }

    /**
     * Skips events with other names. Each poll waits up to 5 s, and the result is null once a wait
     * runs out.
     */
    private PropertyChangeEvent next(String name) throws InterruptedException {
        PropertyChangeEvent e;
        do {
            e = events.poll(5, TimeUnit.SECONDS);
        } while (e != null && !name.equals(e.getPropertyName()));
        return e;
    }

    @Test
    void profilerServiceReceivesTheAppTrace() throws Exception {
        ProfilerSubscriber profiler = attach(app.getPort(), true);
        assertNotNull(profiler, "the profiler service was not activated");
        IDeclarativeServer server = profiler.server;
        server.sendMessage(new DeclarativeRequest(TRACE, JQBool.build(true)));
        // Gives the app time to record frames before the trace is stopped.
        Thread.sleep(100);
        server.sendMessage(new DeclarativeRequest(TRACE, JQBool.build(false)));

        List<int[]> trace = new ArrayList<int[]>();
        String created = null;
        ByteBuffer m;
        do {
            m = profiler.messages.poll(5, TimeUnit.SECONDS);
            assertNotNull(m, "the trace did not complete");
            // remaining() is read first, so the length counts the bytes after itself.
            assertEquals(m.remaining() - 4, m.getInt());
            // Time in nanoseconds, not checked.
            m.getLong();
            int[] message = {m.getInt(), m.getInt()};
            // Type 2 with range 2 is RangeData of Creating. The first such message names the
            // created object's type.
            if (message[0] == 2 && message[1] == 2 && created == null) {
                created = JQUTFString.build(m).toString();
            }
            trace.add(message);
        } while (trace.get(trace.size() - 1)[0] != 5);
        // compiling starts the run, the root object is created, frames are painted
        assertEquals(1, trace.get(0)[0]);
        // 1 and 1 are RangeStart and Compiling. Further down, 4 and 0 are RangeEnd and Painting.
        assertEquals(1, trace.get(0)[1]);
        assertEquals("Rectangle", created);
        assertTrue(trace.stream().anyMatch(t -> t[0] == 4 && t[1] == 0));
    }

    @Test
    void serverGoingAwayDisconnectsTheSession() throws Exception {
        ProfilerSubscriber profiler = attach(app.getPort(), true);
        IDeclarativeServer server = profiler.server;
        // Closing the server has to raise the disconnect, deactivate the service and make later
        // sends fail.
        app.close();
        assertNotNull(next(DeclarativeSession.PROP_DISCONECTED));
        assertTrue(profiler.deactivated);
        assertThrows(IOException.class, () -> server.sendMessage(new DeclarativeRequest(TRACE, JQBool.build(true))));
    }

    @Test
    void refusedPortGivesTheSessionError() throws Exception {
        int port;
        // The socket is closed at once, so nothing listens on this port and connecting is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // No service will ever be activated here, so there is nothing to wait for.
        attach(port, false);
        PropertyChangeEvent e = next(DeclarativeSession.PROP_NOT_CONNECTED);
        assertNotNull(e);
        // The event's new value carries the exception from the connect.
        assertInstanceOf(ConnectException.class, e.getNewValue());
    }
}
