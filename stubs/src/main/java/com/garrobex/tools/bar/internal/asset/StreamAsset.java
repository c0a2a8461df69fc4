/*
 * Stand-in for the app-package library (com.garrobex.tools.bar), which is not served: the members
 * the deploy tool calls, doing the real work on package files.
 */
package com.garrobex.tools.bar.internal.asset;

import java.io.InputStream;

/** An asset read once from a stream. */
public class StreamAsset extends Asset {
    private final InputStream sourceStream;

    public StreamAsset(InputStream sourceStream) {
        super(null);
        this.sourceStream = sourceStream;
    }

    public InputStream getSourceStream() {
        return sourceStream;
    }

    @Override
    public InputStream openStream() {
        return sourceStream;
    }

    @Override
    public Asset copy() {
        StreamAsset copy = new StreamAsset(sourceStream);
        copy.setName(getName());
        return withTypeOf(copy);
    }
}
