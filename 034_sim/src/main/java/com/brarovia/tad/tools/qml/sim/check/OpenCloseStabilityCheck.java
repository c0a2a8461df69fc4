/*
 * Loads every QML file found under an asset directory, each into a newly created rendering engine
 * thread, so that repeated opening and closing of the engine is exercised. main turns the command
 * line into the fields assetDir, recursive and tries, then calls run. run loads the native
 * libraries for the detected OS from paths beside the target folder, starts the Qt application and
 * walks the directory. processDirectory counts entries and calls loadQMLFile, which builds, starts
 * and waits out one CsApplicationEngineThread per attempt. That thread is kept in the shared
 * renderingThread field, which the queued task also reads, and the process ends through
 * System.exit.
 */
package com.brarovia.tad.tools.qml.sim.check;

import com.brarovia.tad.tools.qml.sim.CsApplicationEngineThread;
import com.brarovia.tad.tools.qml.sim.CsQtApplication;
import com.brarovia.tad.tools.qml.sim.RenderThreadExceptionCallback;
import com.brarovia.tad.tools.qml.sim.ToolsApplicationEngineCallback;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

public class OpenCloseStabilityCheck implements Runnable{
    /**
     * Platform families that decide which native library set run loads; UNKNOWN ends the process
     * with -1.
     */
    private enum OS {
        WINDOWS,
        MACOS,
        LINUX,
        UNKNOWN
    }

    /**
     * One stateless filter shared by every directory listing; it passes subdirectories and .qml
     * files.
     */
    private static final LocalFileFilter FILTER = new LocalFileFilter();
    
    /**
     * Engine thread of the current load; loadQMLFile replaces it on every call, and the queued
     * task reads it when that task executes.
     */
    private CsApplicationEngineThread renderingThread;    
    private File assetDir;
    /**
     * Set only by -r; without it, a subdirectory is handed to loadQMLFile like a file instead of
     * being descended.
     */
    private boolean recursive = false;    
    /**
     * Load attempts per file, taken from -t; main defaults it to 1, and a value of 0 or below
     * loads nothing while the file is still counted.
     */
    private int tries;
    
    /**
     * Engine callback shared by every engine thread of the run; it does nothing on shutdown and
     * keeps no frame.
     */
    private ToolsApplicationEngineCallback callback = new ToolsApplicationEngineCallback() {
        @Override
        public void onShuttingDown() {
        }

        @Override
        public boolean renderingDisabled() {
            return false;
        }

        @Override
        public void frameRendered(final ByteBuffer src, final int frameMarker, final int width, final int height) {
            // Create a duplicate buffer and clear it
            final ByteBuffer b = src.duplicate();
            // clear resets only the duplicate's position and limit; the pixel data and the source
            // buffer's own indices stay as they were.
            b.clear();
        }
    };
    /**
     * Qt root passed to CsQtApplication.ensureStarted: the target path plus the OS-specific qt4
     * subfolder.
     */
    private String qtLocation;
    private Logger logger;

    /**
     * Qt module suffixes; on Windows each one becomes Qt<name>4.dll, loaded in this order.
     */
    private static String[] LIB_NAMES = { "Core", "Script", "Sql",  
        "Network", "XmlPatterns", "Gui", "Svg", "Declarative", "Xml" };

    private final String targetDir;
    
    /**
     * A null target prints the help text and exits with status 1, so a constructed instance always
     * holds a non-null targetDir.
     */
    public OpenCloseStabilityCheck(final String targetDir) {
        this.targetDir = targetDir;
        
        if(targetDir == null) {
            System.out.println("No SDK specified.");
            printHelpAndTerminate(1);
        }
    }
    
