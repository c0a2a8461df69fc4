package com.brarovia.tad.tools.qml.project.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.brarovia.tad.tools.qml.project.TestSDK;

import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.Test;
import testing.InPlatform;

/** The rules for the names of new projects. */
public class ProjectValidatorTest {

	@Test
	void namesAreIdentifiersOfNoExistingProject() throws Throwable {
		// Runs rules() in a started platform, after TestSDK.setUp has made the SDK install.
		InPlatform.run(ProjectValidatorTest.class, "rules", TestSDK::setUp);
	}

	static void rules() throws Exception {
		// Only created, not opened; existing is enough to take the name.
		ResourcesPlugin.getWorkspace().getRoot().getProject("Existing").create(null);
		assertNull(ProjectValidator.getError("myApp2"));
		assertEquals("Project name must not contain white space.", ProjectValidator.getError("my app"));
		assertEquals("Project name must start with a letter and contain only letters and digits.", ProjectValidator.getError("2app"));
		assertEquals("Project name must start with a letter and contain only letters and digits.", ProjectValidator.getError("my-app"));
		// The clash ignores case: "existing" hits "Existing", and the message gives the stored
		// name.
		assertEquals("A project named 'Existing' already exists.", ProjectValidator.getError("existing"));
	}
}
