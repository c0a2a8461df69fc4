/*
 * Resolves and proposes the model-wide names: context properties, context invokables and enums,
 * plus asset paths of indexed image files when the expected value is a QUrl. resolve and
 * addProposals share visit, which with no handler returns the first match in that order, so a
 * context property hides an invokable or enum of the same name. The element given to the
 * constructor can narrow the enums offered to those of its resolved property type. visitProperty
 * is static and takes the kind, relevance and info provider from its caller.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistHandler;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLCompletionProposal;
import com.brarovia.tad.tools.qml.core.internal.util.HyperlinkUtil;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.IValueType;
import com.brarovia.tad.tools.qml.core.model.SimpleValueKind;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;

import java.util.List;

import org.eclipse.core.resources.IFile;

/**
 * Context for the model's context properties, context invokables and enums.
 *
 */
final class ModelContext extends ResolutionContext {
	/**
	 * Expected type of the value being edited. It is null when there is no element, the type
	 * cannot be resolved, or the type is QString; null lifts the enum narrowing and turns off the
	 * QUrl proposals.
	 */
	private final IValueType valueType;

	ModelContext(QMLSemantics semantics, ASTElement elem) {
		super(semantics);
		IValueType vt = null;
		if (elem != null) {
			vt = semantics.resolvePropertyType(elem);
			if (vt != null && "QString".equals(vt.getDeclaredType())) {
				vt = null;
			}
		}
		this.valueType = vt;
	}

	ModelContext(QMLSemantics semantics) {
		this(semantics, null);
	}

	@Override
	public SemanticInfo resolve(ASTName name, int partIndex) {
		// Resolve mode, with isNameOnly and isInCode both true.
		return visit(name, partIndex, null, null, true, true);
	}

	@Override
	public void addProposals(ASTAssistHandler handler, SemanticAnalyzer.Filter filter, String[] parts,
			boolean isNameOnly, boolean isScriptBinding) {
		// isScriptBinding is passed on as isInCode, which changes the suffix visitProperty gives
		// property proposals.
		visit(null, 0, handler, filter, isNameOnly, isScriptBinding);
	}

	private SemanticInfo visit(ASTName name, int partIndex, ASTAssistHandler handler, SemanticAnalyzer.Filter filter,
			boolean isNameOnly, boolean isInCode) {
		String id = name != null ? name.getPart(partIndex) : null;
		for (IPropertyInfo propInfo : semantics.getModelInfo().getContextPropertyInfoList()) {
			SemanticInfo si = visitProperty(semantics, name, id, propInfo, propInfo.getValueType(), handler, filter,
					SemanticInfo.Kind.CONTEXT_PROPERTY, QMLCompletionProposal.Relevance.CONTEXT_PROPERTY,
					QMLCompletionProposal.getInfoProvider(propInfo), isInCode);
			if (si != null) {
				return si;
			}
		}
		for (IInvokableInfo iInfo : semantics.getModelInfo().getContextInvokableInfoList()) {
			String qmlName = iInfo.getQMLName();
			if (handler != null) {
				// The filter sees each invokable with a null first argument. Only proposal mode
				// consults it; the resolve branch matches by name alone.
				if (filter == null || filter.accept(null, iInfo)) {
					handler.insertAsFunction(qmlName, iInfo.getQMLFunctionParameterList(), iInfo.hasVarArgs(),
							isNameOnly, isInCode, QMLCompletionProposal.Relevance.CONTEXT_INVOKABLE,
							QMLCompletionProposal.getInfoProvider(iInfo));
				}
			} else if (qmlName.equals(id)) {
				return new QMLInvokableSemanticInfo(semantics, name, iInfo);
			}
		}
		List<IEnumInfo> enums;
		// An unknown or int-compatible target gets every model enum. Any other typed target gets
		// only the enums of its own value type; for example, a property whose type disallows INT
		// lists just its type's enums.
		if (valueType == null || valueType.isSimpleValueAllowed(SimpleValueKind.INT)) {
			enums = semantics.getModelInfo().getEnumInfoList();
		} else {
			enums = valueType.getEnumInfoList();
		}
		for (IEnumInfo eInfo : enums) {
			if (handler != null) {
				handler.insertAsEnum(eInfo);
			} else if (id.equals(eInfo.getQMLName())) {
				return new QMLEnumSemanticInfo(semantics, name, eInfo);
			}

		}
		// Only proposals for a QUrl target add the image files, each as an asset-scheme path
		// string.
		if (handler != null && valueType != null && "QUrl".equals(valueType.getDeclaredType())) {
			for (IFile iFile : handler.getIndexedImageFiles()) {
				handler.insertAsString(HyperlinkUtil.getAssetSchemePath(iFile));
			}
		}
		return null;
	}

	static SemanticInfo visitProperty(QMLSemantics semantics, ASTName name, String id, IPropertyInfo pInfo,
			IValueType valueType, ASTAssistHandler handler, SemanticAnalyzer.Filter filter, SemanticInfo.Kind kind,
			QMLCompletionProposal.Relevance relevance, QMLCompletionProposal.InfoProvider info, boolean isInCode) {
		String qmlName = pInfo.getQMLName();
		// When a filter is given and rejects the property, nothing is proposed or resolved.
		if (filter != null && !filter.accept(null, pInfo)) return null;
		String cid = valueType.getDeclaredType();
		if (handler != null) {
			IComponentInfo cInfo = semantics.getModelInfo().getComponentInfoOrNullForComponentID(cid);
			// The suffix is null when the declared type has no component and the proposal is in
			// code. Otherwise it is "." for grouped properties and context properties and ": " for
			// the rest; a plain property proposed outside code gets ": ".
			String suffix = (cInfo == null && isInCode) ? null
					: ((pInfo instanceof IPropertyInfo && (pInfo.isGroupedProperty()
							|| (pInfo.getKind() == IAtomInfo.Kind.CONTEXT_PROPERTY_INFO))) ? "." : ": ");
			handler.insertAsWord(qmlName, suffix, suffix, handler.getKeywordImage(), relevance, info);
		} else if (id.equals(qmlName)) {
			IComponentInfo cInfo = semantics.getModelInfo().getComponentInfoOrNullForComponentID(cid);
			// A declared type with a component gives an object-type semantic object that keeps the
			// kind only for attached properties. Other types give a constant of the passed kind.
			if (cInfo != null) {
				if (kind == SemanticInfo.Kind.ATTACHED_PROPERTY) {
					return new QMLObjectTypeSemanticInfo(semantics, name, cInfo, kind);
				}
				return new QMLObjectTypeSemanticInfo(semantics, name, cInfo, false);
			}
			return new QMLSemantics.Constant(name, kind);
		}
		return null;
	}

}
