/*
 * Builds, signs, installs and launches a BAR application package from the command line.
 * parseCommandLineOptions turns arguments into fields and a set of command names in pcommands.
 * doRun then runs a fixed chain of steps, each of which does nothing unless its command was
 * requested: create the package, validate its manifest, sign it, print its manifest, handle debug
 * tokens, install and launch. External tools are called in-process through their static main with
 * assembled argument lists, and SecurityException messages decide how runPackager ends. Subclasses
 * supply the manifest value provider, the tool name and the help text, and may hook into package
 * creation.
 */
package com.alrarix.bbt.packager;

import com.alrarix.bbt.bar.BARManifestParser;
import com.alrarix.bbt.bar.BARPackager;
import com.alrarix.bbt.bar.FileUtils;
import com.alrarix.bbt.deploy.Deploy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.rim.device.codesigning.barsigner.BarSigner;
import net.rim.device.codesigning.debugtoken.DebugTokenRequest;
import net.rim.tools.bar.BarPackager;

import org.xml.sax.SAXException;

/**
 * Each instance serves one run: parsing fills the fields, and the later doRun steps only read
 * them, so no step may run before parseCommandLineOptions has finished.
 */
public abstract class AbstractPackager {
    /**
     * Marker strings injected into the remaining-argument list by the files handler so that "-e
     * file path" triples and "-C dir" pairs keep their position among plain file arguments;
     * parseSourceFiles recognizes them by equality.
     */
    private static final String OPTION_E = "-e"; //$NON-NLS-1$
    private static final String OPTION_C = "-C"; //$NON-NLS-1$
    /**
     * Command names stored in pcommands; each doRun step checks for its own name before doing any
     * work.
     */
    protected static final String PACKAGE = "package"; //$NON-NLS-1$
    protected static final String SIGNDEV = "signdev"; //$NON-NLS-1$
    protected static final String SIGNRIM = "signrim"; //$NON-NLS-1$
    protected static final String INSTALL = "install"; //$NON-NLS-1$
    protected static final String LAUNCH = "launch"; //$NON-NLS-1$
    protected static final String LIST_MANIFEST = "listManifest"; //$NON-NLS-1$
    protected static final String TOKEN = "token"; //$NON-NLS-1$
    /**
     * Set exactly once through setProvider, normally from a subclass's initializeProvider, and
     * dereferenced when a package is built.
     */
    private IBarManifestValueProvider provider;
    /**
     * When parsing adds no command at all, PACKAGE is added, so a bare invocation with files
     * builds a package.
     */
    protected HashSet<String> pcommands = new HashSet<String>();
    protected String host;
    protected String target;
    /**
     * Static because the static getSdkFolder reads it; it is assigned from the platform SDK option
     * during parsing.
     */
    protected static String bbtsdk;
    protected static String airsdk;
    /**
     * Holds the manager that was active before exit interception, so runPackager and
     * printFatalError can put it back.
     */
    protected static SecurityManager securityManager;
    protected String password;
    protected String user;
    protected String keyStore;
    /**
     * First remaining argument after option parsing; it must end in ".bar", ignoring case.
     */
    protected String barFile;
    /**
     * Remaining arguments after the bar file, still holding the -C/-e markers; parseSourceFiles
     * rewrites file entries to canonical paths in place.
     */
    protected ArrayList<String> sourceFiles;
    protected String storePass;
    protected String alias;
    protected String cskPass;
    protected String publisher;
    protected boolean devMode = false;
    protected String device;
    /**
     * Temporary manifest created in doRun; the BAR stream writes the generated manifest here and
     * validateManifest checks it afterwards.
     */
    protected File tempManifest;
    protected boolean airvalidation = true;
    protected boolean barvalidation = true;
    protected boolean list;
    /**
     * Both maps keep insertion order; assigning the same name twice replaces the value but keeps
     * the name's first position.
     */
    protected LinkedHashMap<String, String> env = new LinkedHashMap<String, String>();
    protected LinkedHashMap<String, String> pathVars = new LinkedHashMap<String, String>();
    private String barVersion;
    protected String arch;
    /**
     * Package-private static flag set by the VERBOSE handler and read by the static printInfo, so
     * it applies to every instance in the JVM.
     */
    static boolean verbose;
    private ArrayList<String> arguments = new ArrayList<String>();
    private String debugToken;
    protected String configurationId;
    private boolean renewDebugToken;
    private boolean installDebugToken;
    private boolean createDebugToken;
    private List<String> devicePins;
    protected boolean trace;
    protected CommonOptions options;


    /**
     * Main class constructor
     */
    protected AbstractPackager() {
        
    }

    /**
     * The provider can be set only once: null throws NullPointerException and a second call throws
     * IllegalStateException, so later code can rely on it never changing.
     */
    protected void setProvider(IBarManifestValueProvider newProvider) {
        if (newProvider == null) {
            throw new NullPointerException();
        }
        if (provider != null ) {
            throw new IllegalStateException("Cannot reset provider"); //$NON-NLS-1$
        }
        provider = newProvider;
    }

    /**
     * Program entry point. Handles exception and performs cleanup.
     * @param args
     */
    protected void runPackager(String[] args) {
        
        // The current manager is saved before interception so it can be restored on every exit
        // path below.
        securityManager = System.getSecurityManager();

        try {
            // doRun runs with interception already active, so exit calls made by the tools it
            // invokes can be handled by the catch blocks below.
            interceptSystemExit();
                doRun(args);
        }
        catch (SecurityException e) {
            // if the exception is thrown system has tried to halt the Packager
            if (e.getMessage().contains("fail")) { //$NON-NLS-1$
                // The saved manager is restored first so that this exit with status 2 really ends
                // the process; a SecurityException without "fail" in its message, such as one
                // reading "success", falls through to finally and runPackager returns normally.
                System.setSecurityManager(securityManager);
                System.exit(2);
            }
        }
        catch (IllegalArgumentException e) {
            // Argument and I/O errors print only their message and exit with status 1; any other
            // Throwable first prints its stack trace.
            printFatalError(e);
        }
        catch (IOException e) {
            printFatalError(e);
        }

        catch (Throwable e) {
            e.printStackTrace();

            printFatalError(e);
        }
        finally {
            // Runs on normal return and on swallowed exceptions alike, so interception never
            // outlives runPackager.
            System.setSecurityManager(securityManager);
        }
    }
        
