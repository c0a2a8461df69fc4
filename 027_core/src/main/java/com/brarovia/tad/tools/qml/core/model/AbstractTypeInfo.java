/*
 * Describes a value type by its kind, its id string and an array flag, and answers classification
 * questions by switching on the kind. Equality, hashing and toString all rest on the id string
 * alone. The display name goes through the overridable constructTypeName(boolean), which returns
 * the id here. The static constructTypeName builds either a display name or a unique id from a
 * kind, its atom info, its variant list and the array flag; getComponentID resolves component
 * names for it.
 */
package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.AnonymousComponentInfo;

import java.util.List;

/**
 * Abstract implementation for ITypeInfo. ITypeInfo should be used in any code that will reference
 * an ITypeInfo.
 */
@SuppressWarnings("restriction")
abstract class AbstractTypeInfo extends ITypeInfo {

	/**
	 * Appended by the static constructTypeName when isArray is true, so an array type's name ends
	 * in "[]".
	 */
	private static final String ARRAY_SUFFIX = "[]"; //$NON-NLS-1$

	protected final Kind kind;

	/**
	 * The only value equals, hashCode and toString consult, so two type infos with the same id are
	 * equal whatever their kind or class.
	 */
	protected final String typeId;

	protected final boolean isArray;

	protected AbstractTypeInfo(final Kind kind, final String typeId, final boolean isArray) {
		this.kind = kind;
		this.typeId = typeId;
		this.isArray = isArray;
	}

	@Override
	public final Domain getDomain() {
		return this.kind.getDomain();
	}

	@Override
	public final boolean isArray() {
		return this.isArray;
	}

	@Override
	public boolean isUnknown() {
		return false;
	}

	@Override
	public boolean isError() {
		// Not final, so subclasses may widen what counts as an error; here only the ERROR kind
		// does.
		if (this.kind == Kind.ERROR) {
			return true;
		}
		return false;
	}

	@Override
	public final boolean isQMLObject() {
		if (this.kind == Kind.QML_OBJECT) {
			return true;
		}
		return false;
	}

	@Override
	public final boolean isNumber() {
		// Groups the JavaScript, C++ and QML numeric kinds; any kind not listed, including arrays
		// of these kinds, falls to false.
		switch (getKind()) {
		case JS_PRIMITIVE_NUMBER:
		case JS_NUMBER:
		case CPP_INT:
		case QML_INT:
		case QML_REAL:
		case QML_DOUBLE:
			return true;
		default:
			return false;
		}
	}

	@Override
	public final boolean isString() {
		switch (getKind()) {
		case JS_PRIMITIVE_STRING:
		case JS_STRING:
		case CPP_STRING:
		case QML_STRING:
			return true;
		default:
			return false;
		}
	}

	@Override
	public final boolean isBoolean() {
		switch (getKind()) {
		case JS_PRIMITIVE_BOOLEAN:
		case JS_BOOLEAN:
		case CPP_QBOOL:
		case QML_BOOL:
			return true;
		default:
			return false;
		}
	}

	@Override
	public final boolean isVariant() {
		switch (getKind()) {
		case CPP_VARIANT:
		case QML_VARIANT:
			return true;
		default:
			return false;
		}
	}

	@Override
	public final String getDisplayName() {
		// The base constructTypeName returns typeId, so the display name equals the id unless a
		// subclass overrides it.
		return constructTypeName(true).toString();
	}

	@Override
	protected final String getTypeID() {
		return this.typeId;
	}

	@Override
	@SuppressWarnings("nls")
	public final String toString() {
		return this.typeId;
	}

	@Override
	public boolean isEquivalentTo(final ITypeInfo typeInfo) {
		return equals(typeInfo);
	}

	@Override
	public final boolean equals(final Object obj) {
		if (obj instanceof ITypeInfo) {
			// Accepts any ITypeInfo and compares its getTypeID with this id.
			return this.typeId.equals(((ITypeInfo) obj).getTypeID());
		}
		return false;
	}

	@Override
	public final int hashCode() {
		return this.typeId.hashCode();
	}

	@Override
	public IBaseComponentInfo getComponentInfo() {
		return null;
	}

	@SuppressWarnings({ "static-method" })
	protected String constructTypeName(final boolean isDisplayName) {
		//subclasses can override to do fancy things if need be
		return this.typeId;
	}

	@Override
	protected final Kind getKind() {
		return this.kind;
	}

	@Override
	@SuppressWarnings("static-method")
	protected List<ITypeInfo> getVariantTypes() {
		return null;
	}

