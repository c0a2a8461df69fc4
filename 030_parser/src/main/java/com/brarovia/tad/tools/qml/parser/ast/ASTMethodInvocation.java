/*
 * Models a call expression as two children, the called expression and an argument list, and hands
 * them to the tree's shared logic for visiting, copying, integrity checks, source output, merging
 * and formatting. Children come from either the public constructor or, during parsing,
 * appendChild, where a list fills the argument slot and anything else fills the method slot. An
 * unset (-1) start or stop offset is taken lazily from the method's start or the list's stop,
 * which is the same relation that integrityCheck requires in strict mode.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

public final class ASTMethodInvocation extends ASTExpression {

  private ASTExpression method;
  private ASTList<ASTExpression> args;

  public ASTExpression getMethod() {
    assertReadAccess();
    return method;
  }
  public ASTList<ASTExpression> getArgs() {
    assertReadAccess();
    return args;
  }

  @Override
  public int getStartCharIndex() {
    // The call begins where its target begins, so an unset start is copied from the method. With
    // no method, the inherited value is returned unchanged.
    if ((startIndex == -1) && (method != null)) {
      startIndex = method.getStartCharIndex();
    }
    return super.getStartCharIndex();
  }
  @Override
  public int getStopCharIndex() {
    // The call ends where its argument list ends, so an unset stop is copied from args.
    if ((stopIndex == -1) && (args != null)) {
      stopIndex = args.getStopCharIndex();
    }
    return super.getStopCharIndex();
  }

  @Override
  public final boolean accept(ASTVisitor visitor) {
    assertReadAccess();
    // SKIP returns false, so siblings are still visited while these children are not. ABORT
    // returns true, which makes every caller up the tree stop too.
    switch (visitor.visit(this)) {
    case SKIP:
      return false;
    case ABORT:
      return true;
    default:
      break;
    }
    // errorIndex carries acceptErrors' progress from one child to the next. A negative result is
    // treated as an abort.
    int errorIndex = 0;
    // Visit children
    if ((method != null) && (
      ((errorIndex = acceptErrors(visitor, method, errorIndex)) < 0) || method.accept(visitor))) {
      return true;
    }
      if ((args != null) && (
        ((errorIndex = acceptErrors(visitor, args, errorIndex)) < 0) || args.accept(visitor))) {
        return true;
      }
    // A last call with a null child passes on what remains after both children, before leave runs.
    if (acceptErrors(visitor, null, errorIndex) < 0) {
      return true;
    }
    if (visitor.leave(this) == ASTVisitor.State.ABORT) {
      return true;
    }
    return false;
  }

  public ASTMethodInvocation(ASTExpression method, ASTExpression[] params) {
    // This passes no parser context, so a node built here is detached from any parse.
    super(null, 22);
    this.method = method;
    // method and params must be non-null: setParent is called on method directly, and
    // params.length sizes the list.
    this.method.setParent(this);

    // The list's capacity equals the argument count, for example 3 for f(a, b, c).
    args = new ASTList<ASTExpression>(null, 90, params.length);
    args.add(params);
    args.setParent(this);
  }

  @Override
  public ASTMethodInvocation duplicate() {
    return new ASTMethodInvocation(this);
  }

  ASTMethodInvocation(IQMLParserContext context) {
    super(context, 22);
  }
  /**
   * Children are deep-copied and re-parented, so the copy never shares nodes with the original.
   */
  private ASTMethodInvocation(ASTMethodInvocation elem) {
    super(elem);

    if (elem.method != null) {
      method = elem.method.duplicate();
      method.setParent(this);
    }
    if (elem.args != null) {
      args = elem.args.duplicate();
      args.setParent(this);
    }
  }

  @Override
  ASTElement appendChild(Object obj) {
    // The first list becomes args and the first non-list becomes method. A second child of either
    // kind falls through to reportExtraChild.
    if (obj instanceof ASTList<?>) {
      if (args == null) {
        return args = (ASTList<ASTExpression>) ASTElement.processChild(obj, this);
      }
    } else {
      if (method == null) {
        return method = ASTExpression.processExpressionChild(obj, this);
      }
    }
    throw reportExtraChild(obj);
  }

  @Override
  protected void integrityCheck(boolean isStrict) {
    super.integrityCheck(isStrict);

    if (isStrict) {
      check(method);
      check(args);
      // Strict mode ties the call's offsets to its children's offsets, and it needs both children
      // non-null.
      check(getStartCharIndex() == method.getStartCharIndex());
      check(getStopCharIndex() == args.getStopCharIndex());
    }
  }

  @Override
  void toSource(IQMLParserContext ctx, SourceBuilder sb) {
    startToSource(ctx, sb);

    // method is written without a null check, unlike args below.
    method.toSource(ctx, sb);

      if (args != null) {
        args.toSource(ctx, sb);
      }

    // The recorded stop is where the emitted call text ends.
    stopIndex = sb.getTrimmedIndex();
  }


  @Override
  protected final boolean matches(ASTElement element) {
    return element instanceof ASTMethodInvocation;
  }

  @Override
  protected final void merge(ASTElement element) {
    // An element of another type gives a null old, so the identity and both children merge against
    // null.
    ASTMethodInvocation old = matches(element) ? (ASTMethodInvocation) element : null;
    mergeIdentity(old);
    ASTUtils.mergeElement(method, (old != null) ? old.getMethod() : null);
    ASTUtils.mergeElement(args, (old != null) ? old.getArgs() : null);
  }


  @Override
  protected final void format(IFormatterContext fc) {
    ASTExpression method = getMethod();
    ASTList<ASTExpression> args = getArgs();
    fc.resolve(method);
    // Space.NONE makes the formatter keep no whitespace between the called expression and its
    // argument list.
    fc.resolve(method, args, IFormatterContext.Space.NONE);
    fc.resolve(args);
  }

}
