package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

/**
 * Represents a name expression.
 */
public abstract class ASTName extends ASTExpression {

  /**
   * Tells whether this name is a simple name, that is, not qualified.
   *
   * @return true if this name is simple, false otherwise
   * @see #getID()
   */
  public abstract boolean isSimple();
  /**
   * Returns the ID that makes up this name, as a string.
   * If the name is qualified, only the last ID is returned.
   * If the name is simple, this is equals to {@link #toString()}.
   *
   * @return the last ID of this name, as a string
   * @see #isSimple()
   */
  public abstract String getID();
  /**
   * Returns the number of ID parts in this name expression.
   * This is the number of "." separated words.
   * For an empty name or a simple one, the returned value should be {@code 1}.
   * For a "A.B.C" name, the returned value should be {@code 3}.
   *
   * @return the number of ID parts in this name.
   * @see #getPart(int)
   */
  public abstract int getPartNum();
  /**
   * Returns the name part at the given index.
   * This is equivalent to the {@code index}-th "." separated word.
   * For an empty name or a simple one, {@code getPart(0)} should return the same as {@link #toString()}.
   * For a "A.B.C" name, {@code getPart(1)} should return "B".
   *
   * @param index the index of the name's part.
   * @return the name's part at the given index.
   * @see #getPartNum()
   */
  public abstract String getPart(int index);


  @Override
  public abstract ASTName duplicate();

  /**
   * Package-private, so only parser code can create parsed names; type is the node kind code
   * passed to the base.
   */
  ASTName(IQMLParserContext context, int type) {
    super(context, type);
  }
  /**
   * Copy constructor for subclasses implementing duplicate().
   */
  protected ASTName(ASTName name) {
    super(name);
  }

}
