package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.CommonToken;

/**
 * Represents a numeric literal.
 */
public final class ASTNumber extends ASTExpression {

  private String value;

  @Override
  public final boolean accept(ASTVisitor visitor) {
    assertReadAccess();
    switch (visitor.visit(this)) {
    case SKIP:
      return false;
    case ABORT:
      return true;
    default:
      break;
    }

    // Numbers have no children, so only attached errors are visited; leave() is never called.
    if (acceptErrors(visitor, null, 0) < 0) {
      return true;
    }
    return false;
  }

  /**
   * Returns the value of this number.
   *
   * @return the value of this number.
   */
  public String getValue() {
    assertReadAccess();
    return value;
  }
  /**
   * Tells if this number is an integer, that is,
   * if its value does not specify a decimal fraction.
   *
   * @return true if this number is an integer, false otherwise.
   */
  public boolean isInteger() {
    // Hex and octal values never contain '.', so they count as integers; "1e5" also does, because
    // only '.' is checked.
    return value.indexOf('.') == -1;
  }

  /**
   * Creates an integer number with the given value.
   *
   * @param value the value for the new number.
   */
  public ASTNumber(int value) {
    super(null, 173);
    this.value = Integer.toString(value);
  }
  /**
   * Creates a float number with the given value.
   *
   * @param value the value for the new number.
   */
  public ASTNumber(double value) {
    super(null, 173);
    this.value = Double.toString(value);
  }

  @Override
  public ASTNumber duplicate() {
    // Copies the text value as is, so formatting such as hex or a leading minus is kept.
    return new ASTNumber(value);
  }

  ASTNumber(IQMLParserContext context) {
    super(context, 173);
  }
  /**
   * Creates a number from its string value, without any check.
   */
  ASTNumber(String value) {
    super(null, 173);
    this.value = value;
  }

  @Override
  ASTElement appendChild(Object obj) {
    // The child must be a CommonToken; the token type selects the literal kind, and any other type
    // is rejected.
    CommonToken ct = (CommonToken) obj;
    value = ct.getText();

    switch (ct.getType()) {
    case QMLParser.HexIntegerLiteral:
      // A hex literal needs "0x" and at least one digit; an uppercase "0X" is rejected.
      if ((value == null) || (value.length() < 3) || (value.charAt(0) != '0') || (value.charAt(1) != 'x')){
        throw new IllegalArgumentException("Invalid hex value: " + value);
      }
      // Values above Long.MAX_VALUE, such as 16 hex digits starting at 8, raise
      // NumberFormatException.
      Long.parseLong(value.substring(2), 16); // Just for validation
      break;
    case QMLParser.OctalIntegerLiteral:
      // Octal text keeps its leading zero, so "017" is parsed in base 8 as 15.
      if ((value == null) || (value.length() < 2) || (value.charAt(0) != '0')){
        throw new IllegalArgumentException("Invalid octal value: " + value);
      }
      Long.parseLong(value, 8); // Just for validation
      break;
    case QMLParser.DecimalLiteral:
      Double.parseDouble(value); // Just for validation
      break;
    default:
        throw new IllegalArgumentException("Invalid number token: " + ct);
    }
    // Returns null because the token is stored as the value and not added as a child node.
    return null;
  }

  @Override
  final String getValueAsString() {
    return value.toString();
  }

  @Override
  boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens) {
    // Strips negative values
    if (value.startsWith("-")) {
      tokens.add(value.substring(1));
    } else {
      tokens.add(value);
    }
    return false;
  }

  @Override
  protected void integrityCheck(boolean isStrict) {
    super.integrityCheck(isStrict);

    check(value);
    check(value.length() > 0);

    if (isStrict) {
      // The span must equal the text length; for a negated value the '-' is counted, and the sign
      // must directly precede the digits.
      check(getStartCharIndex() + value.length() == getStopCharIndex());
    }
  }

  @Override
  protected final boolean matches(ASTElement element) {
    return element instanceof ASTNumber;
  }

  @Override
  protected final void merge(ASTElement element) {
    ASTNumber old = matches(element) ? (ASTNumber) element : null;
    mergeIdentity(old);
    // No children, so simple
  }

  /**
   * Gives an opportunity to the number to take into account an operator sign attached to him.
   *
   * @param index the start index of the sign operator (which precedes this number)
   */
  final ASTNumber negate(int index) {
    // Prefixing the sign and moving startIndex back to the operator keeps start + length equal to
    // the stop index.
    value = '-' + value;
    startIndex = index;
    return this;
  }

  @Override
  protected final void format(IFormatterContext fc) {
    // Nothing
  }

}