    /**
     * Returns the default key store used by <code>blackberry-signer</code>.
     * It is located in $home/.keystore.
     * 
     * @return key store file (it might not exist)
     */
    public static File getDefaultKeyStore() {
        // Only builds the path; it neither checks nor creates the file.
        String userHome = System.getProperty("user.home"); //$NON-NLS-1$
        return new File(userHome, ".keystore"); //$NON-NLS-1$
    } //NOSONAR
    
    /**
     * Returns the default debug token file name.
     * It is located in $home/debugToken.bar.
     * 
     * @return debug token file (it might not exist)
     */
    public static File getDefaultDebugToken() {
        String userHome = System.getProperty("user.home"); //$NON-NLS-1$
        return new File(userHome, "debugToken.bar"); //$NON-NLS-1$
    } //NOSONAR

    /**
     * Returns the default folder in the user profile where application
     * data can be stored locally.
     * 
     * @return local storage directory 
     */
    public static File getLocalStorageDir() {

        // The folder is chosen from os.name; for example, on Linux with user.home "/home/u" the
        // result is "/home/u/.rim". Windows versions other than Vista and 7 take the last branch.
        String osName = System.getProperty("os.name"); //$NON-NLS-1$
        String fileSep = System.getProperty("file.separator"); //$NON-NLS-1$
        String userHome = System.getProperty("user.home"); //$NON-NLS-1$
        String rimDir = "Sample Devices"; //$NON-NLS-1$
        String appDirName = ""; //$NON-NLS-1$

        if (osName.startsWith("Mac OS X")) { //$NON-NLS-1$
            appDirName = userHome + fileSep + "Library" + fileSep + rimDir; //$NON-NLS-1$
        } else if (osName.startsWith("Linux")) { //$NON-NLS-1$
            appDirName = userHome + fileSep + ".rim"; //$NON-NLS-1$
        } else if (osName.contains("Vista") || osName.contains("Windows 7")) { //NOSONAR //$NON-NLS-1$ //$NON-NLS-2$
            appDirName = userHome + fileSep + "AppData" + fileSep + "Local" + fileSep + rimDir; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } else { // XP and others use dafault
            appDirName = userHome + fileSep + "Local Settings" + fileSep + "Application Data" + fileSep + rimDir; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        File appDir = new File(appDirName);

        // mkdir creates only the last path component and its result is ignored, so the existence
        // check below decides whether it worked.
        if (!appDir.exists()) {
            appDir.mkdir();
        }

        // If the OS-specific folder could not be made, typically because a parent is missing, the
        // folder name is placed directly under the home directory instead.
        if (!appDir.exists()) {
            appDir = new File(userHome + fileSep + rimDir);
            appDir.mkdir();
        }

        // This also catches a path that exists as a regular file and a fallback mkdir that failed.
        if (!appDir.isDirectory()) {
            throw new IllegalStateException(Messages.getString("Pack.Cannot_Create_Application_Data_Directory") + appDir); //$NON-NLS-1$
        }

        return appDir;
    } //NOSONAR

    /**
     * This is the method where packaging process happens
     * @param args
     * @throws IOException
     * @throws GeneralSecurityException
     * @throws SAXException
     * @throws Exception
     */
    public void doRun(String args[]) throws IOException, GeneralSecurityException, SAXException, Exception {
        // The steps must stay in this order: the package has to be written before its manifest is
        // validated, signing works on the file just written, and install and launch use the signed
        // file. A debug token is installed before the application.
        parseCommandLineOptions(args);
        interceptSystemExit();
        initializeProvider();
        // The temporary manifest is created even when no package is built; deleteOnExit removes it
        // when the JVM ends.
        tempManifest = File.createTempFile("bar", ".MF"); //$NON-NLS-1$ //$NON-NLS-2$
        tempManifest.deleteOnExit();
        parseDescriptorAndCreateBarManifest();
        callBarPackagerValidation();
        callSigner();
        callInfo();
        callDebugTokenProcessor();
        callInstaller();
        callLauncher();
        cleanUp();
    }
    
    /**
     * Implementations must call setProvider here, because package creation calls provider methods
     * and getProvider throws while it is unset.
     */
    protected abstract void initializeProvider();

    /**
     * Prints the manifest of the bar file
     * @throws IOException
     */
    protected void callInfo() throws IOException {
        // Carriage returns are stripped before splitting so that CRLF manifests print one line per
        // entry; for example "A: 1\r\nB: 2" prints "A: 1" and "B: 2".
        if (pcommands.contains(LIST_MANIFEST)) {
            String manifest = readManifest(barFile);
            //dos patch
            manifest = manifest.replaceAll("\r", ""); //$NON-NLS-1$ //$NON-NLS-2$
            String strings[] = manifest.split("\n"); //$NON-NLS-1$

            for (String line : strings) {
                System.out.println(line);
            }
        }
    }

    /**
     * Reads manifest from specified bar file
     * @param file
     * @return manifest file contents
     * @throws IOException
     */
    protected String readManifest(String file) throws IOException {
        // Reads the standard JAR manifest entry of the archive as UTF-8 text through
        // FileUtils.readZipTextEntry.
        final String entryName = "META-INF/MANIFEST.MF"; //$NON-NLS-1$
        String manifest = FileUtils.readZipTextEntry(new File(file), entryName, "UTF-8"); //$NON-NLS-1$
        return manifest;
    }

    /**
     * Success messages go to standard output, while trace, warning, info and error messages go to
     * standard error.
     */
    protected void printSuccess(String msg) {
        System.out.println(Messages.getString("Pack.Info") + msg); //$NON-NLS-1$
    }

    /**
     * Printed only when the trace option was given.
     */
    protected void printTrace(String msg) {
        if (trace) {
            System.err.println(Messages.getString("Pack.Info") + msg); //$NON-NLS-1$
        }
    }

    /**
     * Renders a command line for tracing with password values hidden.
     */
    private static String maskSecrets(List<String> commands) {
        List<String> masked = new ArrayList<String>(commands);
        for (int i = 0; i + 1 < masked.size(); i++) {
            String option = masked.get(i);
            if ("-password".equals(option) || "-storepass".equals(option) || "-cskpass".equals(option)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                masked.set(i + 1, "****"); //$NON-NLS-1$
            }
        }
        return masked.toString();
    }

    private static void interceptSystemExit() {
        FileUtils.interceptSystemExit();
    }

    /**
     * A separator is appended to dir before the prefix test; for example file "/a/b/c.txt" with
     * dir "/a/b" gives "c.txt", while "/a/bc.txt" stays unchanged. A file outside dir is returned
     * as is.
     */
    protected String makeRelative(String file, String dir) {
        if (!dir.endsWith(File.separator)) {
            // make sure dir ends with separator
            // otherwise no file under this directory can
            // produce relative name
            dir = dir + File.separator;
        }
        if (file.startsWith(dir)) {
            file = file.substring(dir.length());
        }
        return file;
    }

    /**
     * Builds "-launchApp" followed by the package, device and connection options;
     * addDeploymentOptions throws if the bar file or device is missing.
     */
    protected void callLauncher() {
        if (pcommands.contains(LAUNCH)) {
            ArrayList<String> commands = new ArrayList<String>();
            commands.add("-launchApp"); //$NON-NLS-1$
            addDeploymentOptions(commands);
            doDeploy(commands);
        }
    }

    /**
     * Passes given deploy script options and calls <code>blackberry-deploy</code>.
     * 
     * @param commands command line options with filled attributes
     */
    protected void doDeploy(ArrayList<String> commands) {
        // The trace shows the masked list, but the tool gets the real values; Deploy.main runs in
        // this JVM, so its exits reach runPackager as intercepted exceptions.
        printTrace("blackberry-deploy " + maskSecrets(commands)); //$NON-NLS-1$
        Deploy.main(commands.toArray(new String[commands.size()]));
    }

    /**
     * Same argument layout as callLauncher, with "-installApp" as the action.
     */
    protected void callInstaller() {
        if (pcommands.contains(INSTALL)) {
            ArrayList<String> commands = new ArrayList<String>();
            commands.add("-installApp"); //$NON-NLS-1$
            addDeploymentOptions(commands);
            doDeploy(commands);
        }
    }

    /**
     * Creates, renews and installs debug tokens as requested
     * @throws Exception 
     */
    protected void callDebugTokenProcessor() throws Exception {
        // Sub-actions run in the fixed order create, renew, install, each gated by its own flag
        // from parsing.
        if (!pcommands.contains(TOKEN)) {
            return;
        }

        // Without an explicit debug-token option, the bar file argument is treated as the token
        // path, so the default token file below is used only when neither was given.
        if (debugToken == null) {
            debugToken = barFile;
        }

        if (createDebugToken) {
            if (debugToken == null) {
                debugToken = getDefaultDebugToken().getAbsolutePath();
                printWarning(MessageFormat.format(Messages.getString("AbstractPackager.DefaultDebugTokenUsed"), debugToken)); //$NON-NLS-1$
            }

            // Creation never overwrites: an existing file stops the run and the message points the
            // user to the renew option instead.
            if (new File(debugToken).exists()) {
                String option = "-renewDebugToken";
                throw new IllegalArgumentException(MessageFormat.format(Messages.getString("AbstractPackager.DebugTokenAlreadyExists"), option, debugToken)); //$NON-NLS-1$
            }

            // Renew is cleared so that the token just created is not immediately regenerated from
            // its own device ids when both options were given.
            renewDebugToken = false;
            collectDevicePinFromDevice();
            generateDebugToken();
        }

        if (renewDebugToken) {
            collectDevicePinFromDebugToken();
            generateDebugToken();
        }

        if (installDebugToken) {
            installDebugTokenOnDevice();
        }
    }

    /**
     * The default token in the home directory is used only if it exists; the device ids are the
     * values of the multi-entry "Debug-Token-Device-Id" manifest attribute.
     */
    protected void collectDevicePinFromDebugToken() throws IOException {

        if (debugToken == null) {
            File dt = getDefaultDebugToken();
            if (dt.exists()) {
                debugToken = dt.getAbsolutePath();
                printWarning(MessageFormat.format(Messages.getString("AbstractPackager.DefaultDebugTokenUsed"), debugToken)); //$NON-NLS-1$
            }
        }

        if (debugToken == null) {
            throw new IllegalArgumentException(Messages.getString("Pack.Bar_Package_Is_Required")); //$NON-NLS-1$
        }

        String manifest = readManifest(debugToken);
        BARManifestParser.BarManifestAttributes attrs = BARManifestParser.parseManifestText(manifest);
        devicePins = attrs.getAttributeMultiEntry("Debug-Token-Device-Id");//$NON-NLS-1$
    }

    /**
     * Requires both a token path and a device; the token is passed to "-installDebugToken"
     * followed by the connection options.
     */
    protected void installDebugTokenOnDevice() {
        if (debugToken == null) {
            throw new IllegalArgumentException(Messages.getString("Pack.Bar_Package_Is_Required")); //$NON-NLS-1$
        }

        if (device == null) {
            throw new IllegalArgumentException(Messages.getString("Pack.Device_Address_Is_Required")); //$NON-NLS-1$
        }

        ArrayList<String> commands = new ArrayList<String>();
        commands.add("-installDebugToken"); //$NON-NLS-1$
        commands.add(debugToken);
        addConnectionOptions(commands);
        doDeploy(commands);
    }

    /**
     * Standard output is redirected into a buffer while "-listDeviceInfo" runs, and the first
     * "devicepin::0x<hex>" match supplies the PIN, which is converted to decimal:
     * "devicepin::0x2A" gives "42". A hex value above 0x7FFFFFFF makes Integer.parseInt throw
     * NumberFormatException.
     */
    private void collectDevicePinFromDevice() {

        if (device == null) {
            throw new IllegalArgumentException(Messages.getString("Pack.Device_Address_Is_Required")); //$NON-NLS-1$
        }

        ArrayList<String> commands = new ArrayList<String>();
        commands.add("-listDeviceInfo"); //$NON-NLS-1$
        addConnectionOptions(commands);

        PrintStream restore = System.out;
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        String pin = null;
        try {
            System.setOut(new PrintStream(ba));
            doDeploy(commands);
            Pattern pattern = Pattern.compile("devicepin::0x([0-9A-Fa-f]+)"); //$NON-NLS-1$
            Matcher matcher = pattern.matcher(ba.toString());
            if (matcher.find()) {
                pin = matcher.group(1);
            }
        }
        finally {
            // Restored in finally so that a failing deploy call cannot leave standard output
            // captured.
            System.setOut(restore);
        }

        // No matching PIN in the captured output, including when the deploy call threw, ends with
        // an IllegalArgumentException.
        if (pin == null) {
            throw new IllegalArgumentException(Messages.getString("AbstractPackager.CannotGetPin")); //$NON-NLS-1$
        }

        devicePins = new ArrayList<String>();
        devicePins.add(String.valueOf(Integer.parseInt(pin, 16)));
    }

    /**
     * devicePins must already be filled by one of the collect methods. Each PIN becomes a
     * "-deviceid PIN" pair, followed by the signing options and, last, the output token path.
     */
    private void generateDebugToken() throws Exception {
        if (debugToken == null) {
            debugToken = getDefaultDebugToken().getAbsolutePath();
            printWarning(MessageFormat.format(Messages.getString("AbstractPackager.DefaultDebugTokenUsed"), debugToken)); //$NON-NLS-1$
        }

        ArrayList<String> commands = new ArrayList<String>();

        for (String devicePin : devicePins) {
            commands.add("-deviceid"); //$NON-NLS-1$
            commands.add(String.valueOf(devicePin));
        }

        addSigningOptions(commands);
        commands.add(debugToken);
        doRequestDebugToken(commands);
    }

    /**
     * The signing passwords are masked in the trace but passed unmasked to DebugTokenRequest.main.
     */
    protected void doRequestDebugToken(ArrayList<String> commands) throws Exception {
        printTrace("blackberry-debugtokenrequest " + maskSecrets(commands)); //$NON-NLS-1$
        DebugTokenRequest.main(commands.toArray(new String[commands.size()]));
    }

    /**
     * Creates attributes for the blackberry-deploy script, which
     * uploads, installs and launches this application
     * 
     * @param commands command line options to fill
     */
    protected void addDeploymentOptions(ArrayList<String> commands) {
        // Both the bar file and the device are checked before any option is added, so callers
        // never get a half-filled list.
        if (barFile == null) {
            throw new IllegalArgumentException(Messages.getString("Pack.Bar_Package_Is_Required")); //$NON-NLS-1$
        }

        if (device == null) {
            throw new IllegalArgumentException(Messages.getString("Pack.Device_Address_Is_Required")); //$NON-NLS-1$
        }

        commands.add("-package"); //$NON-NLS-1$
        commands.add(barFile);

        if (devMode) {
            commands.add("-devMode"); //$NON-NLS-1$
        }

        addConnectionOptions(commands);
    }

    /**
     * The device is appended unconditionally, so every caller checks it for null first; user,
     * password and debug host are added only when set.
     */
    protected void addConnectionOptions(ArrayList<String> commands) {
        commands.add("-device"); //$NON-NLS-1$
        commands.add(device);

        if (user != null) {
            commands.add("-user"); //$NON-NLS-1$
            commands.add(user);
        }

        if (password != null) {
            commands.add("-password"); //$NON-NLS-1$
            commands.add(password);
        }

        if (host != null) {
            commands.add("-debugHost"); //$NON-NLS-1$
            commands.add(host);
        }
    }

    /**
     * The sign command sets both passes. Each pass passes signing options, then the bar file, then
     * a final argument: a fixed literal for the first pass and the alias, defaulting to "author",
     * for the second.
     */
    protected void callSigner() throws Exception {
        if (pcommands.contains(SIGNRIM)) {
            ArrayList<String> commands = new ArrayList<String>();
            addSigningOptions(commands);
            // sign
            commands.add(barFile);
            commands.add("RDK"); //$NON-NLS-1$
            printTrace("blackberry-signer " + maskSecrets(commands)); //$NON-NLS-1$
            BarSigner.main(commands.toArray(new String[commands.size()]));

            printSuccess(Messages.getString("Pack.Signing_Successful_RDK")); //$NON-NLS-1$
        }

        if (pcommands.contains(SIGNDEV)) {
            ArrayList<String> commands = new ArrayList<String>();
            addSigningOptions(commands);
            // sign
            commands.add(barFile);
            if (alias == null) {
                commands.add("author"); //$NON-NLS-1$
            }
            else {
                commands.add(alias);
            }

            BarSigner.main(commands.toArray(new String[commands.size()]));

            printSuccess(Messages.getString("Pack.Signing_Successful_Author")); //$NON-NLS-1$
        }
    }

    /**
     * The key password defaults to the store password; for example, only "-storepass s" produces
     * "-storepass s -cskpass s". With neither password set, no password options are added.
     */
    protected void addSigningOptions(ArrayList<String> commands) {
        if (keyStore != null) {
            commands.add("-keystore"); //$NON-NLS-1$
            commands.add(keyStore);
        }

        if (storePass != null) {
            commands.add("-storepass"); //$NON-NLS-1$
            commands.add(storePass);
        }

        if (cskPass != null) {
            commands.add("-cskpass"); //$NON-NLS-1$
            commands.add(cskPass);
        }
        else if (storePass != null) {
            // assume cskpass == storepass if not set
            commands.add("-cskpass"); //$NON-NLS-1$
            commands.add(storePass);
        }
    }

    /**
     * Validation runs only when a package was built in this run and neither no-validation option
     * was given.
     */
    protected void callBarPackagerValidation() {
        if (pcommands.contains(PACKAGE) && barvalidation) {
            validateManifest(tempManifest);
        }
    }

    /**
     * The validator's standard output is discarded. A SecurityException with the message "success"
     * counts as a passing run and any other one is rethrown; an UnsupportedClassVersionError from
     * the validator downgrades to a warning.
     */
    private void validateManifest(File manifest) {
        PrintStream oldOut = System.out;
        try {
            if (tempManifest.exists()) {

                ArrayList<String> commands = new ArrayList<String>();
                commands.add("-verifymanifest"); //$NON-NLS-1$
                commands.add(tempManifest.getPath());

                System.setOut(new PrintStream(new ByteArrayOutputStream()));

                BarPackager.main(commands.toArray(new String[commands.size()]));

                tempManifest.deleteOnExit();
            }

        }
        catch (UnsupportedClassVersionError e) {
            // validator needs a newer Java runtime, skip validation
            printWarning(Messages.getString("Pack.Bar_Validation_Is_Skipped")); //$NON-NLS-1$
        }
        catch (SecurityException e) {
            // Any other message, including one containing "fail", propagates to runPackager, which
            // decides the exit code.
            if (!e.getMessage().equals("success")) { //$NON-NLS-1$
                throw e;
            }
        } finally {
            System.setOut(oldOut);
        }
    }
    
    /**
     * Only runs for the package command. The provider is configured before BARPackager is
     * constructed with it, and close is always called, even when creation fails.
     */
    private void parseDescriptorAndCreateBarManifest() throws IOException, GeneralSecurityException, SAXException {
        if (pcommands.contains(PACKAGE)) {
            
            provider.setConfigurationId(configurationId);
            provider.setDebug(isDebug());
            BARPackager barPackager = new BARPackager(provider, this.barVersion);
            
            try {
                initializeBARPackager(barPackager);
                
                barPackager.setOutput(new File(barFile));
                // Command-line path variables are registered before the sources are parsed, so
                // substituteVariables in parseSourceFiles can expand them; the provider's
                // variables are added only afterwards.
                barPackager.addPathVariables(pathVars);
                parseSourceFiles(sourceFiles, barPackager);
                barPackager.addPathVariables(provider.getPathVars());
                
                // Runs after the command-line sources, because the default implementation adds
                // provider sources only when none were given.
                addProviderSourceFiles(barPackager);
                barPackager.getBARStream().setManifestFile(tempManifest);
    
                barPackager.getBARStream().setDevMode(devMode);
                barPackager.getBARStream().setConfigType(target);
                barPackager.setDebugHost(host);
                barPackager.getBARStream().setPackageAuthor(publisher);
    
                // A build id read from a file takes precedence over the plain build-id option; the
                // value stays null if neither is set.
                String buildId = options.BUILD_ID_FILE.getValue();
                if (buildId == null)
                    buildId = options.BUILD_ID.getValue();
                barPackager.getBARStream().setBuildId(buildId);
                // Digest generation is turned off when the first signing pass is requested for
                // this run.
                barPackager.getBARStream().setDigestGen(!pcommands.contains(SIGNRIM));
                barPackager.getBARStream().setListFiles(list);
                barPackager.getBARStream().setEnv(env);
                barPackager.getBARStream().setArchietcture(arch);
                barPackager.getBARStream().setDebugToken(debugToken);
    
                finalizeBARPackager(barPackager);
                
                barPackager.createPackage();
                printSuccess(Messages.getString("Pack.Package_Created") + barFile); //$NON-NLS-1$
            } finally {
                barPackager.close();
            }
        }
    }
    
    /**
     * True when the target format contains "debug", for example "bar-debug"; a null target counts
     * as not debug.
     */
    private boolean isDebug() {
        return target != null && target.contains("debug");
    }

    /**
     * Hook called before the output file and sources are set; finalizeBARPackager is called after
     * all stream settings, just before createPackage.
     */
    protected void initializeBARPackager(BARPackager barPackager) throws IOException {
    }
    
    protected void finalizeBARPackager(BARPackager barPackager) throws IOException {
    }

    /**
     * Reads everything from input stream into the output stream
     * @param readStream input stream
     * @param writeStream output stream
     * @throws IOException
     */
    protected static void readWriteStream(InputStream readStream, OutputStream writeStream) throws IOException {
        // Copies in 4096-byte chunks until read returns 0 or -1; neither stream is flushed or
        // closed here.
        final int BUFSIZE = 4096;

        byte[] buffer = new byte[BUFSIZE];
        for (int bytesRead = readStream.read(buffer); bytesRead > 0; bytesRead = readStream.read(buffer)) {
            writeStream.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Option handlers must be registered before parseOptions, because they fire during parsing and
     * append to remArgs. An IllegalArgumentException during parsing is reported by
     * printFatalError, which exits with status 1.
     */
    private List<String> parseCommandLineOptions(String argsOrig[]) {

        options = createOptions();

        final ArrayList<String> remArgs = new ArrayList<String>();
        try {
            
            createHelpHandlers();
            
            createFilesHandler(remArgs);

            // convert to list to have possibility to remove argument
            final ArrayList<String> cmdArgs = new ArrayList<String>();
            cmdArgs.addAll(Arrays.asList(argsOrig));
            
            options.parseOptions(cmdArgs);
            
            if (options.COMMAND_PACKAGE.isSet()) {
                pcommands.add(PACKAGE);
            }
            
            // The general sign command requests both signing passes.
            if (options.COMMAND_SIGN.isSet()) {
                pcommands.add(SIGNRIM);
                pcommands.add(SIGNDEV);
            }

            if (options.COMMAND_SIGNRIM.isSet()) {
                pcommands.add(SIGNRIM);
            }

            if (options.COMMAND_SIGNDEV.isSet()) {
                pcommands.add(SIGNDEV);
            }
            
            if (options.COMMAND_INSTALL.isSet()) {
                pcommands.add(INSTALL);
            }
            
            if (options.COMMAND_LAUNCH.isSet()) {
                pcommands.add(LAUNCH);
            }
            
            // debug tokens
            if (options.COMMAND_GENERATE_DT.isSet()) {
                pcommands.add(TOKEN);
                createDebugToken = true;
            }
            
            if (options.COMMAND_RENEW_DT.isSet()) {
                pcommands.add(TOKEN);
                renewDebugToken = true;
            }
            
            if (options.COMMAND_INSTALL_DT.isSet()) {
                pcommands.add(TOKEN);
                installDebugToken = true;
            }
            
            if (options.COMMAND_LIST_ASSETS.isSet()) {
                list = true;
            }
            
            if (options.COMMAND_LIST_MANIFEST.isSet()) {
                pcommands.add(LIST_MANIFEST);
            }
            
            // store values
            target = options.TARGET_FORMAT.getValue();
            host = options.DEBUG_HOST.getValue();
            device = options.DEVICE.getValue();
            keyStore = options.KEYSTORE.getValue();
            storePass = options.STOREPASS.getValue();
            cskPass = options.CSKPASS.getValue();
            alias = options.ALIAS.getValue();
            bbtsdk = options.PLATFORM_SDK.getValue();
            publisher = options.AUTHOR.getValue();
            devMode = options.DEV_MODE.isSet();
            debugToken = options.DEBUG_TOKEN.getValue();
            user = options.USER.getValue();
            password = options.PASSWORD.getValue();
            barVersion = options.BAR_VERSION.getValue();
            
            // Either the bar-only or the general no-validation flag disables manifest validation.
            this.barvalidation = !options.NO_BARVALIDATION.isSet();
            if (options.NO_VALIDATION.isSet()) this.barvalidation = false;
            
            this.configurationId = options.CONFIGURATION.getValue();
        
            Collection<String> envs = options.ENV.getArgs();
            if (envs != null) {
                for (String envVar : envs) {
                    addEnvVar(envVar);
                }
            }
            
            Collection<String> aargs = options.ARG.getArgs();
            if (aargs != null) {
                arguments.addAll(aargs);
            }
            
            if (pcommands.size() == 0) {
                pcommands.add(PACKAGE);
            }
            
        }
        catch (IllegalArgumentException e) {
            printFatalError(e);
        }

        // after processing all options further arguments are:
        // [SOURCE_FILE]+
        sourceFiles = remArgs;

        // source files list is mandatory
        if (sourceFiles.size() >= 1) {
            // The bar file must be the first remaining argument, so it has to come before any -C
            // or -e option, whose marker would otherwise fail this check. Lowercasing with
            // Locale.ENGLISH keeps the check independent of the default locale; "App.BAR" is
            // accepted.
            barFile = sourceFiles.get(0);
            sourceFiles.remove(0);
            if (!barFile.toLowerCase(Locale.ENGLISH).endsWith(".bar")) { //$NON-NLS-1$
                throw new IllegalArgumentException(Messages.getString("Pack.BarFileMustHaveBarExtension") + barFile); //$NON-NLS-1$
            }
        }
        else if (!pcommands.contains(TOKEN)) {
            // check command line for other actions
            throw new IllegalArgumentException(Messages.getString("Pack.Too_Few_Arguments")); //$NON-NLS-1$
        }

        // Runs after barFile and sourceFiles are set, so subclass validation can use them.
        processSpecialOptions();

        return sourceFiles;
    }

    /**
     * Help, advanced help, hidden help and version print and exit with status 0 as soon as their
     * option is handled. Trace and verbose only record whether their option is set.
     */
    public void createHelpHandlers() {
        options.NO_ARGS.setHandler(new Option.OptionHandler() {

            public void run() {
                printHelp();
                System.exit(0);
            }
        });
        
        options.HELP.setHandler(new Option.OptionHandler() {

            public void run() {
                printHelp();
                System.exit(0);
            }
        });
        
        options.HELP_A.setHandler(new Option.OptionHandler() {
            
            public void run() {
                options.printHelp(Option.OptionVisibity.ADVANCED);
                System.exit(0);
            }
        });
        
        options.HELP_H.setHandler(new Option.OptionHandler() {
            
            public void run() {
                options.printHelp(Option.OptionVisibity.HIDDEN);
                System.exit(0);
            }
        });

        options.VERSION.setHandler(new Option.OptionHandler() {

            public void run() {
                printVersion();
                System.exit(0);
            }
        });
        
        options.TRACE.setHandler(new Option.OptionHandler() {

            public void run() {
                trace = opt.isSet();
            }
        });
        
        
        options.VERBOSE.setHandler(new Option.OptionHandler() {

            public void run() {
                verbose = opt.isSet();
            }
        });
        
    }

    /**
     * One handler serves four options and chooses its branch by which option fired. For example,
     * "-C build a.so -e icon.png res/icon.png" yields remArgs [-C, build, a.so, -e, icon.png,
     * res/icon.png], in the order the handler is called.
     */
    public void createFilesHandler(final ArrayList<String> remArgs) {
        Option.OptionHandler filesHandler = new Option.OptionHandler() {
            
            public void run() {
                if (opt == options.FILES_C) {
                    // store sequentially visited -C directories
                    // to be able parse files specifications
                    remArgs.add(OPTION_C);
                    // inject option name to preserve options order
                    remArgs.add(opt.getValue());
                } else if (opt == options.FILES_E) {
                    // translate to string list
                    // to preserve ordering in later
                    String file = opt.getArg(0);
                    // The archive path of an -e option must be relative and use forward slashes;
                    // "/res/x" and "res\x" are both rejected.
                    String path = opt.getArg(1);
                    remArgs.add(OPTION_E);
                    remArgs.add(file);
                    remArgs.add(path);
                    
                    if (path.startsWith("/")) {
                        throw new IllegalArgumentException(Messages.getString("Pack.Path_Cannot_Be_Absolut")); //$NON-NLS-1$
                    }
                    if (path.indexOf('\\') >= 0) {
                        throw new IllegalArgumentException(Messages.getString("Pack.Path_Separator_Must_Be_Slash")); //$NON-NLS-1$
                    }
                } else if (opt == options.BUILD_VAR) {
                    // Build variables go into pathVars and never reach remArgs.
                    addPathVar(opt.getValue());
                } else if (opt == options.FREE_ARG) {
                    remArgs.add(opt.getValue());
                }
            }
        };
        options.FILES_E.setHandler(filesHandler);
        options.FILES_C.setHandler(filesHandler);
        options.FREE_ARG.setHandler(filesHandler);
        options.BUILD_VAR.setHandler(filesHandler);
    }

    /**
     * Subclasses can override this factory to return an extended option set.
     */
    protected CommonOptions createOptions() {
        return new CommonOptions();
    }

    /**
     * processes special CommonOptions (if more suited).
     * CommonOptions is a collection of curent options 
     * Validates attributes after parsing is complete.
     * This method should throw <code>IllegalArgumentException</code>
     * with verbous option description if value is invalid
     */
    protected void processSpecialOptions() {
        // do nothing by default
    }

    
    protected void printVersion() {
        // The tool name comes from the subclass; the rest of the text is fixed.
        System.out.println(getToolName() + " " + Messages.getString("Pack.Version") + "1.4.1"); //NOSONAR
        System.out.println("Copyright (C) 2010,2011 Sample Devices Limited");
    }
    
    protected abstract String getToolName();

    /**
     * The name must start with a letter or underscore, followed by word characters, and the value
     * is everything after the first "="; "PATH_X=a=b" stores PATH_X as "a=b", while "1X=y" throws.
     */
    private void addEnvVar(String pair) {
        Pattern varpattern = Pattern.compile("^([a-zA-Z_]\\w*)=(.*)"); //$NON-NLS-1$
        Matcher matcher = varpattern.matcher(pair);
        if (matcher.find()) {
            String var = matcher.group(1);
            String value = matcher.group(2);
            if (value == null) {
                value = ""; //$NON-NLS-1$
            }
            env.put(var, value);
        }
        else {
            throw new IllegalArgumentException(Messages.getString("Pack.UnrecognizedVariableAssigment")+pair); //$NON-NLS-1$
        }
    }

    /**
     * Same syntax rules as addEnvVar, but the result goes into pathVars, which are used to expand
     * source paths.
     */
    private void addPathVar(String pair) {
        Pattern varpattern = Pattern.compile("^([a-zA-Z_]\\w*)=(.*)"); //$NON-NLS-1$
        Matcher matcher = varpattern.matcher(pair);
        if (matcher.find()) {
            String var = matcher.group(1);
            String value = matcher.group(2);
            if (value == null) {
                value = ""; //$NON-NLS-1$
            }
            pathVars.put(var, value);
        }
        else {
            throw new IllegalArgumentException(Messages.getString("Pack.UnrecognizedVariableAssigment")+pair); //$NON-NLS-1$
        }
    }
    
    /**
     * Provider-supplied sources are used only as a fallback when the command line added none.
     */
    protected void addProviderSourceFiles(BARPackager barPackager) {
        if (barPackager.getSourcesSize() == 0) barPackager.addProviderSourceFiles();
    }

    /**
     * The root starts as the canonical working directory. "-C dir" changes the root for the plain
     * files that follow, "-e file path" places a file or tree at an explicit archive path, and
     * other arguments are added under the current root. Variables are expanded before paths are
     * resolved, and nonexistent paths throw. Plain and -e file paths resolve against the process
     * working directory, not the -C directory.
     */
    public void parseSourceFiles(ArrayList<String> sourceFiles, BARPackager barPackager) {
        File cwdOrig = new File(System.getProperty("user.dir")); //$NON-NLS-1$
        File cwd = canonicPath(cwdOrig.getPath());
        String dir, arg;

        // parse source files
        for (int j = 0; j < sourceFiles.size(); j++) {

            arg = sourceFiles.get(j);
            if (arg.equals(OPTION_C)) {
                // The directory value after the marker is consumed here, so the loop's own
                // increment moves on to the next argument.
                j++;
                dir = sourceFiles.get(j);
                dir = barPackager.substituteVariables(dir);
                cwd = canonicPath(dir);
                
                // replace in list to have canonic paths everywhere
                sourceFiles.set(j, cwd.getPath());
            }
            else if (arg.equals(OPTION_E)) {
                String file = sourceFiles.get(j + 1);
                String path = sourceFiles.get(j + 2);
                path = barPackager.substituteVariables(path);
                file = barPackager.substituteVariables(file);
                File apath = canonicPath(file);
                sourceFiles.set(j + 1, apath.getPath());
                if (apath.isDirectory()) {
                    // add file from directory
                    
                    addSourceFromDirWithPathPrefix(apath, path, barPackager);
                }
                else {
                    // add file
                    barPackager.addSourceWithPath(apath, path);
                }
                // Skips the file and path entries of this -e triple.
                j = j + 2;
            }
            else {

                arg = barPackager.substituteVariables(arg);
                File apath = canonicPath(arg);
                if (apath.isDirectory()) {
                    addSourceFromDir(apath, cwd, barPackager);
                }
                else {
                    barPackager.addSourceWithRoot(apath, cwd);
                }

                // replace in list to have canonic paths everywhere
                sourceFiles.set(j, apath.getPath());
            }
        }
    }

    /**
     * Recurses through subdirectories, joining names with "/"; for example, directory res with
     * prefix "assets" adds res/img/a.png as "assets/img/a.png". A directory whose listing fails,
     * so listFiles returns null, is skipped silently.
     */
    protected void addSourceFromDirWithPathPrefix(File apath, String path, BARPackager barPackager) {
        File[] listFiles = apath.listFiles();
        if (listFiles == null) {
            return;
        }
        for (int i = 0; i < listFiles.length; i++) {
            File file = listFiles[i];
            if (file.isDirectory()) {
                addSourceFromDirWithPathPrefix(file.getAbsoluteFile(), path + '/' + file.getName(), barPackager);
            }
            else {
                barPackager.addSourceWithPath(file.getAbsoluteFile(), path + '/' + file.getName());
            }
        }
    }

    /**
     * Every file in the tree is added with the same root, so its archive name is taken relative to
     * the root rather than to the directory that was named.
     */
    private void addSourceFromDir(File apath, File cwd, BARPackager barPackager) {
        File[] listFiles = apath.listFiles();
        if (listFiles == null) {
            return;
        }
        for (int i = 0; i < listFiles.length; i++) {
            File file = listFiles[i];
            if (file.isDirectory()) {
                addSourceFromDir(file.getAbsoluteFile(), cwd, barPackager);
            }
            else {
                barPackager.addSourceWithRoot(file.getAbsoluteFile(), cwd);
            }
        }
    }

    /**
     * A missing path throws IllegalArgumentException; if canonicalization fails with IOException,
     * the absolute path is used instead.
     */
    private File canonicPath(String dir) {
        File absoluteFile = new File(dir).getAbsoluteFile(); // NOSONAR
        // check file exists
        if (!absoluteFile.exists()) {
            throw new IllegalArgumentException(Messages.getString("Pack.FileOrDirDoesNotExist") + absoluteFile); //$NON-NLS-1$
        }
        try {
            return absoluteFile.getCanonicalFile();
        }
        catch (IOException e) {
            return absoluteFile;
        }
    }

    @SuppressWarnings("unused")
    private String getArg(String args[], int i) {
        // The value after the option is trimmed, and a blank value is rejected with a message
        // naming the option.
        String arg = getArgNoChecks(args, i);
        String value = arg.trim();

        if (value.length() == 0) {
            throw new IllegalArgumentException(Messages.getString("Pack.InvalidArgumentFor", args[i])); //$NON-NLS-1$
        }

        return value;
    }

    /**
     * Returns the argument following position i; if i is the last index, it throws
     * IllegalArgumentException naming the option at i.
     */
    protected String getArgNoChecks(String args[], int i) {
        int j = i + 1;
        if (j >= args.length) {
            throw new IllegalArgumentException(Messages.getString("Pack.MissingArgumentFor" , args[i])); //$NON-NLS-1$
        }

        String arg = args[j];
        return arg;
    }

    protected void printFatalError(Throwable e) {
        // The localized message is printed, and the process then ends with status 1.
        System.err.println(Messages.getString("Pack.Error") + e.getLocalizedMessage()); //$NON-NLS-1$
        // restore security manager to perform useful operations (e.g. delete temp files)
        System.setSecurityManager(securityManager);
        System.exit(1);
    }

    public static void printWarning(String message) {
        System.err.println(Messages.getString("Pack.Warning") + message); //$NON-NLS-1$
    }

    /**
     * Printed only when the verbose option set the static flag.
     */
    public static void printInfo(String message) {
        if (AbstractPackager.verbose) {
            System.err.println(Messages.getString("Pack.Info") + message); //$NON-NLS-1$
        }
    }

    /**
     * Prints help text.
     */
    protected abstract void printHelp();

    
    /**
     * Returns the air sdk installation directory.
     * This method in cooperation with getSdkFolder is 
     * used to find and associate native libraries.
     * 
     * @return directory of the AIR SDK
     */
    public static File getAirSdkFolder() {
        // Returns null while airsdk is unset.
        if (airsdk != null) return new File(airsdk);
        return null;
    }
    
    /**
     * Returns the sdk installation directory.
     * This method determines where jar files
     * involved into packaging process are located.
     * 
     * @return directory of the SDK
     */
    public static File getSdkFolder() {   
    
        // An explicit SDK option wins. Otherwise the class path is searched for BarAir.jar or
        // BarPackager.jar and the grandparent folder is returned, so
        // "/opt/sdk/lib/BarPackager.jar" gives "/opt/sdk". A bare "BarPackager.jar" has no parent,
        // and the resulting NullPointerException is swallowed, so the method returns null.
        if (bbtsdk != null) return new File(bbtsdk);
    
        try {
            final String classPath = System.getProperty("java.class.path"); //$NON-NLS-1$
            final String[] paths = classPath.split(File.pathSeparator);
            for (int i = 0; i < paths.length; i++) {
                String path = paths[i];
                File fpath = new File(path);
                String name = fpath.getName();
                
                // search for root
                if (name.equalsIgnoreCase("BarAir.jar") || //$NON-NLS-1$
                    name.equalsIgnoreCase("BarPackager.jar")) { //$NON-NLS-1$
                    // found BAR Packager
                    File inst = fpath.getParentFile().getParentFile(); //NOSONAR
                    return inst;
                }
            }
        }
        catch (Exception e) {
            // ignore
        }
            
        return null; // not found!!!
    }

    /**
     * Called last in doRun and skipped when an earlier step throws.
     */
    public void cleanUp() {
        // empty impl
    }

    /**
     * Returns the live list filled from the argument options, not a copy.
     */
    public ArrayList<String> getArguments() {
        return arguments;
    }

    /**
     * Throws until initializeProvider has called setProvider, so callers cannot silently use a
     * missing provider.
     */
    public IBarManifestValueProvider getProvider() {
        if (provider == null) {
            throw new IllegalStateException("Provider is not initialized"); //$NON-NLS-1$
        }
        return provider;
    }
}
