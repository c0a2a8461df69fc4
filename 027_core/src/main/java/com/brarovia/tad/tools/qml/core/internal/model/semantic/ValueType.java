/*
 * Describes which values a property or signal type accepts once it is resolved against the global
 * model. Each ValueType wraps a ValueTypeDesc, and resolve() turns the decoded type names into
 * three lists: allowed simple value kinds, enums and base components. Each name is looked up first
 * in SIMPLE_VALUE_KIND_MAP, then as an enum ID, then as a component ID, and a warning is logged
 * when none matches. The allow-checks and list getters read fields that stay null until resolve
 * has run, so resolve must come first. UNKNOWN_TYPE stands for a type that was never resolved and
 * rejects every value.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IGlobalModelInfo;
import com.brarovia.tad.tools.qml.core.model.IValueType;
import com.brarovia.tad.tools.qml.core.model.SimpleValueKind;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class encapsulates basic information about the type of property.
 *
 */
public final class ValueType implements IValueType {
	
	/**
	 * A special IValueType which represents 'unresolved' type.
	 */
	public final static IValueType UNKNOWN_TYPE = new IValueType() {
		
		@Override
		public String getDeclaredType() {
			// Returns an empty name rather than null, but getExpandedTypes and getSimpleValueKind
			// below do return null, so callers must check those two.
			return "";
		}
		
		// A resolved ValueType takes this flag from ValueTypeDesc.isTooGenericType, but this
		// instance answers true for every call.
		@Override public boolean isTooGenericType() { return true; }
		@Override public List<IComponentInfo> getBaseComponentInfoList() { return Collections.emptyList(); }
		@Override public List<IEnumInfo> getEnumInfoList() { return Collections.emptyList(); }
		@Override public List<SimpleValueKind> getSimpleValueKindList() { return Collections.emptyList(); }
		@Override public IComponentInfo getFirstBaseComponentInfo() { return null; }
		@Override public IComponentInfo getFirstMatchingBaseComponentInfo(IBaseComponentInfo cInfo) { return null; }

		// Every allow-check rejects, so an unresolved type accepts no component, enum, reference
		// or simple value.
		@Override public boolean isComponentInfoAllowed(IBaseComponentInfo componentInfo) { return false; }
		@Override public boolean isEnumInfoAllowed(IEnumInfo enuminfo) { return false; }
		@Override public boolean isReferenceAllowed() { return false; }
		@Override public boolean isSimpleValueAllowed(SimpleValueKind simpleValueKind) { return false; }

		@Override
		public String[] getExpandedTypes() {
			return null;
		}

		@Override
		public SimpleValueKind getSimpleValueKind(String declaredType) {
			return null;
		}

		@Override
		public boolean isSimpleType() {
			return false;
		}	
	};
		
	/**
	 * Declared type names as they appear in component descriptions; ValueTypeRegistry maps raw
	 * names onto some of these through its own BASIC_TYPES_MAP.
	 */
	public static final String QSTRING = "QString";
	public static final String QVARIANT = "QVariant";
	public static final String VARIANT = "variant";
	static final String ACTION = "action";
	public static final String BOOL = "bool";
	static final String COLOR = "color";
	static final String DATE = "date";
	static final String DATETIME = "datetime";
	static final String ENUM = "enumeration";
	static final String FONT = "font";
	public static final String INT = "int";
	static final String LIST = "list";
	public static final String REAL = "real";
	static final String REAL_FLOAT = "float";
	static final String REAL_DOUBLE = "double";
	static final String TIME = "time";
	static final String QBOOL = "QBool";
	static final String QOBJECT = "QObject";
	


	public static final String QURL = "QUrl";
	static final String QDATE = "QDate";
	static final String QDATETIME = "QDateTime";
	static final String QTIME = "QTime";
	static final String QBYTEARRAY = "QByteArray";
	static final String QPOINT = "QPoint";
	static final String POINT = "point";
	static final String RECT = "rect";
	static final String RECT_QRECT = "QRect";
	static final String RECT_QRECTF = "QRectF";
	static final String SIZE = "size";
	static final String SIZE_QSIZE = "QSize";
	static final String SIZE_QSIZEF = "QSizeF";
	
