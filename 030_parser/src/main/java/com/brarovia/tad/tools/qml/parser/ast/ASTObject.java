package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

/**
 * Representation of a JavaScript Object Literal.
 */
public final class ASTObject extends ASTExpression {

  /** Opening brace token. */
  public static final String TOKEN_LBRACE = "{";
  /** Closing brace token. */
  public static final String TOKEN_RBRACE = "}";

  /** Comma token. */
  private static final String TOKEN_COMMA = ",";
  /** Comma character */
  private static final char CHAR_COMMA = ',';

  // **************************************************************************
  // Internal data
  // **************************************************************************

  private final ReadIterable<ASTMember> members;

  // **************************************************************************
  // Read access
  // **************************************************************************

  /**
   * Returns the list of object members in this object.
   *
   * @return the list of object members in this object, can be empty, but not {@code null}.
   */
  public ReadIterable<ASTMember> getMembers() {
    assertReadAccess();
    return members;
  }

  // **************************************************************************
  // Visit implementation
  // **************************************************************************

  @Override
  public boolean accept(ASTVisitor visitor) {
    assertReadAccess();
    switch (visitor.visit(this)) {
    case SKIP:
      return false;
    case ABORT:
      return true;
    default:
      break;
    }
    // Visit children
    int errorIndex = 0;
    for (ASTMember m : members) {
      if (
        ((errorIndex = acceptErrors(visitor, m, errorIndex)) < 0) ||
          m.accept(visitor)) {
        return true;
      }
    }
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
  public ASTObject duplicate() {
    return new ASTObject(this);
  }

  // **************************************************************************
  // Construction
  // **************************************************************************

  ASTObject(IQMLParserContext context) {
    super(context, 105);
    // Members are kept separated by commas, with an initial capacity of 4.
    members = new ReadIterable<>(CHAR_COMMA, context, 4);
  }
  private ASTObject(ASTObject elem) {
    super(elem);
    members = elem.members.duplicate(this);
  }

  // **************************************************************************
  // Children processing
  // **************************************************************************

  @Override
  ASTElement appendChild(Object obj) {
    ASTMember child;
    // Every child must be an ASTMember; anything else fails the cast.
    members.implAdd(child = (ASTMember) ASTElement.processChild(obj, this));
    return child;
  }

  // **************************************************************************
  // Token integrity
  // **************************************************************************

  @Override
  protected void integrityCheck(boolean isStrict) {
    super.integrityCheck(isStrict);

    check(members);

    checkToken(getLeftBraceTokenIndex(), TOKEN_LBRACE, isStrict);
    checkToken(getRightBraceTokenIndex(), TOKEN_RBRACE, isStrict);
  }

  // **************************************************************************
  // Source
  // **************************************************************************

  @Override
  void toSource(IQMLParserContext ctx, SourceBuilder sb) {
    startToSource(ctx, sb);

    sb.append(TOKEN_LBRACE);
    sb.append(" ");

    // The separator is empty before the first member, so a comma is written only between members,
    // never after the last one.
    String sep = "";
    for (ASTMember member : members) {
      // Comments placed before a comma belong to the property just before the comma
      sb.appendComments(member, ASTComment.Position.BEFORE_SEPARATOR);
      sb.append(sep);
      member.toSource(ctx, sb);
      sep = TOKEN_COMMA;
    }
    // Comments not yet placed, such as those in an empty object, are written before the closing
    // brace.
    sb.appendRemainingComments(this);
    sb.append(TOKEN_RBRACE);

    stopIndex = sb.getTrimmedIndex();
  }

  // **************************************************************************
  // Merge implementation
  // **************************************************************************

  @Override
  protected final boolean matches(ASTElement element) {
    return element instanceof ASTObject;
  }

  @Override
  protected final void merge(ASTElement element) {
    ASTObject old = matches(element) ? (ASTObject) element : null;
    mergeIdentity(old);

    ReadIterable.merge(members, (old != null) ? old.getMembers() : null);
  }

  // **************************************************************************
  // Separators
  // **************************************************************************

  @Override
  protected final char getSeparator() {
    return CHAR_COMMA;
  }

  // **************************************************************************
  // Formatting
  // **************************************************************************

  @Override
  protected void format(IFormatterContext fc) {
    int leftBraceIndex = getLeftBraceTokenIndex();
    int rightBraceIndex = getRightBraceTokenIndex();

    // An empty object is formatted as the two braces with only a line break between them.
    if (!members.isEmpty()) {

      // Indent inner code
      fc.incrementIndent();

      // Add new line after left brace
      for (int i = 0; i < members.size(); i++) {
        ASTMember item = members.get(i);

        if (i == 0) {
          fc.resolve(leftBraceIndex, TOKEN_LBRACE, item, IFormatterContext.Space.NEW_LINE);
        } else {
          // Get the index between the last member and the separator
          int spaceStartIndex = members.get(i - 1).getStopCharIndex();

          // Get the index between the separator and the member
          int spaceStopIndex = item.getStartCharIndex();

          // Get the separator index in the hidden token tree!
          int commaIndex = getTokenStartIndex(TOKEN_COMMA, spaceStartIndex, spaceStopIndex);

          // If there is a comma
          if (commaIndex != -1) {
            // Remove whitespace between last member and comma, while preserving comments
            fc.resolve(spaceStartIndex, commaIndex, IFormatterContext.Space.NONE);
            // Add new line after comma
            fc.resolve(commaIndex, TOKEN_COMMA, spaceStopIndex, IFormatterContext.Space.NEW_LINE);

          } else {
            // Add new line after last member
            fc.resolve(spaceStartIndex, spaceStopIndex, IFormatterContext.Space.NEW_LINE);
          }
        }

        fc.resolve(item);
      }

      fc.decrementIndent();

      // Add new line before right brace
      fc.resolve(members.getLast(), rightBraceIndex, IFormatterContext.Space.NEW_LINE);

    } else {
      fc.resolve(leftBraceIndex, TOKEN_LBRACE, rightBraceIndex, IFormatterContext.Space.NEW_LINE);
    }
  }

  // **************************************************************************
  // Token indexes
  // **************************************************************************

  // TODO should these methods be public?

  protected int getLeftBraceTokenIndex() {
    return getSafeIndex(getStartCharIndex(), TOKEN_LBRACE);
  }
  protected int getRightBraceTokenIndex() {
    // The stop index is exclusive, so the closing brace is the character just before it.
    return getSafeIndex(getStopCharIndex() - 1, TOKEN_RBRACE);
  }

}
