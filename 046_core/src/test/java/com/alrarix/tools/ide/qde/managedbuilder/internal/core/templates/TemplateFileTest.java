package com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateFileTest {

	@TempDir
	File project;

	@Test
	void createsTheFileWithItsVariablesAndKeepsAnExistingOne() throws Exception {
		// CPUVARDIR is never given a value, so its reference must survive.
		Path template = Files.writeString(new File(project, "template.xml").toPath(),
				"<id>$(safe_project)</id><version>$(version)</version><path>$(CPUVARDIR)</path>");
		IProject target = FolderProject.create(project);

		// The alwaysFalse predicate does not stop the first creation, because the file does not
		// exist yet.
		TemplateFile.createWorkspaceFile(target, new org.eclipse.core.runtime.Path("config/bar-descriptor.xml"),
				template.toUri().toURL()).withVariables(ImmutableMap.of("safe_project", "my_app", "version", "1.0.0"))
				.withOverwritePredicate(Predicates.<IFile>alwaysFalse()).createFile();
		Path created = new File(project, "config/bar-descriptor.xml").toPath();
		assertEquals("<id>my_app</id><version>1.0.0</version><path>$(CPUVARDIR)</path>", Files.readString(created));

		// The second call gives no variables. The kept "edited" text shows the predicate is asked
		// once the file exists.
		Files.writeString(created, "edited");
		TemplateFile.createWorkspaceFile(target, new org.eclipse.core.runtime.Path("config/bar-descriptor.xml"),
				template.toUri().toURL()).withOverwritePredicate(Predicates.<IFile>alwaysFalse()).createFile();
		assertEquals("edited", Files.readString(created));
	}
}
