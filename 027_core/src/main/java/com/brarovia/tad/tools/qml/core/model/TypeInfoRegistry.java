/*
 * Builds and caches type descriptors for QML, JavaScript and C++ values, and decides whether a
 * value of one type fits where another is expected. A textual declaration is split into a name and
 * an array flag, then matched against the Kind declaration names; if nothing matches, it is looked
 * up as a component through the model info, and failing that it becomes an uncached unknown
 * descriptor. Four private helpers create simple, variant, enum and component descriptors, and
 * each reuses the typeMap entry for its type ID, so repeated requests return the same instance.
 * getTypeMatch relies on canBeAssignedWith for direct assignability; when indirect matches are
 * allowed it also searches array items, variant members and component properties recursively.
 */
package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ValueType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generic registry for type information.
 */
public final class TypeInfoRegistry implements ITypeInfoRegistry {
	
	/**
	 * Stripped from declarations and appended to type IDs, so "int[]" is parsed as the name "int"
	 * with isArray true.
	 */
	private static final String ARRAY_SUFFIX = "[]"; //$NON-NLS-1$
	private final IModelInfo mInfo;
	/**
	 * Cache from type ID to descriptor, shared by all the factory helpers; an array form and its
	 * item form have different IDs and so are separate entries.
	 */
	private final Map<String, ITypeInfo> typeMap;

	public TypeInfoRegistry(IModelInfo mInfo) {
		this.typeMap = new HashMap<String, ITypeInfo>();
		this.mInfo = mInfo;
	}
	
	public ITypeInfo getSimpleType(final Kind kind){
		return getSimpleType(kind, false);
	}
	
	public ITypeInfo getSimpleType(final Kind kind, final boolean isArray){
		// Only simple kinds and the two variant kinds are accepted; null or any other kind throws
		// the plugin error.
		if(kind == null || (kind != Kind.CPP_VARIANT && kind != Kind.QML_VARIANT && !kind.isSimple())) {
			throw QMLCorePlugin.error("Simple type kind or variant is required: " + kind); //$NON-NLS-1$
		}
		
		// The cache ID is the enum constant name, plus "[]" when isArray is true.
		String typeID = kind.name();
		if(isArray) {
			typeID = typeID + ARRAY_SUFFIX;
		}
		
		return getSimpleType(kind, typeID, isArray);
	}

	public ITypeInfo getType(ITypeInfo.Domain domain, String typeDeclaration) {
		if (domain == null)
			throw QMLCorePlugin.error("No domain given"); //$NON-NLS-1$
		
		return implGetType(domain, typeDeclaration);
	}
	
	private ITypeInfo implGetType(ITypeInfo.Domain domain, String typeDeclaration) {
		if(typeDeclaration == null || typeDeclaration.isEmpty()) {
			throw QMLCorePlugin.error("No type declaration given"); //$NON-NLS-1$
		}
		
		final boolean isArray;
		final String typeID;
		// For "Foo[]" this gives typeID "Foo" and isArray true, while the full declaration is kept
		// as the cache ID and the type name.
		if (typeDeclaration.endsWith(ARRAY_SUFFIX)) {
			isArray = true;
			typeID = typeDeclaration.substring(0, typeDeclaration.length() - ARRAY_SUFFIX.length());
		} else {
			isArray = false;
			typeID = typeDeclaration;
		}
		
		// The first Kind whose declaration name equals the stripped name becomes a cached simple
		// type; with a null domain, the kinds of every domain are candidates.
		for (Kind kind : Kind.values()) {
			if ((domain == null || kind.getDomain() == domain) && typeID.equals(kind.getDeclarationName()))
				return getSimpleType(kind, typeDeclaration, isArray);
		}
		
		// The internal calls from getType(IValueType, boolean) pass null, so an unmatched name
		// from those calls is resolved as C++.
		if(domain == null) {
			domain = ITypeInfo.Domain.CPP;
		}
		
		Kind unknownKind = null;
		switch (domain) {
		case JAVASCRIPT:
			{
				// JavaScript names are looked up under the "#qml::" prefix, and a hit becomes a
				// JS_TYPE component type.
				final String str = "#qml::" + typeDeclaration;
				final IBaseComponentInfo cInfo = mInfo.getComponentInfoOrNullForComponentID(str);
				if (cInfo != null)
					return getComponentType(Kind.JS_TYPE, cInfo, isArray);
			}
			unknownKind = Kind.JS_UNKNOWN;
			break;
		case CPP:
			// Only qualified names containing "::" are looked up as C++ components; all other
			// names become CPP_UNKNOWN.
			if (typeDeclaration.indexOf("::") != -1) { //$NON-NLS-1$
				final IBaseComponentInfo cInfo = mInfo.getComponentInfoOrNullForComponentID(typeDeclaration);
				if (cInfo != null)
					return getComponentType(Kind.CPP_OBJECT, cInfo, isArray);
			}
			unknownKind = Kind.CPP_UNKNOWN;
			break;
		// QML declarations that match no Kind are never looked up as components.
		case QML:
			unknownKind = Kind.QML_UNKNOWN;
			break;
		}

		System.err.println("Unknown type: " + typeDeclaration + " in domain " + domain); //$NON-NLS-1$ //$NON-NLS-2$
		// Unknown descriptors are not stored in typeMap, so each call returns a new instance.
		return new UnknownTypeInfo(unknownKind, typeDeclaration);
	}
	
