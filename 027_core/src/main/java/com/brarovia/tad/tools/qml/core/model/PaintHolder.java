package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;

/**
 * Model for Paint properties.
 *
 */
public final class PaintHolder
{
    /**
     * The property name appended to indirect paint references
     */
    public static final String PROP_IMAGE_PAINT = "imagePaint"; //$NON-NLS-1$

    /**
     * Selects which of the two value fields is meaningful; the other one is always null.
     */
    public enum Kind
    {
        SYSTEM_PAINT, INDIRECT_REFERENCE;
    }

    /**
     * Enumeration of built in paint kinds supported in Paint component
     */
    public enum SystemPaintKind
    {
        DefaultText, ContainerBackground;
    }

    /**
     * Constructor
     *
     * @param systemKind the system paint kind
     */
    public PaintHolder(SystemPaintKind systemKind)
    {
        // The system kind may be null, in which case isValid() returns false.
        _kind = PaintHolder.Kind.SYSTEM_PAINT;
        _systemKind = systemKind;
        _indirectReferenceString = null;
    }

    /**
     * Constructor
     *
     * @param indirectReferenceString the indirect reference string
     */
    public PaintHolder(String indirectReferenceString)
    {
        _kind = PaintHolder.Kind.INDIRECT_REFERENCE;
        _systemKind = null;
        _indirectReferenceString = indirectReferenceString;
    }

    @SuppressWarnings("javadoc")
    public Kind getKind()
    {
        return _kind;
    }

    @SuppressWarnings("javadoc")
    public SystemPaintKind getSystemKind()
    {
        return _systemKind;
    }

    @SuppressWarnings("javadoc")
    public String getIndirectReferenceString()
    {
        return _indirectReferenceString;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        int result = (_kind != null ? _kind.hashCode() : 0);
        // Switching on a null _kind would throw a NullPointerException, so the null check above
        // matters only for the initial value; the constructors never set it to null.
        switch(_kind)
        {
        case SYSTEM_PAINT:
            // Only the field that belongs to the kind is hashed, in line with equals() comparing
            // only that field.
            result =
                    31 * result + (_systemKind != null ? _systemKind.hashCode() : 0);
            break;
        case INDIRECT_REFERENCE:
            result =
                    31 * result +
                            (_indirectReferenceString != null
                                    ? _indirectReferenceString.hashCode()
                                    : 0);
            break;
        default:
            throw QMLCorePlugin
                    .error("Unknown PaintHolder.Kind: " + _kind); //$NON-NLS-1$
        }
        return result;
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
        if(!(obj instanceof PaintHolder))
        {
            return false;
        }
        PaintHolder that = (PaintHolder)obj;
        // Kind is compared first, so a system paint and an indirect reference are never equal,
        // even when both value fields are null.
        if(_kind != that.getKind())
        {
            return false;
        }
        switch(_kind)
        {
        case SYSTEM_PAINT:
            // Enum constants are singletons, so comparing them by identity is correct and also
            // handles null.
            return _systemKind == that.getSystemKind();
        case INDIRECT_REFERENCE:
            return TypeUtil
                    .equals(_indirectReferenceString, that.getIndirectReferenceString());
        default:
            throw QMLCorePlugin
                    .error("Unknown PaintHolder.Kind: " + _kind); //$NON-NLS-1$
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        switch(_kind)
        {
        case SYSTEM_PAINT:
            return "Paint." + _systemKind; //$NON-NLS-1$
        case INDIRECT_REFERENCE:
            // For example, a reference "myImage" is rendered as "myImage.imagePaint".
            return _indirectReferenceString + "." + PROP_IMAGE_PAINT; //$NON-NLS-1$
        default:
            throw QMLCorePlugin
                    .error("Unknown PaintHolder.Kind: " + _kind); //$NON-NLS-1$
        }
    }

    /**
     * Is this paint holder in a valid state
     *
     * @return true if valid
     */
    public boolean isValid()
    {
        // Unlike hashCode() and equals(), an unexpected kind yields false here instead of
        // throwing.
        switch(_kind)
        {
        case SYSTEM_PAINT:
            return _systemKind != null;
        case INDIRECT_REFERENCE:
            return _indirectReferenceString != null;
        default:
            return false;
        }
    }

    /**
     * The kind of value store in this object
     */
    private final Kind _kind;

    /**
     * If the kind is known paint, it is encoded here.
     */
    private final SystemPaintKind _systemKind;

    /**
     * If the kind is indirect reference, the reference string is here.
     */
    private final String _indirectReferenceString;
}
