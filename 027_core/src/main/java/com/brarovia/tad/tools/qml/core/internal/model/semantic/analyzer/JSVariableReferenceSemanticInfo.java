/*
 * Annotates a use of a JavaScript variable or parameter, taking its value type and member context
 * from the semantic info of its declaration name. Member names after the variable are resolved and
 * proposed through a QMLTypeContext for the declaration's component, or for QVariant when the
 * declaration has none.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistHandler;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLCompletionProposal;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;

final class JSVariableReferenceSemanticInfo extends QMLSemantics.SimpleAnnotation
{
  private final ASTName varDecl;
  private QMLTypeContext typeContext;

  /**
   * Package-visible and not final, so other classes in this package can replace the type copied
   * from the declaration.
   */
  ITypeInfo valueType;

  JSVariableReferenceSemanticInfo(QMLSemantics semantics, ASTName name, ASTName varDecl)
  {
    super(semantics, name, SemanticInfo.Kind.REF_JS_VAR);
    this.varDecl = varDecl;

    // If the declaration has no semantic info, valueType is null and the QVariant context is used.
    final SemanticInfo info = semantics.getSemanticInfo(varDecl);
    valueType = (info != null) ? info.getValueType() : null;

    // Fall back to QVariant when the declaration has no component type
    final IComponentInfo typeInfo;
    IAtomInfo minfo;
    if ((info != null) && ((minfo = info.getModelElementInfo()) instanceof IComponentInfo)) {
      typeInfo = (IComponentInfo)minfo;
    } else {
      typeInfo = semantics.getModelInfo().getComponentInfoOrNullForQMLName("QVariant");
    }
    typeContext = new QMLTypeContext(semantics, typeInfo, QMLCompletionProposal.DEFAULT);
  }

  @Override
  public SemanticInfo resolve(ASTName name, int partIndex)
  {
    // The constructor always sets typeContext, so resolution is delegated to it.
    return (typeContext != null) ? typeContext.resolve(name, partIndex) : null;
  }

  @Override
  public void addProposals(final ASTAssistHandler handler, final SemanticAnalyzer.Filter filter, final String[] parts, final boolean isNameOnly, boolean isInCode)
  {
    typeContext.addProposals(handler, filter, parts, isNameOnly, isInCode);
  }

  @Override
  public ITypeInfo getValueType()
  {
    return valueType;
  }

  @Override
  public IAtomInfo getModelElementInfo() {
    return null;
  }

}