	@Override
	public ITypeInfo getTypeForDomain(final ITypeInfo typeInfo, final ITypeInfo.Domain domain) {
		throw new RuntimeException("Not implemented yet.");
	}
	
	@Override
	public ITypeInfo getArrayType(final ITypeInfo itemType){
		if(itemType == null) {
			throw QMLCorePlugin.error("Null type is not allowed"); //$NON-NLS-1$
		}
		
		// Arrays of arrays are rejected; otherwise the private getType returns the same kind with
		// the array flag set.
		if(itemType.isArray()) {
			throw QMLCorePlugin.error("Nested array is not allowed"); //$NON-NLS-1$
		}
		
		return getType(itemType, true);
	}
	
	@Override
	public ITypeInfo getArrayItemType(final ITypeInfo arrayType){
		if(arrayType == null) {
			throw QMLCorePlugin.error("Null type is not allowed"); //$NON-NLS-1$
		}
		
		// For a real array, the item type is the same descriptor with the array flag cleared.
		if(arrayType.isArray()) {
			return getType(arrayType, false);
		}
		
		// Some non-array kinds are still treated as collections: JS objects and arrays give
		// JS_OBJECT items, and variants give the item type of their first member that has one. Any
		// other kind gives null.
		switch (arrayType.getKind()) {
		case JS_OBJECT:
		case JS_ARRAY:
			return getSimpleType(Kind.JS_OBJECT);
		case CPP_QBYTEARRAY:
			// the items of a QByteArray are bytes
			return getSimpleType(Kind.CPP_BYTE);
		case CPP_VARIANT:
		case QML_VARIANT:
			// A variant with no member list is unconstrained, so it serves as its own item type.
			if(arrayType.getVariantTypes() == null) {
				return arrayType;
			}
			
			// Members without an item type return null and are skipped, and the loop falls through
			// to null if every member does so.
			for (final ITypeInfo specType : arrayType.getVariantTypes()) {
				final ITypeInfo itemType = getArrayItemType(specType);
				if(itemType != null) {
					return itemType;
				}
			}
			break;
		}
		return null;
	}
	
	@Override
	public TypeMatch getTypeMatch(final ITypeInfo expectedType, final ITypeInfo valueType, final boolean isIndirectAllowed) {
		if (isIndirectAllowed) {
			// Indirect matching starts at the top level with a fresh set of visited component IDs.
			return implCanBeProposedFor(expectedType, valueType, new HashSet<String>(), true);
		}
		
		return canBeAssignedWith(expectedType, valueType) ? TypeMatch.DIRECT : TypeMatch.NONE;
	}

