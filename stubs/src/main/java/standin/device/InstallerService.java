/*
 * Stand-in for the device's HTTPS app-installer service (port 443), which is not rebuilt. TLS uses
 * a self-signed certificate made at each start with the JDK's keytool. login.cgi checks the
 * password the device was started with (none when empty) by a challenge: salted, iterated SHA-512
 * as the secure-connection service checks it; it hands out a dtmauth cookie. appInstaller.cgi runs
 * the commands the deploy tool sends (multipart form, field "command"): List Device Info, Install,
 * Uninstall, Launch (field "hold": held until the target agent sends signal 25), Terminate, Is App
 * Running, Get Exit Code and Install Debug Token. Installed packages are kept unpacked in
 * <device dir>/apps/<Package-Name>.<Package-Id>/, each with its sandbox
 * <device dir>/accounts/1000/appdata/<Package-Name>.<Package-Id>/ in the apps' group (950): app (a link
 * to the installed package), data/ and logs/; launched apps are kept in memory. An entry point that is
 * a program of this machine (an ELF file or a #! script) runs in its sandbox, with HOME the sandbox's
 * data/ folder, its output in its logs/log, and the target agent lists and signals it; any other
 * entry point is only marked running.
 */
package standin.device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class InstallerService implements Device.Service {

    /** The group of the apps' sandboxes. */
    private static final int APPS_GROUP = 950;

    private final int port;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> challenges = Collections.synchronizedMap(new HashMap<String, String>());
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, App> running = Collections.synchronizedMap(new HashMap<String, App>());
    private final byte[] salt = new byte[8];
    private Device device;
    private HttpsServer server;
    private int nextPid = 4000;
    private String holdLibrary;

    public InstallerService(int port) {
        this.port = port;
        random.nextBytes(salt);
    }

    @Override
    public String name() {
        return "HTTPS installer on 127.0.0.1:" + getPort();
    }

    /** The port listened on (the one chosen by the system when created with 0). */
    public int getPort() {
        return server == null ? port : server.getAddress().getPort();
    }

    @Override
    public void start(Device device) throws Exception {
        this.device = device;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        server.createContext("/cgi-bin/login.cgi", this::login);
        server.createContext("/cgi-bin/appInstaller.cgi", this::installer);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static SSLContext tlsContext() throws Exception {
        File store = File.createTempFile("device-tls", ".p12");
        store.delete();
        char[] pass = "device".toCharArray();
        try {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "device", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=device", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "device").redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make the device certificate");
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(KeyStore.getInstance(store, pass), pass);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } finally {
            store.delete();
        }
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = ex.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        String reply;
        try {
            String challenge = challenges.remove(String.valueOf(cookie(ex, "loginsession")));
            if (device.password.isEmpty() || tokens.contains(cookie(ex, "dtmauth"))) {
                reply = authorize(ex);
            } else if (query.containsKey("challenge_data")) {
                boolean right = challenge != null && query.get("challenge_data").equalsIgnoreCase(new String(SecureConnectionService.hash(
                        device.password.getBytes(StandardCharsets.UTF_8), salt, challenge.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.US_ASCII));
                reply = right ? authorize(ex) : "status::Denied\n";
            } else {
                String session = newToken();
                challenge = newToken();
                challenges.put(session, challenge);
                ex.getResponseHeaders().add("Set-Cookie", "loginsession=" + session + "; Path=/");
                reply = "status::Challenge\nchallenge::" + challenge + "\nalgorithm::" + SecureConnectionService.ALGORITHM_SHA512
                        + "\nsalt::" + hex(salt) + "\nicount::" + SecureConnectionService.ITERATIONS + "\n";
            }
        } catch (Exception e) {
            reply = "status::Error " + e + "\n";
        }
        send(ex, 200, reply);
    }

    private String authorize(HttpExchange ex) {
        String token = newToken();
        tokens.add(token);
        ex.getResponseHeaders().add("Set-Cookie", "dtmauth=" + token + "; Path=/");
        return "status::Success\n";
    }

    private void installer(HttpExchange ex) throws IOException {
        if (!tokens.contains(cookie(ex, "dtmauth"))) {
            send(ex, 401, "status::Unauthorized\n");
            return;
        }
        Map<String, byte[]> form = multipart(ex);
        String command = text(form, "command");
        String app = text(form, "package_name");
        String reply;
        try {
            if (command.equals("List Device Info")) {
                reply = "devicepin::" + devicePin() + "\ndevice_os::Device stand-in\nscmbundle::10.1.0\nmodelfullname::Device stand-in at "
                        + device.dir.getAbsolutePath() + "\nsimulator:b:" + System.getProperty("os.arch").matches("amd64|x86.*|i.86") + "\n"; // it runs this machine's programs: an x86 device is the simulator
            } else if (command.equals("Install")) {
                reply = install(form.get("file"));
            } else if (command.equals("Uninstall")) {
                stop(running.remove(app));
                delete(new File(apps(), app));
                delete(sandbox(app));
                reply = "result::success\n";
            } else if (command.equals("Launch")) {
                if (!new File(apps(), app).isDirectory()) {
                    reply = "result::failure " + app + " is not installed\n";
                } else {
                    synchronized (running) {
                        if (!running.containsKey(app) || !running.get(app).running()) {
                            Process process = start(app, text(form, "hold").equals("true"));
                            running.put(app, new App(process == null ? nextPid++ : (int) process.pid(), process));
                        }
                        reply = "result::success\npid::" + running.get(app).pid + "\n";
                    }
                }
            } else if (command.equals("Terminate")) {
                App a = running.get(app);
                reply = a != null ? stop(a) : "result::failure " + app + " is not running\n";
            } else if (command.equals("Is App Running")) {
                reply = "result::" + (running.containsKey(app) && running.get(app).running()) + "\n";
            } else if (command.equals("Get Exit Code")) {
                App a = running.get(app);
                reply = a != null && !a.running() ? "result::" + a.exitCode() + "\n" : "result::failure " + app + " has not ended\n";
            } else if (command.equals("Install Debug Token")) {
                reply = installDebugToken(form.get("file"));
            } else {
                reply = "result::failure unknown command " + command + "\n";
            }
        } catch (IOException e) {
            reply = "result::failure " + e.getMessage() + "\n";
        }
        send(ex, 200, reply);
    }

    private File apps() {
        return new File(device.dir, "apps");
    }

    private File sandbox(String app) {
        return new File(device.dir, "accounts/1000/appdata/" + app);
    }

    /** A launched app: its process id on the device, its process here (null when none runs) and its exit code once stopped. */
    private static final class App {
        final int pid;
        final Process process;
        Integer exitCode;

        App(int pid, Process process) {
            this.pid = pid;
            this.process = process;
        }

        boolean running() {
            return exitCode == null && (process == null || process.isAlive());
        }

        int exitCode() {
            return exitCode != null ? exitCode : process.exitValue();
        }
    }

    /** Ends an app (none for null). */
    private static String stop(App app) throws IOException {
        if (app != null && app.running()) {
            if (app.process != null) {
                app.process.descendants().forEach(ProcessHandle::destroyForcibly);
                app.process.destroyForcibly();
                try {
                    // an app a debugger holds is reaped only once the debugger has seen it end:
                    // it ends with the kill's status (128 + SIGKILL) all the same
                    app.exitCode = app.process.waitFor(2, java.util.concurrent.TimeUnit.SECONDS) ? app.process.exitValue() : 128 + 9;
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
            } else {
                app.exitCode = 0;
            }
        }
        return "result::success\n";
    }

    /**
     * Runs the app's entry point ("[permissions] NAME=value... app/path args...", spaces escaped
     * with '\\') when it is a program of this machine, under its process id here; held, it stops
     * once loaded, before its own code runs (hold.c, preloaded).
     */
    private Process start(String app, boolean hold) throws IOException {
        File dir = new File(apps(), app);
        String entry = attribute(new String(Files.readAllBytes(new File(dir, "META-INF/MANIFEST.MF").toPath()), StandardCharsets.UTF_8), "Entry-Point");
        List<String> words = new ArrayList<String>();
        for (String word : String.valueOf(entry).replaceFirst("^\\[[^\\]]*\\] *", "").split("(?<!\\\\) +")) {
            words.add(word.replace("\\ ", " ").replace("\\\\", "\\"));
        }
        Map<String, String> env = new LinkedHashMap<String, String>();
        while (words.size() > 1 && words.get(0).matches("\\w+=.*")) {
            String[] kv = words.remove(0).split("=", 2);
            env.put(kv[0], kv[1]);
        }
        File program = new File(dir, words.get(0).replaceFirst("^app/", ""));
        if (!isProgram(program)) {
            return null;
        }
        program.setExecutable(true);
        File log = new File(sandbox(app), "logs/log");
        List<String> command = new ArrayList<String>(List.of("sh", "-c", (hold ? "LD_PRELOAD=" + holdLibrary() + " exec" : "exec") + " \"$0\" \"$@\"", program.getPath()));
        command.addAll(words.subList(1, words.size()));
        ProcessBuilder builder = new ProcessBuilder(command).directory(sandbox(app)).redirectErrorStream(true).redirectOutput(log);
        builder.environment().putAll(env);
        builder.environment().put("HOME", new File(sandbox(app), "data").getPath());
        env.put("HOME", "/accounts/1000/appdata/" + app + "/data");
        Process process = builder.start();
        TargetAgent agent = device.service(TargetAgent.class);
        if (agent != null) {
            StringBuilder list = new StringBuilder();
            env.forEach((k, v) -> list.append(list.length() == 0 ? "" : "@").append(k).append('=').append(v));
            agent.adopt(process.pid(), process, "/apps/" + app + "/" + words.get(0).replaceFirst("^app/", ""), list.toString());
        }
        return process;
    }

    /** @return the held launch's library (hold.c), copied out of the jar once */
    private synchronized String holdLibrary() throws IOException {
        if (holdLibrary == null) {
            File lib = File.createTempFile("hold", ".so");
            lib.deleteOnExit();
            try (InputStream in = InstallerService.class.getResourceAsStream("libhold.so")) {
                Files.copy(in, lib.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            holdLibrary = lib.getPath();
        }
        return holdLibrary;
    }

    /** Whether the file is an ELF program or a #! script. */
    private static boolean isProgram(File file) throws IOException {
        if (!file.isFile()) {
            return false;
        }
        byte[] head = new byte[4];
        try (InputStream in = new java.io.FileInputStream(file)) {
            int n = in.readNBytes(head, 0, 4);
            return n >= 2 && (head[0] == '#' && head[1] == '!' || n == 4 && head[0] == 0x7f && head[1] == 'E' && head[2] == 'L' && head[3] == 'F');
        }
    }

    /**
     * Unpacks the package into apps/<Package-Name>.<Package-Id>/, replacing an earlier install, and
     * makes its sandbox unless it has one.
     */
    private String install(byte[] bar) throws IOException {
        File tmp = File.createTempFile("install", ".bar");
        try {
            Files.write(tmp.toPath(), bar == null ? new byte[0] : bar);
            try (ZipFile zip = new ZipFile(tmp)) {
                String manifest = entryText(zip, "META-INF/MANIFEST.MF");
                String name = attribute(manifest, "Package-Name");
                String id = attribute(manifest, "Package-Id");
                if (name == null || id == null) {
                    return "result::failure the package manifest has no Package-Name or Package-Id\n";
                }
                File dir = new File(apps(), name + "." + id);
                stop(running.remove(dir.getName()));
                delete(dir);
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                    ZipEntry entry = e.nextElement();
                    File file = new File(dir, entry.getName());
                    if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                        throw new IOException("entry outside the package: " + entry.getName());
                    }
                    if (!entry.isDirectory()) {
                        file.getParentFile().mkdirs();
                        try (InputStream in = zip.getInputStream(entry)) {
                            Files.copy(in, file.toPath());
                        }
                    }
                }
                File sandbox = sandbox(dir.getName());
                if (!sandbox.isDirectory()) {
                    new File(sandbox, "data").mkdirs();
                    new File(sandbox, "logs").mkdirs();
                    Files.createSymbolicLink(new File(sandbox, "app").toPath(), java.nio.file.Path.of("../../../../apps", dir.getName()));
                    Files.setAttribute(sandbox.toPath(), "unix:gid", APPS_GROUP);
                }
                return "result::success\npackage_name::" + dir.getName() + "\n";
            }
        } finally {
            tmp.delete();
        }
    }

    /** Keeps a debug token whose Debug-Token-Device-Id names this device's PIN. */
    private String installDebugToken(byte[] token) throws IOException {
        File tmp = File.createTempFile("token", ".bar");
        try {
            Files.write(tmp.toPath(), token == null ? new byte[0] : token);
            String ids;
            try (ZipFile zip = new ZipFile(tmp)) {
                ids = attribute(entryText(zip, "META-INF/MANIFEST.MF"), "Debug-Token-Device-Id");
            }
            String pin = String.valueOf(Long.parseLong(devicePin().substring(2), 16));
            if (ids == null || !Arrays.asList(ids.split("\\s*,\\s*")).contains(pin)) {
                return "result::failure the debug token is not for this device (" + pin + ")\n";
            }
            Files.copy(tmp.toPath(), new File(device.dir, "debugtoken.bar").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return "result::success\n";
        } finally {
            tmp.delete();
        }
    }

    /** The device PIN, made once and kept in the device folder. */
    private synchronized String devicePin() throws IOException {
        File file = new File(device.dir, "devicepin");
        if (!file.isFile()) {
            Files.write(file.toPath(), String.format("0x%08X", random.nextInt() & 0x7fffffff).getBytes(StandardCharsets.US_ASCII));
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim();
    }

    private static String entryText(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            throw new IOException("the package has no " + name);
        }
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String attribute(String manifest, String name) {
        for (String line : manifest.split("\r?\n")) {
            if (line.startsWith(name + ": ")) {
                return line.substring(name.length() + 2).trim();
            }
        }
        return null;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        file.delete();
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        ex.getRequestBody().transferTo(body);
        if (b < 0) {
            return parts;
        }
        byte[] data = body.toByteArray();
        byte[] delimiter = ("\r\n--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim()).getBytes(StandardCharsets.US_ASCII);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= data.length && data[at + delimiter.length] != '-') {
            int headers = at + delimiter.length + 2;
            int content = indexOf(data, blank, headers);
            int next = content < 0 ? -1 : indexOf(data, delimiter, content + 4);
            if (next < 0) {
                break;
            }
            String head = new String(data, headers, content - headers, StandardCharsets.UTF_8);
            int n = head.indexOf("name=\"");
            if (n >= 0) {
                parts.put(head.substring(n + 6, head.indexOf('"', n + 6)), Arrays.copyOfRange(data, content + 4, next));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer: for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String text(Map<String, byte[]> form, String name) {
        byte[] value = form.get(name);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
