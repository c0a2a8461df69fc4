/*
 * Annotation for a grouped property whose members come from the component of the property's
 * declared type. resolve maps the next name part to a signal, invokable, slot or property of that
 * component, tried in that order, and addProposals offers the same members. The value type, model
 * info and writability reported for the annotation come from the group property itself, not from
 * its members.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistHandler;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLCompletionProposal;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.model.ISlotInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;

final class QMLGroupPropertySemanticInfo extends QMLSemantics.SimpleAnnotation {
	/**
	 * Type of the group property, built from its value type and array flag.
	 */
	private final ITypeInfo typeInfo;
	/**
	 * Component whose members are resolved and proposed, looked up by the declared type of the
	 * property's value type.
	 */
	private final IComponentInfo cInfo;
	private final IPropertyInfo gpInfo;

	QMLGroupPropertySemanticInfo(QMLSemantics semantics, ASTName name, IPropertyInfo pInfo) {
		super(semantics, name, SemanticInfo.Kind.GROUP_PROPERTY);
		this.gpInfo = pInfo;
		this.typeInfo = pInfo != null
				? semantics.getTypeRepository().getType(pInfo.getValueType(), pInfo.isArray())
				: null;
		String id = pInfo.getValueType().getDeclaredType();
		this.cInfo = semantics.getModelInfo().getComponentInfoForComponentID(id);
	}

	@Override
	public SemanticInfo resolve(ASTName name, int partIndex) {
		String strName = name.getPart(partIndex);
		// Outside JavaScript a part counts as a signal only if it can be a signal handler, and the
		// signal behind it gives a handler initialisation. Inside JavaScript the part itself is
		// looked up as a signal name and read as a signal emission.
		if (ASTElement.getJavascriptRoot(name) == null) {

			if (Utils.canBeSignalHandler(strName)) {
				ISignalInfo sInfo = cInfo.getSignalInfoOrNullFor(Utils.getSignalName(strName));
				if (sInfo != null) {
					return new QMLSignalInitSemanticInfo(semantics, name, sInfo);
				}
			}
		} else {
			ISignalInfo sInfo = cInfo.getSignalInfoOrNullFor(strName);
			if (sInfo != null) {
				return new QMLSemantics.Constant(name, SemanticInfo.Kind.SIGNAL_EMIT, sInfo);
			}
		}
		// Invokables are checked before slots and properties, so a name found in several of these
		// lists resolves to the invokable.
		for (IInvokableInfo iInfo : cInfo.getInvokableInfoList()) {
			String qmlName = iInfo.getQMLName();
			if (qmlName.equals(strName)) {
				return new QMLInvokableSemanticInfo(semantics, name, iInfo);
			}
		}
		for (ISlotInfo sInfo : cInfo.getSlotInfoList()) {
			String qmlName = sInfo.getQMLName();
			if (qmlName.equals(strName)) {
				return new QMLSemantics.Constant(name, SemanticInfo.Kind.SLOT, sInfo);
			}
		}
		IPropertyInfo pInfo = cInfo.getPropertyInfoOrNullFor(strName);
		if (pInfo != null) {
			return new QMLPropertyInitSemanticInfo(semantics, name, pInfo);
		}
		return null;
	}

	@Override
	public void addProposals(ASTAssistHandler handler, SemanticAnalyzer.Filter filter, String[] parts,
			boolean isNameOnly, boolean isInCode) {
		for (IPropertyInfo pInfo : cInfo.getPropertyInfoList()) {
			// Properties are filtered with the group property as the first argument, while
			// invokables and slots use null and signals are not filtered. The last argument is
			// true only for properties whose writability is NO.
			if (filter == null || filter.accept(this.gpInfo, pInfo)) {
				handler.insertAsProperty(pInfo.getQMLName(), false, isNameOnly, isInCode,
						QMLCompletionProposal.DEFAULT.getRelevance(cInfo, pInfo),
						QMLCompletionProposal.getInfoProvider(pInfo), pInfo.isWritable() == IPropertyInfo.Writable.NO);
			}
		}
		for (IInvokableInfo iInfo : cInfo.getInvokableInfoList()) {
			String qmlName = iInfo.getQMLName();
			if (filter == null || filter.accept(null, iInfo)) {
				handler.insertAsFunction(qmlName, iInfo.getQMLFunctionParameterList(), iInfo.hasVarArgs(),
						isNameOnly, isInCode, QMLCompletionProposal.DEFAULT.getRelevance(cInfo, iInfo),
						QMLCompletionProposal.getInfoProvider(iInfo));
			}
		}
		for (ISlotInfo sInfo : cInfo.getSlotInfoList()) {
			String qmlName = sInfo.getQMLName();
			if (filter == null || filter.accept(null, sInfo)) {
				// Slots are always proposed without variable arguments.
				handler.insertAsFunction(qmlName, sInfo.getQMLFunctionParameterList(), false,
						isNameOnly, isInCode, QMLCompletionProposal.DEFAULT.getRelevance(cInfo, sInfo),
						QMLCompletionProposal.getInfoProvider(sInfo));
			}
		}
		// Signals are offered only where the handler reports a block or object list.
		if (handler.isInBlockOrObjList()) {
			for (ISignalInfo sInfo : cInfo.getSignalInfoList()) {
				handler.insertAsSignal(sInfo.getQMLName(), sInfo.getQMLFunctionName(),
						sInfo.getQMLFunctionParameterList(), isNameOnly, isInCode,
						QMLCompletionProposal.DEFAULT.getRelevance(cInfo, sInfo),
						QMLCompletionProposal.getInfoProvider(sInfo));
			}
		}
	}

	@Override
	public ITypeInfo getValueType() {
		return this.typeInfo;
	}

	@Override
	public IAtomInfo getModelElementInfo() {
		return gpInfo;
	}

	@Override
	public IPropertyInfo.Writable getWritable() {
		// Writability of the group property, not of its members.
		return this.gpInfo.isWritable();
	}

}
