/*
 * Reads the AST identity stored on a semantic atom by double dispatch: getASTIdentity passes a
 * shared selector to the atom's accept, which calls back the select overload for the atom's
 * interface type. Each overload casts the interface to the matching concrete semantic class and
 * returns the identity that object holds, so the result is whatever those classes store and
 * nothing is computed here.
 */
package com.brarovia.tad.tools.qml.core.internal.model.util;

import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ArrayValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.BlockValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Component;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ComponentValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.EnumValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Property;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ReferenceValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Signal;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.SimpleValue;
import com.brarovia.tad.tools.qml.core.model.IArrayValue;
import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IAtomSelector;
import com.brarovia.tad.tools.qml.core.model.IBlockValue;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentValue;
import com.brarovia.tad.tools.qml.core.model.IEnumValue;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.IReferenceValue;
import com.brarovia.tad.tools.qml.core.model.ISignal;
import com.brarovia.tad.tools.qml.core.model.ISimpleValue;
import com.brarovia.tad.tools.qml.parser.IIdentity;

/**
 * Helper selector used to extract the AST Identity from the Atom
 *
 */
public final class AtomASTIdentityResolver implements IAtomSelector<IIdentity> {
  /**
   * Holds no fields, so this single instance is shared by all calls to getASTIdentity.
   */
  private static final IAtomSelector<IIdentity> INSTANCE = new AtomASTIdentityResolver();

  @Override
  public IIdentity select(IModel model) {
    // Each cast assumes the atom is the internal semantic implementation; an atom of any other
    // class implementing the interface fails here with a ClassCastException, as do the casts in
    // the overloads below.
    return ((SemanticModel)model).getASTIdentity();
  }

  @Override
  public IIdentity select(IComponent component) {
    return ((Component)component).getASTIdentity();
  }

  @Override
  public IIdentity select(IProperty property) {
    return ((Property)property).getASTIdentity();
  }

  @Override
  public IIdentity select(ISignal signal) {
    return ((Signal)signal).getASTIdentity();
  }

  @Override
  public IIdentity select(IArrayValue arrayValue) {
    return ((ArrayValue)arrayValue).getASTIdentity();
  }

  @Override
  public IIdentity select(IBlockValue blockValue) {
    return ((BlockValue)blockValue).getASTIdentity();
  }

  @Override
  public IIdentity select(IComponentValue componentValue) {
    return ((ComponentValue)componentValue).getASTIdentity();
  }

  @Override
  public IIdentity select(IEnumValue enumValue) {
    return ((EnumValue)enumValue).getASTIdentity();
  }

  @Override
  public IIdentity select(IReferenceValue referenceValue) {
    return ((ReferenceValue)referenceValue).getASTIdentity();
  }

  @Override
  public IIdentity select(ISimpleValue simpleValue) {
    return ((SimpleValue)simpleValue).getASTIdentity();
  }

  /**
   * Extract the AST Identity from the Atom.
   *
   * @param atom The Atom to extract the AST identity from
   * @return The AST identity representing the Atom
   */
  public static IIdentity getASTIdentity(IAtom atom) {
    // Relies on the atom's accept to pick the overload for its own type, so an IProperty passed in
    // as a plain IAtom still reaches select(IProperty).
    return atom.accept(INSTANCE);
  }
}