	public static final String STRING = "string";
	static final String URL = "url";
	static final String VECTOR3D = "vector3d";
	/**
	 * Namespaced names are matched as whole strings, so only the full qualified name finds an
	 * entry in SIMPLE_VALUE_KIND_MAP.
	 */
	static final String PAINT = "bb::cascades::Paint";
	static final String IMAGE_PAINT = "bb::cascades::ImagePaint";
	static final String CCOLOR = "bb::cascades::Color";
	static final String EASING_CURVE = "bb::cascades::EasingCurve";
	static final String TEXT_STYLE = "bb::cascades::TextStyle";

	/**
	 * Maps a decoded type name to the simple value kinds it accepts; several spellings share one
	 * kind, e.g. real, float and double all give REAL. The lists come from Arrays.asList, are
	 * fixed-size and are shared by every ValueType that adds them.
	 */
	private static final Map<String, List<SimpleValueKind>> SIMPLE_VALUE_KIND_MAP;
	static
	{
		SIMPLE_VALUE_KIND_MAP = new HashMap<String, List<SimpleValueKind>>();
		SIMPLE_VALUE_KIND_MAP.put(BOOL, Arrays.asList(SimpleValueKind.BOOL));
		SIMPLE_VALUE_KIND_MAP.put(QBOOL, Arrays.asList(SimpleValueKind.BOOL));
		SIMPLE_VALUE_KIND_MAP.put(QSTRING, Arrays.asList(SimpleValueKind.STRING));
		SIMPLE_VALUE_KIND_MAP.put(STRING, Arrays.asList(SimpleValueKind.STRING));
		SIMPLE_VALUE_KIND_MAP.put(VARIANT, Arrays.asList(SimpleValueKind.VARIANT));
		SIMPLE_VALUE_KIND_MAP.put(INT, Arrays.asList(SimpleValueKind.INT));
		SIMPLE_VALUE_KIND_MAP.put(REAL, Arrays.asList(SimpleValueKind.REAL));
		SIMPLE_VALUE_KIND_MAP.put(REAL_FLOAT, Arrays.asList(SimpleValueKind.REAL));
		SIMPLE_VALUE_KIND_MAP.put(REAL_DOUBLE, Arrays.asList(SimpleValueKind.REAL));
		SIMPLE_VALUE_KIND_MAP.put(QURL, Arrays.asList(SimpleValueKind.URL));
		SIMPLE_VALUE_KIND_MAP.put(URL, Arrays.asList(SimpleValueKind.URL));
		SIMPLE_VALUE_KIND_MAP.put(DATE, Arrays.asList(SimpleValueKind.DATE));
		SIMPLE_VALUE_KIND_MAP.put(QDATE, Arrays.asList(SimpleValueKind.DATE));
		SIMPLE_VALUE_KIND_MAP.put(DATETIME, Arrays.asList(SimpleValueKind.QDATETIME));
		SIMPLE_VALUE_KIND_MAP.put(QDATETIME, Arrays.asList(SimpleValueKind.QDATETIME));
		SIMPLE_VALUE_KIND_MAP.put(TIME, Arrays.asList(SimpleValueKind.QTIME));
		SIMPLE_VALUE_KIND_MAP.put(QTIME, Arrays.asList(SimpleValueKind.QTIME));
		SIMPLE_VALUE_KIND_MAP.put(QBYTEARRAY, Arrays.asList(SimpleValueKind.QBYTEARRAY));
		SIMPLE_VALUE_KIND_MAP.put(RECT, Arrays.asList(SimpleValueKind.RECT));
		SIMPLE_VALUE_KIND_MAP.put(RECT_QRECT, Arrays.asList(SimpleValueKind.RECT));
		SIMPLE_VALUE_KIND_MAP.put(RECT_QRECTF, Arrays.asList(SimpleValueKind.RECT));
		SIMPLE_VALUE_KIND_MAP.put(SIZE, Arrays.asList(SimpleValueKind.SIZE));
		SIMPLE_VALUE_KIND_MAP.put(SIZE_QSIZE, Arrays.asList(SimpleValueKind.SIZE));
		SIMPLE_VALUE_KIND_MAP.put(SIZE_QSIZEF, Arrays.asList(SimpleValueKind.SIZE));
		// This paint name accepts three kinds, so such a property allows a paint, an image paint
		// or a color, while getSimpleValueKind returns only the first, PAINT.
		SIMPLE_VALUE_KIND_MAP.put(PAINT, Arrays.asList(SimpleValueKind.PAINT, SimpleValueKind.IMAGE_PAINT, SimpleValueKind.COLOR));
		SIMPLE_VALUE_KIND_MAP.put(IMAGE_PAINT, Arrays.asList(SimpleValueKind.IMAGE_PAINT));
		SIMPLE_VALUE_KIND_MAP.put(CCOLOR, Arrays.asList(SimpleValueKind.COLOR));
		SIMPLE_VALUE_KIND_MAP.put(COLOR, Arrays.asList(SimpleValueKind.COLOR));
		SIMPLE_VALUE_KIND_MAP.put(EASING_CURVE, Arrays.asList(SimpleValueKind.EASING_CURVE));
		SIMPLE_VALUE_KIND_MAP.put(TEXT_STYLE, Arrays.asList(SimpleValueKind.TEXT_STYLE));
	}

