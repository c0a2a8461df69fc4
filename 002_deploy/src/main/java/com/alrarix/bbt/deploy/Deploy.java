package com.alrarix.bbt.deploy;

import com.alrarix.bbt.deploy.sync.ConsoleProgressMonitor;
import com.alrarix.bbt.deploy.sync.MiniBARGenerator;
import com.alrarix.bbt.deploy.sync.SyncService;
import com.alrarix.bbt.deploy.ui.Gui;
import com.alrarix.tools.ide.utils.target.QConnSocket;
import com.garrobex.tools.bar.BarLibrary;
import com.garrobex.tools.bar.IAttribute;
import com.garrobex.tools.bar.IBar;
import com.garrobex.tools.bar.IManifest;
import com.garrobex.tools.bar.ISection;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * The deploy tool. It sends packages and commands to the installer service of a device
 * (https://&lt;device&gt;/cgi-bin/appInstaller.cgi, a multipart form with the field "command"),
 * logging in first through login.cgi: the device's challenge is answered with the password hash of
 * {@link PwCrypto}, and the session cookie is kept by {@link AuthCookieFile}. With -devMode,
 * -installApp first tries the incremental install over the device's target agent
 * ({@link SyncService}); when the device has no copy to sync, a mini package
 * ({@link MiniBARGenerator}) is installed and synced. Without a command it opens the deploy window.
 */
public class Deploy {

    /** Receives the messages of a run instead of standard output. */
    public interface ProgressCallBack {
        void printMessage(String string);
    }

    /**
     * The target agent is always reached on this port at host(); any port in the device address is
     * used only for HTTPS.
     */
    private static final int QCONN_PORT = 8000;
    /**
     * Static and shared with DeviceDetector.debug: once -debug is seen, it stays on for every
     * later Deploy in the same JVM.
     */
    private static boolean debug;

    private ProgressCallBack progressCallback;
    private final List<String> commands = new ArrayList<String>();
    private String device;
    private String barFile;
    private String password;
    private String debugToken;
    private String debugHost;
    private String packageFullName;
    private boolean devMode;
    private boolean holdApp;

    public static void main(String[] args) {
        try {
            new Deploy().run(args);
        } catch (Exception e) {
            // Falls back to toString when the exception has no message. Any failure ends with exit
            // code 1.
            System.err.println(Messages.getString("Deploy.Error", e.getMessage() != null ? e.getMessage() : e.toString())); //$NON-NLS-1$
            System.exit(1);
        }
    }

    public void setProgressCallback(ProgressCallBack progressCallback) {
        this.progressCallback = progressCallback;
    }

    /** Prints a message on standard error when -debug is given. */
    public static void printDebug(String message) {
        if (debug) {
            System.err.println(Messages.getString("Deploy.Debug", message)); //$NON-NLS-1$
        }
    }

    /** Lets the client talk HTTPS to devices, whose certificates are self-signed. */
    @SuppressWarnings("deprecation")
    public static void initHttpClient(HttpClient httpClient) {
        try {
            // Self-signed chains pass the trust strategy. If building the context fails, this is
            // only logged under -debug, and no https scheme is registered here.
            SSLSocketFactory factory = new SSLSocketFactory(SSLContexts.custom()
                    .loadTrustMaterial(null, new TrustSelfSignedStrategy()).build(), SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, factory)); //$NON-NLS-1$
        } catch (GeneralSecurityException e) {
            printDebug(e.toString());
        }
    }

    /** The folder of the application on the device, e.g. /apps/&lt;Package-Name&gt;.&lt;Package-Id&gt;. */
    public static String calculateAppBaseDevicePath(IManifest manifest, DevicePerimeter perimeter) {
        return "/" + perimeter.getAppFolder() + "/" + appName(manifest, perimeter); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static String appName(IManifest manifest, DevicePerimeter perimeter) {
        // value returns null for a missing attribute, which then appears as the text "null" in the
        // name.
        return value(manifest, "Package-Name") + "." + value(manifest, "Package-Id") + perimeter.getAppNamePostfix(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    private static String value(IManifest manifest, String name) {
        // The first section that holds the attribute wins.
        for (ISection section : manifest.getSections()) {
            IAttribute attribute = section.getAttribute(name);
            if (attribute != null) {
                return attribute.getValue();
            }
        }
        return null;
    }

    public void run(String... args) throws Exception {
        parse(args);
        // Without a command, a headless run prints the usage and fails; otherwise the window opens
        // with whatever was parsed.
        if (commands.isEmpty()) {
            if (GraphicsEnvironment.isHeadless()) {
                print(Messages.getString("Deploy.Usage")); //$NON-NLS-1$
                throw new IllegalArgumentException(Messages.getString("Deploy.NoCommand")); //$NON-NLS-1$
            }
            Gui.run(barFile, device, password);
            return;
        }
        // Checked once before any command runs, so nothing is sent when the device is missing.
        if (device == null) {
            throw new IllegalArgumentException(Messages.getString("Deploy.DeviceRequired")); //$NON-NLS-1$
        }
        // Commands run in the order given, duplicates included. The first exception stops the
        // remaining ones.
        for (String command : commands) {
            if (command.equals("-installapp")) { //$NON-NLS-1$
                installApp();
            } else if (command.equals("-launchapp")) { //$NON-NLS-1$
                appCommand("Launch"); //$NON-NLS-1$
            } else if (command.equals("-terminateapp")) { //$NON-NLS-1$
                appCommand("Terminate"); //$NON-NLS-1$
            } else if (command.equals("-uninstallapp")) { //$NON-NLS-1$
                appCommand("Uninstall"); //$NON-NLS-1$
            } else if (command.equals("-getexitcode")) { //$NON-NLS-1$
                appCommand("Get Exit Code"); //$NON-NLS-1$
            } else if (command.equals("-isapprunning")) { //$NON-NLS-1$
                appCommand("Is App Running"); //$NON-NLS-1$
            } else if (command.equals("-listdeviceinfo")) { //$NON-NLS-1$
                request("List Device Info", new MultipartEntity()); //$NON-NLS-1$
            } else {
                sendFile("Install Debug Token", existing(debugToken)); //$NON-NLS-1$
            }
        }
    }

    private void parse(String[] args) {
        for (int i = 0; i < args.length; i++) {
            // Options are matched case-insensitively. Locale.ENGLISH keeps the lowering of "I" the
            // same in every default locale.
            String option = args[i].toLowerCase(Locale.ENGLISH);
            if (option.equals("-installapp") || option.equals("-launchapp") || option.equals("-terminateapp") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    || option.equals("-isapprunning") || option.equals("-listdeviceinfo") //$NON-NLS-1$ //$NON-NLS-2$
                    || option.equals("-uninstallapp") || option.equals("-getexitcode")) { //$NON-NLS-1$ //$NON-NLS-2$
                commands.add(option);
            } else if (option.equals("-installdebugtoken")) { //$NON-NLS-1$
                commands.add(option);
                // The post-increment passes the option's index and then skips its value.
                debugToken = argument(args, i++);
            } else if (option.equals("-device")) { //$NON-NLS-1$
                device = argument(args, i++);
            } else if (option.equals("-package")) { //$NON-NLS-1$
                barFile = argument(args, i++);
            } else if (option.equals("-packagefullname")) { //$NON-NLS-1$
                packageFullName = argument(args, i++);
            } else if (option.equals("-holdapp")) { //$NON-NLS-1$
                holdApp = true;
            } else if (option.equals("-password")) { //$NON-NLS-1$
                password = argument(args, i++);
            } else if (option.equals("-user")) { //$NON-NLS-1$
                // The value is consumed so it is not taken for a device or package.
                argument(args, i++); // the device has a single user
            } else if (option.equals("-debughost")) { //$NON-NLS-1$
                debugHost = argument(args, i++);
            } else if (option.equals("-devmode")) { //$NON-NLS-1$
                devMode = true;
            } else if (option.equals("-debug")) { //$NON-NLS-1$
                debug = DeviceDetector.debug = true;
            } else if (option.startsWith("-")) { //$NON-NLS-1$
                throw new IllegalArgumentException(Messages.getString("Deploy.UnknownOption", args[i])); //$NON-NLS-1$
            } else if (option.endsWith(".bar")) { //$NON-NLS-1$
                barFile = args[i];
            } else {
                device = args[i];
            }
        }
    }

    private static String argument(String[] args, int i) {
        if (i + 1 >= args.length) {
            throw new IllegalArgumentException(Messages.getString("Deploy.MissingArgument", args[i])); //$NON-NLS-1$
        }
        return args[i + 1];
    }

    private static File existing(String file) {
        // A directory is refused like a missing file. A null name shows as "null" in the message.
        if (file == null || !new File(file).isFile()) {
            throw new IllegalArgumentException(Messages.getString("Deploy.PackageRequired", String.valueOf(file))); //$NON-NLS-1$
        }
        return new File(file);
    }

    private void print(String message) {
        if (progressCallback != null) {
            progressCallback.printMessage(message);
        } else {
            System.out.println(message);
        }
    }

    private void installApp() throws Exception {
        File bar = existing(barFile);
        // In dev mode, any failure of the incremental path is only logged under -debug and falls
        // back to the full install below.
        if (devMode) {
            try {
                IBar ibar = BarLibrary.createBar(bar);
                if (installIncrementally(ibar)) {
                    print(Messages.getString("Deploy.Info", Messages.getString("Deploy.IncrementalInstalled"))); //$NON-NLS-1$ //$NON-NLS-2$
                    return;
                }
            } catch (Exception e) {
                printDebug(e.toString());
            }
            print(Messages.getString("Deploy.Info", Messages.getString("Deploy.FullInstall"))); //$NON-NLS-1$ //$NON-NLS-2$
        }
        sendFile("Install", bar); //$NON-NLS-1$
    }

    /**
     * Syncs the package to the device's copy over the target agent; when that is not possible, a
     * mini package is installed first and the sync is run again.
     */
    private boolean installIncrementally(IBar bar) throws Exception {
        QConnSocket qconn;
        try {
            // An unreachable target agent means a full install, not an error.
            qconn = new QConnSocket(host(), QCONN_PORT);
        } catch (IOException e) {
            printDebug(e.toString());
            return false;
        }
        try {
            SyncService sync = new SyncService(bar, qconn);
            ConsoleProgressMonitor monitor = new ConsoleProgressMonitor(System.out, debug);
            // When the first sync fails, a mini package is installed and the second sync decides.
            // A null mini package also means a full install.
            if (sync.run(monitor)) {
                return true;
            }
            File mini = new MiniBARGenerator(bar).generate();
            if (mini == null) {
                return false;
            }
            sendFile("Install", mini); //$NON-NLS-1$
            return sync.run(monitor);
        } finally {
            // The socket is closed even when the install of the mini package throws.
            qconn.close();
        }
    }

    private void appCommand(String command) throws Exception {
        MultipartEntity form = new MultipartEntity();
        // -packageFullName overrides the name; otherwise it comes from the package's manifest for
        // the personal perimeter.
        String app = packageFullName != null ? packageFullName
                : appName(BarLibrary.createBar(existing(barFile)).getManifest(), DevicePerimeter.PERSONAL);
        form.addPart("package_name", new StringBody(app)); //$NON-NLS-1$
        if (holdApp) {
            form.addPart("hold", new StringBody("true")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (debugHost != null) {
            form.addPart("debug_host", new StringBody(debugHost)); //$NON-NLS-1$
        }
        request(command, form);
    }

    private void sendFile(String command, File file) throws IOException {
        MultipartEntity form = new MultipartEntity();
        form.addPart("file", new FileBody(file)); //$NON-NLS-1$
        request(command, form);
    }

    /** The device address without a port. */
    private String host() {
        int colon = device.lastIndexOf(':');
        return colon < 0 ? device : device.substring(0, colon);
    }

    private String url(String cgi) {
        // The device address is used as given, port included.
        return "https://" + device + "/cgi-bin/" + cgi; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Sends one command, logging in when no cookie is kept or the kept one is refused, and prints
     * the device's answer, one "name::value" a line.
     */
    @SuppressWarnings("deprecation")
    private List<String> request(String command, MultipartEntity form) throws IOException {
        print(Messages.getString("Deploy.Info", Messages.getString("Deploy.Request", command))); //$NON-NLS-1$ //$NON-NLS-2$
        form.addPart("command", new StringBody(command)); //$NON-NLS-1$
        DefaultHttpClient client = new DefaultHttpClient();
        initHttpClient(client);
        BasicCookieStore store = new BasicCookieStore();
        HttpContext context = new BasicHttpContext();
        context.setAttribute(ClientContext.COOKIE_STORE, store);
        // The session cookie is kept per host and password across runs; the cookie store lives
        // only for this request.
        AuthCookieFile auth = new AuthCookieFile(host(), password);
        Cookie cookie = auth.getAuthCookie();
        boolean kept = cookie != null;
        // A login happens only when no cookie is kept.
        store.addCookie(kept ? cookie : login(client, context, store, auth));
        HttpResponse response = post(client, context, form);
        // Only a kept cookie gets one retry after a fresh login. A 401 right after logging in
        // fails in lines().
        if (kept && response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            // The refused reply is consumed before the client is used again.
            EntityUtils.consume(response.getEntity());
            auth.removeAuthCookie();
            store.clear();
            store.addCookie(login(client, context, store, auth));
            response = post(client, context, form);
        }
        List<String> lines = lines(response);
        for (String line : lines) {
            print(line);
        }
        // All lines are printed before the check, so the device's messages show. The first
        // result::failure line becomes the error.
        for (String line : lines) {
            if (line.startsWith("result::failure")) { //$NON-NLS-1$
                throw new IOException(line.substring("result::failure".length()).trim()); //$NON-NLS-1$
            }
        }
        return lines;
    }

    @SuppressWarnings("deprecation")
    private HttpResponse post(HttpClient client, HttpContext context, MultipartEntity form) throws IOException {
        HttpPost post = new HttpPost(url("appInstaller.cgi")); //$NON-NLS-1$
        post.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        post.setEntity(form);
        return client.execute(post, context);
    }

    /** Answers the device's login challenge and keeps the session cookie it hands out. */
    private Cookie login(HttpClient client, HttpContext context, BasicCookieStore store, AuthCookieFile auth) throws IOException {
        // setPending is always paired with validateAuthCookie in finally, on success and on
        // failure alike.
        auth.setPending();
        try {
            Map<String, String> reply = fields(client.execute(new HttpGet(url("login.cgi?request_version=1")), context)); //$NON-NLS-1$
            // Without a challenge, the first reply itself must report Success.
            if ("Challenge".equals(reply.get("status"))) { //$NON-NLS-1$ //$NON-NLS-2$
                if (password == null) {
                    throw new IOException(Messages.getString("Deploy.PasswordRequired")); //$NON-NLS-1$
                }
                // A missing algorithm or icount field throws NumberFormatException, which is
                // reported below as a failed login.
                String hash = PwCrypto.hashAndEncode(password, Integer.parseInt(reply.get("algorithm")), reply.get("salt"), //$NON-NLS-1$ //$NON-NLS-2$
                        Integer.parseInt(reply.get("icount")), reply.get("challenge")); //$NON-NLS-1$ //$NON-NLS-2$
                reply = fields(client.execute(new HttpGet(url("login.cgi?request_version=1&challenge_data=" + hash)), context)); //$NON-NLS-1$
            }
            if ("Success".equals(reply.get("status"))) { //$NON-NLS-1$ //$NON-NLS-2$
                for (Cookie cookie : store.getCookies()) {
                    // A Success reply without a dtmauth cookie still counts as a failed login.
                    if (cookie.getName().equals("dtmauth")) { //$NON-NLS-1$
                        auth.storeAuthCookie(cookie);
                        return cookie;
                    }
                }
            }
            throw new IOException(Messages.getString("Deploy.LoginFailed")); //$NON-NLS-1$
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IOException(Messages.getString("Deploy.LoginFailed") + ": " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
        } finally {
            auth.validateAuthCookie();
        }
    }

    private static Map<String, String> fields(HttpResponse response) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        for (String line : lines(response)) {
            int i = line.indexOf("::"); //$NON-NLS-1$
            // Lines with no "::", or starting with it, are skipped. The value runs from the first
            // "::" on, and a repeated name keeps the last value.
            if (i > 0) {
                fields.put(line.substring(0, i), line.substring(i + 2));
            }
        }
        return fields;
    }

    private static List<String> lines(HttpResponse response) throws IOException {
        // The body is read before the status check, so the entity is consumed on both paths.
        String body = EntityUtils.toString(response.getEntity(), "UTF-8"); //$NON-NLS-1$
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new IOException(Messages.getString("Deploy.BadReply", response.getStatusLine())); //$NON-NLS-1$
        }
        List<String> lines = new ArrayList<String>();
        // Both CRLF and LF endings split lines, and empty lines are dropped.
        for (String line : body.split("\r?\n")) { //$NON-NLS-1$
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }
}
