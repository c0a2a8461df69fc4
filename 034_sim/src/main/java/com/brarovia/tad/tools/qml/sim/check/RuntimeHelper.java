/*
 * Decides whether the QML Preview can run by launching a separate JVM that runs a rendering check
 * class, then stores the outcome as marker files in a target directory.
 * checkQMLPreviewAvailability reuses an existing marker unless a check is forced. Otherwise it
 * shows a non-blocking progress dialog, calls dryCheckPreview and rewrites the markers from its
 * result. dryCheckPreview builds the java command line and hands it to exec. exec pipes the
 * child's output through two BufferCleanser threads and kills the child through a watchdog thread
 * if it runs too long. cleanMarkers removes both markers so that the next non-forced call checks
 * again.
 */
package com.brarovia.tad.tools.qml.sim.check;

import com.brarovia.tad.tools.qml.sim.Activator;
import com.brarovia.tad.tools.qml.sim.VisualEditorFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class RuntimeHelper {

    /**
     * Marker files inside the target directory; a completed check leaves at most one of them, and
     * the OK marker is looked for first.
     */
    private static final String checkOkFile = ".simulator.check.ok";
    private static final String checkFailureFile = ".simulator.check.failed";

    private static final String ndkJavaLocation = "jre/bin/java";

    /**
     * Result codes: EXIT_CANNOT_VERIFY means the check itself threw, EXIT_ALREADY_DISABLED means a
     * stored failure marker was reused, and EXIT_FAILURE comes from dryCheckPreview for any
     * non-zero child exit code.
     */
    public static final int EXIT_SUCCESS           = 0;
    public static final int EXIT_FAILURE           = -1;
    public static final int EXIT_CANNOT_VERIFY     = 20;
    public static final int EXIT_ALREADY_DISABLED  = 100;

    /**
     * Splits the command on whitespace only, so "java -cp a.jar Main" becomes four arguments and
     * an argument containing spaces cannot be passed through this overload.
     */
    public static int exec(String cmd, final PrintStream outStream,
                           final PrintStream errStream) throws Exception {
        StringTokenizer st = new StringTokenizer(cmd);
        String[] cmdarray = new String[st.countTokens()];
        for (int i = 0; st.hasMoreTokens(); i++) {
            cmdarray[i] = st.nextToken();
        }
        return exec(cmdarray, outStream, errStream);
    }

    /**
     * Returns the child's exit code; both output streams are drained by their own threads before
     * waiting, since a child writing into a full, unread pipe would block.
     */
    private static int exec(String[] cmd, final PrintStream outStream,
                           final PrintStream errStream) throws Exception {
        final Process exec = Runtime.getRuntime().exec(cmd);
        BufferCleanser err = new BufferCleanser(exec.getErrorStream(), errStream);
        BufferCleanser out = new BufferCleanser(exec.getInputStream(), outStream);
        out.start();
        err.start();


        //add watchdog in order to terminate process if it is hang or works to long
        final AtomicBoolean success = new AtomicBoolean(false);
        // Watchdog that waits up to 15 seconds on its own monitor, where an interrupt wakes it
        // early; it destroys the process only if success is still false, so a child that finished
        // in time is left alone.
        Thread terminator = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (this) {
                        // If the process does not end within 15 seconds this should be sign of the troubles.
                        wait(15000);
                    }
                } catch (InterruptedException e) {
                    if (!success.get()) {
                        e.printStackTrace(System.err);
                    }
                }
                if (!success.get()) {
                    Activator.log(IStatus.ERROR, "Forcibly terminating QML Preview compatibility check. Assuming we are not compatible.");
                    exec.destroy();
                }
            }
        }, "QML Preview compatibility check terminator");
        terminator.start();

        // Wait for the process end:
        exec.waitFor();
        // Set before the interrupt so the woken watchdog sees the process as finished and neither
        // logs the interrupt nor destroys anything.
        success.set(true);
        // When process exit before timeout detroy the watchdog:
        try {
            terminator.interrupt();
        } catch (SecurityException e) {
            // Process is finished already. So security exception should not be fatal.
            e.printStackTrace(System.err);
        }

        return exec.exitValue();
    }

    
    public static int checkQMLPreviewAvailability(Shell shell, IPath target, boolean forceCheck) { 
        return checkQMLPreviewAvailability(shell, target, forceCheck, System.out, System.err);
    }
    /**
     * Check if the QML Preview feature is available on current platform and
     * disable it if necessary.
     * 
     * @param target - directory holding the check result markers
     * @return EXIT_SUCCESS if Preview is available
     */
    public static int checkQMLPreviewAvailability(Shell shell, IPath target, boolean forceCheck, PrintStream outStream,
            PrintStream errStream) {

        String alwaysCheck = System.getProperty("com.brarovia.tad.tools.qml.simulator.alwaysCheck",
                                    "false");
        //"com.brarovia.tad.tools.qml.simulator.alwaysCheck" parameter can force the check.
        //If this parameter is not set to true, a stored check result is reused.
        forceCheck = forceCheck || Boolean.parseBoolean(alwaysCheck);

        // The OK marker wins if both markers exist; with neither present the check runs as if
        // forced.
        if (!forceCheck) {
            File file = new File(target.append(checkOkFile).toOSString());
            if(file.exists()){
                return EXIT_SUCCESS;
            }else{
                file = new File(target.append(checkFailureFile).toOSString());
                if(file.exists()){
                    return EXIT_ALREADY_DISABLED;
                }
            }
        }
        // No buttons and a non-blocking open, so the dialog serves only as progress feedback while
        // the check runs on this thread; the finally block closes it on every path.
        MessageDialog message = new MessageDialog(shell, "QML Preview compatibility check",
                MessageDialog.getDefaultImage(),
                "QML Preview compatibility check in progress. This action can take a while. Please wait.",
                MessageDialog.INFORMATION, new String[] {}, 0);
        message.setBlockOnOpen(false);
        try {
            final int success;
            try {
                message.open();
                success = dryCheckPreview(target.toOSString(), outStream, errStream);
                File file = new File(target.append(checkOkFile).toOSString());
                // Keeps the markers exclusive: success creates the OK marker and deletes the
                // failure marker, and any other result does the reverse. If dryCheckPreview
                // throws, the markers stay as they were and EXIT_CANNOT_VERIFY is returned.
                if(success == EXIT_SUCCESS){
                    if(!file.exists()){
                        file.createNewFile();
                    }
                    file = new File(target.append(checkFailureFile).toOSString());
                    if(file.exists())
                        file.delete();
                }else{
                    if(file.exists())
                        file.delete();
                    file = new File(target.append(checkFailureFile).toOSString());
                    if(!file.exists()){
                        file.createNewFile();
                    }
                }

            } catch (Exception e) {
                Activator.log(IStatus.ERROR, "Cannot verify qml preview.", e);
                return EXIT_CANNOT_VERIFY;
            }
            return success;
        } finally {
            message.close();
        }
    }

    // Check if the preview is supported by the given Java installation.
    // Returns EXIT_SUCCESS if preview is supported.
    public static int dryCheckPreview(String target) throws Exception {
        
        return dryCheckPreview(target, System.out, System.err);
    }

    /**
     * Starts a new JVM from the running JVM's java.home with this code's class path and runs
     * RenderingCheck against the target directory; exit code 0 maps to EXIT_SUCCESS and any other
     * code, e.g. 3, maps to EXIT_FAILURE.
     */
    private static int dryCheckPreview(String target, PrintStream out, PrintStream err) throws Exception {
        Path javaHomePath = new Path(System.getProperty("java.home"));

        IPath path;
        String os = Platform.getOS();
        if (Platform.OS_WIN32.equals(os)) {
            path = javaHomePath.append("\\bin\\java").addFileExtension("exe");
        } else {
            path = javaHomePath.append("/bin/java");

        }

        List<String> args = new ArrayList<String>();
        args.add(path.toOSString());
        if (Platform.OS_MACOSX.equals(os)) {
            args.add("-d32");
        }
        args.add("-cp");

        // The class path is the location the classes were loaded from, found through
        // VisualEditorFactory's code source.
        URL location = VisualEditorFactory.class.getProtectionDomain().getCodeSource().getLocation();
        IPath cp = new Path(location.getFile());

        if (Platform.inDevelopmentMode()) {
            cp = checkDevMode(cp);
        }
        args.add(cp.toOSString());
        args.add("com.brarovia.tad.tools.qml.sim.check.RenderingCheck");
        args.add("-target");
        args.add(target);
        Activator.log(IStatus.INFO, String.join(" ", args));

        int exitCode = exec(args.toArray(new String[args.size()]), out, err);

        out.printf("%nProcess exited with code: %d", exitCode);

        return exitCode == 0 ? EXIT_SUCCESS : EXIT_FAILURE;
    }

    // In development mode the class path is extended with the entry from the dev properties.
    private static IPath checkDevMode(IPath cp) throws IOException {
        // osgi.dev holds the URL of a properties file, and the value stored under the plug-in id
        // is appended as a relative path: a location /ws/sim with value bin yields /ws/sim/bin.
        // Without the property or the key, the path is returned unchanged.
        String dev = System.getProperty("osgi.dev");
        if (dev != null) {
            Properties devPros = new Properties();
            URL url = new URL(dev);
            devPros.load(url.openStream());

            //plugin id
            String property = devPros.getProperty("com.brarovia.tad.tools.qml.simulator");
            if (property != null) {
                cp = cp.append(property);
            }

        }
        return cp;
    }

    
    /**
     * Removes check result markers (OK or FAILURE).
     * 
     * @param target directory where markers (files) should be removed
     */
    public static void cleanMarkers(IPath target) {

        // Deletes both markers without checking; File.delete returns false for a missing file, so
        // repeat calls do no harm and the next non-forced check runs again.
        File file = new File(target.append(checkOkFile).toOSString());
        file.delete();
        
        file = new File(target.append(checkFailureFile).toOSString());       
        file.delete();
    }
    
    /**
     * Read InputStream and redirect it to OutputStream.
     */
    static class BufferCleanser extends Thread {
        final PrintStream out;
        final BufferedReader reader;

        BufferCleanser(InputStream stream, PrintStream out) {
            super("BufferCleanser");
            this.out = out;
            reader = new BufferedReader(new InputStreamReader(stream));
        }

        @Override
        public void run() {
            // Copies line by line until end of stream and flushes after each line so output
            // appears while the child is still running; the reader is closed only when the stream
            // ends without an error.
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    out.println(line);
                    out.flush();
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
