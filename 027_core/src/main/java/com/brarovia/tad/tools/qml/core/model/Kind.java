package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.model.ITypeInfo.Domain;

/**
 * An enumeration of known prototype kinds
 */
enum Kind
{
    /**
     * Plain JavaScript object
     */
    JS_OBJECT(Domain.JAVASCRIPT, "object", null), //$NON-NLS-1$

    // JS simple types
    JS_PRIMITIVE_NUMBER(Domain.JAVASCRIPT, "number", "#qml::Number"), //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * The JS primitive kinds share component IDs with their prototype kinds, so a component ID
     * does not identify a single Kind.
     */
    JS_PRIMITIVE_STRING(Domain.JAVASCRIPT, "string", "#qml::String"), //$NON-NLS-1$ //$NON-NLS-2$
    JS_PRIMITIVE_BOOLEAN(Domain.JAVASCRIPT, "boolean", "#qml::Boolean"), //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * RegExp instance
     */
    JS_REGEXP(Domain.JAVASCRIPT, "RegExp", "#qml::RegExp"),//$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Array instance
     */
    JS_ARRAY(Domain.JAVASCRIPT, "Array", "#qml::Array"), //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Number prototype
     */
    JS_NUMBER(Domain.JAVASCRIPT, "Number", "#qml::Number"), //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Boolean prototype
     */
    JS_BOOLEAN(Domain.JAVASCRIPT, "Boolean", "#qml::Boolean"), //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * String prototype
     */
    JS_STRING(Domain.JAVASCRIPT, "String", "#qml::String"), //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Untyped JavaScript type
     */
    JS_TYPE(Domain.JAVASCRIPT),

    /**
     * Date instance
     */
    JS_DATE(Domain.JAVASCRIPT, "Date", "#qml::Date"), //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Type for JS values whose Kind cannot be determined
     */
    JS_UNKNOWN(Domain.JAVASCRIPT),

    /**
     * byte C++ type
     */
    CPP_BYTE(Domain.CPP, "byte", null), //$NON-NLS-1$

    /**
     * int C++ type
     */
    CPP_INT(Domain.CPP, "int", "#qml::Number"), //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * QString C++ type
     */
    CPP_STRING(Domain.CPP, "QString", "#qml::String"), //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * QBool C++ type
     */
    CPP_QBOOL(Domain.CPP, "QBool", "#qml::Boolean"), //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * QObject prototype
     */
    CPP_QOBJECT(Domain.CPP, "QObject", null), //$NON-NLS-1$

    /**
     * QTime C++ type
     */
    CPP_QTIME(Domain.CPP, "QTime", null), //$NON-NLS-1$

    /**
     * QDateTime C++ type
     */
    CPP_QDATETIME(Domain.CPP, "QDateTime", null), //$NON-NLS-1$

    /**
     * QDate C++ type
     */
    CPP_QDATE(Domain.CPP, "QDate", null), //$NON-NLS-1$

    /**
     * QRect C++ type
     */
    CPP_QRECT(Domain.CPP, "QRect", null), //$NON-NLS-1$

    /**
     * QSize C++ type
     */
    CPP_QSIZE(Domain.CPP, "QSize", null), //$NON-NLS-1$

    /**
     * QByteArray C++ type
     */
    CPP_QBYTEARRAY(Domain.CPP, "QByteArray", null), //$NON-NLS-1$

    /**
     * QUrl C++ type
     */
    CPP_URL(Domain.CPP, "QUrl", null), //$NON-NLS-1$

    /**
     * QVariant C++ type
     */
    CPP_VARIANT(Domain.CPP, "QVariant", null), //$NON-NLS-1$

    /**
     * Type for C++ whose kind cannot be determined
     */
    CPP_OBJECT(Domain.CPP),

    /**
     * Type for C++ values whose kind cannot be determined
     */
    CPP_UNKNOWN(Domain.CPP),

