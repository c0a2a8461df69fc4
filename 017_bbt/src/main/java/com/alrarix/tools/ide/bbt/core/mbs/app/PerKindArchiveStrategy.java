/*
 * Writes one archive per subdirectory of the input directory, named after it with a "-projects"
 * suffix.
 */
package com.alrarix.tools.ide.bbt.core.mbs.app;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public class PerKindArchiveStrategy extends AbstractArchiveStrategy {
	@Override
	public void createArchives(File inputDirectory, File outputDirectory, PrintStream log) throws IOException {
		for (File next : inputDirectory.listFiles()) {
			log.printf("Creating %s-projects archive ... ", next.getName());
			try {
				// Archives the subdirectory's contents, not the subdirectory itself; the first
				// failure is logged and rethrown.
				File archive = archive(next, outputDirectory, next.getName() + "-projects");
				log.printf("Created %s.%n", archive.getAbsolutePath());
			} catch (IOException e) {
				log.println("Failed.");
				throw e;
			}
		}
	}
}