    public static void main(final String[] args) {
        // -target, -dir and -t each consume the next argument and -r stands alone; any other word,
        // or a missing value, prints help and exits with 1.
        final Iterator<String> arguments = Arrays.asList(args).iterator();
        String targetDir = "";
        String assetDir = null;
        
        boolean recursive = false;
        int tries = 1;
        
        if(args == null || args.length == 0) {
            printHelpAndTerminate(1);
        }
        
        while(arguments.hasNext()) {
            String arg = arguments.next();
            if("-target".equals(arg)) {
                if(arguments.hasNext()) {
                    targetDir = arguments.next();
                } else {
                    printHelpAndTerminate(1);
                }
            } else if("-dir".equals(arg)) {
                if(arguments.hasNext()) {
                    assetDir = arguments.next();
                } else {
                    printHelpAndTerminate(1);
                }
            } else if("-r".equals(arg)) {
                recursive = true;
            } else if("-t".equals(arg)) {
                if(arguments.hasNext()) {
                    // A non-numeric count throws NumberFormatException out of main.
                    tries = Integer.parseInt(arguments.next());
                } else {
                    printHelpAndTerminate(1);
                }
            } else {
                printHelpAndTerminate(1);
            }
        }
            
        // The fields are filled after construction and before run, which reads assetDir, recursive
        // and tries.
        final OpenCloseStabilityCheck check = new OpenCloseStabilityCheck(targetDir);
        check.assetDir = assetDir == null ? null : new File(assetDir);
        check.recursive = recursive;
        check.tries = tries;
        check.run();
    }

    /**
     * Prints usage and ends the JVM with the given status; it never returns to its caller.
     */
    private static void printHelpAndTerminate(int error) {
        StringBuilder sb = new StringBuilder();
        
        sb.append("QML Preview command line verifier.\n");
        sb.append("(C) 2012, Example Software Inc. All Rights Reserved.\n\n");
        sb.append("Arguments:\n");
        sb.append("\t-target\t\tSpecify QNX target folder to load libraries from.\n");
        sb.append("\t-dir\t\tSpecify directory with additional QML files to load during tests\n");        
        sb.append("\t-r\t\tRecursively browse. Works only if dir is specified\n");
        sb.append("\t-t\t\tNumber of times each test file in dir should be loaded\n");
        
        System.out.println(sb.toString());

        System.exit(error);
    }        
    
    @Override
    public void run() {
        
        // Checked before any native library is loaded, so a missing -dir fails fast with status 1.
        if(assetDir == null) {
            System.out.println("Asset dir is missing.");
            printHelpAndTerminate(1);
        }
        
        logger = Logger.getAnonymousLogger();
        
        try {
            // Library paths sit beside the target folder; for target /sdk/t the Windows core
            // module resolves to /sdk/t/../win32/x86/usr/lib/qt4/lib/QtCore4.dll.
            String installTarget = targetDir + "/";
            logger.fine("installTarget=" + installTarget);

            qtLocation = installTarget;
            
            final OS os = getOs();
            
            if(OS.WINDOWS == os) {

                // The C runtime goes first, then the Qt modules, then the threading and IDE
                // libraries, so each library finds the ones it depends on already in the process.
                System.load(installTarget + "../win32/x86/usr/lib/msvcr100.dll");
                System.load(installTarget + "../win32/x86/usr/lib/msvcp100.dll");

                for (final String v : LIB_NAMES) {
                    System.load(installTarget + "../win32/x86/usr/lib/qt4/lib/Qt" + v + "4.dll");
                }

                System.load(installTarget + "../win32/x86/usr/lib/pthreads-win32.dll");
                System.load(installTarget + "../win32/x86/usr/lib/bbcascades-IDE.dll");

                qtLocation += "../win32/x86/usr/lib/qt4";
                
            } else if(OS.LINUX == os) {
                System.load(installTarget + "../linux/x86/usr/lib/libbbcascades-IDE.so");
                qtLocation += "../linux/x86/usr/lib/qt4";
                
            } else if(OS.MACOS == os) {
                System.load(installTarget + "../darwin/x86/usr/lib/libbbcascades-IDE.jnilib");
                qtLocation += "../darwin/x86/usr/lib/qt4";
                
            } else {
                System.out.println("Current operating system is not supported.");
                System.exit(-1);
            }

            // Started once, before any engine thread is created in loadQMLFiles; a failure exits
            // with -1.
            if (!CsQtApplication.ensureStarted(qtLocation)) {
                logger.warning("Cannot start QT application main thread");
                System.exit(-1);
            }
            
            loadQMLFiles();
            
            System.exit(0);
            
        } catch (Throwable ex) {
            ex.printStackTrace(System.err);
            System.exit(-1);
        } finally {
            renderingThread.waitForQuit();
            CsQtApplication.quit();
        }        
    }