	private final ValueTypeDesc valueTypeDesc;
	/**
	 * Set at the start of resolve so that later calls return at once; the list fields below stay
	 * null until the first resolve has finished.
	 */
	private boolean resolved;
	/**
	 * Copied from the description during resolve and false before then.
	 */
	private boolean tooGenericType;
	private List<IComponentInfo> baseComponentInfoList;
	private List<IEnumInfo> enumInfoList;
	private List<SimpleValueKind> simpleValueKindList;

	public ValueType(ValueTypeDesc basicType) {
		this.valueTypeDesc = basicType;
	}

	/**
	 * Synchronized and guarded by the resolved flag, so each instance is resolved only against the
	 * first model passed in, and calls with another model afterwards change nothing.
	 */
	synchronized
	void resolve(IGlobalModelInfo mInfo) {
		if (resolved) {
			return;
		}
		resolved = true;

        String[] decodedTypes = valueTypeDesc.getDecodedTypes();

		List<IComponentInfo> tmpBaseComponentInfoList = new ArrayList<IComponentInfo>();
		List<IEnumInfo> tmpEnumInfoList = new ArrayList<IEnumInfo>();
		List<SimpleValueKind> tmpSimpleValueKindList = new ArrayList<SimpleValueKind>();

		// A QVariant yields its comma-split variant names and any other type yields its own name;
		// e.g. QVariant with variant "int,QString" gives two names and adds INT and STRING to the
		// simple kinds.
		if (decodedTypes.length > 0) {
			for (String d : decodedTypes) {
				List<SimpleValueKind> svkl = SIMPLE_VALUE_KIND_MAP.get(d);
				if (svkl != null) {
					tmpSimpleValueKindList.addAll(svkl);
				}
				else
				{
					// Enums are tried before components, so a name known as both lands only in the
					// enum list.
					IEnumInfo einfo = mInfo.getEnumInfoOrNullForEnumID(null, d);
					if (einfo != null) {
						tmpEnumInfoList.add(einfo);
					} else {
						IComponentInfo cinfo = mInfo.getComponentInfoOrNullForComponentID(null, d);
						if (cinfo != null) {
							tmpBaseComponentInfoList.add(cinfo);
						} else {
							// An unknown name is skipped after the warning, so the type resolves
							// with fewer allowed values instead of failing.
							QMLCorePlugin.warning("Cannot resolve ValueType variant: " + d);
						}
					}

				}
			}
		}
		else
		{
			// No declared variants: anything is allowed
			tmpBaseComponentInfoList.add(mInfo.getQObjectComponentInfo());
			// Reached when the decoded list is empty, e.g. a QVariant with a null variant; such a
			// type then accepts QObject-based components, every enum of the model and every simple
			// value kind.
			tmpEnumInfoList.addAll(mInfo.getEnumInfoList(null));
			tmpSimpleValueKindList.addAll(Arrays.asList(SimpleValueKind.values()));
		}

		// Taken from the description rather than from the lists, so a QObject type counts as too
		// generic even though it resolved to exactly one component.
		tooGenericType = valueTypeDesc.isTooGenericType();
		// The fields are assigned only after every lookup has finished, each built from its
		// temporary list.
		baseComponentInfoList = TypeUtil.immutableList(tmpBaseComponentInfoList, IComponentInfo.class);
		enumInfoList = TypeUtil.immutableList(tmpEnumInfoList, IEnumInfo.class);
		simpleValueKindList = TypeUtil.immutableList(tmpSimpleValueKindList, SimpleValueKind.class);
	}
	
