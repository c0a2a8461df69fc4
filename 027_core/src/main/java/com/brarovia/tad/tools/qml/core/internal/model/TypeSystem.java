/*
 * Static helpers that map C++ and Qt type strings to the type names the model uses. Declared types
 * are stripped of pointer, reference, const and QSharedPointer wrappers, certain primitive
 * spellings are mapped to a common name, and "::" qualified names are cut down to simple or
 * enum-owner names. List and QFlags wrapper types can be unwrapped to their item type, and wrapped
 * again with the matching wrap method.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypeSystem {

	/**
	 * Scope separator in qualified C++ names, for example "Outer::Inner".
	 */
	private static final String TYPE_SEPARATOR = "::";

	// Fully qualified types
	private static final String FQN_CLASS_QOBJECT = "QObject"; //$NON-NLS-1$
	private static final String FQN_CLASS_QDECLARATIVE_COMPONENT = "QDeclarativeComponent"; //$NON-NLS-1$
	private static final String FQN_CLASS_QVARIANT = "QVariant"; //$NON-NLS-1$
	private static final String FQN_CLASS_QVARIANTMAP = "QVariantMap"; //$NON-NLS-1$
	private static final String FQN_CLASS_QSTRING = "QString"; //$NON-NLS-1$

	private static final String FQN_CLASS_QVARIANTLIST = "QVariantList"; //$NON-NLS-1$
	private static final String FQN_CLASS_QSTRINGLIST = "QStringList"; //$NON-NLS-1$

	private static final String TYPE_QDECLARATIVE_LIST_PROPERTY_PREFIX = "QDeclarativeListProperty<"; //$NON-NLS-1$
	private static final String TYPE_QDECLARATIVE_LIST_PROPERTY_SUFFIX = ">"; //$NON-NLS-1$
	private static final String TYPE_QFLAGS_PREFIX = "QFlags<"; //$NON-NLS-1$
	private static final String TYPE_QFLAGS_SUFFIX = ">"; //$NON-NLS-1$
	private static final String QT_DECLARATIVE_COMPONENT_STATUS_TYPE = "QDeclarativeComponent::Status"; //$NON-NLS-1$

	// Other types
	public static final List<String> PRIMITIVE_TYPE_LIST = Arrays.asList(new String[] {
			FQN_CLASS_QOBJECT, FQN_CLASS_QVARIANT,
			FQN_CLASS_QVARIANTMAP,
			FQN_CLASS_QDECLARATIVE_COMPONENT, FQN_CLASS_QSTRINGLIST, FQN_CLASS_QSTRING,"bool", //$NON-NLS-1$
			"QBool", "int", "float", "int32_t", "uint32_t", "uint64_t", "quint64", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"QDateTime", "QTime", "QUrl", "unsigned long", "unsigned", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"unsigned int", "real", "QRect", "QRectF", "rect", "QSize", "QSizeF", "size", "QByteArray", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			QT_DECLARATIVE_COMPONENT_STATUS_TYPE });

	/**
	 * Lookups in these fixed-size lists are exact, case-sensitive string matches.
	 */
	public static final List<String> QOBJECT_TYPE_LIST = Arrays.asList(new String[] { FQN_CLASS_QOBJECT, FQN_CLASS_QDECLARATIVE_COMPONENT });

	/**
	 * Maps alternative spellings to one model type, for example "uint64_t" to "int" and "QSizeF"
	 * to "size"; names not in the map are kept unchanged.
	 */
	private static final Map<String, String> PRIMITIVE_TYPE_CONVERSION_MAP = new HashMap<String, String>();
	static {
		PRIMITIVE_TYPE_CONVERSION_MAP.put("int32_t", "int"); //$NON-NLS-1$ //$NON-NLS-2$
		PRIMITIVE_TYPE_CONVERSION_MAP.put("uint32_t", "int"); //$NON-NLS-1$ //$NON-NLS-2$
		PRIMITIVE_TYPE_CONVERSION_MAP.put("uint64_t", "int"); //$NON-NLS-1$ //$NON-NLS-2$
		PRIMITIVE_TYPE_CONVERSION_MAP.put("quint64", "int"); //$NON-NLS-1$ //$NON-NLS-2$
		PRIMITIVE_TYPE_CONVERSION_MAP.put("float", "real"); //$NON-NLS-1$ //$NON-NLS-2$
		PRIMITIVE_TYPE_CONVERSION_MAP.put("unsigned long", "int"); //$NON-NLS-1$ //$NON-NLS-2$
		PRIMITIVE_TYPE_CONVERSION_MAP.put("unsigned", "int"); //$NON-NLS-1$ //$NON-NLS-2$
		PRIMITIVE_TYPE_CONVERSION_MAP.put("unsigned int", "int"); //$NON-NLS-1$ //$NON-NLS-2$
		PRIMITIVE_TYPE_CONVERSION_MAP.put("QRect", "rect"); //$NON-NLS-1$ //$NON-NLS-2$
		PRIMITIVE_TYPE_CONVERSION_MAP.put("QRectF", "rect"); //$NON-NLS-1$ //$NON-NLS-2$
		PRIMITIVE_TYPE_CONVERSION_MAP.put("QSize", "size"); //$NON-NLS-1$ //$NON-NLS-2$
		PRIMITIVE_TYPE_CONVERSION_MAP.put("QSizeF", "size"); //$NON-NLS-1$ //$NON-NLS-2$
		
		//Although QDeclarativeComponent::Status is an enum type, we convert it to QVariant.
		PRIMITIVE_TYPE_CONVERSION_MAP.put(QT_DECLARATIVE_COMPONENT_STATUS_TYPE, FQN_CLASS_QVARIANT);
	}

	private static final Map<String, String> ENUM_QML_NAME_CONVERSION_MAP = new HashMap<String, String>();

	public static boolean isPrimitiveType(String fqn) {
		return PRIMITIVE_TYPE_LIST.contains(fqn);
	}

	/**
	 * For example "quint64" becomes "int" and "QString", having no entry, is returned as it is.
	 */
	public static String resolvePrimitiveType(String fqn) {
		String res = PRIMITIVE_TYPE_CONVERSION_MAP.get(fqn);
		return res != null ? res : fqn;
	}

	/**
	 * Strips one of each qualifier per pass and repeats until a pass changes nothing, so wrappers
	 * in any order come off.
	 */
	public static String resolveDeclTypeAsFQNType(String type) {
		if (type == null) {
			return null;
		}

		while (true) {
			String orig = type;
			// Example: "const QSharedPointer<Foo>&" loses "&" and "const" in pass one, then trim
			// gives "QSharedPointer<Foo>"; pass two unwraps it to "Foo"; pass three changes
			// nothing and ends the loop.
			if (type.endsWith("*")) { //$NON-NLS-1$
				type = type.substring(0, type.length() - "*".length()); //$NON-NLS-1$
			}
			if (type.endsWith("&")) { //$NON-NLS-1$
				type = type.substring(0, type.length() - "&".length()); //$NON-NLS-1$
			}
			if (type.startsWith("const")) { //$NON-NLS-1$
				type = type.substring("const".length()); //$NON-NLS-1$
			}
			if (type.endsWith("const")) { //$NON-NLS-1$
				type = type.substring(0, type.length() - "const".length()); //$NON-NLS-1$
			}
			// The wrapper check comes before trim, so a leading space left by a removed "const"
			// delays unwrapping to the next pass.
			if (type.startsWith("QSharedPointer<") && type.endsWith(">")) { //$NON-NLS-1$ //$NON-NLS-2$
				type = type.substring("QSharedPointer<".length(), type.length() - ">".length()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			type = type.trim();

			// The loop ends once a whole pass leaves the string equal to its start value.
			if (orig.equals(type)) {
				break;
			}
		}

		return type;
	}

	/**
	 * Keeps the text after the last "::", so "A::B::C" gives "C"; a name without "::" is returned
	 * whole.
	 */
	public static String resolveSimpleName(String fqn) {
		int i = fqn.lastIndexOf(TYPE_SEPARATOR);
		return i >= 0 ? fqn.substring(i + TYPE_SEPARATOR.length()) : fqn;
	}

	/**
	 * Returns the name of the enum's owner: the last "::" segment is dropped and the one before it
	 * kept, so "A::B::Value" gives "B" and "B::Value" gives "B".
	 */
	public static String resolveEnumSimpleName(String fqn) {
		String conversion = ENUM_QML_NAME_CONVERSION_MAP.get(fqn);
		if (conversion != null) {
			return conversion;
		}

		int i = fqn.lastIndexOf(TYPE_SEPARATOR);
		if (i >= 0) {
			fqn = fqn.substring(0, i);

			// With no further separator, the remaining prefix is already the owner name.
			int j = fqn.lastIndexOf(TYPE_SEPARATOR);
			if (j >= 0) {
				return fqn.substring(j + TYPE_SEPARATOR.length());
			}
			return fqn;
		}

		return fqn;
	}

	/**
	 * Returns the item type for QVariantList, QStringList and QDeclarativeListProperty<...> types,
	 * and null for any other type; type must not be null.
	 */
	public static String convertToItemTypeIfListType(String type) {
		if (FQN_CLASS_QVARIANTLIST.equals(type)) {
			return FQN_CLASS_QVARIANT;
		}

		if (FQN_CLASS_QSTRINGLIST.equals(type)) {
			return FQN_CLASS_QSTRING;
		}

		// Example: "QDeclarativeListProperty<Item>" gives "Item".
		if (type.startsWith(TYPE_QDECLARATIVE_LIST_PROPERTY_PREFIX)
				&& type.endsWith(TYPE_QDECLARATIVE_LIST_PROPERTY_SUFFIX)) {
			return type.substring(TYPE_QDECLARATIVE_LIST_PROPERTY_PREFIX.length(), type.length()
					- TYPE_QDECLARATIVE_LIST_PROPERTY_SUFFIX.length());
		}

		return null;
	}

	/**
	 * Example: "QFlags<Mode>" gives "Mode"; types without the QFlags<...> form give null.
	 */
	public static String convertToItemTypeIfQFlagsType(String type) {
		boolean isQFlags = false;
		if (type.startsWith(TYPE_QFLAGS_PREFIX)
				&& type.endsWith(TYPE_QFLAGS_SUFFIX)) {
			isQFlags = true;
			type = type.substring(TYPE_QFLAGS_PREFIX.length(), type.length()
					- TYPE_QFLAGS_SUFFIX.length());
		}
		return isQFlags ? type : null;
	}

	/**
	 * Inverse of convertToItemTypeIfQFlagsType: "Mode" becomes "QFlags<Mode>".
	 */
	public static String wrapToQFlagType(String flagItemType) {
		return TYPE_QFLAGS_PREFIX + flagItemType + TYPE_QFLAGS_SUFFIX;
	}

	/**
	 * Inverse of the QDeclarativeListProperty branch of convertToItemTypeIfListType.
	 */
	public static String wrapToListType(String listItemType) {
		return TYPE_QDECLARATIVE_LIST_PROPERTY_PREFIX + listItemType + TYPE_QDECLARATIVE_LIST_PROPERTY_SUFFIX;
	}

	public static boolean isQVariant(String fqn) {
		return FQN_CLASS_QVARIANT.equals(fqn);
	}

	public static boolean isValidJavaIdentifier(String identifier) {
		// An empty string is rejected before any character is read.
		if( identifier.length() < 1 ) return false;
		if( !Character.isJavaIdentifierPart(identifier.charAt(0)) ) return false;

		for( int i = 1; i < identifier.length(); i += 1 )
			if( !Character.isJavaIdentifierPart(identifier.charAt(i)) ) return false;

		return true;
	}
}
