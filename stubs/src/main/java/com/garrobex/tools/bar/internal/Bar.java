/*
 * Stand-in for the app-package library (com.garrobex.tools.bar), which is not served: the members
 * the deploy tool calls, doing the real work on package files.
 */
package com.garrobex.tools.bar.internal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.garrobex.tools.bar.IAsset;
import com.garrobex.tools.bar.IAssetFolder;
import com.garrobex.tools.bar.IBar;
import com.garrobex.tools.bar.IManifest;
import com.garrobex.tools.bar.IResultMessage;
import com.garrobex.tools.bar.IResultSet;
import com.garrobex.tools.bar.IRuleSet;
import com.garrobex.tools.bar.internal.asset.Asset;
import com.garrobex.tools.bar.internal.asset.AssetFolder;
import com.garrobex.tools.bar.internal.manifest.LocalizedManifest;
import com.garrobex.tools.bar.internal.manifest.Manifest;

public class Bar implements IBar {
    private final String name;
    private final Manifest manifest;
    private final AssetFolder root;

    public Bar(String name, Manifest manifest, AssetFolder root) {
        this.name = name;
        this.manifest = manifest;
        this.root = root;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IManifest getManifest() {
        return manifest;
    }

    @Override
    public IAssetFolder getAssetFolderRoot() {
        return root;
    }

    /** Every asset path below the root ("native/a.out"), in tree order. */
    public List<String> getAssetPaths() {
        List<String> paths = new ArrayList<String>();
        collect(root, paths);
        return paths;
    }

    private static void collect(IAssetFolder folder, List<String> paths) {
        String prefix = folder.getPath().equals("/") ? "" : folder.getPath().substring(1) + "/";
        for (IAsset asset : folder.getAssets()) {
            paths.add(prefix + asset.getName());
        }
        for (IAssetFolder child : folder.getChildren()) {
            collect(child, paths);
        }
    }

    @Override
    public IResultSet writeBarFile(File file, boolean overwrite, boolean validate, IRuleSet rules) throws IOException {
        if (file.exists() && file.length() > 0 && !overwrite) {
            throw new IOException(file + " exists");
        }
        IResultSet results = validate && rules != null ? rules.validate(this) : RuleSet.results(new ArrayList<IResultMessage>());
        if (!results.isValid()) {
            return results;
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            put(out, "META-INF/" + manifest.getName(), manifest.toCompliantString());
            for (LocalizedManifest m : manifest.getLocalizedManifests()) {
                put(out, "META-INF/" + m.getName(), m.toCompliantString());
            }
            write(out, root);
        }
        return results;
    }

    private static void put(ZipOutputStream out, String entry, String text) throws IOException {
        out.putNextEntry(new ZipEntry(entry));
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void write(ZipOutputStream out, IAssetFolder folder) throws IOException {
        String prefix = folder.getPath().equals("/") ? "" : folder.getPath().substring(1) + "/";
        for (IAsset asset : folder.getAssets()) {
            out.putNextEntry(new ZipEntry(prefix + asset.getName()));
            try (InputStream in = ((Asset) asset).openStream()) {
                in.transferTo(out);
            }
        }
        for (IAssetFolder child : folder.getChildren()) {
            write(out, child);
        }
    }
}
