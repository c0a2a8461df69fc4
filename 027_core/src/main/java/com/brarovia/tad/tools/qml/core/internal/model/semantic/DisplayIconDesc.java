/*
 * Holds image fallback keys for small, medium and large icons and turns each into an SWT Image on
 * demand through QMLCorePlugin.getImageOrFallback, so this object stores keys rather than images.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.IDisplayIconDesc;

import org.eclipse.swt.graphics.Image;

public final class DisplayIconDesc implements IDisplayIconDesc
{
    private final QMLCorePlugin.ImageFallbackKey smallImageKey;
    private final QMLCorePlugin.ImageFallbackKey mediumImageKey;
    private final QMLCorePlugin.ImageFallbackKey largeImageKey;

    /**
     * Package-private, so icon descriptions can only be built from inside this package.
     */
    DisplayIconDesc(
        final QMLCorePlugin.ImageFallbackKey smallImageKey,
        final QMLCorePlugin.ImageFallbackKey mediumImageKey,
        final QMLCorePlugin.ImageFallbackKey largeImageKey)
    {
        this.smallImageKey = smallImageKey;
        this.mediumImageKey = mediumImageKey;
        this.largeImageKey = largeImageKey;
    }

    @Override
    public Image getImage(
        final boolean large)
    {
        // Only the small and large sizes are reachable here; the medium key is used solely by
        // getMediumImage.
        return (large ? getLargeImage() : getSmallImage());
    }

    @Override
    public Image getSmallImage()
    {
        return QMLCorePlugin.getImageOrFallback(smallImageKey);
    }

    @Override
    public Image getMediumImage()
    {
        return QMLCorePlugin.getImageOrFallback(mediumImageKey);
    }

    @Override
    public Image getLargeImage()
    {
        return QMLCorePlugin.getImageOrFallback(largeImageKey);
    }
}
