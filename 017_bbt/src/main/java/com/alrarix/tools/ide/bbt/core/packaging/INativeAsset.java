package com.alrarix.tools.ide.bbt.core.packaging;

import com.alrarix.tools.ide.utils.target.TargetCPU;

/**
 * Describes assets that are compiled to native binaries.
 * 
 */
public interface INativeAsset {
    /**
     * Will return the processor variant for this native asset, or a null
     * variant (see {@code isNull()}) if the asset cannot be resolved to a known
     * variant.
     */
    public TargetCPU.Variant getArchitecture();
}
