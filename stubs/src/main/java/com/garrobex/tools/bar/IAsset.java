/*
 * Stand-in for the app-package library (com.garrobex.tools.bar), which is not served: the members
 * the deploy tool calls, doing the real work on package files.
 */
package com.garrobex.tools.bar;

/** A file of a package. */
public interface IAsset {
    String getName();

    String getMimeType();

    void setMimeType(String mimeType);
}
