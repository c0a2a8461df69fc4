/*
 * Keeps one shared ValueType per distinct type and variant pair, keyed by ValueTypeDesc, and
 * resolves these against a global model either one at a time or all together. Static helpers
 * normalise raw type names before creation: they rewrite list, map, component and flag spellings,
 * map basic names to a canonical form and unwrap the list-property wrapper. The public instance
 * methods that create or resolve are synchronized on the registry, and ValueType.resolve also
 * locks the value type itself.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.model.IGlobalModelInfo;
import com.brarovia.tad.tools.qml.core.model.IValueType;

import java.util.HashMap;
import java.util.Map;

public class ValueTypeRegistry {
	
	/**
	 * BASIC_TYPES_MAP maps declared alias properties to QVariant.
	 */
	public static final String ALIAS = "alias";

	private static final String QDECLARATIVE_LIST_PROPERTY_PREFIX = "QDeclarativeListProperty<";
	private static final String QDECLARATIVE_LIST_PROPERTY_SUFFIX = ">";
	private static final String QVARIANT_MAP = "QVariantMap";
	/**
	 * Replacements used by unifyType: a map becomes QVariant, a list becomes a list-property
	 * wrapper and a component becomes QObject.
	 */
	private static final String QVARIANT_MAP_REPLACEMENT = ValueType.QVARIANT;
	private static final String QVARIANT_LIST = "QVariantList";
	private static final String QVARIANT_LIST_REPLACEMENT = "QDeclarativeListProperty<QVariant>";
	private static final String QSTRING_LIST = "QStringList";
	private static final String QSTRING_LIST_REPLACEMENT = "QDeclarativeListProperty<QString>";
	private static final String QDECLARATIVE_COMPONENT = "QDeclarativeComponent";
	private static final String QDECLARATIVE_COMPONENT_REPLACEMENT = ValueType.QOBJECT;
	private static final String QFLAGS_PREFIX = "QFlags<";
	private static final String QFLAGS_SUFFIX = ">";
	
	/**
	 * Maps basic type names to a canonical form, e.g. bool to QBool and float to real; a name
	 * without an entry gives null from isBasicQMLType.
	 */
	private static final Map<String, String> BASIC_TYPES_MAP;
	static
	{
		BASIC_TYPES_MAP=new HashMap<String, String>();
		BASIC_TYPES_MAP.put(ALIAS,ValueType.QVARIANT);
		BASIC_TYPES_MAP.put(ValueType.BOOL,ValueType.QBOOL);
		BASIC_TYPES_MAP.put(ValueType.QBOOL,ValueType.QBOOL);
		BASIC_TYPES_MAP.put(ValueType.INT,ValueType.INT);
		BASIC_TYPES_MAP.put(ValueType.CCOLOR,ValueType.CCOLOR);
		BASIC_TYPES_MAP.put(ValueType.DATE,ValueType.QDATE);
		BASIC_TYPES_MAP.put(ValueType.DATETIME,ValueType.QDATETIME);
		BASIC_TYPES_MAP.put(ValueType.TIME,ValueType.QTIME);
		BASIC_TYPES_MAP.put(ValueType.ENUM,ValueType.ENUM);
		BASIC_TYPES_MAP.put(ValueType.POINT,ValueType.POINT);
		BASIC_TYPES_MAP.put(ValueType.REAL,ValueType.REAL);
		BASIC_TYPES_MAP.put(ValueType.REAL_FLOAT,ValueType.REAL);
		BASIC_TYPES_MAP.put(ValueType.REAL_DOUBLE,ValueType.REAL);
		BASIC_TYPES_MAP.put(ValueType.STRING, ValueType.QSTRING);
		BASIC_TYPES_MAP.put(ValueType.QSTRING,ValueType.QSTRING);
		BASIC_TYPES_MAP.put(ValueType.URL,ValueType.QURL);
		BASIC_TYPES_MAP.put(ValueType.QURL,ValueType.QURL);
		BASIC_TYPES_MAP.put(ValueType.VARIANT,ValueType.QVARIANT);
		BASIC_TYPES_MAP.put(ValueType.QVARIANT,ValueType.QVARIANT);
		BASIC_TYPES_MAP.put(ValueType.ACTION,ValueType.ACTION);
		BASIC_TYPES_MAP.put(ValueType.COLOR,ValueType.COLOR);
		BASIC_TYPES_MAP.put(ValueType.FONT,ValueType.FONT);
		BASIC_TYPES_MAP.put(ValueType.LIST,ValueType.LIST);
		BASIC_TYPES_MAP.put(ValueType.RECT,ValueType.RECT_QRECT);
		BASIC_TYPES_MAP.put(ValueType.SIZE,ValueType.SIZE_QSIZE);
		BASIC_TYPES_MAP.put(ValueType.VECTOR3D,ValueType.VECTOR3D);
	}

    /**
     * Keyed by description equality, so two calls with equal type and variant strings get back the
     * same ValueType.
     */
    private Map<ValueTypeDesc, ValueType> valueTypeMap = new HashMap<ValueTypeDesc, ValueType>();
    
    public void dump()
    {
		for (Map.Entry<ValueTypeDesc, ValueType> entry : valueTypeMap.entrySet()) {
			System.out.println(entry.getKey() + " -> " + entry.getValue()+"\n");
		}
    }

    public synchronized IValueType get(ValueTypeDesc key) {
        return valueTypeMap.get(key);
    }
   
	/**
	 * A QVariant with no variant also registers a "variant" entry with a null variant, which a
	 * later resolve(mInfo) then resolves as well; the value returned is the QVariant entry.
	 */
	public synchronized IValueType create(String type, String variant) {
		if (ValueType.QVARIANT.equals(type) && (variant == null)) {
			implCreate(ValueType.VARIANT, variant);
		}
		return implCreate(type, variant);
	}
  
	/**
	 * Holds no lock of its own and relies on the calling method's registry lock; a new entry
	 * starts out unresolved.
	 */
	private ValueType implCreate(String type, String variant) {
		ValueTypeDesc key = new ValueTypeDesc(type, variant);
		ValueType vt = valueTypeMap.get(key);
		if (vt == null) {
			vt = new ValueType(key);
			valueTypeMap.put(key, vt);
		}
		return vt;
	}

	/**
	 * With a null model the type comes back unresolved, so its list getters return null until
	 * resolve is called.
	 */
	public synchronized IValueType createAndResolve(String type, String variant, IGlobalModelInfo mInfo) {
		ValueType vt = implCreate(type, variant);
		if (mInfo != null) {
			vt.resolve(mInfo);
		}
		return vt;
	}
    
    /**
     * Types that are already resolved return at once, so a repeated call only does work for types
     * created since the last one.
     */
    public synchronized void resolve(IGlobalModelInfo mInfo) {
        for (ValueType ctype : valueTypeMap.values()) {
            ctype.resolve(mInfo);
        }
    }

    /**
     * E.g. QFlags<Alignment> gives Alignment and QStringList gives
     * QDeclarativeListProperty<QString>; type must not be null, because startsWith is called on
     * it.
     */
    public static String unifyType(String type) {
		if (QVARIANT_LIST.equals(type)) {
			return QVARIANT_LIST_REPLACEMENT;
		} else if (QSTRING_LIST.equals(type)) {
			return QSTRING_LIST_REPLACEMENT;
		} else if (QDECLARATIVE_COMPONENT.equals(type)) {
			return QDECLARATIVE_COMPONENT_REPLACEMENT;
		} else if (QVARIANT_MAP.equals(type)) {
			return QVARIANT_MAP_REPLACEMENT;
		} else if (type.startsWith(QFLAGS_PREFIX) && type.endsWith(QFLAGS_SUFFIX)) {
			return type.substring(QFLAGS_PREFIX.length(), type.length() - QFLAGS_SUFFIX.length());			
		}
		
		return type;
	}

	Map<ValueTypeDesc, ValueType> getTypeMap() {
		return valueTypeMap;
	}
	
	/**
	 * Returns the canonical name, e.g. string gives QString, or null when the name has no entry,
	 * rather than a boolean.
	 */
	public static String isBasicQMLType(String type)
	{
		return BASIC_TYPES_MAP.get(type);
	}
	
	public static boolean isArrayType(String type)
	{
		if (type.startsWith(QDECLARATIVE_LIST_PROPERTY_PREFIX)
				&& type.endsWith(QDECLARATIVE_LIST_PROPERTY_SUFFIX))
		{
			return true;
		}
		return false;
	}
	
    /**
     * Only valid once isArrayType has returned true for the same string; e.g.
     * QDeclarativeListProperty<QVariant> gives QVariant.
     */
    public static String getTypeFromArrayType(String type)
    {
    	return type.substring(QDECLARATIVE_LIST_PROPERTY_PREFIX.length(), type.length()-QDECLARATIVE_LIST_PROPERTY_SUFFIX.length());
    }

}
