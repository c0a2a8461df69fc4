package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexerUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

/**
 * A unique identifier for model items usable by the palette.
 *
 *
 */
@SuppressWarnings("javadoc")
public final class PaletteItemID
{
    /**
     * Private so that instances come only from the factory methods or from decodeFromString(),
     * which keeps the prefixed encoding.
     */
    private PaletteItemID(String encoded)
    {
        _encoded = encoded;
    }

    public static PaletteItemID createFromAssetURIPath(IPath assetURIPath)
    {
        // The "ASSET:" prefix keeps asset IDs apart from file and component IDs that share the
        // same path text.
        return new PaletteItemID("ASSET:" + assetURIPath.toString()); //$NON-NLS-1$
    }

    /**
     * Returns null for a file that is neither an image nor a QML component, and for an image
     * outside the project's "assets" folder.
     */
    public static PaletteItemID createFromWorkspaceFile(IFile file)
    {
        if(FileIndexerUtil.isImageFile(file))
        {
            IPath assetURIPath = workspaceFilePathToAssetURIPath(file);
            if(assetURIPath != null)
            {
                return createFromAssetURIPath(assetURIPath);
            }
        }
        else if(FileIndexerUtil.isQMLComponentFile(file))
        {
            // Uses the absolute file-system location, so the ID changes when the workspace is
            // moved.
            return new PaletteItemID("FILE:" + file.getLocation().toString()); //$NON-NLS-1$
        }
        return null;
    }

    private static IPath workspaceFilePathToAssetURIPath(IFile file)
    {
        // WARNING workspace files with absolute paths may be used here,
        // and as a result there may be a path with no correspondence to an asset URI
        // returned here.
        IPath path = file.getProjectRelativePath();
        // Only project-relative paths under a top-level "assets" folder map to an asset URI; for
        // example, "assets/img/a.png" becomes "img/a.png".
        if(path != null && path.segmentCount() > 0 && "assets".equals(path.segment(0))) //$NON-NLS-1$
        {
            return path.removeFirstSegments(1);
        }
        return null;
    }

    public static PaletteItemID createFromStaticComponentInfo(
            IComponentInfo info)
    {
        return new PaletteItemID(
                "COMPONENT:" + //$NON-NLS-1$
                        info.getComponentID());
    }

    public static String encodeToString(PaletteItemID id)
    {
        return id._encoded;
    }

    /**
     * The string is not checked against any prefix, so any value round-trips through
     * encodeToString().
     */
    public static PaletteItemID decodeFromString(String str)
    {
        return new PaletteItemID(str);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Equality and hashing rest on the encoded string alone, so IDs made by different
        // factories with the same text are equal.
        return _encoded.hashCode();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        if(!(obj instanceof PaletteItemID))
        {
            return false;
        }
        return _encoded.equals(((PaletteItemID)obj)._encoded);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // For debug purposes
        return encodeToString(this);
    }

    private final String _encoded;
}
