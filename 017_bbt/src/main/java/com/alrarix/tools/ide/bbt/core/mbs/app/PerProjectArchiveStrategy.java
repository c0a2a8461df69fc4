/*
 * Writes one archive per project, walking two levels: each input subdirectory is a kind, and each
 * entry inside it is a project.
 */
package com.alrarix.tools.ide.bbt.core.mbs.app;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public class PerProjectArchiveStrategy extends AbstractArchiveStrategy {
	@Override
	public void createArchives(File inputDirectory, File outputDirectory, PrintStream log) throws IOException {
		for (File kind : inputDirectory.listFiles()) {
			for (File next : kind.listFiles()) {
				log.printf("Creating %s-%s archive ... ", next.getName(), kind.getName());
				try {
					// The name puts the project before the kind, so "foo" under "managed" gives
					// "foo-managed".
					File archive = archive(next, outputDirectory, next.getName() + "-" + kind.getName());
					log.printf("Created %s.%n", archive.getAbsolutePath());
				} catch (IOException e) {
					log.println("Failed.");
					throw e;
				}
			}
		}
	}
}
