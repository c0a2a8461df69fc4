/*
 * Stand-in for the app-package library (com.garrobex.tools.bar), which is not served: the members
 * the deploy tool calls, doing the real work on package files.
 */
package com.garrobex.tools.bar;

import java.io.File;
import java.io.IOException;

/** A package: its manifests and its asset tree (the manifests are not assets of the tree). */
public interface IBar {
    String getName();

    IManifest getManifest();

    IAssetFolder getAssetFolderRoot();

    /**
     * Writes the package to a file. With validate set, the package is checked against the rules
     * first and nothing is written when it breaks one.
     */
    IResultSet writeBarFile(File file, boolean overwrite, boolean validate, IRuleSet rules) throws IOException;
}