	/**
	 * The result is DIRECT only when the value is assignable at the top level. Matches found
	 * through variant members or component properties are INDIRECT, because those recursive calls
	 * pass isDirect false.
	 */
	private TypeMatch implCanBeProposedFor(final ITypeInfo expectedType, final ITypeInfo valueType, final Set<String> visitedTypes, final boolean isDirect) {
		if(canBeAssignedWith(expectedType, valueType)){
			return isDirect ? TypeMatch.DIRECT : TypeMatch.INDIRECT;
		}
		
		// When the expected type is an array, a value that fits its item type also fits, and
		// directness is kept; for example, a value of type T matches an expected T[] directly.
		if(expectedType.isArray()) {
			return implCanBeProposedFor(getArrayItemType(expectedType), valueType, visitedTypes, isDirect);
		}
		
		// A constrained variant value matches if any of its members matches, and then returns that
		// member's result.
		if(valueType.isVariant()) {
			final List<ITypeInfo> variants = valueType.getVariantTypes();
			if (variants != null) {
				for (final ITypeInfo type : variants) {
					final TypeMatch match = implCanBeProposedFor(expectedType, type, visitedTypes, false);
					if (match != TypeMatch.NONE)
						return match;
				}
				return TypeMatch.NONE;
			} else {
				return (isDirect) ? TypeMatch.DIRECT : TypeMatch.INDIRECT;
			}
		}
		
		// A component value is searched through its properties: a component with a matching
		// property can be proposed as INDIRECT. A component ID already in visitedTypes is not
		// searched again, which stops endless recursion through components that refer to each
		// other.
		final IAtomInfo aInfo = getAtomInfoOrNull(valueType);
		if(aInfo instanceof IBaseComponentInfo) {
			final IBaseComponentInfo cInfo = (IBaseComponentInfo)aInfo;
			if (visitedTypes.add(cInfo.getComponentID())) {
				for (final Object object : cInfo.getPropertyInfoList()) {
					IPropertyInfo pInfo = (IPropertyInfo)object;
					IValueType vt = pInfo.getValueType();
					// Each property's model value type is converted through the deprecated
					// getType(IValueType, boolean).
					ITypeInfo type = getType(vt, pInfo.isArray());
					if (type != null) {
						if(implCanBeProposedFor(expectedType, type, visitedTypes, false) != TypeMatch.NONE)
							return TypeMatch.INDIRECT;
					}
				}
			}
		}
		
		return TypeMatch.NONE;
	}

	/**
	 * The checks run in this order: null input, an unknown or unconstrained value, equivalence,
	 * constrained variant members, and then rules chosen by the expected kind. Null input is
	 * logged as a warning and treated as compatible.
	 */
	private boolean canBeAssignedWith(final ITypeInfo expectedType, final ITypeInfo valueType) {
		if (expectedType == null || valueType == null) {
			QMLCorePlugin.warning("Null type found: " + expectedType + ", " + valueType); //$NON-NLS-1$ //$NON-NLS-2$
			/* Treat unknown types as compatible */
			return true;
		}
		
		final Kind kind = expectedType.getKind();
		final Kind valueTypeKind = valueType.getKind();
		
		if (valueType.isUnknown() || (valueType.isVariant() && valueType.getVariantTypes() == null)) {
			return true;
		}
		else if (expectedType.isEquivalentTo(valueType)) {
			return true;
		}
		
		// A constrained variant value is assignable if any non-variant member is; nested variants
		// are logged and skipped.
		final List<ITypeInfo> variants = valueType.isVariant() ? valueType.getVariantTypes() : null;
		if (variants != null) {
			for (final ITypeInfo type : variants) {
				if(type.isVariant()) {
					QMLCorePlugin.warning("The variant is not supposed to contain another variant: " + valueType); //$NON-NLS-1$
				} else if (canBeAssignedWith(expectedType, type)) {
					return true;
				}
			}
			
			return false;
		}

		switch (kind) {
		case CPP_VARIANT:
		case QML_VARIANT: {
			// A constrained variant accepts a value that fits any of its non-variant members; a
			// null member list accepts everything.
			final List<ITypeInfo> types = expectedType.getVariantTypes();
			if(types == null) {
				return true;
			}
			
			for (final ITypeInfo type : types) {
				if(type.isVariant()) {
					QMLCorePlugin.warning("The variant is not supposed to contain another variant: " + valueType); //$NON-NLS-1$
					continue;
				}
				
				if(canBeAssignedWith(type, valueType)) {
					return true;
				}
			}
			return false;
		}
		
		// These kinds accept any value.
		case JS_OBJECT:
		case JS_UNKNOWN:
		case CPP_UNKNOWN:
		case QML_UNKNOWN:
			/* Treat unknown types as compatible */
			return true;
		
		// String targets accept every value, so an int can be assigned to a QML string.
		case JS_STRING:
		case JS_PRIMITIVE_STRING:
		case QML_STRING:			
		case CPP_STRING:
			return true;

		// Numeric targets also accept enumerations; any other mismatch breaks out of the switch
		// and returns false.
		case JS_NUMBER:
		case JS_PRIMITIVE_NUMBER:
		case CPP_INT:
		case QML_INT:
		case QML_REAL:
		case QML_DOUBLE:
			switch (valueTypeKind){
		    case ENUMERATION:
		        return true;
		    }
		break;
			
		// A QObject target accepts QML objects, C++ objects and QObjects.
		case CPP_QOBJECT:{
			switch (valueTypeKind) {
			case QML_OBJECT:
			case CPP_QOBJECT:
			case CPP_OBJECT:
				return true;
			}
		}
		break;
		// QTime accepts strings from any domain.
		case CPP_QTIME: {
			switch (valueTypeKind) {
			case QML_STRING:
			case JS_STRING:
			case JS_PRIMITIVE_STRING:
			case CPP_QTIME:
				return true;
			}
			
		}
		break;
		// QDateTime accepts dates or strings.
		case CPP_QDATETIME: {
			switch (valueTypeKind) {
			case QML_DATE:
			case QML_STRING:
			case JS_DATE:
			case JS_STRING:
			case JS_PRIMITIVE_STRING:
			case CPP_QDATETIME:
				return true;
			}
		}
		break;
		case CPP_QBYTEARRAY: {
			// isString lets any string kind convert to a byte array.
			if(valueTypeKind == Kind.CPP_QBYTEARRAY || valueType.isString()){
				return true;
			}
		}
		break;
		case CPP_BYTE: {
			// A single byte accepts a string, a number or a boolean.
			if(valueType.isString() || valueType.isNumber() || valueType.isBoolean()){
				return true;
			}
		}
		break;
		// Either URL kind accepts a URL or a string from any domain.
		case CPP_URL:
		case QML_URL:
			switch (valueTypeKind) {
			case QML_URL:
			case QML_STRING:
			case CPP_URL:
			case CPP_STRING:
			case JS_STRING:
			case JS_PRIMITIVE_STRING:
				return true;	
			}
		break;	
		case ENUMERATION:
			// Two enumerations must carry equal enum info, while any number is accepted.
			if (valueType.getKind() == Kind.ENUMERATION) {
				return valueType.getEnumInfo().equals(expectedType.getEnumInfo());
			} else if(valueType.isNumber()) {
				return true;
			}
		break;
		case CPP_OBJECT:
		case QML_OBJECT:
			// An object value fits only if its component is the expected component or derives from
			// it; non-object values fall through to false.
			if (valueType.getKind() == Kind.QML_OBJECT ||
			    valueType.getKind() == Kind.CPP_OBJECT)
				return valueType.getComponentInfo().isOrIsDerivedFrom((IComponentInfo) expectedType.getComponentInfo());
		}
	
		return false;
	}
	
