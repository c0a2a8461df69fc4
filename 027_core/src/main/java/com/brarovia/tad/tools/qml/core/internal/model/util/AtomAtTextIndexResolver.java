/*
 * Finds the semantic atom whose AST text span holds a character index by walking the model and
 * comparing the index with each atom's AST start and stop offsets. Components, properties,
 * signals, block values and component values return SKIP unless their span holds the index, while
 * enum, reference and simple values are stored and end the walk when one matches, and leaving most
 * atoms stores that atom and ends the walk. Each resolve call builds a fresh resolver, whose
 * result field is written by the hooks and read once accept returns.
 */
package com.brarovia.tad.tools.qml.core.internal.model.util;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.model.IArrayValue;
import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IBlockValue;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentValue;
import com.brarovia.tad.tools.qml.core.model.IEnumValue;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IModelVisitor;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.IReferenceValue;
import com.brarovia.tad.tools.qml.core.model.ISignal;
import com.brarovia.tad.tools.qml.core.model.ISimpleValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;

public class AtomAtTextIndexResolver implements IModelVisitor {
  private static enum Direction {
    BEFORE,
    AFTER,
    AT;
  }
  private final IQMLModelContext context;
  private final int index;
  private final Direction direction;
  private IAtom result;

  private AtomAtTextIndexResolver(IQMLModelContext context, int index, Direction direction) {
    this.context = context;
    this.index = index;
    this.direction = direction;
  }

  /**
   * Worked case: for an element with start 10 and stop 20, index 10 passes only in AT mode, 11 to
   * 19 pass in every mode, and 20 passes in none since the stop offset is always excluded; an atom
   * without an AST element never passes.
   */
  private boolean testIndexInBounds(IAtom atom) {
    final ASTElement element = context.getASTElementFor(atom);

    switch (direction) {
    case BEFORE:
      return ((element != null)
          && (index > element.getStartCharIndex())
          && (index < element.getStopCharIndex()));

    case AT:
      return ((element != null)
          && (index >= element.getStartCharIndex())
          && (index < element.getStopCharIndex()));

    case AFTER:
    default:
      return ((element != null)
          && (index > element.getStartCharIndex())
          && (index < element.getStopCharIndex()));
    }
  }

  private State testEnter(IAtom atom) {
    return (testIndexInBounds(atom) ? State.CONTINUE : State.SKIP);
  }

  /**
   * A leaf value that holds the index is the answer at once, so it is stored and the walk aborted;
   * otherwise the walk continues to the next atom.
   */
  private State testDirect(IAtom atom) {
    if (testIndexInBounds(atom)) {
      result = atom;
      return State.ABORT;
    }

    return State.CONTINUE;
  }

  /**
   * Stores the atom being left without a further bounds test and aborts, so the first leave hook
   * that runs decides the result; leave(IModel) can thus return the model itself.
   */
  private State testExit(IAtom atom) {
    result = atom;
    return State.ABORT;
  }

  @Override
  public boolean optionVisitDefaultPropertyAsLastOne() {
    // Because the first match aborts the walk, the order of properties can change which atom is
    // returned; this resolver asks for the default property to be visited last.
    return true;
  }

  @Override
  public State visit(IModel model) {
    return State.CONTINUE;
  }

  @Override
  public State visit(IComponent component) {
    return testEnter(component);
  }

  @Override
  public State visit(IProperty property) {
    return testEnter(property);
  }

  @Override
  public State visit(ISignal signal) {
    return testEnter(signal);
  }

  @Override
  public State visit(IArrayValue arrayValue) {
    return State.CONTINUE;
  }

  @Override
  public State visit(IBlockValue blockValue) {
    return testEnter(blockValue);
  }

  @Override
  public State visit(IComponentValue componentValue) {
    return testEnter(componentValue);
  }

  @Override
  public State visit(IEnumValue enumValue) {
    return testDirect(enumValue);
  }

  @Override
  public State visit(IReferenceValue referenceValue) {
    return testDirect(referenceValue);
  }

  @Override
  public State visit(ISimpleValue simpleValue) {
    return testDirect(simpleValue);
  }

  @Override
  public State leave(IModel model) {
    return testExit(model);
  }

  @Override
  public State leave(IComponent component) {
    return testExit(component);
  }

  @Override
  public State leave(IProperty property) {
    return testExit(property);
  }

  @Override
  public State leave(ISignal signal) {
    return testExit(signal);
  }

  @Override
  public State leave(IArrayValue arrayValue) {
    // Array values pass through on both visit and leave, so an array is never itself the result.
    return State.CONTINUE;
  }

  @Override
  public State leave(IComponentValue componentValue) {
    return testExit(componentValue);
  }

  public static IAtom resolveAtomBeforeIndex(IQMLModelContext context, int index) {
    final AtomAtTextIndexResolver resolver = new AtomAtTextIndexResolver(context, index, Direction.BEFORE);
    context.getModel().accept(resolver);
    // Null when the walk ends without any hook storing an atom.
    return resolver.result;
  }

  public static IAtom resolveAtomAtIndex(IQMLModelContext context, int index) {
    final AtomAtTextIndexResolver resolver = new AtomAtTextIndexResolver(context, index, Direction.AT);
    context.getModel().accept(resolver);
    return resolver.result;
  }
}
