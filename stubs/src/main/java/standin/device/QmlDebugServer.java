/*
 * Stand-in for the QML debug server of an app running on the device, which is not rebuilt: an app
 * launched with -qmljsdebugger=port:N opens it on port N for as long as the app runs. It speaks
 * the wire form of the IDE's declarative client: each packet is a little-endian 4-byte total
 * length (header included), then big-endian fields: a module name (4-byte byte count, UTF-16
 * chars), and for a service a 4-byte length and the message bytes.
 *   QDeclarativeDebugServer - the client's hello (0, protocol version, the services it wants) is
 *       answered from QDeclarativeDebugClient with 0, version 1 and the services this server has;
 *   CanvasFrameRate - the profiler, answered only when the hello asked for it: a message whose
 *       first byte is nonzero starts recording and runs the app below, painting a frame every 16 ms
 *       until a message with a zero byte stops it; then every recorded trace message is sent, and
 *       a Complete message last.
 * The app is a small QML document that this server runs itself: it compiles it (reads its objects,
 * bindings and signal handlers), then creates each object and runs its bindings and handlers, and
 * each step is traced with its real time in nanoseconds since the recording started. A trace message is: time (8 bytes), message type (Event 0, RangeStart 1,
 * RangeData 2, RangeLocation 3, RangeEnd 4, Complete 5) and range type (Painting 0, Compiling 1,
 * Creating 2, Binding 3, HandlingSignal 4, none 5; for an Event, FramePaint 0), then for RangeData
 * a text and for RangeLocation a text (the document's url) and a 4-byte line. The RangeData text
 * is, for a frame, a detail naming it "frame"; for compiling, the document's url; for creating,
 * the object's type; for a binding, its function "(function $name() { return code })"; for a
 * signal handler, "signal(args):code".
 * The port is the app's, or what the constructor is given (0 picks a free port).
 */
