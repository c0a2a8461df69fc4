/*
 * Stand-in for the app-package library (com.garrobex.tools.bar), which is not served: the members
 * the deploy tool calls, doing the real work on package files.
 */
package com.garrobex.tools.bar.internal.asset;

import java.io.IOException;
import java.io.InputStream;

import com.garrobex.tools.bar.IAsset;

/** An asset whose content is read from somewhere on the host. */
public abstract class Asset implements IAsset {
    private String name;
    private String mimeType;

    protected Asset(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /** The content. */
    public abstract InputStream openStream() throws IOException;

    /** The same content under the same name, for a copied package. */
    public abstract Asset copy();

    protected <T extends Asset> T withTypeOf(T copy) {
        copy.setMimeType(mimeType);
        return copy;
    }
}
