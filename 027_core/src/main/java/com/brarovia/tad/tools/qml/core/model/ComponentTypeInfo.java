/*
 * Type descriptor for component-typed values. It is built through the AbstractTypeInfo constructor
 * from a kind, a type ID and an array flag, and it holds the component info. Its name comes from
 * the shared constructTypeName helper, and equivalence groups related kinds instead of requiring
 * identical ones.
 */
package com.brarovia.tad.tools.qml.core.model;

final class ComponentTypeInfo extends AbstractTypeInfo {

	protected final IBaseComponentInfo cInfo;

	ComponentTypeInfo(Kind kind, String typeID, IBaseComponentInfo cInfo, boolean isArray) {
		super(kind, typeID, isArray);
		this.cInfo = cInfo;
	}

	@Override
	public IBaseComponentInfo getComponentInfo() {
		return cInfo;
	}

	@Override
	protected String constructTypeName(boolean isDisplayName) {
		return constructTypeName(kind, isArray, cInfo, null, isDisplayName);
	}

	@Override
	public boolean isEquivalentTo(ITypeInfo typeInfo) {
		// TODO currently we don't compare type IDs
		if (typeInfo instanceof ComponentTypeInfo) {
			ComponentTypeInfo cTypeInfo = (ComponentTypeInfo) typeInfo;
			// An array type never matches a non-array type, whatever the two kinds are.
			if (isArray == cTypeInfo.isArray) {
				switch (kind) {
				case JS_PRIMITIVE_NUMBER:
				case JS_NUMBER:
				case CPP_INT:
				case QML_INT:
				case QML_REAL:
				case QML_DOUBLE:
					// Numeric, string and boolean kinds defer to the other type's isNumber,
					// isString or isBoolean, so a QML_INT type matches any component type that
					// reports itself as a number.
					return typeInfo.isNumber();
				case JS_PRIMITIVE_STRING:
				case JS_STRING:
				case CPP_STRING:
				case QML_STRING:
					return typeInfo.isString();
				case JS_PRIMITIVE_BOOLEAN:
				case JS_BOOLEAN:
				case CPP_QBOOL:
				case QML_BOOL:
					return typeInfo.isBoolean();
				case CPP_URL:
				case QML_URL:
					if (cTypeInfo.kind == Kind.CPP_URL || cTypeInfo.kind == Kind.QML_URL) {
						return true;
					}
					return false;
				case CPP_OBJECT:
				case QML_OBJECT:
					// Object kinds match only when both descriptors refer to the very same
					// component info instance.
					if (cInfo == cTypeInfo.cInfo) {
						return true;
					}
					return false;
				default:
					if (kind == cTypeInfo.kind) {
						return true;
					}
					return false;
				}
			}
		}
		return false;
	}

}
