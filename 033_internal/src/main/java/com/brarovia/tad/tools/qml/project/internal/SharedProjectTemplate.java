/*
 * Template that names a parent template in its manifest property "template.parent" and falls back
 * to that parent for attributes, resources and the wizard icon. The parent is a
 * StandardProjectTemplate built from a sibling of this template's directory.
 */
package com.brarovia.tad.tools.qml.project.internal;

import com.brarovia.tad.tools.qml.project.QMLProjectPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

class SharedProjectTemplate extends AbstractTemplate {
    private static final String ATT_TEMPLATE_BASE = "template.parent";
    private final AbstractTemplate parent;

    SharedProjectTemplate(String name, String directory) {
        super(name, directory);
        String property = getManifest().getProperty(ATT_TEMPLATE_BASE, null);
        // Without a parent there is nothing to fall back to, so construction fails.
        if (property == null) {
            throw new IllegalArgumentException("Shared template '" + name + "' does not have parent specified");
        }
        IPath path = new Path(directory);
        // Example: "templates/shared/" with parent "base" drops "shared" and becomes
        // "templates/base/". The trailing separator lets later string concatenation form child
        // URLs.
        path = path.removeLastSegments(1).append(property).addTrailingSeparator();
        this.parent = new StandardProjectTemplate(property, path.toString());
    }

    @Override
    public String getAttribute(String name, String defaultValue) {
        // The parent's value becomes the default, so lookup goes to this template, then the
        // parent, then the caller's default.
        return super.getAttribute(name, parent.getAttribute(name, defaultValue));
    }

    @Override
    public URL getResource(String path) throws CoreException {
        InputStream stream = null;
        try {
            String url = getRoot().append(path).toString();
            URL resolved = FileLocator.resolve(new URL(url));
            // Opening the stream proves that the resource exists. Any failure, including a missing
            // file, sends the lookup to the parent.
            stream = resolved.openStream();
            return resolved;
        } catch (Exception e) {
            return parent.getResource(path);
        } finally {
            // The stream served only as an existence probe, so it is closed before the URL is
            // returned.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    QMLProjectPlugin.warning("Cannot close opened stream. Strange.", ex);
                }
            }
        }
    }

    @Override
    protected URL getWizardIcon() {
        if (iconUrlFragment != null && iconUrlFragment.startsWith("platform:/")) {
            try {
                URI resolved = new URI(iconUrlFragment);
                // A null result from find is returned as is. The parent is used only when an
                // exception is thrown.
                return FileLocator.find(resolved.toURL());
            } catch (Exception e) {
                return parent.getWizardIcon();
            }
        }
        
        try {
            // Any other fragment is taken relative to this template's directory.
            return FileLocator.resolve(new URL(directory + iconUrlFragment));
        } catch (Exception e) {
            return parent.getWizardIcon();
        }
    }
}
