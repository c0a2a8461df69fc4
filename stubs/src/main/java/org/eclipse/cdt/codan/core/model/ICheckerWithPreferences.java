/*
 * Stand-in for Codan's ICheckerWithPreferences: a checker that sets the preferences of its problems.
 */
package org.eclipse.cdt.codan.core.model;

public interface ICheckerWithPreferences {
	/** Called for each problem of the checker before it runs. */
	void initPreferences(IProblemWorkingCopy problem);
}
