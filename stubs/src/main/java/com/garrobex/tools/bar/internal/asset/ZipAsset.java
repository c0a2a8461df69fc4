/*
 * Stand-in for the app-package library (com.garrobex.tools.bar), which is not served: the members
 * the deploy tool calls, doing the real work on package files.
 */
package com.garrobex.tools.bar.internal.asset;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** An asset read from the entry <zipRelativeSourcePath>/<name> of a package file. */
public class ZipAsset extends Asset {
    private final File sourceFile;
    private final String zipRelativeSourcePath;

    public ZipAsset(File sourceFile, String zipRelativeSourcePath, String name) {
        super(name);
        this.sourceFile = sourceFile;
        this.zipRelativeSourcePath = zipRelativeSourcePath;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public String getZipRelativeSourcePath() {
        return zipRelativeSourcePath;
    }

    @Override
    public InputStream openStream() throws IOException {
        try (ZipFile zip = new ZipFile(sourceFile)) {
            String entry = zipRelativeSourcePath.isEmpty() ? getName() : zipRelativeSourcePath + '/' + getName();
            ZipEntry zipEntry = zip.getEntry(entry);
            if (zipEntry == null) {
                throw new IOException("no entry " + entry + " in " + sourceFile);
            }
            return new ByteArrayInputStream(zip.getInputStream(zipEntry).readAllBytes());
        }
    }

    @Override
    public Asset copy() {
        return withTypeOf(new ZipAsset(sourceFile, zipRelativeSourcePath, getName()));
    }
}