	@Override
	@Deprecated
	public ITypeInfo getType(IValueType value, boolean isArray) {
		if (value == null) {
			return null;
		}

		if (value == ValueType.UNKNOWN_TYPE) {
			// This branch ignores isArray and always returns the non-array variant.
			return getSimpleType(Kind.CPP_VARIANT, false);
		}
		
		String typeId =  value.getDeclaredType(); 
		if ("QVariant".equals(typeId)) { //$NON-NLS-1$
			List<ITypeInfo> types = null;
			// A too-generic value, or one with empty lists, leaves types null, which produces an
			// unconstrained variant.
			if (!value.isTooGenericType()) {
				List<SimpleValueKind> simpleVariants = value.getSimpleValueKindList();
				List<IComponentInfo> componentVariants = value.getBaseComponentInfoList();
				int size = 0;
				if (simpleVariants != null) {
					size += simpleVariants.size();
				}
				if (componentVariants != null) {
					size += componentVariants.size();
				}
				if (size > 0){
					types = new ArrayList<ITypeInfo>(size);
					if (simpleVariants != null) {
						for (SimpleValueKind simple : simpleVariants) {
							String qmlName = simple.getQMLTypeName();
							if (qmlName != null) {
								// Simple members are resolved by their QML type name in any
								// domain; kinds without one are reported and dropped.
								types.add(implGetType(null, qmlName));
							}
							else {
								System.err.println("Unknown simple value kind: " + simple); //$NON-NLS-1$
							}
						}
					}
					if (componentVariants != null) {
						for (IComponentInfo cInfo : componentVariants) {
							ITypeInfo tInfo = getTypeForComponentInfo(cInfo, false);
							// Only component members are checked for duplicates, using
							// List.contains.
							if (!types.contains(tInfo)) {
								types.add(tInfo);
							} else {
								QMLCorePlugin.warning("The type variant contains duplicated type: " + tInfo); //$NON-NLS-1$
							}
						}
					}
				}
			}		
			// The variant ID is built from its members, so an identical member list reuses the
			// cached instance.
			return getVariantType(Kind.CPP_VARIANT, types, isArray);
		}
		
		List<IEnumInfo> enums = value.getEnumInfoList();
		if (enums != null && !enums.isEmpty()) {
			// Only the first enum in the list is used.
			return getEnumType(Kind.ENUMERATION, enums.get(0), isArray);
		}

		IComponentInfo cInfo = value.getFirstBaseComponentInfo();
		if (cInfo != null)
			return getComponentType(Kind.CPP_OBJECT, cInfo, isArray);

		if(isArray){
			// The suffix is appended so that implGetType strips it again and sets isArray.
			typeId = typeId.concat(ARRAY_SUFFIX);
		}

		return implGetType(null, typeId);
	}