	@Override
	@SuppressWarnings("static-method")
	public IEnumInfo getEnumInfo() {
		return null;
	}

	/**
	 * Display mode starts with the kind's declaration name, skipped when null; id mode starts with
	 * its unique id. Only non-simple kinds get a suffix, and the array flag adds "[]" last. For
	 * example, in id mode a QML_VARIANT over two types with ids A and B gives unique id + "<A,B>".
	 */
	static String constructTypeName(final Kind kind,
			final boolean isArray,
			final IAtomInfo atomInfo,
			final List<ITypeInfo> variants,
			final boolean isDisplayName) {
		final StringBuilder sb = new StringBuilder();
		if (isDisplayName) {
			final String name = kind.getDeclarationName();
			if (name != null) {
				sb.append(name);
			}
		} else {
			sb.append(kind.getUniqueID());
		}
		if (!kind.isSimple()) {
			if (isDisplayName) {
				switch (kind) {
				case CPP_QOBJECT:
				case CPP_OBJECT:
				case QML_OBJECT:
					// A built-in component is named by its first export: the plugin name and a dot
					// when the plugin name is non-empty, then the component name. With no exports
					// it falls back to the component id.
					if (atomInfo instanceof IBuiltInComponentInfo) {
						final IBuiltInComponentInfo bInfo = (IBuiltInComponentInfo) atomInfo;
						final List<IExportInfo> exports = bInfo.getExportInfoList();
						if (exports != null && !exports.isEmpty()) {
							final IExportInfo export = exports.get(0);
							final String pluginName = export.getPluginName();
							if((pluginName != null) && (!pluginName.isEmpty())) {
								sb.append(export.getPluginName());
								sb.append('.');
							}
							sb.append(export.getComponentName());
						} else {
							sb.append(bInfo.getComponentID());
						}

					} else {
						// Any other atom is cast to IBaseComponentInfo, so a non-component atom
						// for an object kind throws ClassCastException.
						sb.append(getComponentID((IBaseComponentInfo) atomInfo));
					}
					break;
				case CPP_VARIANT:
				case QML_VARIANT:
					if (variants != null) {
						sb.append("<"); //$NON-NLS-1$
						for (final ITypeInfo type : variants) {
							sb.append(type.getDisplayName());
							sb.append(',');
						}
						// Turns the trailing comma into '>'; for an empty list the '<' itself
						// becomes '>'.
						sb.setCharAt(sb.length() - 1, '>');
					}
					break;
				case ENUMERATION:
					if (atomInfo != null) {
						sb.append(((IEnumInfo) atomInfo).getEnumID());
					} else {
						sb.append("enumeration"); //$NON-NLS-1$
					}
					break;
				default:
					break;
				}
				//we want to replace "::" with "." for user displays
				//and we are looking for all occurrences of "::"
				int i = sb.length();
				while ((i = sb.lastIndexOf("::", i)) >= 0) { //$NON-NLS-1$
					sb.deleteCharAt(i);
					sb.setCharAt(i, '.');
				}
			} else {
				// Id mode never reads export info and never rewrites "::".
				switch (kind) {
				case CPP_QOBJECT:
				case CPP_OBJECT:
				case QML_OBJECT:
					sb.append(getComponentID((IBaseComponentInfo) atomInfo));
					break;
				case CPP_VARIANT:
				case QML_VARIANT:
					if (variants != null) {
						sb.append("<"); //$NON-NLS-1$
						for (final ITypeInfo type : variants) {
							sb.append(type.getTypeID());
							sb.append(',');
						}
						sb.setCharAt(sb.length() - 1, '>');
					}
					break;
				case ENUMERATION:
					if (atomInfo != null) {
						sb.append(((IEnumInfo) atomInfo).getEnumID());
					} else {
						sb.append("enumeration"); //$NON-NLS-1$
					}
					break;
				default:
					break;
				}
			}
		}
		if (isArray) {
			sb.append(ARRAY_SUFFIX);
		}
		return sb.toString();
	}

	private static String getComponentID(IBaseComponentInfo cInfo) {
		// An anonymous component is named by the first entry of its super component list; an empty
		// list makes get(0) throw.
		if (cInfo instanceof AnonymousComponentInfo) {
			//an anonymous component's superclass is what we want
			//an anonymous component by definition has only 1 superclass
			cInfo = (IBaseComponentInfo) cInfo.getSuperComponentInfoList().get(0);
		}
		if (cInfo == null) {
			System.out.println("ff");
		}
		return cInfo.getComponentID();
	}
}
