/*
 * Stand-in for the app-package library (com.garrobex.tools.bar), which is not served: the members
 * the deploy tool calls, doing the real work on package files.
 */
package com.garrobex.tools.bar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.garrobex.tools.bar.internal.Bar;
import com.garrobex.tools.bar.internal.RuleSet;
import com.garrobex.tools.bar.internal.asset.AssetFolder;
import com.garrobex.tools.bar.internal.asset.ZipAsset;
import com.garrobex.tools.bar.internal.manifest.LocalizedManifest;
import com.garrobex.tools.bar.internal.manifest.Manifest;

public final class BarLibrary {

    private BarLibrary() {
    }

    /** Reads a package file: META-INF/MANIFEST.MF, the localized META-INF/MANIFEST_*.bbr and the assets. */
    public static IBar createBar(File file) throws IOException, ParseException {
        Manifest manifest = null;
        AssetFolder root = new AssetFolder();
        root.getOrAddChild("META-INF");
        try (ZipFile zip = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                String name = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    if (name.equals("META-INF/MANIFEST.MF")) {
                        Manifest main = (Manifest) createManifest(in);
                        if (manifest != null) {
                            main.getLocalizedManifests().addAll(manifest.getLocalizedManifests());
                        }
                        manifest = main;
                    } else if (name.matches("META-INF/MANIFEST_[a-zA-Z_]{2,5}\\.bbr")) {
                        LocalizedManifest localized = createLocalizedManifest(in);
                        localized.setName(name.substring("META-INF/".length()));
                        if (manifest == null) {
                            manifest = new Manifest();
                        }
                        manifest.addLocalizedManifest(localized);
                    } else {
                        int slash = name.lastIndexOf('/');
                        AssetFolder folder = root;
                        for (String segment : name.substring(0, Math.max(slash, 0)).split("/")) {
                            folder = segment.isEmpty() ? folder : folder.getOrAddChild(segment);
                        }
                        folder.addAsset(new ZipAsset(file, name.substring(0, Math.max(slash, 0)), name.substring(slash + 1)));
                    }
                }
            }
        }
        if (manifest == null || manifest.getSections().isEmpty()) {
            throw new ParseException(file + " has no META-INF/MANIFEST.MF");
        }
        return new Bar(file.getName(), manifest, root);
    }

    /** A copy whose manifest and asset tree may be changed without touching the source. */
    public static IBar createBarFromBar(IBar bar) throws IllegalArgumentException {
        if (!(bar instanceof Bar)) {
            throw new IllegalArgumentException("not a package of this library: " + bar);
        }
        return new Bar(bar.getName(), ((Manifest) bar.getManifest()).copy(), ((AssetFolder) bar.getAssetFolderRoot()).copy());
    }

    public static IManifest createManifest(InputStream in) throws IOException, ParseException {
        Manifest manifest = new Manifest();
        manifest.parse(in);
        return manifest;
    }

    public static LocalizedManifest createLocalizedManifest(InputStream in) throws IOException, ParseException {
        LocalizedManifest manifest = new LocalizedManifest();
        manifest.parse(in);
        return manifest;
    }

    public static IRuleSet getRuleSet(String version, String packageType, SigningType signingType) {
        return new RuleSet(version, packageType, signingType);
    }
}
