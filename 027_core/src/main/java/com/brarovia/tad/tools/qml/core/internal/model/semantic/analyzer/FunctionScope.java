/*
 * Block scope for a function body that also recognizes this as the first part of a name.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.parser.ast.ASTName;

final class FunctionScope extends BlockScope
{
  private static final String THIS_SYMBOL = "this";

  protected FunctionScope(QMLSemantics semantics, Iterable<? extends ASTName> params)
  {
    super(semantics, params);
  }

  // Recognize the 'this' symbol
  @Override
  public SemanticInfo resolve(ASTName name, int partIndex)
  {
    // For this.width, part 0 yields a JS_THIS constant; other names fall through to variables and
    // parameters.
    if (name != null && name.getPartNum() > 0 && partIndex == 0 && THIS_SYMBOL.equals(name.getPart(partIndex))) {
      return new QMLSemantics.Constant(name, SemanticInfo.Kind.JS_THIS);
    }
    return super.resolve(name, partIndex);
  }

}