	@Override
	public String getDeclaredType() {
		return valueTypeDesc.getType();
	}

	/**
	 * Recomputed from the description on each call, so a QVariant yields a freshly split array
	 * every time.
	 */
	@Override
	public String[] getExpandedTypes() {
		return valueTypeDesc.getDecodedTypes();
	}

	@Override
	public boolean isTooGenericType() {
		return tooGenericType;
	}

	/**
	 * Like the other two list getters, this returns null until resolve has run.
	 */
	@Override
	public List<IComponentInfo> getBaseComponentInfoList() {
		return baseComponentInfoList;
	}

	@Override
	public List<IEnumInfo> getEnumInfoList() {
		return enumInfoList;
	}

	@Override
	public List<SimpleValueKind> getSimpleValueKindList() {
		return simpleValueKindList;
	}

	
	/**
	 * Unlike the methods below, this one checks for null, so it returns null both before resolve
	 * and when no component was resolved.
	 */
	@Override
	public IComponentInfo getFirstBaseComponentInfo() {
		if (baseComponentInfoList == null || baseComponentInfoList.isEmpty()) {
			return null;
		}
		return baseComponentInfoList.get(0);
	}

	/**
	 * Walks the bases in resolved order and returns the first one the candidate is or derives
	 * from; e.g. for a QVariant "A,B" and a candidate derived from both, A is returned.
	 */
	@Override
	public IComponentInfo getFirstMatchingBaseComponentInfo(IBaseComponentInfo cInfo) {
		for (IComponentInfo base : baseComponentInfoList) {
			if (cInfo.isOrIsDerivedFrom(base)) {
				return base;
			}
		}
		return null;
	}

	@Override
	public boolean isComponentInfoAllowed(IBaseComponentInfo componentInfo) {
		return getFirstMatchingBaseComponentInfo(componentInfo) != null;
	}

	/**
	 * Matching relies on the list's contains and therefore on the enum info's equals.
	 */
	@Override	
	public boolean isEnumInfoAllowed(IEnumInfo enuminfo) {
		return enumInfoList.contains(enuminfo);
	}

	/**
	 * True once any component resolved, including the QObject entry added when the decoded list is
	 * empty.
	 */
	@Override
	public boolean isReferenceAllowed() {
		return !baseComponentInfoList.isEmpty();
	}

	@Override
	public boolean isSimpleValueAllowed(SimpleValueKind simpleValueKind) {
		return simpleValueKindList.contains(simpleValueKind);
	}

	@Override
	public String toString() {
		return getDeclaredType();
	}
	
	/**
	 * Strips namespaces for display. A name under the namespace prefix checked first keeps its
	 * inner path, with "::" turned into dots, e.g. prefix plus Foo::Bar gives Foo.Bar. Any other
	 * name keeps only its last segment, e.g. a::b::C gives C.
	 */
	@Deprecated
	public static String getTypeDisplayName(String typeID)
	{
		// Null input is returned unchanged.
		if (typeID == null) {
			return typeID;
		}
		
		if (typeID.startsWith("bb::cascades::")) {
			typeID = typeID.substring("bb::cascades::".length());
			
			if (typeID.contains("::")) {
				typeID = typeID.replaceAll("::", ".");
			}
		} else {
			int i=typeID.lastIndexOf("::");
			if (i!=-1)
			{
				typeID = typeID.substring(i + "::".length());
			}
		}
		
		return typeID;
	}

	/**
	 * Tests the declared type rather than the decoded names, so int is simple while QVariant with
	 * variant "int" is not, since QVariant itself has no map entry.
	 */
	@Override
	public boolean isSimpleType() {
		return SIMPLE_VALUE_KIND_MAP.containsKey(valueTypeDesc.getType());
	}

	/**
	 * Looks up any given name, not only this type's names, and returns the first mapped kind; e.g.
	 * the paint name gives PAINT and an unmapped name gives null.
	 */
	@Override
	public SimpleValueKind getSimpleValueKind(String decodedType) {
		List<SimpleValueKind> tmp = SIMPLE_VALUE_KIND_MAP.get(decodedType);
		return (tmp != null && tmp.size() > 0) ? tmp.get(0) : null;
	}
	

};
