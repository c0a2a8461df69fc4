/*
 * Stand-in for the device's target agent (the service broker on port 8000), which is not rebuilt.
 * It serves, on 127.0.0.1, the services the IDE and the deploy tool talk to, over the text protocol
 * of their client (com.alrarix.tools.ide.utils.target):
 *   file     - the device's file system, which is the device folder of this machine;
 *   launcher - runs a program as a real local process (a program path that exists in the device
 *              folder runs from there, else the path is run as it is on this machine) and streams
 *              its output; /bin/slog2info is the device's log reader: it prints the system log,
 *              which this agent writes (each launch and exit) to var/log/slog2 in the device folder;
 *   cntl     - signals processes the launcher started;
 *   sysinfo  - the processes the launcher started, with their environment and threads, and the
 *              CPU (this machine's: x86_64le or aarch64le);
 *   apsinfo  - the adaptive partitioning scheduler (TargetAgentAps).
 * Lines are UTF-8 text ending in '\n'; words are separated by one space, and a word holding a space,
 * '%', tab, '\r' or '\n' carries it as %XX. The port is 8000, or the system property
 * device.agent.port, or what the constructor is given (0 picks a free port).
 */
package standin.device;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class TargetAgent implements Device.Service {

    private static final String LOG_READER = "/bin/slog2info";
    private static final int ENOENT = 2, ESRCH = 3, EIO = 5, EBADF = 9, EACCES = 13, EEXIST = 17,
            ENOTDIR = 20, EISDIR = 21, EINVAL = 22, ENOSYS = 38, ENOTEMPTY = 39;

    /** A refused request: the answer is ERROR errno message. */
    static final class Refused extends Exception {
        final int errno;

        Refused(int errno, String message) {
            super(message);
            this.errno = errno;
        }
    }

    /** A process the launcher started. */
    private record Launched(Process process, String name, String env) {
    }

    private final int port;
    private final Map<Long, Launched> launched = new ConcurrentHashMap<>();
    private final TargetAgentAps aps = new TargetAgentAps();
    private ServerSocket server;
    private Path root;
    private File log;

    public TargetAgent() {
        this(Integer.getInteger("device.agent.port", 8000));
    }

    public TargetAgent(int port) {
        this.port = port;
    }

    @Override
    public String name() {
        return "target agent on port " + getPort();
    }

    /** @return the port listened on */
    public int getPort() {
        return server == null ? port : server.getLocalPort();
    }

    @Override
    public void start(Device device) throws IOException {
        root = device.dir.getCanonicalFile().toPath();
        log = root.resolve("var/log/slog2").toFile();
        log.getParentFile().mkdirs();
        log.createNewFile();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept, "target agent").start();
    }

    /** Stops listening and ends the processes the launcher started; the log gets no more lines. */
    public synchronized void close() throws IOException {
        server.close();
        for (Launched l : launched.values()) {
            l.process.destroyForcibly();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket), "target agent connection").start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (socket; Conn c = new Conn(socket)) {
            String[] w = c.words();
            if (w == null) {
                return;
            }
            if (w.length != 2 || !w[0].equals("service")) {
                c.error(EINVAL, "expected: service <name>");
                return;
            }
            switch (w[1]) {
                case "file" -> { c.ok(); fileService(c); }
                case "launcher" -> { c.ok(); launcher(c); }
                case "cntl" -> { c.ok(); requests(c, this::cntl); }
                case "sysinfo" -> { c.ok(); requests(c, this::sysinfo); }
                case "apsinfo" -> { c.ok(); for (String line; (line = c.readLine()) != null;) c.raw(aps.answer(line)); }
                default -> c.error(ENOENT, "no such service: " + w[1]);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private interface Handler {
        void handle(Conn c, String[] w) throws IOException, Refused;
    }

    private void requests(Conn c, Handler handler) throws IOException {
        for (String[] w; (w = c.words()) != null;) {
            try {
                handler.handle(c, w);
            } catch (Refused r) {
                c.error(r.errno, r.getMessage());
            } catch (RuntimeException e) {
                c.error(EINVAL, "bad request: " + String.join(" ", w));
            } catch (IOException e) {
                c.error(EIO, String.valueOf(e.getMessage()));
            }
        }
    }

    // ---- file ----

    /** An open file, or a folder's listing. */
    private static final class Open {
        RandomAccessFile file;
        byte[] listing;
        int pos;
        boolean writable;
    }

    private void fileService(Conn c) throws IOException {
        Map<Integer, Open> open = new HashMap<>();
        int[] next = { 3 };
        try {
            requests(c, (cc, w) -> {
                switch (w[0]) {
                    case "open", "creat" -> {
                        Path p = resolve(w[1]);
                        int arg = Integer.parseInt(w[2]);
                        Open o = new Open();
                        if (w[0].equals("creat")) {
                            if (Files.isDirectory(p)) throw new Refused(EISDIR, "is a folder: " + w[1]);
                            if (!Files.isDirectory(p.getParent())) throw new Refused(ENOENT, "no such folder: " + w[1]);
                            o.file = new RandomAccessFile(p.toFile(), "rw");
                            o.file.setLength(0);
                            permit(p, arg);
                            o.writable = true;
                        } else if (Files.isDirectory(p)) {
                            if ((arg & 2) != 0) throw new Refused(EISDIR, "is a folder: " + w[1]);
                            try (Stream<Path> s = Files.list(p)) {
                                o.listing = s.map(f -> f.getFileName() + "\n").sorted().collect(Collectors.joining())
                                        .getBytes(StandardCharsets.UTF_8);
                            }
                        } else if (!Files.exists(p)) {
                            throw new Refused(ENOENT, "no such file: " + w[1]);
                        } else {
                            o.writable = (arg & 2) != 0;
                            o.file = new RandomAccessFile(p.toFile(), o.writable ? "rw" : "r");
                        }
                        open.put(next[0], o);
                        cc.ok(next[0]++);
                    }
                    case "read" -> {
                        Open o = fd(open, w[1]);
                        byte[] b = new byte[Math.min(Integer.parseInt(w[2]), 1 << 20)];
                        int n;
                        if (o.listing != null) {
                            n = Math.min(b.length, o.listing.length - o.pos);
                            System.arraycopy(o.listing, o.pos, b, 0, n);
                            o.pos += n;
                        } else {
                            n = Math.max(0, o.file.read(b));
                        }
                        cc.ok(n);
                        cc.write(b, n);
                    }
                    case "write" -> {
                        byte[] b = cc.readBytes(Integer.parseInt(w[2]));
                        Open o = fd(open, w[1]);
                        if (!o.writable) throw new Refused(EBADF, "not open for writing");
                        o.file.write(b);
                        cc.ok(b.length);
                    }
                    case "close" -> {
                        Open o = open.remove(Integer.parseInt(w[1]));
                        if (o == null) throw new Refused(EBADF, "no such open file: " + w[1]);
                        if (o.file != null) o.file.close();
                        cc.ok();
                    }
                    case "stat" -> {
                        Path p = resolve(w[1]);
                        Map<String, Object> a = io(() -> Files.readAttributes(p, "unix:mode,uid,gid,size,lastModifiedTime"), w[1]);
                        cc.ok(a.get("mode"), a.get("uid"), a.get("gid"), a.get("size"),
                                ((FileTime) a.get("lastModifiedTime")).toMillis() / 1000);
                    }
                    case "mkdir" -> {
                        Path p = resolve(w[1]);
                        io(() -> Files.createDirectory(p), w[1]);
                        permit(p, Integer.parseInt(w[2]));
                        cc.ok();
                    }
                    case "rm" -> {
                        Path p = resolve(w[1]);
                        io(() -> { Files.delete(p); return p; }, w[1]);
                        cc.ok();
                    }
                    default -> throw new Refused(ENOSYS, "unknown request: " + w[0]);
                }
            });
        } finally {
            for (Open o : open.values()) {
                if (o.file != null) o.file.close();
            }
        }
    }

    private static Open fd(Map<Integer, Open> open, String fd) throws Refused {
        Open o = open.get(Integer.parseInt(fd));
        if (o == null) throw new Refused(EBADF, "no such open file: " + fd);
        return o;
    }

    /** Maps a device path into the device folder. */
    private Path resolve(String devicePath) throws Refused {
        Path p = root.resolve(devicePath.replaceFirst("^/+", "")).normalize();
        if (!p.startsWith(root)) throw new Refused(EACCES, "outside the device: " + devicePath);
        return p;
    }

    private interface IoCall<T> {
        T call() throws IOException;
    }

    /** Runs a file-system call, turning its failure into the device's errno. */
    private static <T> T io(IoCall<T> call, String path) throws Refused {
        try {
            return call.call();
        } catch (NoSuchFileException e) {
            throw new Refused(ENOENT, "no such file or folder: " + path);
        } catch (FileAlreadyExistsException e) {
            throw new Refused(EEXIST, "already exists: " + path);
        } catch (DirectoryNotEmptyException e) {
            throw new Refused(ENOTEMPTY, "folder not empty: " + path);
        } catch (NotDirectoryException e) {
            throw new Refused(ENOTDIR, "not a folder: " + path);
        } catch (AccessDeniedException e) {
            throw new Refused(EACCES, "permission denied: " + path);
        } catch (IOException e) {
            throw new Refused(EIO, e.getMessage());
        }
    }

    /** Sets the permission bits (e.g. 0755) of a new file or folder. */
    private static void permit(Path p, int perms) throws IOException {
        Set<PosixFilePermission> set = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] all = PosixFilePermission.values(); // OWNER_READ .. OTHERS_EXECUTE
        for (int i = 0; i < 9; i++) {
            if ((perms & (0400 >> i)) != 0) set.add(all[i]);
        }
        Files.setPosixFilePermissions(p, set);
    }

    // ---- launcher ----

    private void launcher(Conn c) throws IOException {
        String[] w;
        while ((w = c.words()) != null) {
            if (w[0].equals("pty")) {
                c.error(ENOSYS, "this device has no terminals");
            } else if (w[0].equals("start") && w.length == 3) {
                break;
            } else {
                c.error(EINVAL, "expected: start <program> <command line>");
            }
        }
        if (w == null) {
            return;
        }
        List<String> argv = splitCommandLine(w[2]);
        if (w[1].equals(LOG_READER) && !Files.exists(resolve0(w[1]))) {
            readLog(c, argv.contains("-w"));
            return;
        }
        Path local = resolve0(w[1]);
        // Unlike a device, which runs only its own files, a path with no regular file under the
        // device folder runs as a program of this machine; the working folder is always the device
        // folder.
        String program = local != null && Files.isRegularFile(local) ? local.toString() : w[1];
        if (argv.isEmpty()) argv.add(program); else argv.set(0, program);
        ProcessBuilder pb = new ProcessBuilder(argv).directory(root.toFile()).redirectErrorStream(true);
        Process p;
        try {
            p = pb.start();
        } catch (IOException e) {
            c.error(ENOENT, "cannot run " + w[1] + ": " + e.getMessage());
            return;
        }
        QmlDebugServer.serve(p);
        long pid = p.pid();
        String env = pb.environment().entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("@"));
        launched.put(pid, new Launched(p, w[1], env));
        log("launcher", "started " + w[2] + " pid " + pid);
        c.ok(pid);
        // the client closing the connection ends the program
        whenClosed(c, () -> {
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
        });
        try (InputStream out = p.getInputStream()) {
            byte[] b = new byte[8192];
            for (int n; (n = out.read(b)) != -1;) {
                c.raw("DATA " + n);
                c.write(b, n);
            }
            int code = p.waitFor();
            log("launcher", "pid " + pid + " exited with " + code);
            c.raw("EXIT " + code);
        } catch (InterruptedException e) {
            p.destroyForcibly();
        } finally {
            launched.remove(pid);
        }
    }

    /** Runs the action once the client closes the connection; nothing more is asked on it. */
    private static void whenClosed(Conn c, Runnable action) {
        Thread watch = new Thread(() -> {
            try {
                while (c.in.read() != -1) {
                    // ignored
                }
            } catch (IOException e) {
                // gone
            }
            action.run();
        }, "target agent launch watch");
        watch.setDaemon(true);
        watch.start();
    }

    private Path resolve0(String devicePath) {
        try {
            return resolve(devicePath);
        } catch (Refused r) {
            return null;
        }
    }

    /** Splits a command line into words at blanks; quotes group and are dropped. */
    static List<String> splitCommandLine(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        char quote = 0;
        for (char ch : line.toCharArray()) {
            if (quote != 0 && ch == quote) {
                quote = 0;
            } else if (quote == 0 && (ch == '"' || ch == '\'')) {
                quote = ch;
                if (word == null) word = new StringBuilder();
            } else if (quote == 0 && Character.isWhitespace(ch)) {
                if (word != null) words.add(word.toString());
                word = null;
            } else {
                if (word == null) word = new StringBuilder();
                word.append(ch);
            }
        }
        if (word != null) words.add(word.toString());
        return words;
    }

    /** The log reader: prints the system log, and with -w waits for more until the client leaves. */
    private void readLog(Conn c, boolean follow) throws IOException {
        c.ok(ProcessHandle.current().pid());
        Thread reader = Thread.currentThread();
        whenClosed(c, reader::interrupt);
        try (RandomAccessFile f = new RandomAccessFile(log, "r")) {
            byte[] b = new byte[8192];
            while (true) {
                int n = f.read(b);
                if (n > 0) {
                    c.raw("DATA " + n);
                    c.write(b, n);
                } else if (!follow) {
                    c.raw("EXIT 0");
                    return;
                } else {
                    Thread.sleep(200);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    /** Appends a line to the system log, in the log reader's format. */
    synchronized void log(String buffer, String message) {
        if (server != null && server.isClosed()) {
            return;
        }
        String time = new SimpleDateFormat("MMM dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
        String line = time + "    agent." + ProcessHandle.current().pid() + "    " + buffer + "    0    5  " + message + "\n";
        try {
            Files.write(log.toPath(), line.getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.CREATE,
                    java.nio.file.StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("device: cannot write the log: " + e);
        }
    }

    /** Takes on a process another service of the device started, under that service's process id. */
    void adopt(long pid, Process process, String name, String env) {
        launched.put(pid, new Launched(process, name, env));
        QmlDebugServer.serve(process);
        log("launcher", "started " + name + " pid " + pid);
    }

    // ---- cntl, sysinfo ----

    private void cntl(Conn c, String[] w) throws IOException, Refused {
        if (!w[0].equals("kill")) throw new Refused(ENOSYS, "unknown request: " + w[0]);
        Launched l = launched.get(Long.parseLong(w[1]));
        if (l == null || !l.process.isAlive()) throw new Refused(ESRCH, "no such process: " + w[1]);
        try {
            // signal numbers are this machine's, but 25, the device's SIGCONT, releases a held launch
            int signal = Integer.parseInt(w[2]);
            String command = "kill -" + (signal == 25 ? "CONT" : signal) + " " + l.process.pid();
            Process kill = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            if (kill.waitFor() != 0) throw new Refused(EINVAL, "cannot send signal " + w[2]);
        } catch (InterruptedException e) {
            throw new Refused(EIO, "interrupted");
        }
        c.ok();
    }

    private void sysinfo(Conn c, String[] w) throws IOException, Refused {
        if (w[0].equals("cpu")) {
            // the CPU of the programs it runs, as their ELF header names it, and their byte order
            c.ok(System.getProperty("os.arch").replace("amd64", "x86_64") + "le");
            return;
        }
        if (w[0].equals("threads")) {
            threads(c, Long.parseLong(w[1]));
            return;
        }
        if (!w[0].equals("procs")) throw new Refused(ENOSYS, "unknown request: " + w[0]);
        List<Map.Entry<Long, Launched>> list = launched.entrySet().stream()
                .filter(e -> e.getValue().process.isAlive()).collect(Collectors.toList());
        c.ok(list.size());
        for (Map.Entry<Long, Launched> e : list) {
            c.raw(e.getKey() + " " + Conn.escape(e.getValue().name) + " " + Conn.escape(e.getValue().env));
        }
    }

    /**
     * The threads of a process the launcher started, as this machine lists them (/proc); the
     * scheduler stand-in assigns no thread to a partition, so each runs in partition 0.
     */
    private void threads(Conn c, long pid) throws IOException, Refused {
        Launched l = launched.get(pid);
        if (l == null || !l.process.isAlive()) throw new Refused(ESRCH, "no such process: " + pid);
        List<String> lines = new ArrayList<>();
        Path tasks = Path.of("/proc", Long.toString(l.process.pid()), "task");
        if (Files.isDirectory(tasks)) {
            try (Stream<Path> s = Files.list(tasks)) {
                for (Path t : s.sorted().collect(Collectors.toList())) {
                    String name = Files.readString(t.resolve("comm")).trim();
                    lines.add(t.getFileName() + " " + Conn.escape(name) + " 0");
                }
            } catch (IOException e) {
                // the process ended while it was listed
            }
        } else {
            lines.add("1 " + Conn.escape(l.name) + " 0");
        }
        c.ok(lines.size());
        for (String line : lines) c.raw(line);
    }

    /** One client connection. */
    static final class Conn implements AutoCloseable {
        final InputStream in;
        private final OutputStream out;

        Conn(Socket s) throws IOException {
            in = new BufferedInputStream(s.getInputStream());
            out = new BufferedOutputStream(s.getOutputStream());
        }

        String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int ch; (ch = in.read()) != '\n';) {
                if (ch == -1) return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
                line.write(ch);
            }
            String s = line.toString(StandardCharsets.UTF_8);
            return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
        }

        /** @return the words of the next line, unescaped, or null at the end */
        String[] words() throws IOException {
            String line = readLine();
            if (line == null) return null;
            String[] w = line.split(" ", -1);
            for (int i = 0; i < w.length; i++) w[i] = unescape(w[i]);
            return w;
        }

        byte[] readBytes(int n) throws IOException {
            return in.readNBytes(n);
        }

        void ok(Object... words) throws IOException {
            StringBuilder line = new StringBuilder("OK");
            for (Object w : words) line.append(' ').append(escape(String.valueOf(w)));
            raw(line.toString());
        }

        void error(int errno, String message) throws IOException {
            raw("ERROR " + errno + " " + escape(message));
        }

        void raw(String line) throws IOException {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        void write(byte[] b, int n) throws IOException {
            out.write(b, 0, n);
            out.flush();
        }

        static String escape(String word) {
            StringBuilder s = new StringBuilder();
            for (char ch : word.toCharArray()) {
                if (ch == ' ' || ch == '%' || ch == '\t' || ch == '\r' || ch == '\n') s.append(String.format("%%%02X", (int) ch));
                else s.append(ch);
            }
            return s.toString();
        }

        static String unescape(String word) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < word.length(); i++) {
                char ch = word.charAt(i);
                if (ch == '%' && i + 2 < word.length()) {
                    s.append((char) Integer.parseInt(word.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    s.append(ch);
                }
            }
            return s.toString();
        }

        @Override
        public void close() throws IOException {
            out.flush();
        }
    }
}
