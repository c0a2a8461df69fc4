/*
 * Contract for packing generated project directories into archives and for naming each project
 * before it is created.
 */
package com.alrarix.tools.ide.bbt.core.mbs.app;

import com.alrarix.tools.ide.bbt.internal.core.mbs.NewProjectDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public interface IArchiveStrategy {
	void createArchives(File inputDirectory, File outputDirectory, PrintStream log) throws IOException;

	String filterProjectName(NewProjectDescriptor desc, Usage usage);
}
