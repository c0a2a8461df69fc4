/*
 * Finds devices on the local networks by probing candidate addresses over HTTPS. Candidates come
 * from a saved address pool, a VMware DHCP leases file, per-adapter broadcast pings or
 * small-subnet sweeps, and the ARP table. Each candidate becomes a task on a cached thread pool; a
 * shared synchronized set means each address is probed at most once per scan. Devices that are
 * found go into a synchronized list and to an optional listener, which can stop the scan by
 * returning false. detectDevice counts a login-page answer that sets a dtmauth or loginsession
 * cookie as a device; when dtmauth is present, it also asks for device info to fill in the name,
 * OS version and simulator flag. Addresses of detected devices join the pool, which the singleton
 * loads from a file in the user's home and writes back after each detection run.
 */
package com.alrarix.bbt.deploy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class DeviceDetector {
    /**
     * Matches the first dotted quad on a line of ping or arp output; each part is 1 to 3 digits
     * with no range check.
     */
    private static final Pattern IP_ADDRESS = Pattern.compile("([0-9]{1,3}(\\.[0-9]{1,3}){3,3})");
    /**
     * Six groups of one or two lower-case hex digits joined by ':' or '-'; upper-case digits don't
     * match.
     */
    private static final Pattern MAC_ADDRESS = Pattern.compile("([0-9a-f]{1,2}([:-][0-9a-f]{1,2}){5,5})");
    static final boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
    static final boolean isLinux = System.getProperty("os.name").toLowerCase().contains("linux");
    /**
     * Bounds both the wait on each ping task and the final wait for the executor to finish.
     */
    private static final int GLOBAL_TIMEOUT = 60;// seconds
    private static final int CONNECTION_TIMEOUT = 1000;// millis
    private static final int SOCKET_TIMEOUT = 4000;// millis
    /**
     * Once the pool holds more entries than this, detectDevice removes each probed address before
     * probing it.
     */
    private int ipPoolLimit = 100; // max size of ipPool
    private static final File IP_POOL_FILE = new File(System.getProperty("user.home"), ".rim/bb_ips"); // persistent
                                                                                                      // storage of
                                                                                                      // ipPool
    private Set<String> ipPool; // IPs of latest successfully detected devices
    private ExecutorService es; // runs the scan tasks

    public static boolean debug = false;

    public static DeviceDetector instance;

    /**
     * Lazily creates the file-backed instance. A detector made through the public constructor
     * never loads or saves the pool file.
     */
    public static DeviceDetector getInstance() {
        if (instance == null) {
            instance = new DeviceDetector(true);
        }
        return instance;
    }

    /**
     * Statically set the IP pool
     * @param pool - Static list of pool strings
     */
    public DeviceDetector(final Set<String> pool) {
        // Only this constructor sets this JVM-wide property, which asks Java networking to prefer
        // IPv4.
        System.setProperty("java.net.preferIPv4Stack", "true");
        if (pool == null) {
            ipPool = new HashSet<String>();
        } else {
            // The caller's set is used as is, and detectDevice adds and removes entries from scan
            // threads.
            ipPool = pool;
        }
    }

    /**
     * Store and load the IP pool from config (private, use as singleton)
     * @param useFilePool - Ignored; the pool from file is always used
     */
    private DeviceDetector(final boolean useFilePool) {
        // Field initializers run before the constructor body, so the false initializer of
        // useFilePool doesn't overwrite this true.
        this.useFilePool = true;
        ipPool = loadPersistentIPPool();
    }

    private boolean useFilePool = false;

    @Override
    protected void finalize() throws Throwable {
        // Also saves when the object is finalized, in addition to the save after each
        // detectDevices call.
        if (useFilePool) {
            savePersistentIPPool(ipPool);
        }
    }

    /**
     * Detect devices and save their IPs to the persistent pool
     * @param listener - Detector listener callback with parameters of device detected
     * @return Detected device list
     */
    public List<Device> detectDevices(final DetectorListener listener) {
        try {
            return scanForDevices(listener);
        } finally {
            // Saves even when the scan throws, so addresses found so far are kept.
            if (useFilePool) {
                savePersistentIPPool(ipPool);
            }
        }
    }

    /**
     * Scan subnet for devices until timed out
     * @param listener - Detect listener callback
     * @return Device list
     */
    private List<Device> scanForDevices(final DetectorListener listener) {
        // A new executor for each scan, since the previous one was shut down; scanIP and the
        // listener reach it through the es field.
        es = Executors.newCachedThreadPool();
        final List<Device> targets = Collections.synchronizedList(new ArrayList<Device>());
        // each task is scanning a separate IP address
        // this pool keeps them unique
        final Set<String> testedIPs = Collections.synchronizedSet(new HashSet<String>());

        try {
            // check the persistent store first
            for (final String ip : ipPool.toArray(new String[0])) {
                scanIP(ip, targets, listener, testedIPs);
            }

            // get VMware subnet
            File f;
            if (isWindows) {
                final String usrprof = System.getenv("USERPROFILE");
                // Takes the parent of USERPROFILE plus "All Users", so C:\Users\me gives
                // C:\Users\All Users. Under it, the search looks for a file ending in dhcp.leases
                // inside directories whose names contain VMware.
                f = findFile(new File(usrprof.substring(0, usrprof.lastIndexOf(File.separatorChar) + 1) + "All Users"),
                        "VMware", "dhcp.leases");
            } else {
                // VMware
                f = findFile(new File("/private/var/db"), "vmware", "dhcpd-vmnet8.leases");
            }
            if ((f != null) && f.canRead()) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(f));
                    String s;
                    while ((s = reader.readLine()) != null) {
                        if (s.startsWith("lease ")) {
                            scanIP(s.substring(6, s.indexOf(' ', 7)), targets, listener, testedIPs);
                        }
                    }
                } catch (final Exception e) {
                    if (debug) {
                        e.printStackTrace();
                    }
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (final IOException e) {
                            if (debug) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Futures of the broadcast ping tasks, kept so they can be awaited before the executor
            // is shut down.
            final List<Future<?>> pings = new ArrayList<Future<?>>();
            // ping directed broadcast for each network adapter
            try {
                final Enumeration<NetworkInterface> ninum = NetworkInterface.getNetworkInterfaces();
                while (ninum.hasMoreElements()) {
                    final NetworkInterface ni = ninum.nextElement();
                    if (ni.isLoopback()) {
                        continue;
                    }
                    for (final InterfaceAddress ia : ni.getInterfaceAddresses()) {
                        if (ia == null)
                            continue;
                        final InetAddress a = ia.getBroadcast();
                        // Skips addresses with no broadcast address, such as IPv6, and single-host
                        // /32 prefixes.
                        if ((a != null) && (ia.getNetworkPrefixLength() < 32)) {
                            long end = 0;
                            for (final byte b : a.getAddress()) {
                                end <<= 8;
                                end += b & 0xff;
                            }
                            final long start = end & (0xffffffffL << (32 - ia.getNetworkPrefixLength()));
                            // Networks larger than /28 (more than 16 addresses) are searched by
                            // pinging their broadcast address and probing each address in the
                            // output. /28 to /31 networks are swept address by address instead.
                            if (ia.getNetworkPrefixLength() < 28) {
                                pings.add(submitTask(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Windows takes the count with -n and other systems
                                            // with -c; on Linux, -b is added because ping needs it
                                            // to send to a broadcast address.
                                            String cmd = "ping -" + (isWindows ? "n" : "c") + " 2" + (isLinux ? " -b "
                                                    : " ") + a.getHostAddress();
                                            if (debug) {
                                                System.out.println(cmd);
                                            }
                                            final Process p = Runtime.getRuntime().exec(cmd);
                                            final BufferedReader in = new BufferedReader(new InputStreamReader(
                                                    p.getInputStream()));
                                            try {
                                                String s;
                                                while ((s = in.readLine()) != null) {
                                                    final Matcher m = IP_ADDRESS.matcher(s);
                                                    if (m.find()) {
                                                        // The first dotted quad on each output line is
                                                        // probed, and testedIPs drops repeats.
                                                        scanIP(m.group(1), targets, listener, testedIPs);
                                                    }
                                                }
                                            } finally {
                                                in.close();
                                                p.getErrorStream().close();
                                                p.getOutputStream().close();
                                            }
                                        } catch (final IOException e) {
                                        }
                                    }
                                }));
                            } else {
                                // Leaves out the network and broadcast addresses: for a /30 with
                                // start .4 and end .7 this probes .5 and .6, and a /31 probes
                                // nothing.
                                scanRange(start + 1, end - 1, targets, listener, testedIPs);
                            }
                        }
                    }
                }
            } catch (final SocketException e1) {
                if (debug) {
                    e1.printStackTrace();
                }
            }

            // check ARP for records of other devices on the network
            try {
                // On Unix-like systems, -n stops arp from resolving names, so lines carry numeric
                // addresses.
                final Process p = Runtime.getRuntime().exec("arp -a" + (isWindows ? "" : " -n"));
                final BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                try {
                    String s;
                    while ((s = in.readLine()) != null) {
                        final Matcher ipM = IP_ADDRESS.matcher(s);
                        final Matcher macM = MAC_ADDRESS.matcher(s);
                        // A line needs both a MAC and an IP. Addresses ending in .255 and MACs
                        // starting with ff are skipped, which leaves out broadcast entries such as
                        // ff:ff:ff:ff:ff:ff.
                        if (macM.find() && ipM.find() && !ipM.group(1).endsWith(".255")
                                && !macM.group(1).toLowerCase().startsWith("ff")) {
                            scanIP(ipM.group(1), targets, listener, testedIPs);
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (final IOException e) {
                if (debug) {
                    e.printStackTrace();
                }
            }

            // Ping tasks are waited for first so the addresses they read are submitted. Queued
            // tasks still run, but after this scanIP's submit is rejected.
            for (final Future<?> ping : pings) {
                try {
                    if (ping != null) {
                        // Waits up to 60 seconds for each ping separately; timeouts and failures
                        // are ignored.
                        ping.get(GLOBAL_TIMEOUT, TimeUnit.SECONDS);
                    }
                } catch (final Exception e) {
                }
            }
            es.shutdown();
        } finally {
            try {
                // Runs even when a step above throws. It waits up to 60 seconds for queued probes,
                // then returns whatever has been found, while tasks still running go on.
                es.awaitTermination(GLOBAL_TIMEOUT, TimeUnit.SECONDS);
            } catch (final Exception e) {
            }
        }
        // A synchronized list that tasks still running may keep adding to after it is returned.
        return targets;
    }

    /**
     * Scan the range of addresses
     * @param startAddr - Start address of the range to be scanned
     * @param endAddr - End address of the range to be scanned
     * @param devicesList - Current list of devices
     * @param listener - Detector listener callback
     * @param testedIPs - List of already tested IPs
     */
    private void scanRange(final long startAddr, final long endAddr, final List<Device> devicesList,
            final DetectorListener listener, final Set<String> testedIPs) {

        // Both ends are inclusive; each address is split into four bytes, so 0xC0A80105 becomes
        // 192.168.1.5.
        for (long addr = startAddr; addr <= endAddr; addr++) {
            scanIP(String.valueOf(((addr >> 24) & 0xff) + "." + ((addr >> 16) & 0xff) + "." + ((addr >> 8) & 0xff) + "."
                    + (addr & 0xff)), devicesList, listener, testedIPs);
        }
    }

    /**
     * Scans the given IP address for a device
     * @param ip - IP address to be scanned
     * @param devicesList - Current list of devices
     * @param listener - Detector listener callback
     * @param testedIPs - List of already tested IPs
     */
    private void scanIP(final String ip, final List<Device> devicesList, final DetectorListener listener,
            final Set<String> testedIPs) {
        // The duplicate check runs inside the task, so a repeated address still costs a submit,
        // but only the first task for that address probes it.
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (testedIPs.add(ip)) {
                    final Device d = detectDevice(ip);
                    if (d != null) {
                        devicesList.add(d);
                        // A false return from the listener shuts the executor down: later submits
                        // are rejected, while tasks already queued still run and may still add
                        // devices.
                        if ((listener != null) && !listener.detected(d)) {
                            es.shutdown();
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns null when the executor has been shut down; the ping loop skips null futures.
     */
    private Future<?> submitTask(final Runnable task) {
        try {
            return es.submit(task);
        } catch (final RejectedExecutionException e) {
            // The listener has stopped the scan.
            return null;
        }
    }

    private static Set<String> loadPersistentIPPool() {
        // Synchronized because scan threads add and remove entries at the same time.
        final Set<String> ipPool = Collections.synchronizedSet(new HashSet<String>());
        // update/load previously detected IPs
        try {
            if (IP_POOL_FILE.isFile()) {
                final RandomAccessFile raf = new RandomAccessFile(IP_POOL_FILE, "r");
                try {
                    String string;
                    // Each line becomes one pool entry.
                    while ((string = raf.readLine()) != null) {
                        ipPool.add(string);
                    }
                } finally {
                    raf.close();
                }
            }
        } catch (final Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }
        return ipPool;
    }

    private static void savePersistentIPPool(final Set<String> ipPool) {
        // save known device IPs
        try {
            // The result of mkdir is ignored, so an existing directory is fine; only the immediate
            // parent is created.
            IP_POOL_FILE.getParentFile().mkdir();
            final RandomAccessFile raf = new RandomAccessFile(IP_POOL_FILE, "rw");
            try {
                // tryLock returns null when another process holds a lock, and then nothing is
                // written this time.
                final FileLock l = raf.getChannel().tryLock();
                if (l != null) {
                    try {
                        final String[] ips = ipPool.toArray(new String[ipPool.size()]);
                        Arrays.sort(ips);
                        for (final String s : ips) {
                            raf.writeBytes(s + '\n');
                        }
                        // "rw" mode doesn't truncate on open, so the length is cut at the end of
                        // what was written, dropping leftovers of a longer earlier file.
                        raf.setLength(raf.getFilePointer());
                    } finally {
                        l.release();
                    }
                }
            } finally {
                raf.close();
            }
        } catch (final Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Attempt to detect device on the given address
     * @param ip - IP address of the device to be detected
     * @return If detected, returns device object
     */
    public Device detectDevice(final String ip) {
        try {
            // Once the pool exceeds the limit, each probe first removes its address. A device that
            // answers is added back below, so addresses that stop responding drop out of the pool.
            if (ipPool.size() > getIpPoolLimit()) {
                ipPool.remove(ip);
            }
            HttpClient httpClient = new DefaultHttpClient();
            Deploy.initHttpClient(httpClient);

            httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
            httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
            // Only an answer with a Set-Cookie header counts; connection failures and timeouts
            // reach the outer catch and give null.
            final HttpGet get = new HttpGet("https://" + ip + ":443/cgi-bin/login.cgi?request_version=1");
            final BasicCookieStore store = new BasicCookieStore();
            final HttpContext context = new BasicHttpContext();
            context.setAttribute(ClientContext.COOKIE_STORE, store);

            // Only the first Set-Cookie header is examined.
            Header h = httpClient.execute(get, context).getFirstHeader("Set-Cookie");

            if ((h == null) || (h.getValue() == null))
                return null;
            if (debug) {
                System.out.println(h.getValue());
            }

            // Whether dtmauth= is present decides if the device info request below is made.
            boolean authorized = h.getValue().contains("dtmauth=");
            boolean sim = false;

            // Reverse lookup; if the name can't be resolved, the IP text comes back, and Device
            // then shows the IP alone.
            String name = InetAddress.getByName(ip).getCanonicalHostName();
            String version = "";

            final StringBuilder tooltip = new StringBuilder();
            tooltip.append("<html>")
                    .append(Messages.getString("Device.HostName"))
                    .append(name)
                    .append(Messages.getString("Device.IPAddress"))
                    .append(ip);
            if (authorized) {
                try {
                    String auth = h.getValue();
                    // Cuts the value between "dtmauth=" and the next ';', so "dtmauth=abc; path=/"
                    // gives "abc". With no ';', indexOf returns -1 and substring throws, which
                    // skips the info query.
                    auth = auth.substring(auth.indexOf("dtmauth=") + "dtmauth=".length());
                    auth = auth.substring(0, auth.indexOf(";"));
                    BasicClientCookie cookie = new BasicClientCookie("dtmauth", auth);
                    cookie.setDomain(ip);
                    cookie.setPath("/");
                    store.addCookie(cookie);

                    // Only the connection timeout is set on this second client.
                    httpClient = new DefaultHttpClient();
                    Deploy.initHttpClient(httpClient);
                    httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
                    final HttpPost httpPost = new HttpPost("https://" + ip + ":443/cgi-bin/appInstaller.cgi");
                    // Turns off Expect: 100-continue, so the multipart body is sent without first
                    // waiting for the server.
                    httpPost.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
                    final MultipartEntity entity = new MultipartEntity();
                    entity.addPart("command", new StringBody("List Device Info"));
                    httpPost.setEntity(entity);

                    // Reuses the context, so the dtmauth cookie just added to its store goes out
                    // with this request.
                    final HttpResponse httpResponse = httpClient.execute(httpPost, context);
                    BufferedReader in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (debug) {
                            tooltip.append("<br>").append(line);
                            System.out.println(line);
                        }
                        // device_os replaces the host name. scmbundle becomes the version with a
                        // leading space, so appending it to the name leaves a gap between them.
                        if (line.contains("simulator:b:true")) {
                            sim = true;
                        } else if (line.startsWith("device_os::")) {
                            name = line.substring(11);
                        } else if (line.startsWith("scmbundle::")) {
                            version = " " + line.substring("scmbundle::".length());
                            // In debug mode every raw line is already in the tooltip, so the
                            // tagged additions are skipped.
                            if (!debug) {
                                tooltip.append(Messages.getString("Device.OSVersion")).append(version);
                            }
                        } else if (!debug && line.startsWith("modelfullname::")) {
                            tooltip.append("<br>").append(line.substring("modelfullname::".length()));
                        }
                    }
                    in.close();
                } catch (final Exception e) {
                    if (debug) {
                        System.err.println(ip);
                        e.printStackTrace();
                    }
                }
            }
            // A loginsession cookie without dtmauth still counts as a device, with only host name
            // and IP in its tooltip; trim removes the version's leading space.
            if (authorized || h.getValue().contains("loginsession=")) {
                tooltip.append("</html>");
                ipPool.add(ip);
                return new Device(ip, name + version, sim, version.trim(), tooltip.toString());
            }
        } catch (final Exception e) {
        }
        // Any failure, or an answer with neither cookie, gives null.
        return null;
    }

    /**
     * Find desired file
     * @param directory - Directory to search in for the file
     * @param dirClue - Directory string identifier
     * @param fileEnd - File string identifier
     * @return Returns found file
     */
    private static File findFile(final File directory, final String dirClue, final String fileEnd) {
        // We have to search recursively
        final File[] entries = directory.listFiles();
        // listFiles returns null when the path is not a readable directory.
        if (entries == null) {
            return null;
        }
        // Directories whose names contain dirClue are searched first, and a matching file found
        // directly here returns at once. Only when no such directory exists here is every
        // subdirectory searched.
        boolean dirfound = false;
        for (final File entry : entries) {
            if (entry.isDirectory() && entry.getName().contains(dirClue)) {
                dirfound = true;
                File f = findFile(entry, dirClue, fileEnd);
                if (f != null) {
                    return f;
                }
            } else if (entry.isFile() && entry.getName().endsWith(fileEnd)) {
                return entry;
            }
        }
        // allow scanning "cleared" VMware directory if we've not found VMware at all
        if (!dirfound) {
            for (final File entry : entries) {
                if (entry.isDirectory()) {
                    File f = findFile(entry, dirClue, fileEnd);
                    if (f != null) {
                        return f;
                    }
                } else if (entry.isFile() && entry.getName().endsWith(fileEnd)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * detected is called from scan threads, possibly several at once.
     */
    public interface DetectorListener {
        boolean detected(Device device); // device detected, return true to continue scanning
    }

    public int getIpPoolLimit() {
        return ipPoolLimit;
    }

    /**
     * Takes effect from the next probe; a smaller value makes probes start removing addresses
     * sooner.
     */
    public void setIpPoolLimit(final int ipPoolLimit) {
        this.ipPoolLimit = ipPoolLimit;
    }

    /**
     * Print devices to given stream
     * @param out - Print stream to use for printing devices to
     */
    public void printDevices(final PrintStream out) {
        out.println(Messages.getString("Deploy.Info", "List Devices"));
        detectDevices(new DetectorListener() {
            @Override
            public boolean detected(final Device device) {
                // Writes hostname, ip, type and version as comma-separated values to System.out
                // rather than to the given stream, flushing so each device appears as soon as it
                // is found. Only the header and END lines go to out.
                System.out.println(device.hostname + "," + device.ip + "," + device.getType() + "," + device.version);
                System.out.flush();
                return true;
            }
        });
        out.println(Messages.getString("Deploy.Info", "END"));
    }

    /**
     * Print detected devices to standard output
     * @param args - Unused arguments
     */
    public static void main(final String[] args) {
        // Uses the file-backed singleton, so detected addresses are saved to the pool file.
        DeviceDetector.getInstance().printDevices(System.out);
    }
}
