/*
 * Stand-in for the app-package library (com.garrobex.tools.bar), which is not served: the members
 * the deploy tool calls, doing the real work on package files.
 */
package com.garrobex.tools.bar.internal.asset;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** An asset read from a host file. */
public class FileAsset extends Asset {
    private final File sourceFile;

    public FileAsset(File sourceFile) {
        super(sourceFile.getName());
        this.sourceFile = sourceFile;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    @Override
    public InputStream openStream() throws IOException {
        return new FileInputStream(sourceFile);
    }

    @Override
    public Asset copy() {
        FileAsset copy = new FileAsset(sourceFile);
        copy.setName(getName());
        return withTypeOf(copy);
    }
}
