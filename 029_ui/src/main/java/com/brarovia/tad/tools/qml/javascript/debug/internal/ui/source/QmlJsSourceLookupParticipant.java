package com.brarovia.tad.tools.qml.javascript.debug.internal.ui.source;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant;

/**
 * Names the source of a QML/JavaScript location: a script url such as qrc:/main.qml or
 * file:///p/a.js becomes the path that the director's containers look up (main.qml, p/a.js).
 */
public class QmlJsSourceLookupParticipant extends AbstractSourceLookupParticipant {

    @Override
    public String getSourceName(Object object) throws CoreException {
        if (!(object instanceof String)) {
            return null;
        }
        // The scheme must be two or more characters, so qrc:/main.qml loses "qrc:" but a drive
        // letter as in C:/a.js stays.
        String name = ((String) object).replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]+:", ""); //$NON-NLS-1$ //$NON-NLS-2$
        return name.replaceFirst("^/+", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
