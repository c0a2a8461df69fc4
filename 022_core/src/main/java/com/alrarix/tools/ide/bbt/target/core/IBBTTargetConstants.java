/*
 * Publishes dotted string keys for a BBT target's root flag, RTAS server and RTAS user, each built
 * from a BBTTargetDescriptor qualified name, plus a fixed remote temporary directory path.
 */
package com.alrarix.tools.ide.bbt.target.core;

import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetDescriptor;

/**
 * String keys for BlackBerry device targets configured by BBT
 */
public interface IBBTTargetConstants {

    /**
     * Joins qualifier, a dot and local name; the trailing empty string adds nothing, so ROOT is
     * "com.alrarix.tools.ide.target.root".
     */
    String ROOT =
        BBTTargetDescriptor.BBT_TARGET_ROOT.getQualifier() + "." + BBTTargetDescriptor.BBT_TARGET_ROOT.getLocalName()
            + ""; //$NON-NLS-1$

    String RTAS_SERVER =
        BBTTargetDescriptor.BBT_TARGET_RTAS_SERVER.getQualifier() + "." + BBTTargetDescriptor.BBT_TARGET_RTAS_SERVER.getLocalName()
            + ""; //$NON-NLS-1$

    String RTAS_USER =
        BBTTargetDescriptor.BBT_TARGET_RTAS_USER.getQualifier() + "." + BBTTargetDescriptor.BBT_TARGET_RTAS_USER.getLocalName()
            + ""; //$NON-NLS-1$

    String BBTOS_TARGET_TMPDIR = "/var/tmp"; //$NON-NLS-1$
}
