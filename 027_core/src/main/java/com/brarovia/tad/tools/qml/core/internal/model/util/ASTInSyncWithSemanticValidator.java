/*
 * Walks the semantic model held by a MasterModel and checks that each checked atom has a matching
 * AST element, throwing the plugin error on the first atom without one. The static validate entry
 * point builds the visitor and hands it to the model's accept, so the walk order comes from the
 * model. Components and block, component, enum, reference and simple values are always checked,
 * properties and signals only when connected to the model, while the model itself and array values
 * pass unchecked and every leave hook just continues.
 */
package com.brarovia.tad.tools.qml.core.internal.model.util;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.MasterModel;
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

public class ASTInSyncWithSemanticValidator implements IModelVisitor {
  private final MasterModel masterModel;

  private ASTInSyncWithSemanticValidator(MasterModel masterModel) {
    this.masterModel = masterModel;
  }

  /**
   * Looks the atom up through the MasterModel; a null element stops the whole walk with an
   * exception, otherwise the walk continues, so this never returns anything but CONTINUE.
   */
  private State test(IAtom atom) {
    final ASTElement element = masterModel.getASTElementFor(atom);

    if (element == null) {
      throw QMLCorePlugin.error("ASTElement does not exists for: Atom: " + atom);
    }

    return State.CONTINUE;
  }

  @Override
  public boolean optionVisitDefaultPropertyAsLastOne() {
    return false; //Does not matter here do a simple visit
  }

  @Override
  public State visit(IModel model) {
    return State.CONTINUE;
  }

  @Override
  public State visit(IComponent component) {
    return test(component);
  }

  @Override
  public State visit(IProperty property) {
    // A property not connected to the model is not required to have an AST element and is passed
    // over; the signal check below follows the same rule.
    return (property.isConnectedToModel() ? test(property) : State.CONTINUE);
  }

  @Override
  public State visit(ISignal signal) {
    return (signal.isConnectedToModel() ? test(signal) : State.CONTINUE);
  }

  @Override
  public State visit(IArrayValue arrayValue) {
    return State.CONTINUE;
  }

  @Override
  public State visit(IBlockValue blockValue) {
    return test(blockValue);
  }

  @Override
  public State visit(IComponentValue componentValue) {
    return test(componentValue);
  }

  @Override
  public State visit(IEnumValue enumValue) {
    return test(enumValue);
  }

  @Override
  public State visit(IReferenceValue referenceValue) {
    return test(referenceValue);
  }

  @Override
  public State visit(ISimpleValue simpleValue) {
    return test(simpleValue);
  }

  @Override
  public State leave(IModel model) {
    return State.CONTINUE;
  }

  @Override
  public State leave(IComponent component) {
    return State.CONTINUE;
  }

  @Override
  public State leave(IProperty property) {
    return State.CONTINUE;
  }

  @Override
  public State leave(ISignal signal) {
    return State.CONTINUE;
  }

  @Override
  public State leave(IArrayValue arrayValue) {
    return State.CONTINUE;
  }

  @Override
  public State leave(IComponentValue componentValue) {
    return State.CONTINUE;
  }

  /**
   * Throws on the first atom lacking an AST element and returns normally when every checked atom
   * has one.
   */
  public static void validate(MasterModel masterModel) {
    masterModel.getModel().accept(new ASTInSyncWithSemanticValidator(masterModel));
  }
}
