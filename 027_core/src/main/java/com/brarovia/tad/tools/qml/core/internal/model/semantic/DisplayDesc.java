/*
 * Immutable holder of a display name with a short and a long description, plus a helper that
 * copies an existing description under a new name.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;

public final class DisplayDesc implements IDisplayDesc
{
    private final String displayName;
    private final String shortDesc;
    private final String longDesc;

    public DisplayDesc(
        final String displayName,
        final String shortDesc,
        final String longDesc)
    {
        this.displayName = displayName;
        this.shortDesc = shortDesc;
        this.longDesc = longDesc;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public String getShortDesc()
    {
        return shortDesc;
    }

    @Override
    public String getLongDesc()
    {
        return longDesc;
    }

    /**
     * Builds a new DisplayDesc that keeps the given one's short and long descriptions and replaces
     * only the name; the given description is left unchanged and must not be null, since its
     * getters are called.
     */
    public static IDisplayDesc deriveWithDisplayName(
        final String newDisplayName,
        final IDisplayDesc displayDesc)
    {
        return new DisplayDesc(newDisplayName,
            displayDesc.getShortDesc(), displayDesc.getLongDesc());
    }
}