	public final ITypeInfo getJSString() {
		return getSimpleType(Kind.JS_PRIMITIVE_STRING);
	}

	public final ITypeInfo getJSNumber() {
		return getSimpleType(Kind.JS_PRIMITIVE_NUMBER);
	}

	public final ITypeInfo getJSBoolean() {
		return getSimpleType(Kind.JS_PRIMITIVE_BOOLEAN);
	}

	public final ITypeInfo getJSRegExp() {
		return getSimpleType(Kind.JS_REGEXP,false);
	}

	public final ITypeInfo getJSArray(boolean isArray) {
		return getSimpleType(Kind.JS_ARRAY, isArray);
	}

	public final ITypeInfo getQMLVariant() {
		return getSimpleType(Kind.QML_VARIANT, false);
	}

	public ITypeInfo getUnknownQMLType(String id) {
		// These descriptors are uncached, and their name ends in "{}", for example "Unknown type:
		// Foo{}".
		return new UnknownTypeInfo(Kind.QML_OBJECT, id);
	}

	public ITypeInfo getTypeError(String msg) {
		// Error descriptors are uncached and named "Type error: " followed by msg.
		return new ErrorTypeInfo(msg);
	}

	@Override
	public final ITypeInfo getQMLURL() {
		return getSimpleType(Kind.QML_URL, false);
	}

	private static final class UnknownTypeInfo extends AbstractTypeInfo {
		private UnknownTypeInfo(final Kind kind, final String typeName) {
			super(kind, constructTypeName(kind, typeName), false);
		}
		
		@Override
		public boolean isUnknown() {
			return true;
		}
		
		private static String constructTypeName(final Kind kind, final String typeName){
			StringBuilder sb = new StringBuilder();
			sb.append("Unknown type: "); //$NON-NLS-1$
			sb.append(typeName);
			
			if (kind == Kind.QML_OBJECT) {
				sb.append("{}"); //$NON-NLS-1$ 
			}
			
			return sb.toString();
		}
	}
	
