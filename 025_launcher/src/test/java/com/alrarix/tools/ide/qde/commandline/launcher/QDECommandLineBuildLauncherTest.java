package com.alrarix.tools.ide.qde.commandline.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrarix.tools.ide.core.app.AbstractQNXApplication;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.equinox.app.IApplicationContext;
import org.junit.jupiter.api.Test;

/**
 * The command lines the build application refuses before it builds anything: each prints its own
 * error and exits with the failure code, which asks the launcher for no error dialog.
 */
class QDECommandLineBuildLauncherTest {

	/**
	 * Returns the application's result, its trimmed standard error, and eclipse.exitdata as left
	 * after start.
	 */
	static Object[] run(String... args) throws Exception {
		Map<String, Object> arguments = new HashMap<>();
		// With null args the APPLICATION_ARGS key is left out of the map, rather than mapped to
		// null.
		if (args != null) {
			arguments.put(IApplicationContext.APPLICATION_ARGS, args);
		}
		// The proxy answers only getArguments; every other call returns null.
		IApplicationContext context = (IApplicationContext) Proxy.newProxyInstance(IApplicationContext.class.getClassLoader(),
				new Class<?>[] { IApplicationContext.class }, (p, m, a) -> m.getName().equals("getArguments") ? arguments : null);
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Standard error is captured with autoflush and restored in finally, even when start
		// throws.
		System.setErr(new PrintStream(out, true));
		try {
			// Preset to "dialog" so the result shows whether the application cleared it; a refusal
			// leaves "".
			System.setProperty("eclipse.exitdata", "dialog");
			Object result = new QDECommandLineBuildLauncher().start(context);
			return new Object[] { result, out.toString().trim(), System.getProperty("eclipse.exitdata") };
		} finally {
			System.setErr(err);
		}
	}

	@Test
	void refusedCommandLinesPrintTheirErrorAndFail() throws Exception {
		Integer fail = AbstractQNXApplication.EXIT_FAIL_NO_DIALOG;
		// "-targets" is not a known option, so it reads as an invalid combination.
		Object[] unknown = run("-project", "hello", "-targets", "build");
		assertEquals(fail, unknown[0]);
		assertEquals("Invalid combination of command line arguments (Error)", unknown[1]);
		// A bare value comes before any option.
		Object[] stray = run("hello", "-target", "build");
		assertEquals(fail, stray[0]);
		assertEquals("Unexpected element in command line: hello", stray[1]);
		assertEquals("", stray[2]);
		Object[] both = run("-project", "a", "-stopOnError", "-workingSet", "w");
		assertEquals(fail, both[0]);
		assertEquals("Cannot specify both project (a) and working set (w)", both[1]);
	}

	@Test
	void noArgumentsIsAnErrorWithoutAResult() throws Exception {
		// The cast passes null as the whole array, not as a single null element.
		Object[] none = run((String[]) null);
		// No arguments gives a null result rather than the failure code.
		assertEquals(null, none[0]);
		assertEquals("Error: No arguments specified", none[1]);
	}
}
