/*
 * Stand-in for Codan's IProblemWorkingCopy: a problem that a checker reports, as its checkers
 * extension declares it, while the checker sets its preferences.
 */
package org.eclipse.cdt.codan.core.model;

/**
 * Empty in this stub; Codan's interface extends IProblem and adds setters.
 */
public interface IProblemWorkingCopy {
}