	private static final class ErrorTypeInfo extends AbstractTypeInfo {
		private ErrorTypeInfo(final String msg) {
			super(Kind.ERROR, "Type error: " + msg, false); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the input unchanged when its array flag already matches. Otherwise it rebuilds a
	 * descriptor of the same kind with the same payload (unique ID, variant members, enum or
	 * component) and the flag switched.
	 */
	private ITypeInfo getType(final ITypeInfo tInfo, final boolean isArray) {
		final Kind kind = tInfo.getKind();
		if (tInfo.isArray() == isArray)
			return tInfo;

		if (kind.isSimple()) {
			String typeID = kind.getUniqueID();
			if(isArray){
				typeID = typeID.concat(ARRAY_SUFFIX);
			}
			
			return getSimpleType(kind, typeID, isArray);
		}

		switch (kind) {
		case CPP_VARIANT:
		case QML_VARIANT:
			return getVariantType(kind, tInfo.getVariantTypes(), isArray);
		case ENUMERATION:
			return getEnumType(kind, tInfo.getEnumInfo(), isArray);
		default:
			return getComponentType(kind, tInfo.getComponentInfo(), isArray);
		}
	}

	/**
	 * Creates the descriptor on the first request for a typeID, attaching component info when the
	 * kind names a component ID; the kind and array flag used in that first request are kept for
	 * that ID.
	 */
	private ITypeInfo getSimpleType(final Kind kind, final String typeID, final boolean isArray) {
		ITypeInfo tInfo = typeMap.get(typeID);
		if(tInfo == null) {
			IComponentInfo cInfo = null;
			String componentID = kind.getComponentID();
			if (componentID  != null) {
				cInfo = mInfo.getComponentInfoOrNullForComponentID(componentID);
			}
			
			tInfo = new ComponentTypeInfo(kind, typeID, cInfo, isArray);
			typeMap.put(typeID, tInfo);
		}
		
		return tInfo;
	}
	
	private ITypeInfo getVariantType(final Kind kind, final List<ITypeInfo> variants, final boolean isArray){
		// The ID is built from the kind, the array flag and the member list, and it is looked up
		// and stored while holding the lock on typeMap.
		String typeID = AbstractTypeInfo.constructTypeName(kind, isArray, null, variants, false);
		ITypeInfo tInfo = null;
		
		synchronized (typeMap) {
			tInfo = typeMap.get(typeID);
			if(tInfo == null) {
				IComponentInfo cInfo = null;
				String componentID = kind.getComponentID();
				if (componentID  != null) {
					cInfo = mInfo.getComponentInfoOrNullForComponentID(componentID);
				}
					
				tInfo = new VariantTypeInfo(kind, typeID, cInfo, variants, isArray);
				typeMap.put(typeID, tInfo);
			}
		}
		
		return tInfo;
	}
	
	private ITypeInfo getEnumType(final Kind kind, final IEnumInfo eInfo, final boolean isArray){
		// The enum ID is built from the kind, the array flag and the enum info, so each enum and
		// array combination shares one descriptor.
		final String typeID = AbstractTypeInfo.constructTypeName(kind, isArray, eInfo, null, false);
		ITypeInfo tInfo = null;
		synchronized (typeMap) {
			tInfo = typeMap.get(typeID);
			if(tInfo == null) {
				tInfo = new EnumTypeInfo(kind, typeID, eInfo, isArray);
				typeMap.put(typeID, tInfo);
			}
		}
		
		return tInfo;		
	}
	
	private ITypeInfo getComponentType(final Kind kind, final IBaseComponentInfo cInfo, final boolean isArray){	
		// The component ID is built the same way from the component info, and each ID is created
		// once under the lock.
		final String typeID = AbstractTypeInfo.constructTypeName(kind, isArray, cInfo, null, false);
		ITypeInfo tInfo = null;
		synchronized (typeMap) {
			tInfo = typeMap.get(typeID);
			if(tInfo == null) {
				tInfo = new ComponentTypeInfo(kind, typeID, cInfo, isArray);
				typeMap.put(typeID, tInfo);
			}
		}
		
		return tInfo;
	}

	/**
	 * Null input gives null, equal types give the first type, and any other pair widens to the QML
	 * variant.
	 */
	public ITypeInfo findCommonType(ITypeInfo type1, ITypeInfo type2) {
		if(type1 == null || type2 == null){
			return null;
		}

		if(type1.equals(type2)){
			return type1;
		}
		
		// only variant is common type for now
		return getSimpleType(Kind.QML_VARIANT, false);
	}
	
	/**
	 * 	Return IComponentInfo or IEnumInfo for this type info
	 * If this is a variant or array -> get first associated object
	 */
	public IAtomInfo getAtomInfoOrNull(ITypeInfo type){
		// Arrays map to the "#qml::Array" component whatever their item type; a variant falls back
		// to its own component info when no member has one.
		IAtomInfo aInfo = null;
		if(type.isArray()){
			aInfo = mInfo.getComponentInfoOrNullForComponentID("#qml::Array");
		} else{
			switch(type.getKind()){
			case CPP_VARIANT:
			case QML_VARIANT:
				List<ITypeInfo> variantTypes = type.getVariantTypes();
				if(variantTypes != null){
					for(ITypeInfo varType : variantTypes){
						if((aInfo = varType.getComponentInfo()) != null){
							return aInfo;
						}
					}
				}
				aInfo = type.getComponentInfo();
			break;
			case ENUMERATION:
				aInfo = type.getEnumInfo();
				break;
			default:
				aInfo = type.getComponentInfo();
				break;
			}
		}
		return aInfo;
	} 

	@Override
	public ITypeInfo getTypeForComponentInfo(final IBaseComponentInfo cInfo, final boolean isArray) {
		if (cInfo == null) {
			throw QMLCorePlugin.error("Null component info is not allowed"); //$NON-NLS-1$
		}
		
		// Components passed in from outside are always given the QML_OBJECT kind.
		return getComponentType(Kind.QML_OBJECT, cInfo, isArray);
	}
}
