package com.alrarix.tools.ide.bbt.core.mbs.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.bbt.internal.core.TestSDKs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipFile;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import testing.InPlatform;

/**
 * The project-template application, run in the platform as the launcher runs it.
 */
class ProjectTemplateApplicationTest {

	@Test
	void createsTheProjectsOfATemplateAndArchivesThem() throws Throwable {
		InPlatform.run(ProjectTemplateApplicationTest.class, "createAndArchive", TestSDKs::setUp);
	}

	static void createAndArchive() throws Exception {
		File out = Files.createTempDirectory("out").toFile();
		// -b names the folder holding the templates and -t one template in it; -m keeps only the
		// managed style, so the archive is EmptyApp-managed.zip.
		Object result = new ProjectTemplateApplication().start(context("-b", templates(), "-t", "app-empty", "-m", "-Z", "-o", out.getPath()));

		assertEquals(IApplication.EXIT_OK, result);
		try (ZipFile zip = new ZipFile(new File(out, "EmptyApp-managed.zip"))) {
			String descriptor = new String(zip.getInputStream(zip.getEntry("bar-descriptor.xml")).readAllBytes(),
					StandardCharsets.UTF_8);
			// The packaged descriptor points its entry asset at the Device-Release build output.
			assertTrue(descriptor.contains("<asset path=\"Device-Release/EmptyApp\" entry=\"true\" type=\"Qnx/Elf\">EmptyApp</asset>"), descriptor);
			assertTrue(zip.getEntry("src/main.c") != null);
		}
	}

	/**
	 * Resolved from the working directory, so the test has to run from the project folder.
	 */
	private static String templates() {
		return new File(System.getProperty("user.dir"), "src/main/resources/templates").getPath();
	}

	/**
	 * Supplies only the command line, under APPLICATION_ARGS; every branding query answers null
	 * and results are dropped.
	 */
	static IApplicationContext context(final String... args) {
		return new IApplicationContext() {
			public Map<?, ?> getArguments() {
				return Map.of(APPLICATION_ARGS, args);
			}

			public void applicationRunning() {
			}

			public String getBrandingApplication() {
				return null;
			}

			public String getBrandingName() {
				return null;
			}

			public String getBrandingDescription() {
				return null;
			}

			public String getBrandingId() {
				return null;
			}

			public String getBrandingProperty(String key) {
				return null;
			}

			public Bundle getBrandingBundle() {
				return null;
			}

			public void setResult(Object result, IApplication application) {
			}
		};
	}
}