    /**
     * filesProcessed counts every listed entry, directories included, and assetsLoaded counts each
     * load attempt; with -t 3 and two files they end at 2 and 6.
     */
    private long filesProcessed = 0;
    private long assetsLoaded = 0;
    
    /**
     * Load QML files.
     */
    private void loadQMLFiles() throws Exception {
        processDirectory(assetDir);
        
        System.out.printf("Stats: %d files loaded. %d assets loaded.\n", filesProcessed, assetsLoaded);
    }

    /**
     * Depth-first walk of the tree; a subdirectory is descended only when recursive is set.
     */
    private void processDirectory(final File dir) throws IOException, InterruptedException, ExecutionException, TimeoutException {
        final File[] files = dir.listFiles(FILTER);
        for(final File f : files) {
            ++ filesProcessed;
            
            if(f.isDirectory() && recursive) {
                processDirectory(f);
            } else {
                System.out.println("\tLoading: " + f);
                // Both branches make tries load attempts; a value of 1 takes the single-call path.
                if(tries != 1) {
                    for(int t = 0; t < tries; t++) {
                        ++ assetsLoaded;
                        loadQMLFile(f);
                    }
                } else {
                    ++ assetsLoaded;
                    loadQMLFile(f);
                }                
            }
        }
    }

    /**
     * Each call builds and starts a new engine rooted at assetDir, so every attempt is a full
     * open-and-close cycle.
     */
    private void loadQMLFile(final File file) {
        try {
            renderingThread = new CsApplicationEngineThread(callback, assetDir.toString(),
                    new RenderThreadExceptionCallback() {
                        @Override
                        public void onException(final Throwable t) {
                        }
                    });

            renderingThread.start();
            renderingThread.ensureStarted();

            final String assetFile = "asset:///" + makeRelative(file);
            System.out.println("\tLoading asset: " + assetFile);

            // setQmlFile is queued to the engine thread through execute rather than called on this
            // thread.
            final FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    renderingThread.setQmlFile(assetFile);
                    return true;
                }
            });

            renderingThread.execute(task);
            // Waits up to five seconds; a timeout raises TimeoutException, which the catch below
            // reports as a failed file before the walk continues.
            final Boolean result = task.get(5, TimeUnit.SECONDS);
            
            if (result == null || !result) {
                System.out.println("Timeout expired!");
                System.exit(-1);
            }
        } catch (Throwable t) {
            System.out.println("Processing of file: " + file + " failed. ");
            t.printStackTrace(System.out);
        } finally {
            // Runs after every attempt, whether it succeeds or fails, so the next engine is
            // created only after waitForQuit returns for this one.
            renderingThread.waitForQuit();
        }
    }

    /**
     * relativize strips the assetDir prefix; a file outside assetDir keeps its full absolute URI.
     */
    private String makeRelative(File file) {
        final URI asset = file.toURI();
        final URI dir = assetDir.toURI();
        final URI uri = dir.relativize(asset);

        return uri.toString();
    }

    private OS getOs() {
        // The lowercased os.name is matched by substring, Windows first; a missing property reads
        // as "null", which matches nothing and gives UNKNOWN.
        final String osName = System.getProperty("os.name", "null").toLowerCase();
        if (osName.contains("win")) {
            return OS.WINDOWS;
        } else if (osName.contains("mac")) {
            return OS.MACOS;
        } else if (isUnix(osName)) {
            // Unix-like systems load the Linux libraries
            return OS.LINUX;
        }
        return OS.UNKNOWN;
    }

    /**
     * Expects a lowercased name: "linux" matches through nux and "aix" matches directly, while
     * "sunos" matches none of the three.
     */
    public static boolean isUnix(final String osName) {
        if ((osName.contains("nix")) || (osName.contains("nux")) || (osName.contains("aix"))) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Accepts directories other than . and .. and files whose names end in .qml; the suffix test
     * is case-sensitive, so A.QML is skipped.
     */
    private static class LocalFileFilter implements FileFilter {
        
        @Override
        public boolean accept(File pathname) {
            final String name = pathname.getName();
            if (pathname.isDirectory()) {
                return !".".equals(name) && !"..".equals(name);
            } else if (name != null && name.endsWith(".qml")) {
                return true;
            }

            return false;
        }
    }
}
