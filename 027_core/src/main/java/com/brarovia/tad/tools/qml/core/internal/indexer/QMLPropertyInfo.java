package com.brarovia.tad.tools.qml.core.internal.indexer;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ValueType;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.core.model.IValueType;

/**
 * Serves as an implementation class for properties defined inside a QML file
 * 
 */
final class QMLPropertyInfo implements IPropertyInfo, IDisplayDesc {

	/** Property name */
	private final String name;
	/** Is property default? */
	private final boolean isDefault;
	/** Component declaring the property */
	private final QMLComponentInfo component;
	/** Property type string */
	private final String strType;
	/** Property value type */
	private IValueType type = null;
	/** Property declaration link */
	private final IAtomInfo.ILink location;

	/** Property display description */
	private final IDisplayDesc displayDesc;

	/**
	 * Constructor.
	 * 
	 * @param propDescr
	 *            Property descriptor
	 * @param cInfo
	 *            Declaring component
	 */
	QMLPropertyInfo(QMLFileDescriptor.PropertyDescriptor propDescr, QMLComponentInfo cInfo) {
		// Only the type string is kept here; the value type stays null until resolveType runs, and
		// getValueType throws before that.
		name = propDescr.getName();
		isDefault = propDescr.isDefault();
		component = cInfo;
		strType = propDescr.getType();
		location = propDescr.getLink();
		displayDesc = propDescr.getDisplayDesc();
	}

	/**
	 * Grouping, array, final and type info are fixed below: a property declared in a QML file is
	 * never grouped, never an array, always readable and writable.
	 */
	@Override
	public IAtomInfo.Kind getKind() {
		return IAtomInfo.Kind.PROPERTY_INFO;
	}

	@Override
	public String getPropertyID() {
		return name;
	}

	/**
	 * Returns this rather than displayDesc, so display calls go through the delegating getters
	 * below, which need displayDesc to be non-null.
	 */
	@Override
	public IDisplayDesc getDisplayDesc() {
		return this;
	}

	@Override
	public String getDeprecatedDescription() {
		return null;
	}

	@Override
	public String getQMLName() {
		return name;
	}

	@Override
	public boolean isGroupedProperty() {
		return false;
	}

	@Override
	public IPropertyInfo getGroupedPropertyInfo() {
		return null;
	}

	@Override
	public boolean isArray() {
		return false;
	}

	@Override
	public synchronized IValueType getValueType() {
		if (type == null) {
			throw QMLCorePlugin.error("Property type is not resolved"); //$NON-NLS-1$
		}
		return type;
	}

	@Override
	public ITypeInfo getTypeInfo() {
		return null;
	}

	@Override
	public boolean isReadable() {
		return true;
	}

	@Override
	public IPropertyInfo.Writable isWritable() {
		return IPropertyInfo.Writable.YES;
	}

	@Override
	public boolean isFinal() {
		return false;
	}

	@Override
	public String getDisplayName() {
		return displayDesc.getDisplayName();
	}

	@Override
	public String getShortDesc() {
		return displayDesc.getShortDesc();
	}

	@Override
	public String getLongDesc() {
		return displayDesc.getLongDesc();
	}

	/**
	 * Checks whether the property is a default property
	 * 
	 * @return Whether the property is a default property
	 */
	boolean isDefault() {
		return isDefault;
	}

	/**
	 * Get component declaring this property
	 * 
	 * @return Component declaring this property
	 */
	public IBaseComponentInfo getDeclaringComponent() {
		return component;
	}

	/**
	 * Resolves the property type.
	 * 
	 * @param snapshot
	 *            Indexer snapshot
	 * @param resolver
	 *            Import resolver
	 */
	synchronized void resolveType(IndexerSnapshot snapshot,
			ImportResolver resolver) {
		if (type == null) {
			if (strType != null) {
				type = snapshot.getGlobalModelInfo().resolveType(strType,
						component.getImportResolver(), false);
			}
			// An unresolvable or missing type string falls back to UNKNOWN_TYPE, so after this
			// call the type is never null.
			if (type == null) {
				type = ValueType.UNKNOWN_TYPE;
			}
		} else {
			throw QMLCorePlugin.error("Type is already resolved"); //$NON-NLS-1$
		}
	}

	@Override
	public IAtomInfo.ILink getDeclaration() {
		return location;
	}
}
