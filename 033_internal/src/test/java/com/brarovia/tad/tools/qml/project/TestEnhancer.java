package com.brarovia.tad.tools.qml.project;

import org.eclipse.core.resources.IProjectDescription;

/** The project enhancer that the test platform registers: it marks the description's comment. */
public class TestEnhancer implements IProjectEnhancer {

	@Override
	public void enhance(IProjectDescription description) {
		// The new-project test reads this comment back to confirm the enhancer ran during
		// creation.
		description.setComment("enhanced");
	}
}
