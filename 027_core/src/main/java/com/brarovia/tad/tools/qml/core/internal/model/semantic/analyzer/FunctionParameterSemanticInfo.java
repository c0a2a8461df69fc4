/*
 * Annotates a function parameter name with kind PARAMETER; it offers no members to resolve or
 * propose and points to no model element.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistHandler;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;

final class FunctionParameterSemanticInfo extends QMLSemantics.SimpleAnnotation
{
  FunctionParameterSemanticInfo(QMLSemantics semantics, ASTName name)
  {
    super(semantics, name, SemanticInfo.Kind.PARAMETER);
  }

  @Override
  public SemanticInfo resolve(ASTName name, int partIndex)
  {
    // Parts after a parameter name never resolve through this annotation.
    return null;
  }

  @Override
  public void addProposals(final ASTAssistHandler handler, final SemanticAnalyzer.Filter filter, final String[] parts, final boolean isNameOnly, boolean isInCode)
  {
    // do nothing
  }

  @Override
  public IAtomInfo getModelElementInfo()
  {
    // No model element stands behind a parameter.
    return null;
  }

}
