/*
 * Stand-in for Codan's CheckerLaunchMode: when a checker runs.
 */
package org.eclipse.cdt.codan.core.model;

/**
 * Codan's enum has more modes, such as RUN_ON_FULL_BUILD and RUN_ON_INC_BUILD.
 */
public enum CheckerLaunchMode {
	/** While the file is edited. */
	RUN_AS_YOU_TYPE,
	/** When asked to check a file, as {@code AbstractIndexAstChecker.processResource} is. */
	RUN_ON_DEMAND
}
