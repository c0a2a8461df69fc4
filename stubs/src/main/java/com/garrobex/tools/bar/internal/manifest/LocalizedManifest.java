/*
 * Stand-in for the app-package library (com.garrobex.tools.bar), which is not served: the members
 * the deploy tool calls, doing the real work on package files.
 */
package com.garrobex.tools.bar.internal.manifest;

/** A manifest of one locale, META-INF/MANIFEST_<locale>.bbr in a package. */
public class LocalizedManifest extends Manifest {

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Manifest copy() {
        LocalizedManifest copy = new LocalizedManifest();
        copyInto(copy);
        return copy;
    }
}
