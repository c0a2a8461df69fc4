/*
 * Resolves names against the variables and parameters visible in a block, and proposes them for
 * completion. The analyzer registers each var declaration with addVariableDeclaration; resolve and
 * addProposals both funnel into visit, which checks variables before parameters.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistHandler;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLCompletionProposal;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTVarDeclarationFragment;

import java.util.ArrayList;
import java.util.List;

class BlockScope extends ResolutionContext
{
  /**
   * May be null for blocks without parameters; null entries are skipped.
   */
  private final Iterable<? extends ASTName> params;
  private final List<ASTVarDeclarationFragment> varDecls;

  protected BlockScope(QMLSemantics semantics, Iterable<? extends ASTName> params)
  {
    super(semantics);
    varDecls = new ArrayList<>();
    this.params = params;
  }

  protected BlockScope(QMLSemantics semantics)
  {
    this(semantics, null);
  }

  @Override
  public SemanticInfo resolve(ASTName name, int partIndex)
  {
    // Looks up only the name part at partIndex; the first match wins, so a variable hides a
    // parameter of the same name.
    return visit(name, partIndex, null, true);
  }

  @Override
  public final void addProposals(final ASTAssistHandler handler, final SemanticAnalyzer.Filter filter, final String[] parts, final boolean isNameOnly, boolean isInCode)
  {
    // Proposes every variable and parameter; filter, parts and isNameOnly do not narrow the list.
    visit(null, 0, handler, isInCode);
  }

  /**
   * Only declarations added before a lookup are found.
   */
  final void addVariableDeclaration(ASTVarDeclarationFragment var)
  {
    varDecls.add(var);
  }

  // With a handler, all variables and parameters are proposed; otherwise the matching one is resolved
  protected SemanticInfo visit(ASTName name, int partIndex, ASTAssistHandler handler, boolean isInCode)
  {
    // In resolve mode id is the part being looked up; with a handler it is unused.
    final String id = (name != null) ? name.getPart(partIndex) : null;
    for (ASTVarDeclarationFragment var : varDecls) {
      final String varName = var.getVariableName().getID();
      if (handler != null) {
        handler.insertAsWord(varName, null, null, handler.getKeywordImage(), QMLCompletionProposal.Relevance.JS_VAR, null);
      } else if (id.equals(varName)) {
        return new JSVariableReferenceSemanticInfo(semantics, name, var.getVariableName());
      }
    }
    if (params != null) {
      for (ASTName param : params) {
        if (param != null) {
          final String paramName = param.getID();
          if (handler != null) {
            handler.insertAsWord(paramName, null, null, handler.getKeywordImage(), QMLCompletionProposal.Relevance.JS_VAR, null);
          } else if (id.equals(paramName)) {
            return new JSVariableReferenceSemanticInfo(semantics, name, param);
          }
        }
      }
    }
    return null;
  }

}
