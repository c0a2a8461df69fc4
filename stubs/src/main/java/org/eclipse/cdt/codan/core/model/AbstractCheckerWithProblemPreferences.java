/*
 * Stand-in for Codan's AbstractCheckerWithProblemPreferences: a checker whose problems are declared
 * with it in the extension point org.eclipse.cdt.codan.core.checkers (checker elements naming
 * its class, with problem children: id, messagePattern, defaultSeverity); it reports its problems
 * as problem markers (org.eclipse.cdt.codan.core.codanProblem) with the problem's message.
 */
package org.eclipse.cdt.codan.core.model;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.codan.core.param.LaunchModeProblemPreference;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.RegistryFactory;

public abstract class AbstractCheckerWithProblemPreferences implements ICheckerWithPreferences {
	public static final String MARKER_TYPE = "org.eclipse.cdt.codan.core.codanProblem";
	private static final String CHECKERS = "org.eclipse.cdt.codan.core.checkers";

	private Map<String, Problem> problems;

	private static final class Problem implements IProblemWorkingCopy {
		final String pattern;
		final int severity;
		final LaunchModeProblemPreference launchModes = new LaunchModeProblemPreference();

		Problem(String pattern, String severity) {
			this.pattern = pattern == null ? "{0}" : pattern;
			this.severity = "Error".equalsIgnoreCase(severity) ? IMarker.SEVERITY_ERROR
					: "Info".equalsIgnoreCase(severity) ? IMarker.SEVERITY_INFO : IMarker.SEVERITY_WARNING;
		}
	}

	/** @return the problems of this checker, read from its extension, each with preferences set */
	private synchronized Map<String, Problem> getProblems() {
		if (problems == null) {
			problems = new LinkedHashMap<>();
			if (RegistryFactory.getRegistry() != null) {
				for (IConfigurationElement checker : RegistryFactory.getRegistry().getConfigurationElementsFor(CHECKERS)) {
					if (getClass().getName().equals(checker.getAttribute("class"))) {
						for (IConfigurationElement next : checker.getChildren("problem")) {
							problems.put(next.getAttribute("id"),
									new Problem(next.getAttribute("messagePattern"), next.getAttribute("defaultSeverity")));
						}
					}
				}
			}
			for (Problem next : problems.values()) {
				initPreferences(next);
			}
		}
		return problems;
	}

	@Override
	public void initPreferences(IProblemWorkingCopy problem) {
		// every launch mode until the checker says otherwise
	}

	public LaunchModeProblemPreference getLaunchModePreference(IProblemWorkingCopy problem) {
		return ((Problem) problem).launchModes;
	}

	/** @return whether any problem of the checker is checked in the mode (a checker without declared problems runs always) */
	protected boolean isRunningInMode(CheckerLaunchMode mode) {
		Map<String, Problem> all = getProblems();
		return all.isEmpty() || all.values().stream().anyMatch(next -> next.launchModes.isRunningInMode(mode));
	}

	/** @return whether the checker runs in the editor too */
	public boolean runInEditor() {
		return false;
	}

	/**
	 * Puts a marker of the problem on the file at the line (and characters, when start is not
	 * negative), with the problem's message filled with args.
	 */
	protected void reportProblem(String problemId, IResource file, int line, int start, int end, Object... args) {
		Problem problem = getProblems().get(problemId);
		if (problem == null) {
			problem = new Problem(null, null);
		}
		try {
			IMarker marker = file.createMarker(MARKER_TYPE);
			marker.setAttribute(IMarker.MESSAGE, MessageFormat.format(problem.pattern, args));
			marker.setAttribute(IMarker.SEVERITY, problem.severity);
			marker.setAttribute(IMarker.LINE_NUMBER, line);
			marker.setAttribute("id", problemId);
			if (start >= 0) {
				marker.setAttribute(IMarker.CHAR_START, start);
				marker.setAttribute(IMarker.CHAR_END, end);
			}
		} catch (CoreException e) {
			throw new IllegalStateException("Cannot report problem " + problemId + " on " + file, e);
		}
	}
}
