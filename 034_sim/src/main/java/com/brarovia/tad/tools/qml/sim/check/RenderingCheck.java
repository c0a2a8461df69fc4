package com.brarovia.tad.tools.qml.sim.check;

import com.brarovia.tad.tools.qml.sim.CsApplicationEngineThread;
import com.brarovia.tad.tools.qml.sim.CsQtApplication;
import com.brarovia.tad.tools.qml.sim.RenderThreadExceptionCallback;
import com.brarovia.tad.tools.qml.sim.ToolsApplicationEngineCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

public class RenderingCheck implements Runnable {
    /**
     * Platform families that choose the native library set; UNKNOWN stops the run with -1.
     */
    private enum OS {
        WINDOWS,
        MACOS,
        LINUX,
        UNKNOWN
    }

    /**
     * The one engine thread reused for every document; it is created only after the Qt application
     * has started.
     */
    private CsApplicationEngineThread renderingThread;
    
    /**
     * Temp-folder root handed to the engine; previewTest.qml is written inside it.
     */
    private File assetDir;
    /**
     * Optional directory from -dir; when the option is absent it stays null and the extra files
     * are skipped.
     */
    private File qmlDir;
    /**
     * Classpath resources loaded first, in this order.
     */
    private static String[] MANDATORY_QML = { "entry.qml", "listItem.qml" };
    private static String[] LIB_NAMES = { "Core", "Script", "Sql",  
        "Network", "XmlPatterns", "Gui", "Svg", "Declarative", "Xml" };
    
    private final String targetDir;

    public RenderingCheck(final String targetDir) {
        this.targetDir = targetDir;
    }
    
    public static void main(final String[] args) {
        // Only -target and -dir are accepted, each with a following value; anything else, or a
        // missing value, prints help and exits with 1.
        final Iterator<String> arguments = Arrays.asList(args).iterator();
        String targetDir = "";
        String optDir = null;
        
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
                    optDir = arguments.next();
                } else {
                    printHelpAndTerminate(1);
                }
            } else {
                printHelpAndTerminate(1);
            }
        }
            
        final RenderingCheck check = new RenderingCheck(targetDir);
        if(optDir != null) {
            check.qmlDir = new File(optDir);            
        }
        check.run();
    }

    /**
     * Prints usage and ends the JVM with the given status; it never returns.
     */
    private static void printHelpAndTerminate(int error) {
        StringBuilder sb = new StringBuilder();
        
        sb.append("QML Preview command line verifier.\n");
        sb.append("(C) 2012, Example Software Inc. All Rights Reserved.\n\n");
        sb.append("Arguments:\n");
        sb.append("\t-target\t\tSpecify QNX target folder to load libraries from.\n");
        sb.append("\t-dir\t\tSpecify directory with additional QML files to load during tests\n");        
        
        System.out.println(sb.toString());

        System.exit(error);
    }    
    
    @Override
    public void run() {
        // Ignores every engine event and discards every rendered frame.
        final ToolsApplicationEngineCallback callback = new ToolsApplicationEngineCallback() {
            @Override
            public void onShuttingDown() {
            }

            @Override
            public boolean renderingDisabled() {
                return false;
            }

            @Override
            public void frameRendered(final ByteBuffer src, final int frameMarker, final int width, final int height) {
            }
        };

        final Logger logger = Logger.getAnonymousLogger();
        
        try {
            // Paths sit beside the target folder; on Linux, target /sdk/t loads from
            // /sdk/t/../linux/x86/usr/lib.
            String installTarget = targetDir + "/";
            logger.fine("installTarget=" + installTarget);

            String qtLocation = installTarget;
            final OS os = getOs();                        
            
            if(OS.WINDOWS == os) {

                // The runtime goes first, then the Qt modules in LIB_NAMES order, then the
                // threading and IDE libraries, so each finds its dependencies already in the
                // process.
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

            // Qt is started before the engine thread below is created; a failure exits with -1.
            if (!CsQtApplication.ensureStarted(qtLocation)) {
                logger.warning("Cannot start QT application main thread");
                System.exit(-1);
            }

            // Only the parent of the new temp file is kept, so the system temp folder becomes the
            // asset root.
            assetDir = File.createTempFile("preview","test");
            assetDir = assetDir.getParentFile();
            assetDir.deleteOnExit();

            // Unlike the stability check, any exception on the render thread prints its stack
            // trace and ends the process with -1.
            renderingThread = new CsApplicationEngineThread(callback, assetDir.toString(),
                    new RenderThreadExceptionCallback() {
                        @Override
                        public void onException(final Throwable t) {
                            t.printStackTrace(System.err);
                            System.exit(-1);
                        }
                    });

            renderingThread.start();
            // Called right after start and before loadQMLFiles queues any task.
            renderingThread.ensureStarted();
            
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
    
    private void loadQMLFiles() throws Exception {
        // One file name serves every document; an existing file is reused, and if the file cannot
        // be created the process exits with -1.
        final File assetFile = new File(assetDir, "previewTest.qml");
        if(assetFile.exists() || assetFile.createNewFile()) {
            assetFile.deleteOnExit();
        } else {
            System.exit(-1);
            return;
        }
        
        for(final String qmlName : MANDATORY_QML) {
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(getClass().getResourceAsStream(qmlName)));
            loadQMLFile(assetFile, reader);
        }
        
        if(qmlDir != null) {
            // Only the top level of qmlDir is listed, and only names ending in .qml pass.
            final File[] qmlFiles =  qmlDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().endsWith(".qml");
                }
            });

            for (final File qml : qmlFiles) {
                final BufferedReader reader = new BufferedReader(
                        new FileReader(qml));
                loadQMLFile(assetFile, reader);
            }
        }
    }

    private void loadQMLFile(final File assetFile, final BufferedReader reader) throws IOException,
            InterruptedException, ExecutionException, TimeoutException {
        // append is false, so the file is truncated and each document fully replaces the previous
        // one.
        final Writer writer = new FileWriter(assetFile, false);

        String line = null;
        final String nl = System.getProperty("line.separator");
        // Lines are rewritten with the platform line separator, so line endings may change while
        // the text stays the same.
        while ((line = reader.readLine()) != null) {
            writer.write(line + nl);
        }
        writer.flush();
        // Closing before the load is queued puts the complete document on disk before the engine
        // is asked to read it.
        writer.close();
        reader.close();

        final FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                renderingThread.setQmlFile("asset:///" + assetFile.getName());
                return true;
            }
        });

        renderingThread.execute(task);

        // Waits up to five seconds; a TimeoutException, or an ExecutionException wrapping an error
        // from setQmlFile, propagates to run, which exits with -1.
        final Boolean result = task.get(5, TimeUnit.SECONDS);
        if (result == null || !result) {
            System.out.println("Timeout expired!");
            System.exit(-1);
        }
    }
    
    /**
     * The lowercased os.name is matched by substring, Windows first; a missing property reads as
     * "null" and gives UNKNOWN.
     */
    private OS getOs() {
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
     * Expects a lowercased name: "linux" matches through nux, "aix" matches directly, and any name
     * containing nix also counts.
     */
    public static boolean isUnix(final String osName) {
        if ((osName.contains("nix")) || (osName.contains("nux")) || (osName.contains("aix"))) {
            return true;
        } else {
            return false;
        }
    }        
}
