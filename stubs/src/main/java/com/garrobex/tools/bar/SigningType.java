/*
 * Stand-in for the app-package library (com.garrobex.tools.bar), which is not served: the members
 * the deploy tool calls, doing the real work on package files.
 */
package com.garrobex.tools.bar;

public enum SigningType {
    /** No signature files may be in the package. */
    UNSIGNED
}