package standin.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class QmlDebugServer implements Device.Service {

    static final String SERVER = "QDeclarativeDebugServer";
    static final String CLIENT = "QDeclarativeDebugClient";
    static final String PROFILER = "CanvasFrameRate";

    static final int EVENT = 0, RANGE_START = 1, RANGE_DATA = 2, RANGE_LOCATION = 3, RANGE_END = 4,
        COMPLETE = 5;
    static final int PAINTING = 0, COMPILING = 1, CREATING = 2, BINDING = 3, HANDLING_SIGNAL = 4,
        NO_RANGE = 5;

    static final String APP_URL = "qrc:/main.qml";
    /**
     * Every recording traces this fixed document, whatever QML the launched app really has. A real
     * debug server traces the app's own compiling, object creation, bindings and signal handlers,
     * so none of that appears here.
     */
    static final String[] APP = {
        "Rectangle {",
        "    width: 360",
        "    height: width * 2 / 3",
        "    Text {",
        "        text: \"Hello\"",
        "        anchors.centerIn: parent",
        "    }",
        "    Component.onCompleted: console.log(\"ready\")",
        "}" };

    private final int port;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private ServerSocket server;

    public QmlDebugServer(int port) {
        this.port = port;
    }

    @Override
    public String name() {
        return "QML debug server on port " + getPort();
    }

    /** @return the port listened on */
    public int getPort() {
        return server == null ? port : server.getLocalPort();
    }

    @Override
    public void start(Device device) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept, "QML debug server").start();
    }

    /** Opens the QML debug port that the app's -qmljsdebugger=port:N names, until the app exits. */
    static void serve(Process app) {
        Matcher m = Pattern.compile("-qmljsdebugger=port:(\\d+)").matcher(app.info().commandLine().orElse(""));
        if (m.find()) {
            QmlDebugServer server = new QmlDebugServer(Integer.parseInt(m.group(1)));
            try {
                server.start(null);
                app.onExit().thenRun(() -> {
                    try {
                        server.close();
                    } catch (IOException e) {
                        // already closed
                    }
                });
            } catch (IOException e) {
                System.err.println("device: cannot open the QML debug port " + m.group(1) + ": " + e);
            }
        }
    }

    /** Stops listening and drops the connected clients, as when the app exits. */
    public void close() throws IOException {
        server.close();
        for (Socket s : open) {
            s.close();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                open.add(socket);
                new Thread(() -> new Client(socket).serve(), "QML debug client").start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** One connected client. */
    private final class Client {
        private final Socket socket;
        private final List<byte[]> trace = new ArrayList<>();
        private boolean profiler;
        private volatile boolean recording;
        private Thread app;
        private long start;

        Client(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try (socket) {
                InputStream in = socket.getInputStream();
                byte[] packet;
                while ((packet = readPacket(in)) != null) {
                    ByteBuffer b = ByteBuffer.wrap(packet);
                    String module = readString(b);
                    if (SERVER.equals(module) && b.getInt() == 0) {
                        b.getInt(); // the client's protocol version
                        for (int n = b.getInt(); n > 0; n--) {
                            profiler |= PROFILER.equals(readString(b));
                        }
                        // The reply always names CanvasFrameRate alone, even when the hello did
                        // not ask for it. A real server lists every debug service it has loaded.
                        send(new Out().string(CLIENT).writeInt(0).writeInt(1).writeInt(1).string(PROFILER));
                    } else if (PROFILER.equals(module) && profiler && b.getInt() > 0) {
                        record(b.get() != 0);
                    }
                }
            } catch (IOException | InterruptedException | RuntimeException e) {
                // the client went away or sent what this server does not read
            } finally {
                recording = false;
                open.remove(socket);
            }
        }

        private void record(boolean on) throws IOException, InterruptedException {
            if (on && !recording) {
                synchronized (trace) {
                    trace.clear();
                }
                start = System.nanoTime();
                recording = true;
                app = new Thread(this::runApp, "QML app");
                app.start();
            } else if (!on && recording) {
                recording = false;
                app.join();
                synchronized (trace) {
                    for (byte[] m : trace) {
                        sendTrace(m);
                    }
                    trace.clear();
                }
                sendTrace(message(COMPLETE, NO_RANGE).toByteArray());
            }
        }

        /** Runs the app: compiles and creates it, then paints a frame every 16 ms while recording lasts. */
        private void runApp() {
            trace(message(RANGE_START, COMPILING));
            trace(message(RANGE_DATA, COMPILING).string(APP_URL));
            trace(location(COMPILING, 1));
            List<String[]> compiled = new ArrayList<>();
            for (String line : APP) {
                String s = line.trim();
                int colon = s.indexOf(':');
                String name = colon < 0 ? "" : s.substring(s.lastIndexOf('.', colon) + 1, colon);
                String code = s.substring(colon + 1).trim();
                compiled.add(s.endsWith("{") ? new String[] {"{", s.substring(0, s.length() - 1).trim()}
                    : colon < 0 ? new String[] {"}"}
                    : s.startsWith("Component.on") ? new String[] {"signal",
                        Character.toLowerCase(name.charAt(2)) + name.substring(3) + "():" + code}
                    : new String[] {"binding", "(function $" + name + "() { return " + code + " })"});
            }
            trace(message(RANGE_END, COMPILING));
            for (int i = 0; i < compiled.size(); i++) {
                String[] c = compiled.get(i);
                if (c[0].equals("{")) {
                    trace(message(RANGE_START, CREATING));
                    trace(message(RANGE_DATA, CREATING).string(c[1]));
                } else if (c[0].equals("}")) {
                    trace(message(RANGE_END, CREATING));
                } else {
                    int type = c[0].equals("binding") ? BINDING : HANDLING_SIGNAL;
                    trace(message(RANGE_START, type));
                    trace(message(RANGE_DATA, type).string(c[1]));
                    trace(location(type, i + 1));
                    trace(message(RANGE_END, type));
                }
            }
            while (recording) {
                trace(message(EVENT, 0));
                trace(message(RANGE_START, PAINTING));
                trace(message(RANGE_DATA, PAINTING).string("{\"type\":\"frame\"}"));
                trace(message(RANGE_END, PAINTING));
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private void trace(Out message) {
            synchronized (trace) {
                trace.add(message.toByteArray());
            }
        }

        private Out message(int messageType, int rangeType) {
            return new Out().writeLong(System.nanoTime() - start).writeInt(messageType).writeInt(rangeType);
        }

        private Out location(int rangeType, int line) {
            return message(RANGE_LOCATION, rangeType).string(APP_URL).writeInt(line);
        }

        private void sendTrace(byte[] message) throws IOException {
            send(new Out().string(PROFILER).writeInt(message.length).write(message));
        }

        private void send(Out payload) throws IOException {
            byte[] p = payload.toByteArray();
            OutputStream out = socket.getOutputStream();
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(p.length + 4).array());
            out.write(p);
            out.flush();
        }
    }

    /** @return the payload of the next packet, or null at the end of the stream */
    static byte[] readPacket(InputStream in) throws IOException {
        byte[] header = in.readNBytes(4);
        if (header.length < 4) {
            return null;
        }
        int length = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (length < 4) {
            throw new IOException("Invalid packet length " + length);
        }
        byte[] payload = in.readNBytes(length - 4);
        return payload.length == length - 4 ? payload : null;
    }

    static String readString(ByteBuffer b) {
        int bytes = b.getInt();
        if (bytes == -1) {
            return null;
        }
        char[] c = new char[bytes / 2];
        for (int i = 0; i < c.length; i++) {
            c[i] = b.getChar();
        }
        return new String(c);
    }

    /** Big-endian fields of one payload. */
    static final class Out {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final ByteBuffer b = ByteBuffer.allocate(8);

        Out writeInt(int v) {
            return put(b.clear().putInt(v));
        }

        Out writeLong(long v) {
            return put(b.clear().putLong(v));
        }

        Out string(String s) {
            writeInt(s.length() * 2);
            for (char c : s.toCharArray()) {
                put(b.clear().putChar(c));
            }
            return this;
        }

        Out write(byte[] data) {
            bytes.writeBytes(data);
            return this;
        }

        private Out put(ByteBuffer filled) {
            bytes.write(filled.array(), 0, filled.position());
            return this;
        }

        byte[] toByteArray() {
            return bytes.toByteArray();
        }
    }
}
