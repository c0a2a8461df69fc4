/*
 * Stand-in for the app-package library (com.garrobex.tools.bar), which is not served: the members
 * the deploy tool calls, doing the real work on package files.
 */
package com.garrobex.tools.bar;

/** The rules a package of one manifest version, package type and signing type must follow. */
public interface IRuleSet {
    IResultSet validate(IBar bar);
}
