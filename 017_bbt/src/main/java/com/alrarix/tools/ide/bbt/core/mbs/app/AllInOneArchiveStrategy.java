/*
 * Packs the whole input directory into a single archive named "projects" and, when more than one
 * build style is generated, appends a build-style suffix to each project name.
 */
package com.alrarix.tools.ide.bbt.core.mbs.app;

import com.google.common.collect.ImmutableMap;
import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildStyle;
import com.alrarix.tools.ide.bbt.internal.core.mbs.NewProjectDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

public class AllInOneArchiveStrategy extends AbstractArchiveStrategy {
	/**
	 * Only these two build styles have a suffix.
	 */
	private final Map<BuildStyle, String> projectSuffixes = ImmutableMap.of(BuildStyle.MAKEFILE, "-makefile", BuildStyle.MANAGED, "-managed");

	@Override
	public void createArchives(File inputDirectory, File outputDirectory, PrintStream log) throws IOException {
		log.print("Creating projects archive ... ");
		try {
			File archive = archive(inputDirectory, outputDirectory, "projects");
			log.printf("Created %s.%n", archive.getAbsolutePath());
		} catch (IOException e) {
			log.println("Failed.");
			throw e;
		}
	}

	@Override
	public String filterProjectName(NewProjectDescriptor desc, Usage usage) {
		String result = super.filterProjectName(desc, usage);

		// For example, template project "foo" built in both styles becomes "foo-managed" and
		// "foo-makefile", while with one style it stays "foo".
		if (usage.getBuildStyles().size() > 1) {
			result += projectSuffixes.get(desc.getBuildStyle());
		}

		return result;
	}
}
