/*
 * Stand-in for the app-package library (com.garrobex.tools.bar), which is not served: the members
 * the deploy tool calls, doing the real work on package files.
 */
package com.garrobex.tools.bar.internal;

import java.util.ArrayList;
import java.util.List;

import com.garrobex.tools.bar.IAttribute;
import com.garrobex.tools.bar.IBar;
import com.garrobex.tools.bar.IResultMessage;
import com.garrobex.tools.bar.IResultSet;
import com.garrobex.tools.bar.IRuleSet;
import com.garrobex.tools.bar.ISection;
import com.garrobex.tools.bar.SigningType;
import com.garrobex.tools.bar.internal.manifest.Manifest;

/**
 * The package rules: the manifest names the package, an application has an entry point, the
 * manifest lists exactly the assets of the tree, and an unsigned package holds no signature files.
 */
public class RuleSet implements IRuleSet {
    private static final String[] REQUIRED = { "Archive-Manifest-Version", "Package-Name", "Package-Id", "Package-Version" };

    private final String packageType;
    private final SigningType signingType;

    public RuleSet(String version, String packageType, SigningType signingType) {
        this.packageType = packageType;
        this.signingType = signingType;
    }

    @Override
    public IResultSet validate(IBar bar) {
        List<IResultMessage> messages = new ArrayList<IResultMessage>();
        Manifest manifest = (Manifest) bar.getManifest();
        for (String name : REQUIRED) {
            if (manifest.getValue(name) == null) {
                messages.add(message("manifest has no " + name));
            }
        }
        if ("application".equals(packageType) && manifest.getValue("Entry-Point") == null) {
            messages.add(message("an application needs an Entry-Point"));
        }
        List<String> assets = ((Bar) bar).getAssetPaths();
        List<String> listed = new ArrayList<String>();
        for (ISection section : manifest.getSections("Archive-Asset")) {
            IAttribute name = section.getAttribute("Archive-Asset-Name");
            if (name != null && !name.getValue().startsWith("META-INF/")) {
                listed.add(name.getValue());
                if (!assets.contains(name.getValue())) {
                    messages.add(message("manifest lists a missing asset " + name.getValue()));
                }
            }
        }
        for (String asset : assets) {
            if (!asset.startsWith("META-INF/") && !listed.contains(asset)) {
                messages.add(message("asset " + asset + " is not in the manifest"));
            } else if (signingType == SigningType.UNSIGNED && asset.startsWith("META-INF/")
                    && asset.matches(".*\\.(SF|SIG|CER|EC|RSA|DSA)")) {
                messages.add(message("an unsigned package holds the signature file " + asset));
            }
        }
        return results(messages);
    }

    private static IResultMessage message(final String text) {
        return new IResultMessage() {
            @Override
            public String getMessage() {
                return text;
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }

    static IResultSet results(final List<IResultMessage> messages) {
        return new IResultSet() {
            @Override
            public boolean isValid() {
                return messages.isEmpty();
            }

            @Override
            public List<IResultMessage> getMessages() {
                return messages;
            }
        };
    }
}
