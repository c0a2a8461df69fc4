/*
 * Models the null literal as a leaf with no children. appendChild rejects any child, duplicate
 * builds a fresh node, and format does nothing. Its only text is the keyword: toSource writes it
 * and records the start and stop offsets itself, and integrityCheck looks for it at the node's
 * start offset.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

import java.util.List;

/** <code>null</code> expression. */
public final class ASTNull extends ASTExpression {

  // **************************************************************************
  // Constants
  // **************************************************************************

  public static final String TOKEN_NULL = "null";

  // **************************************************************************
  // Visit implementation
  // **************************************************************************

  @Override
  public final boolean accept(ASTVisitor visitor) {
    assertReadAccess();
    // With no children and no error pass, SKIP and every other state except ABORT return false,
    // and leave is never called.
    if (visitor.visit(this) == ASTVisitor.State.ABORT) {
      return true;
    }
    return false;
  }

  // **************************************************************************
  // Duplication
  // **************************************************************************

  @Override
  public ASTNull duplicate() {
    // There is no state beyond the type, so a new node stands in for a copy. Like the public
    // constructor, it carries no context.
    return new ASTNull();
  }

  // **************************************************************************
  // Construction
  // **************************************************************************

  public ASTNull() {
    // Public constructor for building a null literal outside parsing, with no parser context.
    super(null, 139);
  }
  ASTNull(IQMLParserContext context) {
    super(context, 139);
  }

  // **************************************************************************
  // Children processing
  // **************************************************************************

  @Override
  ASTElement appendChild(Object obj) {
    // Every child is rejected, since a null literal has nothing to contain.
    throw reportExtraChild(obj);
  }

  // **************************************************************************
  // Dump tokens
  // **************************************************************************

  @Override
  boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens) {
    // The keyword alone is dumped.
    tokens.add(TOKEN_NULL);
    return false;
  }

  // **************************************************************************
  // Integrity check
  // **************************************************************************

  @Override
  protected void integrityCheck(boolean isStrict) {
    super.integrityCheck(isStrict);
    // The keyword check always runs strictly, whatever isStrict is.
    checkToken(getNullTokenIndex(), TOKEN_NULL, true);
  }

  // **************************************************************************
  // Source
  // **************************************************************************

  @Override
  void toSource(IQMLParserContext ctx, SourceBuilder sb) {
    // Instead of calling startToSource, the context is set directly and the start offset is taken
    // from append's return value.
    setContext(ctx);

    startIndex = sb.append(TOKEN_NULL);
    // The stop offset is the builder's untrimmed index right after the keyword, whereas the other
    // nodes shown use getTrimmedIndex.
    stopIndex = sb.getIndex();
  }

  // **************************************************************************
  // Merge implementation
  // **************************************************************************

  @Override
  protected final boolean matches(ASTElement element) {
    return element instanceof ASTNull;
  }

  @Override
  protected final void merge(ASTElement element) {
    // An element of another type makes mergeIdentity receive null, and there are no children to
    // merge.
    ASTNull old = matches(element) ? (ASTNull) element : null;
    mergeIdentity(old);
  }

  // **************************************************************************
  // Formatting
  // **************************************************************************

  @Override
  protected void format(IFormatterContext fc) {
    // Nothing
  }

  // **************************************************************************
  // Token indexes
  // **************************************************************************

  protected int getNullTokenIndex() {
    // The keyword is looked up at the node's start offset, the same place integrityCheck expects
    // it.
    return getSafeIndex(getStartCharIndex(), TOKEN_NULL);
  }

}
