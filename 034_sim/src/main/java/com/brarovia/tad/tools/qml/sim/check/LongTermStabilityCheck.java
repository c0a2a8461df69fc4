/*
 * Command-line tool that loads the preview's native libraries from an SDK target folder, starts
 * the Qt application thread and a rendering thread, and then hands each .qml file under a
 * directory to that thread. main parses the arguments into fields, and run must have assetDir set,
 * or it exits. processDirectory walks the tree, and loadQMLFile submits each asset on the
 * rendering thread and waits up to 5 seconds. The process always ends through System.exit.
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

public class LongTermStabilityCheck implements Runnable {

	/**
	 * Picks which platform's native library set run loads.
	 */
	private static enum OS {WINDOWS, MACOS, LINUX, UNKNOWN}

	/**
	 * Accepts directories other than "." and "..", and files whose name ends in ".qml"
	 * (case-sensitive, so "A.QML" is skipped).
	 */
	private static final LocalFileFilter FILTER = new LocalFileFilter();
	private CsApplicationEngineThread renderingThread;
	private File assetDir;
	private boolean recursive = false;
	private int tries;
	/**
	 * On Windows each name becomes a DLL path; for example, "Gui" gives
	 * ".../usr/lib/qt4/lib/QtGui4.dll".
	 */
	private static String LIB_NAMES[] = {"Core", "Script", "Sql", "Network",
		"XmlPatterns", "Gui", "Svg", "Declarative", "Xml"};

	private final String targetDir;
	
	/**
	 * Runs stability check against the given SDK target folder.
	 */
	public LongTermStabilityCheck(String targetDir) {
		this.targetDir = targetDir;
		// A null target prints a message and exits with status 1. main passes "" when -target is
		// absent, so the installTarget is then "/".
		if (targetDir == null) {
			System.out.println("No SDK specified.");
			printHelpAndTerminate(1);
		}
	}

	public static void main(String[] args) {

		Iterator<String> i = Arrays.asList(args).iterator();
		String dir = "", qmlDir = null;
		boolean r = false;
		int tries = 1;

		// With no arguments, the help is printed and the tool exits with 1.
		if (args == null || args.length == 0) {
			printHelpAndTerminate(1);
		}
		// Example: "-target /sdk/target -dir qml -r -t 3". An unknown option, or -target, -dir or
		// -t with no value after it, prints the help and exits with 1. A non-numeric -t value
		// throws NumberFormatException.
		while (i.hasNext()) {
			String val = i.next();
			if ("-target".equals(val)) {
				if (i.hasNext()) {
					dir = i.next();
				} else {
					printHelpAndTerminate(1);
				}
			} else if ("-dir".equals(val)) {
				if (i.hasNext()) {
					qmlDir = i.next();
				} else {
					printHelpAndTerminate(1);
				}
			} else if ("-r".equals(val)) {
				r = true;
			} else if ("-t".equals(val)) {
				if (i.hasNext()) {
					tries = Integer.parseInt(i.next());
				} else {
					printHelpAndTerminate(1);
				}
			} else {
				printHelpAndTerminate(1);
			}
		}
		// The constructor takes only the target, so the other settings are assigned to fields
		// before run.
		LongTermStabilityCheck dt = new LongTermStabilityCheck(dir);
		dt.assetDir = qmlDir == null ? null : new File(qmlDir);
		dt.recursive = r;
		dt.tries = tries;
		dt.run();
	}

	private static void printHelpAndTerminate(int exitStatus) {
		System.out.println(
			  "QML Preview command line verifier.\n"
			+ "(C) 2012, Sample Software Inc. All Rights Reserved.\n"
			+ "\nArguments:\n"
			+ "\t-target\t\tSpecify QNX target folder to load libraries from.\n"
			+ "\t-dir\t\tSpecify directory with additional QML files to load during tests\n"
			+ "\t-r\t\tRecursively browse. Works only if dir is specified\n"
			+ "\t-t\t\tNumber of times each test file in dir should be loaded\n"
		);
		// Ends the JVM, so callers never continue past this call.
		System.exit(exitStatus);
	}

	public void run() {

		if (assetDir == null) {
			System.out.println("Asset dir is missing.");
			printHelpAndTerminate(1);
		}

		Logger logger = Logger.getAnonymousLogger();

		try {
			// Library paths hang off the target's parent; target "/sdk/target" gives
			// "/sdk/target/../linux/x86/usr/lib/libbbcascades-IDE.so".
			String installTarget = targetDir + "/";
			logger.fine("installTarget=" + installTarget);

			String qtLocation = installTarget;

			OS os = getOs();
			// Windows loads the C runtime, Qt, pthreads and bbcascades-IDE DLLs by full path in
			// that order, while Linux and macOS load one library each.
			if (OS.WINDOWS == os) {
				System.load(installTarget + "../win32/x86/usr/lib/msvcr100.dll");
				System.load(installTarget + "../win32/x86/usr/lib/msvcp100.dll");

				for (String lib : LIB_NAMES) {
					System.load(installTarget + "../win32/x86/usr/lib/qt4/lib/Qt" + lib + "4.dll");
				}

				System.load(installTarget + "../win32/x86/usr/lib/pthreads-win32.dll");
				System.load(installTarget + "../win32/x86/usr/lib/bbcascades-IDE.dll");
				qtLocation += "../win32/x86/usr/lib/qt4";
			} else if (OS.LINUX == os) {
				System.load(installTarget + "../linux/x86/usr/lib/libbbcascades-IDE.so");
				qtLocation += "../linux/x86/usr/lib/qt4";
			} else if (OS.MACOS == os) {
				System.load(installTarget + "../darwin/x86/usr/lib/libbbcascades-IDE.jnilib");
				qtLocation += "../darwin/x86/usr/lib/qt4";
			} else {
				System.out.println("Current operating system is not supported.");
				System.exit(-1);
			}

			// The Qt application thread must be running before the rendering thread is built;
			// otherwise the tool exits with -1.
			if (!CsQtApplication.ensureStarted(qtLocation)) {
				logger.warning("Cannot start QT application main thread");
				System.exit(-1);
			}

			// Rendered frames are dropped, rendering is never disabled, and rendering-thread
			// exceptions are ignored, so only failures when loading files are reported.
			renderingThread = new CsApplicationEngineThread(
					new ToolsApplicationEngineCallback() {
				@Override
				public void frameRendered(ByteBuffer data, int frameMarker, int width, int height) {
					// does not matter what happens with the data
					data.duplicate().clear();
				}

				@Override
				public boolean renderingDisabled() {
					return false;
				}

				@Override
				public void onShuttingDown() {
				}
			},
					assetDir.toString(),
					new RenderThreadExceptionCallback() {
						@Override
						public void onException(Throwable e) {
							// ignored
						}
					});

			renderingThread.start();
			// Called before any file is queued on the thread.
			renderingThread.ensureStarted();
			loadQMLFiles();
			// Exit 0 after every file is submitted; any Throwable above prints its trace and exits
			// with -1.
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace(System.err);
			System.exit(-1);
		} finally {
			renderingThread.waitForQuit();
			CsQtApplication.quit();
		}
	}

	/**
	 * filesProcessed counts every accepted entry, directories included; assetsLoaded counts each
	 * load attempt.
	 */
	private long filesProcessed = 0;
	private long assetsLoaded = 0;

	private void loadQMLFiles() throws Exception {

		processDirectory(assetDir);

		System.out.printf("Stats: %d files loaded. %d assets loaded.\n", 
				filesProcessed, assetsLoaded);
	}

	private void processDirectory(File dir) throws IOException, InterruptedException, ExecutionException, TimeoutException {

		for (File file : dir.listFiles(FILTER)) {
			filesProcessed++;
			if (file.isDirectory() && recursive) {
				processDirectory(file);
			} else {
				System.out.println("\tLoading: " + file);
				// With tries at 1, each file is loaded once; any other value takes the repeat
				// loop.
				if (tries != 1) {
					for (int i = 0; i <= tries; ++i) {
						assetsLoaded++;
						loadQMLFile(file);
					}
				} else {
					assetsLoaded++;
					loadQMLFile(file);
				}
			}
		}
	}

	private void loadQMLFile(final File file) {
		final String assetFile = "asset:///" + makeRelative(file);
		System.out.println("\tLoading asset: " + assetFile);
		try {
			// setQmlFile runs on the rendering thread through execute, so this thread learns the
			// outcome only through the FutureTask.
			FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					renderingThread.setQmlFile(assetFile);
					return true;
				}
			});
			renderingThread.execute(task);
			// A timeout or an exception from setQmlFile lands in the catch, which reports the file
			// and carries on with the next one.
			Boolean success = task.get(5, TimeUnit.SECONDS);
			if (success == null || !success) {
				System.out.println("Timeout expired!");
				System.exit(-1);
			}
		} catch (Exception e) {
			System.out.println("Processing of file: " + file + " failed. ");
			e.printStackTrace(System.out);
		}
	}

	private String makeRelative(File file) {

		URI asset = file.toURI();
		URI dir = assetDir.toURI();
		// Files come from walking assetDir, so the relativized URI keeps the sub-path below it.
		URI uri = dir.relativize(asset);
		return uri.toString();
	}

	private OS getOs() {

		// A missing os.name gives "null", which matches nothing and yields UNKNOWN; "win" is
		// tested first.
		String osName = System.getProperty("os.name", "null").toLowerCase();

		if (osName.contains("win")) {
			return OS.WINDOWS;
		}
		if (osName.contains("mac")) {
			return OS.MACOS;
		}
		// Unix-like names load the Linux libraries
		if (isUnix(osName))
		{
			return OS.LINUX;
		}
		return OS.UNKNOWN;

	}

	/**
	 * Substring tests: "linux" matches "nux", and "aix" matches AIX, while names such as "sunos"
	 * do not match.
	 */
	public static boolean isUnix(String osName) {
		return osName.contains("nix")
				|| osName.contains("nux")
				|| osName.contains("aix");
	}

	private static class LocalFileFilter implements FileFilter {

		public boolean accept(File pathname) {

			String name = pathname.getName();
			if (pathname.isDirectory()) {
				return !".".equals(name) && !"..".equals(name);
			} else if (name != null) {

				if (name.endsWith(".qml")) {
					return true;
				}
			}
			return false;
		}
	}
}
