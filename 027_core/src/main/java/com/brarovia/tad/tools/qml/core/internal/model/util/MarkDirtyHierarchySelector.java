/*
 * Marks dirty-hierarchy flags for a semantic atom: each select overload adds the atom's hierarchy
 * flag to the dirty set of the context that owns the atom's model. Components, properties,
 * signals, array values and component values add their flag, the model also calls markUpToAnyFlag
 * on the concrete SemanticModel, and block, enum, reference and simple values change nothing. A
 * single stateless instance is shared through getDefault, and every overload returns null.
 */
package com.brarovia.tad.tools.qml.core.internal.model.util;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.model.IArrayValue;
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

public final class MarkDirtyHierarchySelector implements IAtomSelector<Void> {
  private static final IAtomSelector<?> DEFAULT = new MarkDirtyHierarchySelector();

  public static IAtomSelector<?> getDefault() {
    return DEFAULT;
  }

  private MarkDirtyHierarchySelector() {
  }

  @Override
  public Void select(IModel model) {
    // The model reaches its context directly rather than through getModel as the other overloads
    // do; the cast to SemanticModel fails with a ClassCastException for any other IModel
    // implementation.
    final IQMLModelContext context = model.getContext();
    context.addDirty(model.getHierarchyFlag());
    ((SemanticModel)model).markUpToAnyFlag();
    return null;
  }

  @Override
  public Void select(IComponent component) {
    component.getModel().getContext().addDirty(component.getHierarchyFlag());
    return null;
  }

  @Override
  public Void select(IProperty property) {
    property.getModel().getContext().addDirty(property.getHierarchyFlag());
    return null;
  }

  @Override
  public Void select(ISignal signal) {
    signal.getModel().getContext().addDirty(signal.getHierarchyFlag());
    return null;
  }

  @Override
  public Void select(IArrayValue arrayValue) {
    arrayValue.getModel().getContext().addDirty(arrayValue.getHierarchyFlag());
    return null;
  }

  @Override
  public Void select(IBlockValue blockValue) {
    return null;
  }

  @Override
  public Void select(IComponentValue componentValue) {
    componentValue.getModel().getContext().addDirty(componentValue.getHierarchyFlag());
    return null;
  }

  @Override
  public Void select(IEnumValue enumValue) {
    return null;
  }

  @Override
  public Void select(IReferenceValue referenceValue) {
    return null;
  }

  @Override
  public Void select(ISimpleValue simpleValue) {
    return null;
  }
}
