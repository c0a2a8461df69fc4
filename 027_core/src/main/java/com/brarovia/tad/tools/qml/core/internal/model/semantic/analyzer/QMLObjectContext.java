/*
 * Resolves names and builds completion proposals inside one QML object literal. The constructor
 * chooses the object's component info. For the root object it is the component registered for the
 * semantics' component id. Otherwise it is an anonymous component built from the object's inline
 * functions, properties and signals, falling back to the model component for the object's type
 * name. A QMLTypeContext over that info answers for inherited members. resolve first classifies
 * the name by where it sits, then searches the object's own members, "parent" and attached
 * properties, and finally the type context; addProposals walks the same member search with a
 * handler.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistHandler;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLCompletionProposal;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLMember;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLSignal;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.ArrayList;
import java.util.List;

final class QMLObjectContext extends ResolutionContext {
	/**
	 * Null when the object's type name is unknown to the model and no inline declarations exist.
	 */
	private final IBaseComponentInfo componentInfo;
	private final ASTQMLObject qmlObj;
	private final QMLTypeContext typeContext;

	QMLObjectContext(QMLSemantics semantics, ASTQMLObject qmlObj) {
		super(semantics);
		this.qmlObj = qmlObj;
		String typeName = null;
		IComponentInfo typeInfo = null;
		IBaseComponentInfo cInfo = null;
		if (qmlObj != null) {
			ASTName objType = qmlObj.getObjectID();
			if (objType != null) {
				typeName = objType.getID();
				typeInfo = semantics.getModelInfo().getComponentInfoOrNullForQMLName(typeName);
				if (typeInfo != null) {
					ASTList<ASTQMLMember> members = qmlObj.getMembers();
					if (members != null) {
						// The component-id lookup applies only to the root object and only when
						// the object has a member list. With no members, componentInfo stays the
						// plain type info.
						if (ASTElement.isRootObject(qmlObj)) {
							String cid = semantics.getComponentID();
							if (cid != null) {
								cInfo = semantics.getModelInfo().getComponentInfoOrNullForComponentID(cid);
							}
						}
						if (cInfo == null) {
							// An anonymous component exists only if at least one function,
							// property or signal was found. complete() runs once, after all of
							// them have been collected.
							AnonymousComponentInfo objInfo = getAnonymousComponentInfo(null, qmlObj, typeInfo);
							if (objInfo != null) {
								objInfo.complete();
								cInfo = objInfo;
							}
						}
					}
				}
			}
		}
		// Falls back to typeInfo, which may itself be null.
		this.componentInfo = cInfo != null ? cInfo : typeInfo;
		// The type context is created even when componentInfo is null.
		this.typeContext = new QMLTypeContext(semantics, componentInfo, QMLCompletionProposal.DEFAULT);
	}

	// Collects functions, properties and signals declared inline into an anonymous component,
	// descending into lower-case (grouped) object values.
	private AnonymousComponentInfo getAnonymousComponentInfo(AnonymousComponentInfo acInfo, ASTQMLObject qmlObj,
			IComponentInfo typeInfo) {
		ASTList<ASTQMLMember> members = qmlObj.getMembers();
		if (members != null) {
			for (ASTQMLMember m : members) {
				switch (m.getType()) {
				case QMLParser.QML_FUNCTION:
					// The anonymous component is created on the first declaration found, so an
					// object without declarations yields null.
					if (acInfo == null) {
						acInfo = new AnonymousComponentInfo(semantics.getAnnonymousName(), qmlObj, typeInfo);
					}
					acInfo.createInvokable(semantics, (ASTQMLFunction) m);
					break;
				case QMLParser.QML_DEFAULT_VALUE:
					ASTQMLNamedValue nv = (ASTQMLNamedValue) m;
					ASTExpression value = nv.getValue();
					if (value instanceof ASTQMLObject) {
						ASTQMLObject obj = (ASTQMLObject) value;
						ASTName objID = obj.getObjectID();
						if (objID != null) {
							String objName = objID.getID();
							// Only values whose type name starts lower-case are merged, as in
							// "font { ... }". "Rectangle { ... }" is skipped. The recursion passes
							// along the current acInfo, so nested declarations join the same
							// component; if none exists yet, it is created for the nested object.
							if (objName != null && !objName.isEmpty() && Character.isLowerCase(objName.charAt(0))) {
								acInfo = getAnonymousComponentInfo(acInfo, obj, typeInfo);
							}
						}
					}
					break;
				case QMLParser.QML_PROPERTY:
					if (acInfo == null) {
						acInfo = new AnonymousComponentInfo(semantics.getAnnonymousName(), qmlObj, typeInfo);
					}
					acInfo.createProperty(semantics.getFile(), semantics, (ASTQMLProperty) m);
					break;
				case QMLParser.QML_SIGNAL:
					if (acInfo == null) {
						acInfo = new AnonymousComponentInfo(semantics.getAnnonymousName(), qmlObj, typeInfo);
					}
					acInfo.createSignal(semantics, (ASTQMLSignal) m);
					break;
				}
			}
		}
		return acInfo;
	}

	@Override
	public void addProposals(ASTAssistHandler handler, SemanticAnalyzer.Filter filter, String[] parts,
			boolean isNameOnly, boolean isInCode) {
		ASTElement el = handler.getCurrentElement();
		ASTQMLNamedValue nv = ASTElement.getNamedValue(el);
		// When the current element is a list inside a binding that has no name, the previous
		// element is used to find the binding instead.
		if (nv != null && nv.getName() == null && el instanceof ASTList) {
			el = handler.getPrevElement();
			nv = ASTElement.getNamedValue(el);
		}
		ASTName nvn = nv == null ? null : nv.getName();
		// Adds the object's own members first. If no info comes back for the binding's name and
		// the cursor is in code, proposals come from the group property that qmlObj itself
		// initializes, if any.
		if (visit(nvn, 0, handler, isNameOnly, isInCode) == null) {
			if (isInCode) {
				ResolutionContext ctx = semantics.resolveNamedValueName(qmlObj);
				if (ctx instanceof QMLGroupPropertySemanticInfo) {
					ctx.addProposals(handler, filter, parts, isNameOnly, true);
				}
			}
		}
		// Inherited members from the type context and the "id" keyword are always proposed,
		// whatever the branches above did.
		typeContext.addProposals(handler, filter, parts, isNameOnly, isInCode);
		if (filter == null || filter.accept("id")) {
			handler.insertAsProperty("id", false, isNameOnly, isInCode,
					QMLCompletionProposal.Relevance.SUPER_TYPE_PROPERTY, QMLCompletionProposal.ID_INFO_PROVIDER, true);
		}
	}

	@Override
	public SemanticInfo resolve(ASTName name, int partIndex) {
		SemanticInfo result;
		if (qmlObj != null && name != null) {
			String qmlName = name.getPart(partIndex);
			ASTName objectID = qmlObj.getObjectID();
			// Identity comparison: the name is this object's own type-name node. If the parent's
			// type declares a grouped property of that name, as with "font { }", the object is
			// treated as a group-property initializer rather than a typed object.
			if (objectID == name) {
				ASTName pid;
				ASTQMLObject parentObj = (ASTQMLObject) ASTElement.getParent(qmlObj, 174);
				if (parentObj != null && (pid = parentObj.getObjectID()) != null) {
					IComponentInfo cInfo = semantics.getModelInfo().getComponentInfoOrNullForQMLName(pid.getID());
					if (cInfo != null) {
						IPropertyInfo pInfo = cInfo.getPropertyInfoOrNullFor(qmlName);
						if (pInfo != null && pInfo.isGroupedProperty()) {
							return new QMLGroupPropertySemanticInfo(semantics, name, pInfo);
						}
					}
				}
				if (componentInfo != null) {
					return new SimpleSemanticInfo(semantics, name, SemanticInfo.Kind.OBJECT_NAME, this, componentInfo);
				} else {
					return null;
				}
			} else {
				// Covers a name that is the binding name of a named value lying two levels below
				// this object, that is, a binding written directly in it.
				ASTQMLNamedValue nv = (ASTQMLNamedValue) ASTElement.getParent(name, 171);
				if (objectID != null && nv != null && nv.getName() == name
						&& ASTElement.getParentByIndex(nv, 2) == qmlObj) {
					IComponentInfo cInfo = semantics.getModelInfo().getComponentInfoOrNullForQMLName(objectID.getID());
					// A simple "id" binding resolves to an init carrying the type's component
					// info, which may be null.
					if ("id".equals(qmlName) && name.isSimple()) {
						return new QMLPropertyInitSemanticInfo(semantics, name, cInfo);
					} else {
						IPropertyInfo pInfo;
						// Lookup order for a binding name is: inherited property from the type
						// context, then a property declared in this object, then a signal handler.
						if ((pInfo = typeContext.getPropertyInfoOrNull(qmlName)) != null) {
							if (pInfo.isGroupedProperty()) {
								return new QMLGroupPropertySemanticInfo(semantics, name, pInfo);
							} else {
								return new QMLPropertyInitSemanticInfo(semantics, name, pInfo);
							}
						}
						ASTQMLProperty qmlProp;
						if ((qmlProp = getPropertyOrNull(qmlName)) != null) {
							return new QMLPropertyInitSemanticInfo(semantics, name, qmlProp);
						}
						ISignalInfo sigInfo;
						// sigInfo is null when only a locally declared signal matches. The init is
						// still returned, just without model signal info.
						if ((sigInfo = typeContext.getSignalInfoOrNull(qmlName)) != null
								|| getSignalOrNull(qmlName) != null) {
							return new QMLSignalInitSemanticInfo(semantics, name, sigInfo);
						}
					}
				}
			}
		}
		// Reached for every other name, and for bindings the checks above could not classify.
		if ((result = visit(name, partIndex, null, false, false)) != null) {
			return result;
		}
		if ((result = typeContext.resolve(name, partIndex)) != null) {
			return result;
		}
		return null;

	}

	// Resolves the name against the object's members when handler is null, otherwise adds proposals.
	private SemanticInfo visit(ASTName name, int partIndex, ASTAssistHandler handler, boolean isNameOnly,
			boolean isInCode) {
		// Resolve mode compares each member against this one part; proposal mode ignores it except
		// for signals, "parent" and attached properties.
		String id = name != null ? name.getPart(partIndex) : null;
		if (qmlObj != null) {
			// Members are scanned in declaration order, and the first match returns.
			for (ASTQMLMember m : qmlObj.getMembers()) {
				switch (m.getType()) {
				case QMLParser.QML_FUNCTION: {
					ASTQMLFunction fceElem = (ASTQMLFunction) m;
					ASTName nameElem = fceElem.getName();
					if (nameElem != null) {
						String qmlName = nameElem.getID();
						if (handler != null) {
							// Functions are proposed only in code, together with the parameter
							// names from their declaration.
							if (isInCode) {
								List<String> params = null;
								ASTList<ASTSimpleName> astParams = fceElem.getParameterList();
								if (astParams != null) {
									params = new ArrayList<String>(astParams.size());
									for (ASTSimpleName astParam : astParams) {
										params.add(astParam.getID());
									}
								}
								handler.insertAsFunction(qmlName, params, false, isNameOnly, isInCode, 
										QMLCompletionProposal.Relevance.OBJECT_FUNCTION, null);
							}
						} else if (id.equals(qmlName)) {
							return new QMLSemantics.Constant(name, SemanticInfo.Kind.FUNCTION,
									getFunctionInfo(componentInfo, nameElem));
						}
					}
					break;
				}
				case QMLParser.QML_SIGNAL: {
					ASTQMLSignal sigElem = (ASTQMLSignal) m;
					ASTName nameElem = sigElem.getName();
					if (nameElem != null) {
						String qmlName = nameElem.getID();
						// Signal handlers are proposed only inside a block or object list.
						// Otherwise, even with a handler, the signal name is compared against the
						// part and may resolve to an emit.
						if (handler != null && handler.isInBlockOrObjList()) {
							ISignalInfo sInfo = componentInfo != null ? componentInfo.getSignalInfoOrNullFor(qmlName)
									: null;
							QMLCompletionProposal.InfoProvider ip = null;
							if (sInfo != null) {
								ip = QMLCompletionProposal.getInfoProvider(sInfo);
							}
							handler.insertAsSignal(Utils.getSignalHandlerName(qmlName), qmlName,
									sInfo != null ? sInfo.getQMLFunctionParameterList() : null, isNameOnly, isInCode,
									QMLCompletionProposal.Relevance.OBJECT_SIGNAL, ip);
						} else if (qmlName.equals(id)) {
							return new QMLSemantics.Constant(name, SemanticInfo.Kind.SIGNAL_EMIT,
									componentInfo != null ? componentInfo.getSignalInfoOrNullFor(qmlName) : null);
						}
					}
					break;
				}
				case QMLParser.QML_PROPERTY: {
					ASTQMLProperty propElem = (ASTQMLProperty) m;
					ASTSimpleName nameElem = propElem.getPropertyName();
					if (nameElem != null) {
						String qmlName = nameElem.getID();
						// For a property "color" this checks "colorChanged" as an emit, its
						// handler name from Utils.getSignalHandlerName as a handler init, and
						// "color" itself as a reference.
						String propChangedSignalName = qmlName + "Changed";
						String propChangedSignalHandler = Utils.getSignalHandlerName(propChangedSignalName);
						if (handler != null) {
							handler.insertAsProperty(qmlName, false, isNameOnly, isInCode,
									QMLCompletionProposal.Relevance.OBJECT_PROPERTY, null, false);
						} else if (id.equals(qmlName)) {
							// Without matching component info there is no reference result, and
							// the search moves on past the member loop.
							if (componentInfo != null) {
								IPropertyInfo pInfo = componentInfo.getPropertyInfoOrNullFor(id);
								if (pInfo != null) {
									return new QMLPropertyReferenceSemanticInfo(semantics, nameElem, pInfo);
								}
							}
						} else if (id.equals(propChangedSignalHandler)) {
							return new QMLSignalInitSemanticInfo(semantics, nameElem,
									componentInfo != null
											? componentInfo.getSignalInfoOrNullFor(Utils.getSignalName(id)) : null);
						} else if (id.equals(propChangedSignalName)) {
							return new QMLSemantics.Constant(name, SemanticInfo.Kind.SIGNAL_EMIT,
									componentInfo != null ? componentInfo.getSignalInfoOrNullFor(propChangedSignalName)
											: null);
						}
					}
					break;
				}
				case QMLParser.QML_NAMED_VALUE:
					// Bindings are checked only in resolve mode. A binding of a known property to
					// an object value yields that object as REF_OBJECT, so later name parts can
					// resolve inside it.
					if (handler == null) {
						ASTQMLNamedValue nv = (ASTQMLNamedValue) m;
						ASTName nvName = nv.getName();
						String qmlName;
						if (nvName != null && (qmlName = nvName.getID()) != null && id.equals(qmlName)) {
							if (typeContext.containsProperty(qmlName)) {
								ASTExpression value = nv.getValue();
								if (value != null && value.getType() == QMLParser.QML_OBJECT) {
									return new QMLObjectSemanticInfo(semantics, (ASTQMLObject) value,
											SemanticInfo.Kind.REF_OBJECT);
								}
							}
						}
					}
				}
			}
		}

		// "parent" resolves to the context already annotated on the enclosing object's type name.
		// It fails if that object has no annotation or context.
		if ("parent".equals(id)) {
			ASTQMLObject parentObj = getParentObject(qmlObj);
			if (parentObj != null) {
				QMLSemantics.Annotation sm = semantics.getNameSemantics(parentObj.getObjectID());
				ResolutionContext ctx;
				if (sm != null && (ctx = sm.getContext()) != null) {
					return new SimpleSemanticInfo(semantics, name, SemanticInfo.Kind.PARENT, ctx);
				}
			}
		}

		for (IPropertyInfo propInfo : semantics.getModelInfo().getAttachedPropertyInfoList()) {
			// In code, non-grouped attached properties whose value type has base components are
			// skipped.
			if (isInCode && !propInfo.isGroupedProperty()) {
				if (!propInfo.getValueType().getBaseComponentInfoList().isEmpty()) {
					continue;
				}
			}
			// The handler is passed through, and the first non-null result stops the search.
			SemanticInfo si = ModelContext.visitProperty(semantics, name, id, propInfo, propInfo.getValueType(),
					handler, null, SemanticInfo.Kind.ATTACHED_PROPERTY,
					QMLCompletionProposal.Relevance.ATTACHED_PROPERTY, QMLCompletionProposal.getInfoProvider(propInfo),
					isInCode);
			if (si != null) {
				return si;
			}
		}

		return null;
	}

	@Override
	protected boolean isQMLObjectContext() {
		return true;
	}

	final IBaseComponentInfo getComponentInfo() {
		return componentInfo;
	}

	/**
	 * Linear scan for a property declared in this object, matched by exact name. Inherited
	 * properties are not seen here.
	 */
	final ASTQMLProperty getPropertyOrNull(String qmlName) {
		if (qmlObj != null) {
			ASTName n;
			for (ASTQMLMember m : qmlObj.getMembers()) {
				if (m.getType() == QMLParser.QML_PROPERTY) {
					ASTQMLProperty prop = (ASTQMLProperty) m;
					if ((n = prop.getPropertyName()) != null) {
						if (qmlName.equals(n.getID())) {
							return prop;
						}
					}
				}
			}
		}
		return null;
	}

	final ASTQMLSignal getSignalOrNull(String qmlName) {
		// Only names accepted by Utils.canBeSignalHandler are tried, and the signal name derived
		// from them is compared with the declared signals.
		if (qmlObj != null && Utils.canBeSignalHandler(qmlName)) {
			String name = Utils.getSignalName(qmlName);
			ASTName n;
			for (ASTQMLMember m : qmlObj.getMembers()) {
				if (m.getType() == QMLParser.QML_SIGNAL) {
					ASTQMLSignal signal = (ASTQMLSignal) m;
					if ((n = signal.getName()) != null) {
						if (name.equals(n.getID())) {
							return signal;
						}
					}
				}
			}
		}
		return null;
	}

	static ASTQMLObject getParentObject(ASTElement elem) {
		return (ASTQMLObject) ASTElement.getParent(elem, 174);
	}

	/**
	 * Returns the first invokable whose QML name equals the function's name. Returns null when
	 * cInfo is null or nothing matches.
	 */
	private static IInvokableInfo getFunctionInfo(IBaseComponentInfo cInfo, ASTName fceNameElem) {
		if (cInfo != null) {
			String fceName = fceNameElem.getID();
			for (IInvokableInfo iInfo : cInfo.getInvokableInfoList()) {
				if (iInfo.getQMLName().equals(fceName)) {
					return iInfo;
				}
			}
		}
		return null;
	}
}
