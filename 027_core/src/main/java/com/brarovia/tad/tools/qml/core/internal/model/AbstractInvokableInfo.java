/*
 * Holds the identity, QML name, display text, parameter list, return type string and declaring
 * component of a callable model element, with the source link left for subclasses to fill in.
 * Display getters fall back to the QML name or empty text when no display description was given.
 * The declaring component is set once after construction. getRetTypeInfo turns the return type
 * string into a type from a model info, trying value types first and component IDs second.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfoRegistry;
import com.brarovia.tad.tools.qml.core.model.IValueType;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;

import java.util.Collections;
import java.util.List;

/**
 * Base class for all invokables.
 * 
 */
public abstract class AbstractInvokableInfo implements IInvokableInfo,
		IDisplayDesc {

	/** invokable unique ID */
	private final String id;
	/** Invokable Qml name */
	protected final String qmlName;
	/** Declaration (source location) link to the invokable */
	protected IAtomInfo.ILink location;
	/** Invokable display description */
	private final IDisplayDesc displayDesc;
	/** Deprecation message */
	private final String deprecated;
	/** Function parameter list */
	private final List<String> qmlFunctionParamList;
	/** Whether invokable has variable arguments */
	private final boolean hasVarArgs;
	/** Component info declaring this invokable */
	private IBaseComponentInfo componentInfo;
	/** Invokable return type as string */
	private final String retType;

	/**
	 * Constructor
	 * 
	 * @param id
	 * @param qmlName
	 * @param displayDesc
	 * @param deprecated
	 * @param qmlFunctionParamList
	 * @param hasVarArgs
	 * @param retType
	 */
	public AbstractInvokableInfo(String id, String qmlName,
			IDisplayDesc displayDesc, String deprecated,
			List<String> qmlFunctionParamList, boolean hasVarArgs,
			String retType) {
		this.id = id;
		this.qmlName = qmlName;
		this.displayDesc = displayDesc;
		this.deprecated = deprecated;
		// A null parameter list becomes an empty list, so getQMLFunctionParameterList never
		// returns null.
		if (qmlFunctionParamList == null) {
			this.qmlFunctionParamList = Collections.emptyList();
		} else {
			this.qmlFunctionParamList = TypeUtil.immutableList(qmlFunctionParamList,
					String.class);
		}
		this.hasVarArgs = hasVarArgs;
		this.retType = retType;
	}

	/**
	 * Constructor
	 * 
	 * @param qmlName
	 * @param displayDesc
	 * @param deprecated
	 * @param qmlFunctionParamList
	 * @param hasVarArgs
	 */
	public AbstractInvokableInfo(String qmlName, IDisplayDesc displayDesc,
			String deprecated, List<String> qmlFunctionParamList,
			boolean hasVarArgs) {
		// The QML name doubles as the ID, and no return type is stored, so getRetTypeInfo returns
		// null for invokables built this way.
		this(qmlName, qmlName, displayDesc, deprecated, qmlFunctionParamList,
				hasVarArgs, null);
	}

	@Override
	public IBaseComponentInfo getDeclaringComponent() {
		return componentInfo;
	}

	@Override
	public IDisplayDesc getDisplayDesc() {
		// Without a display description the invokable acts as its own, and its getters then yield
		// the QML name and empty descriptions.
		return displayDesc != null ? displayDesc : this;
	}

	@Override
	public String getDeprecatedDescription() {
		return deprecated;
	}

	@Override
	public String getDisplayName() {
		return displayDesc != null ? displayDesc.getDisplayName() : qmlName;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public IAtomInfo.Kind getKind() {
		return IAtomInfo.Kind.INVOKABLE_INFO;
	}

	@Override
	public String getLongDesc() {
		return displayDesc != null ? displayDesc.getLongDesc() : ""; //$NON-NLS-1$
	}

	@Override
	public List<String> getQMLFunctionParameterList() {
		return qmlFunctionParamList;
	}

	@Override
	public String getQMLName() {
		return qmlName;
	}

	@Override
	public String getReturnType() {
		return retType;
	}

	@Override
	public String getShortDesc() {
		return displayDesc != null ? displayDesc.getShortDesc() : ""; //$NON-NLS-1$
	}

	@Override
	public boolean hasVarArgs() {
		return hasVarArgs;
	}

	public final void setComponentInfo(IBaseComponentInfo compInfo) {
		// A second call raises an error once a non-null component is stored; a null first value
		// leaves the field open for a later call.
		if (componentInfo != null) {
			throw QMLCorePlugin.error("Component info already set"); //$NON-NLS-1$
		}
		componentInfo = compInfo;
	}

	@Override
	public IAtomInfo.ILink getDeclaration() {
		return location;
	}

	@Override
	public ITypeInfo getRetTypeInfo(IModelInfo mInfo) {

		String retT = getReturnType();
		if ((retT == null) || (retT.isEmpty())) {
			return null;
		}

		if (mInfo == null) {
			return null;
		}

		IValueType valueType = null;
		// A return type of "Array" is flagged as an array but still resolved under the name
		// "Array" itself.
		boolean isArray = "Array".equals(retT); //$NON-NLS-1$
		// The special return type "new" resolves the invokable's own ID instead of the return
		// string.
		if ("new".equals(retT)) { //$NON-NLS-1$
			valueType = mInfo.resolveType(getID());
		} else {
			// For example "Item[]" sets isArray and leaves "Item" for the lookup.
			if (retT.endsWith("[]")) { //$NON-NLS-1$
				isArray = true;
				retT = retT.substring(0, retT.length() - 2);
			}
			// For example "QtQuick:Item" resolves "Item"; since lcol must be above zero, ":Item"
			// is looked up whole.
			int lcol = retT.lastIndexOf(':');
			valueType = mInfo.resolveType(lcol > 0 ? retT.substring(lcol + 1)
					: retT);
		}

		ITypeInfoRegistry types = mInfo.getTypeRegistry();

		if (valueType != null) {
			return types.getType(valueType, isArray);
		}

		// maybe prototype/ component name?
		IComponentInfo ci = mInfo.getComponentInfoOrNullForComponentID(retT);
		// The component lookup uses retT with any "[]" removed but any colon prefix kept, and
		// "new" is looked up literally.
		if (ci != null) {
			return types.getTypeForComponentInfo(ci, isArray);
		}
		return null;
	}
}
