/*
 * Template with no parent. Its wizard icon comes either from a platform: URI located through
 * FileLocator or from the icon fragment resolved against the template directory. Failures are
 * logged and end in null.
 */
package com.brarovia.tad.tools.qml.project.internal;

import java.net.URI;
import java.net.URL;
import java.util.logging.Level;

import org.eclipse.core.runtime.FileLocator;

class StandardProjectTemplate extends AbstractTemplate {
    
    StandardProjectTemplate(String name, String directory) {
        super(name, directory);
    }

    @Override
    public URL getWizardIcon() {
        if (iconUrlFragment != null && iconUrlFragment.startsWith("platform:/")) {
            try {
                URI resolved = new URI(iconUrlFragment);
                return FileLocator.find(resolved.toURL());
            } catch (Exception e) {
                // After logging, it goes on to the directory-relative attempt below.
                logger.log(Level.WARNING, String.format("Cannot process iconUrlFragment as URI. %s", iconUrlFragment), e);
            }
        }
        try {
            // Example: directory "file:/t/app/" and fragment "icon.png" give
            // "file:/t/app/icon.png".
            return FileLocator.resolve(new URL(directory + iconUrlFragment));
        } catch (Exception e) {
            logger.log(Level.FINE, String.format("Cannot construct url from directory and iconUrlFragment. '%s' | '%s'", directory, iconUrlFragment), e);
            return null;
        }
    }

}
