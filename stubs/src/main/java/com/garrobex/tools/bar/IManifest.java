/*
 * Stand-in for the app-package library (com.garrobex.tools.bar), which is not served: the members
 * the deploy tool calls, doing the real work on package files.
 */
package com.garrobex.tools.bar;

import java.util.List;

import com.garrobex.tools.bar.internal.manifest.LocalizedManifest;

public interface IManifest {
    String getName();

    List<ISection> getSections();

    List<ISection> getSections(String name);

    void removeSection(ISection section);

    List<LocalizedManifest> getLocalizedManifests();

    void addLocalizedManifest(LocalizedManifest manifest);

    /** The Archive-Manifest-Version value. */
    String getVersion();

    /** The Package-Type value. */
    String getPackageType();

    /** The manifest text as package tools write it. */
    String toCompliantString();
}
