package com.alrarix.tools.ide.bbt.core.mbs.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildStyle;
import com.alrarix.tools.ide.core.app.AbstractQNXApplication;
import com.alrarix.tools.ide.core.app.MissingOptionException;
import com.alrarix.tools.ide.core.app.MissingValueException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line of the project-template application.
 */
class UsageTest {

	@TempDir
	Path dir;

	@Test
	void aBadOptionFailsTheApplicationWithItsUsage() throws Exception {
		// System.out is swapped to catch the usage text and restored in finally, so a failure
		// never leaves later output going into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// -x is unknown: start returns the failure code rather than throwing, and prints the
			// usage.
			Object result = new ProjectTemplateApplication().start(ProjectTemplateApplicationTest.context("-x", "-t", "a"));
			assertEquals(AbstractQNXApplication.EXIT_FAIL_NO_DIALOG, result);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("-t | --template"), printed.toString());
	}

	@Test
	void templatesRunToTheNextSwitchAndTheLastArchiveKindWins() throws Exception {
		// Values after -t run until the next switch, so "a" and "b" are both templates; -m keeps
		// MANAGED alone, and -z after -s makes the last archive switch win.
		Usage usage = new Usage(ProjectTemplateApplicationTest.context("-t", "a", "b", "-m", "-s", "-z", "-o", "out"));
		assertEquals(List.of(new File("a"), new File("b")), usage.getTemplates());
		assertEquals(Set.of(BuildStyle.MANAGED), usage.getBuildStyles());
		assertInstanceOf(PerKindArchiveStrategy.class, usage.getArchiveStrategy());

		// With no style switch both styles are built, and with no archive switch everything goes
		// into one archive.
		usage = new Usage(ProjectTemplateApplicationTest.context("-t", "a", "-o", "out"));
		assertEquals(Set.of(BuildStyle.MANAGED, BuildStyle.MAKEFILE), usage.getBuildStyles());
		assertInstanceOf(AllInOneArchiveStrategy.class, usage.getArchiveStrategy());
	}

	@Test
	void aBaseWithoutTemplatesTakesItsFoldersThatHaveAManifest() throws Exception {
		// Only folders holding manifest.properties count; "other" has none and is left out.
		Files.createDirectories(dir.resolve("one"));
		Files.writeString(dir.resolve("one/manifest.properties"), "");
		Files.createDirectories(dir.resolve("other"));
		Usage usage = new Usage(ProjectTemplateApplicationTest.context("-b", dir.toString(), "-o", "out"));
		assertEquals(List.of(dir.resolve("one").toFile()), usage.getTemplates());
	}

	@Test
	void optionsThatLackWhatTheyNeedAreUsageErrors() {
		// -t followed straight by a switch has no value; without -o a required option is missing.
		assertThrows(MissingValueException.class, () -> new Usage(ProjectTemplateApplicationTest.context("-t", "-m", "-o", "out")));
		assertThrows(MissingOptionException.class, () -> new Usage(ProjectTemplateApplicationTest.context("-t", "a")));
	}
}
