package com.brarovia.tad.tools.qml.declarative.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;
import com.brarovia.tad.tools.qml.declarative.datastructures.JQDeclarativeServerModules;
import com.brarovia.tad.tools.qml.declarative.types.JQUInt32;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;
import com.brarovia.tad.tools.wst.jsdt.debug.transport.Connection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The attach handshake against a server played by the test. */
class HandshakeTest {

    /**
     * The one service this test server announces. It matches the name the profiler subscriber is
     * registered for.
     */
    private static final JQUTFString PROFILER = JQUTFString.build("CanvasFrameRate");

    @BeforeAll
    static void register() throws Exception {
        // The subscriber has to be registered before attach looks up which services to ask for.
        ProfilerSubscriber.register();
    }

    /**
     * Frames the parts the way the client reads them: a little-endian length that counts its own 4
     * bytes. Parts of 10 and 4 bytes give a length of 18.
     */
    private static void write(OutputStream out, byte[]... parts) throws IOException {
        int length = 4;
        for (byte[] p : parts) {
            length += p.length;
        }
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(length).array());
        for (byte[] p : parts) {
            out.write(p);
        }
        out.flush();
    }

    private static Connection attach(ServerSocket server, String launchType) throws IOException {
        return new DeclarativeTransportService(new DeclarativeSubscriber(launchType))
            .attach("127.0.0.1:" + server.getLocalPort(), 1000L, 500L);
    }

    @Test
    void helloAsksForTheServicesAndOtherPacketsWaitForTheReply() throws Exception {
        // Port 0 lets the system pick a free port. Loopback only, with a backlog of 1.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<byte[]> hello = new CompletableFuture<byte[]>();
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    // The first packet the client sends is the hello, which is checked after
                    // attach returns.
                    hello.complete(new DeclarativePacketReader(new BufferedInputStream(s.getInputStream())).readPacket());
                    // This profiler packet is sent ahead of the reply. Per the test's name, the
                    // client must hold it until the reply arrives.
                    write(s.getOutputStream(), PROFILER.getBytes(), JQUInt32.build(0).toBytes());
                    // This is the reply announcing the services, here only the profiler.
                    write(s.getOutputStream(), DeclarativePacket.DECLARATIVE_CLIENT.getBytes(),
                        DeclarativePacket.serializeCommand(null, JQDeclarativeServerModules.build(new JQUTFString[] {PROFILER})));
                    // Blocks until the client sends or closes, so the socket stays open during the
                    // assertions.
                    s.getInputStream().read();
                } catch (IOException e) {
                    hello.completeExceptionally(e);
                }
            }).start();

            // Launch type "profiler" selects the subscriber registered for CanvasFrameRate.
            Connection connection = attach(server, "profiler");
            assertTrue(connection.isOpen());
            ByteBuffer b = ByteBuffer.wrap(hello.get());
            assertEquals(DeclarativePacket.DECLARATIVE_SERVER, JQUTFString.build(b));
            JQDeclarativeServerModules asked = JQDeclarativeServerModules.build(b);
            // The hello carries type 0, protocol version 1 and the list of modules wanted.
            assertEquals(0, asked.type.intValue());
            assertEquals(1, asked.protocolversion.intValue());
            assertEquals(List.of(PROFILER), asked.modules);
            connection.close();
        }
    }

    @Test
    void attachFailsWithoutReplyOrWithoutServices() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // the server accepts but never answers the hello
            assertThrows(IOException.class, () -> attach(server, "profiler"));
            // A launch type with no registered subscriber fails with its own message.
            IOException none = assertThrows(IOException.class, () -> attach(server, "no such launch type"));
            assertTrue(none.getMessage().startsWith("No QDeclarativeServer services"));
        }
    }
}
