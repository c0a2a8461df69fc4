/*
 * Models a new expression holding one child expression after the keyword. The child arrives
 * through appendChild during parsing and is deep-copied by duplicate. The keyword is not a child
 * node: getNewTokenIndex finds it in the source text at the node's start offset, and
 * integrityCheck and format both rely on that. toSource writes the keyword, one space and then the
 * child, and records the stop offset from the builder.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

import java.util.List;

/**
 * A {@code new} expression.
 */
public final class ASTNewExpression extends ASTExpression {

  /**
   * The same keyword text is used when dumping tokens, writing source, checking integrity and
   * formatting.
   */
  public static final String TOKEN_NEW = "new";

  // **************************************************************************
  // Internal data
  // **************************************************************************

  protected ASTExpression expression;

  // **************************************************************************
  // Read access
  // **************************************************************************

  public final ASTExpression getExpression() {
    assertReadAccess();
    return expression;
  }

  // **************************************************************************
  // Visit implementation
  // **************************************************************************

  @Override
  public final boolean accept(ASTVisitor visitor) {
    assertReadAccess();

    // The switch has no default, so any state other than SKIP or ABORT goes on to the child.
    switch (visitor.visit(this)) {
    case SKIP:
      return false;
    case ABORT:
      return true;
    }

    // Visit children
    int errorIndex = 0;
    // A missing expression only skips the child visit. Errors and leave are still processed.
    if (expression != null) {
      if (
        ((errorIndex = acceptErrors(visitor, expression, errorIndex)) < 0) ||
          expression.accept(visitor)) {
        return true;
      }
    }

    // This final call with a null child lets acceptErrors finish after the child. A negative
    // result aborts.
    if (acceptErrors(visitor, null, errorIndex) < 0) {
      return true;
    }
    if (visitor.leave(this) == ASTVisitor.State.ABORT) {
      return true;
    }
    return false;
  }

  // **************************************************************************
  // Duplication
  // **************************************************************************

  @Override
  public ASTNewExpression duplicate() {
    return new ASTNewExpression(this);
  }

  // **************************************************************************
  // Construction
  // **************************************************************************

  ASTNewExpression(IQMLParserContext context) {
    // This constructor is for parsing: the node starts with no child until appendChild supplies
    // one.
    super(context, 104);
  }
  private ASTNewExpression(ASTNewExpression elem) {
    super(elem);

    // The copy gets its own duplicate of the child, whose parent is set to the copy rather than
    // the original.
    if (elem.expression != null) {
      this.expression = elem.expression.duplicate();
      this.expression.setParent(this);
    }
  }

  // **************************************************************************
  // Children processing
  // **************************************************************************

  @Override
  ASTElement appendChild(Object obj) {
    // Only one child is accepted, and any further child is reported as extra.
    if (expression == null) {
      return expression = ASTExpression.processExpressionChild(obj, this);
    }
    throw reportExtraChild(obj);
  }

  // **************************************************************************
  // Dump tokens
  // **************************************************************************

  @Override
  boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens) {
    // Only the keyword is added here.
    tokens.add(TOKEN_NEW);
    return false;
  }

  // **************************************************************************
  // Integrity check
  // **************************************************************************

  @Override
  protected void integrityCheck(boolean isStrict) {
    super.integrityCheck(isStrict);

    if (isStrict) {
      // Strict mode requires a child. The keyword check runs in both modes, with isStrict passed
      // through.
      check(expression);
    }
    checkToken(getNewTokenIndex(), TOKEN_NEW, isStrict);
  }

  // **************************************************************************
  // Source
  // **************************************************************************

  @Override
  void toSource(IQMLParserContext ctx, SourceBuilder sb) {
    startToSource(ctx, sb);

    sb.append(TOKEN_NEW);
    // The space keeps the keyword apart from the child, so a child writing Item() yields "new
    // Item()".
    sb.append(" ");
    expression.toSource(ctx, sb);

    // The stop offset comes from the builder's trimmed index once the child is written.
    stopIndex = sb.getTrimmedIndex();
  }

  // **************************************************************************
  // Merge
  // **************************************************************************

  @Override
  protected boolean matches(ASTElement element) {
    return element instanceof ASTNewExpression;
  }

  @Override
  protected void merge(ASTElement element) {
    // A non-matching element merges the identity and child against null.
    ASTNewExpression old = matches(element) ? (ASTNewExpression) element : null;

    mergeIdentity(old);
    ASTUtils.mergeElement(expression, (old != null) ? old.expression : null);
  }

  // **************************************************************************
  // Formatting
  // **************************************************************************

  @Override
  protected final void format(IFormatterContext fc) {
    int index = getNewTokenIndex();
    ASTExpression expression = getExpression();

    // SINGLE_SPACE normalises the gap between keyword and child to one space, matching what
    // toSource writes.
    fc.resolve(index, TOKEN_NEW, expression, IFormatterContext.Space.SINGLE_SPACE);
    fc.resolve(expression);
  }

  // **************************************************************************
  // Token indexes
  // **************************************************************************

  protected final int getNewTokenIndex() {
    // The keyword is looked up at the node's start offset because the expression begins with it.
    return getSafeIndex(getStartCharIndex(), TOKEN_NEW);
  }

}
