/*
 * Answers the expression property "isExecutableProject" for objects that adapt to a project. The
 * result is true when the active configuration uses a makefile build or produces an executable,
 * and it is compared with the expected value. Every other property name yields false.
 */
package com.alrarix.tools.ide.bbt.internal.core.expressions;

import com.google.common.base.Predicates;
import com.alrarix.tools.utils.Adaptables;
import com.alrarix.tools.ide.bbt.internal.core.mbs.ArtifactType;
import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildStyle;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IProject;

@SuppressWarnings("restriction")
public class BBTNativePropertyTester extends PropertyTester {
	private static final String IS_EXECUTABLE_PROJECT = "isExecutableProject";

	public BBTNativePropertyTester() {
	}

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		boolean result = false;

		if (IS_EXECUTABLE_PROJECT.equals(property)) {
			IProject project = Adaptables.adapt(receiver, IProject.class);
			// expectedValue must be non-null because toString() is called on it. Text other than
			// "true" (case ignored) counts as false, so a makefile project tested against "false"
			// yields false.
			result = Boolean.valueOf(expectedValue.toString()) == Predicates.or(BuildStyle.MAKEFILE.matchesProject(), ArtifactType.EXECUTABLE.matchesProject()).apply(project);
		}

		return result;
	}
}
