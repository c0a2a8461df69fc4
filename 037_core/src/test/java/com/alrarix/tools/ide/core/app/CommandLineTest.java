package com.alrarix.tools.ide.core.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.utils.collect.BasicPutBackIterator;
import com.alrarix.tools.utils.collect.PutBackIterator;

import java.util.Arrays;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.junit.jupiter.api.Test;

class CommandLineTest {

	/** Options shaped as the project-template application's: a help and a flag, a required valued option. */
	enum Opt implements CommandLine.Option<Opt> {
		/**
		 * Only OUTPUT is required; HELP and FLAG are plain switches.
		 */
		HELP("-h", false), FLAG("-m", false), OUTPUT("-o", true);

		private final String key;
		private final boolean required;

		Opt(String key, boolean required) {
			this.key = key;
			this.required = required;
		}

		public String key() {
			return key;
		}

		public boolean isRequired() {
			return required;
		}

		public boolean isHelp() {
			return this == HELP;
		}

		public boolean matches(String arg) {
			// Long form is "--" plus the lowercased name, e.g. OUTPUT matches "--output".
			return key.equals(arg) || ("--" + name().toLowerCase()).equals(arg);
		}

		public Object consume(String arg, Map<Opt, ?> options, PutBackIterator<String> line) throws MissingValueException {
			// Switches store TRUE and consume nothing further.
			if (this != OUTPUT) {
				return Boolean.TRUE;
			}
			if (!line.hasNext()) {
				throw new MissingValueException(arg);
			}
			return line.next();
		}
	}

	private static Map<Opt, ?> parse(String... args) throws UsageException {
		return CommandLine.of(Opt.class).parse(new BasicPutBackIterator<String>(Arrays.asList(args)));
	}

	@Test
	void parsesOptionsInAnyOrder() throws UsageException {
		// Long form first and flag last, so both key forms and ordering are covered.
		Map<Opt, ?> options = parse("--output", "out", "-m");
		assertEquals("out", options.get(Opt.OUTPUT));
		assertEquals(Boolean.TRUE, options.get(Opt.FLAG));
		assertFalse(options.containsKey(Opt.HELP));
		assertEquals(Opt.OUTPUT, CommandLine.findOption(Opt.class, "-o"));
	}

	@Test
	void usageErrors() {
		// An unknown switch still fails after valid options.
		UsageException unknown = assertThrows(UsageException.class, () -> parse("-o", "out", "-x"));
		assertTrue(unknown.getMessage().contains("-x"));
		// "-o" at the end has no value to take.
		assertThrows(MissingValueException.class, () -> parse("-m", "-o"));
		// "-o" is required, so a line without it fails.
		MissingOptionException missing = assertThrows(MissingOptionException.class, () -> parse("-m"));
		assertTrue(missing.getMessage().contains("-o"));
	}

	@Test
	void helpIgnoresTheRest() throws UsageException {
		// "-x" after help is never looked at, and the missing "-o" is not reported.
		Map<Opt, ?> options = parse("-m", "-h", "-x");
		assertEquals(Boolean.TRUE, options.get(Opt.HELP));
		assertFalse(options.containsKey(Opt.OUTPUT));
	}

	@Test
	void exitCodes() throws Exception {
		// The proxy answers null to every call; start only needs applicationRunning.
		IApplicationContext context = (IApplicationContext) java.lang.reflect.Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { IApplicationContext.class }, (proxy, method, args) -> null);
		StringBuilder calls = new StringBuilder();
		Object[] result = new Object[1];
		AbstractQNXApplication app = new AbstractQNXApplication() {
			@Override
			protected void preStart() {
				calls.append("pre,");
			}

			@Override
			protected Object doStart(IApplicationContext ctx) {
				calls.append("start");
				return result[0];
			}
		};
		result[0] = new Status(IStatus.ERROR, "test", "build failed");
		// Preset so the test shows a failed run overwrites it with an empty value.
		System.setProperty("eclipse.exitdata", "message");
		assertEquals(AbstractQNXApplication.EXIT_FAIL_NO_DIALOG, app.start(context));
		assertEquals("", System.getProperty("eclipse.exitdata"));
		assertEquals("pre,start", calls.toString());
		result[0] = Status.OK_STATUS;
		assertEquals(IApplication.EXIT_OK, app.start(context));
		// Results that are not statuses are returned unchanged.
		result[0] = IApplication.EXIT_RESTART;
		assertEquals(IApplication.EXIT_RESTART, app.start(context));
	}
}