    // QML simple types
    QML_BOOL(Domain.QML, "bool", "#qml::Boolean"), //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Several QML kinds map to the same number component ID, and "int" is also the declaration
     * name of CPP_INT, so a declaration name is unique only within a Domain.
     */
    QML_INT(Domain.QML, "int", "#qml::Number"), //$NON-NLS-1$ //$NON-NLS-2$
    QML_REAL(Domain.QML, "real", "#qml::Number"), //$NON-NLS-1$ //$NON-NLS-2$
    QML_DOUBLE(Domain.QML, "double", "#qml::Number"), //$NON-NLS-1$ //$NON-NLS-2$
    QML_STRING(Domain.QML, "string", "#qml::String"), //$NON-NLS-1$ //$NON-NLS-2$
    QML_URL(Domain.QML, "url", null), //$NON-NLS-1$
    QML_ACTION(Domain.QML, "action", null), //$NON-NLS-1$
    QML_POINT(Domain.QML, "point", null), //$NON-NLS-1$
    QML_RECT(Domain.QML, "rect", null), //$NON-NLS-1$
    QML_SIZE(Domain.QML, "size", null), //$NON-NLS-1$
    QML_VECTOR3D(Domain.QML, "vector3d", null), //$NON-NLS-1$
    QML_DATE(Domain.QML, "date", "#qml::Date"), //$NON-NLS-1$ //$NON-NLS-2$
    QML_TIME(Domain.QML, "time", null), //$NON-NLS-1$
    QML_COLOR(Domain.QML, "color", null), //$NON-NLS-1$
    QML_FONT(Domain.QML, "font", null), //$NON-NLS-1$

    QML_OBJECT_ID(Domain.QML, "id", null), //$NON-NLS-1$
    /**
     * Unlike the other component IDs this one has no "#qml::" prefix.
     */
    QML_VARIANT(Domain.QML, "variant", "QVariant"), //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * The prototype is an enumeration of some kind
     */
    ENUMERATION(Domain.QML),

    /**
     * The prototype is a QML instance of object
     */
    QML_OBJECT(Domain.QML),

    /**
     * Type for QML whose kind cannot be determined
     */
    QML_UNKNOWN(Domain.QML),

    /**
     * Use when there is an error when resolving the model.
     */
    ERROR(Domain.QML);

    /**
     * Construct the Kind
     */
    Kind(Domain domain)
    {
        // Kinds built this way have no declaration name, so isSimple() is always false for them.
        this(domain, null, null);
    }

    /**
     * Construct the Kind
     *
     * @param declarationName the name of this kind when declaring one in QML
     * @param componentID Component ID to be used in placing a component directly in the canvas
     */
    Kind(Domain domain, String declarationName, String componentID)
    {
        _domain = domain;
        _declarationName = declarationName;
        _componentID = componentID;
    }

    @SuppressWarnings("javadoc")
    boolean isSimple()
    {
        // The variant kinds have declaration names yet are never simple; every other kind is
        // simple exactly when its declaration name is non-null, even where its component ID is
        // null.
        return this == CPP_VARIANT || this == QML_VARIANT
                ? false
                : _declarationName != null;
    }

    @SuppressWarnings("javadoc")
    String getDeclarationName()
    {
        return _declarationName;
    }

    @SuppressWarnings("javadoc")
    Domain getDomain()
    {
        return _domain;
    }

    /**
     * Returns a unique identifier for this kind
     *
     * @return the unique ID
     */
    @SuppressWarnings("javadoc")
    String getUniqueID()
    {
        // The enum constant name is unique per constant, while declaration names repeat across
        // domains.
        return name();
    }

    @SuppressWarnings("javadoc")
    String getComponentID()
    {
        return _componentID;
    }

    /**
     * The component domain
     */
    private final Domain _domain;

    /**
     * The declaration name
     */
    private final String _declarationName;

    /**
     * The component ID of the primitive kind
     */
    private final String _componentID;
}
