/*
 * A semantic-model value holding an ordered list of child values. Reads check read access against
 * directFlag, which comes from Value. State changes only through internalSet, which requires write
 * access. The public insert, add, remove and reorder methods hand off to the Write* helper
 * classes, and each add* method is the matching insert* method at index getValueCount(), which
 * appends. accept walks the children depth-first in list order.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.write.WriteArrayValueInsertComponentValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.write.WriteArrayValueInsertEnumValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.write.WriteArrayValueInsertReferenceValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.write.WriteArrayValueInsertSimpleValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.write.WriteArrayValueRemoveValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.write.WriteArrayValueReorder;
import com.brarovia.tad.tools.qml.core.internal.util.Dumper;
import com.brarovia.tad.tools.qml.core.model.IArrayValue;
import com.brarovia.tad.tools.qml.core.model.IAtomSelector;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumValueInfo;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModelVisitor;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.core.model.IValueType;
import com.brarovia.tad.tools.qml.core.model.SimpleValueKind;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.IIdentity;

import java.util.Collections;
import java.util.List;

public final class ArrayValue extends Value implements IArrayValue {

	/**
	 * Package-private constructor. isValueOfDefaultProperty and allowedValueType are fixed for the
	 * object's lifetime; the owner and children are set later through internalSet.
	 */
	ArrayValue(SemanticModel model, IIdentity astIdentity, boolean isValueOfDefaultProperty, IValueType allowedValueType) {
		super(model, astIdentity);
		this.isValueOfDefaultProperty = isValueOfDefaultProperty;
		this.allowedValueType = allowedValueType;
	}

	@Override
	public IValue.Kind getKind() {
		return IValue.Kind.ARRAY;
	}

	@Override
	public Property getOwnerProperty() {
		return ownerProperty;
	}

	@Override
	public boolean isValueOfDefaultProperty() {
		return isValueOfDefaultProperty;
	}

	@Override
	public IValueType getAllowedValueType() {
		return allowedValueType;
	}

	@Override
	public IFlag getHierarchyFlag() {
		return hierarchyFlag;
	}

	@Override
	public List<Value> getValueList() {
		// Returns the list installed by internalSet, or the empty list before the first call.
		model.assertReadAccessAndLog(directFlag);
		return valueList;
	}

	@Override
	public int getValueCount() {
		model.assertReadAccessAndLog(directFlag);
		return valueList.size();
	}

	/**
	 * Always throws the error built by QMLCorePlugin.error. dump and toString read the astIdentity
	 * field directly instead of calling this method.
	 */
	@Override
	public IIdentity getASTIdentity() {
		throw QMLCorePlugin
				.error("This method should not be called at any time. ArrayValue does not have ASTIdentity. ArrayValue: " + this);
	}

	@Override
	public boolean accept(IModelVisitor visitor) {
		// SKIP returns false and visits neither children nor leave; ABORT returns true. Otherwise
		// children are visited in order. The first child that returns true stops the walk: later
		// children and leave are skipped and true is returned. Example: with children [a, b], if a
		// returns true then b is not visited. The final result is true only if leave returns
		// ABORT.
		model.assertReadAccess();
		switch (visitor.visit(this)) {
		case SKIP: {
			return false;
		}
		case ABORT: {
			return true;
		}
		default: {
			for (Value value : valueList) {
				if (value.accept(visitor)) {
					return true;
				}
			}
			if (visitor.leave(this) == IModelVisitor.State.ABORT) {
				return true;
			}
			return false;
		}
		}
	}

	@Override
	public <T> T accept(IAtomSelector<T> selector) {
		return selector.select(this);
	}

	/**
	 * Requires write access. The owner is stored every time, and hierarchyFlag is passed to
	 * addDirty together with the hierarchy argument. The method returns true when hierarchy is
	 * true or when internalSetValue reports a change. With hierarchy false, the result is exactly
	 * what internalSetValue returns.
	 */
	public boolean internalSet(boolean hierarchy, boolean newIsConnected, Property newValueOwner, List<Value> newValueList) {
		model.assertWriteAccess();
		// If the lists are equal, the existing list is kept, and valueListChanged=false tells
		// internalSetValue that the contents did not change.
		boolean valueListChanged = !TypeUtil.equalsFirstLevelOfLists(valueList, newValueList);
		if (valueListChanged) {
			valueList = TypeUtil.immutableList(newValueList, Value.class);
		}
		boolean direct = internalSetValue(valueListChanged, newIsConnected, newValueOwner);
		ownerProperty = newValueOwner;
		model.addDirty(hierarchy, hierarchyFlag);
		if (direct || hierarchy) {
			return true;
		}
		return false;
	}

	@Override
	public void removeValue(int index) {
		WriteArrayValueRemoveValue.perform(this, index);
	}

	@Override
	public void removeValue(IValue value) {
		WriteArrayValueRemoveValue.perform(this, value);
	}

	@Override
	public void removeAll() {
		WriteArrayValueRemoveValue.performAll(this);
	}

	@Override
	public IComponent insertComponentValue(int index, IComponentInfo componentInfo) {
		return WriteArrayValueInsertComponentValue.perform(this, index, componentInfo);
	}

	@Override
	public IComponent insertComponentValue(int index, IComponentInfo componentInfo, boolean insertToProperty) {
		return WriteArrayValueInsertComponentValue.perform(this, index, componentInfo, insertToProperty);
	}

	@Override
	public IComponent insertCustomComponentValue(int index, String customComponentQMLName) {
		return WriteArrayValueInsertComponentValue.perform(this, index, customComponentQMLName);
	}

	@Override
	public void insertEnumValue(int index, IEnumInfo enumInfo, IEnumValueInfo enumValueInfo) {
		// The cast requires the semantic-package EnumInfo and EnumValueInfo implementations; any
		// other implementation fails with ClassCastException.
		WriteArrayValueInsertEnumValue.perform(this, index, (EnumInfo) enumInfo, (EnumValueInfo) enumValueInfo);
	}

	@Override
	public void insertReferenceValue(int index, String instanceID) {
		WriteArrayValueInsertReferenceValue.perform(this, index, instanceID);
	}

	@Override
	public void insertSimpleValue(int index, SimpleValueKind simpleValueKind, Object simpleValue) {
		WriteArrayValueInsertSimpleValue.perform(this, index, simpleValueKind, simpleValue);
	}

	@Override
	public IComponent addComponentValue(IComponentInfo componentInfo) {
		// Inserting at the current count appends; for an empty array that is index 0.
		return insertComponentValue(getValueCount(), componentInfo);
	}

	@Override
	public IComponent addComponentValue(IComponentInfo componentInfo, boolean insertToProperty) {
		return insertComponentValue(getValueCount(), componentInfo, insertToProperty);
	}

	@Override
	public IComponent addCustomComponentValue(String customComponentQMLName) {
		return insertCustomComponentValue(getValueCount(), customComponentQMLName);
	}

	@Override
	public void addEnumValue(IEnumInfo enumInfo, IEnumValueInfo enumValueInfo) {
		insertEnumValue(getValueCount(), enumInfo, enumValueInfo);
	}

	@Override
	public void addReferenceValue(String instanceID) {
		insertReferenceValue(getValueCount(), instanceID);
	}

	@Override
	public void addSimpleValue(SimpleValueKind simpleValueKind, Object simpleValue) {
		insertSimpleValue(getValueCount(), simpleValueKind, simpleValue);
	}

	@Override
	public void reorder(List<? extends IValue> newOrderValueList) {
		WriteArrayValueReorder.perform(this, newOrderValueList);
	}

	@Override
	public void dump(Dumper dumper) {
		model.assertReadAccess();
		// Prints "ARRV:", the identity, the living state and "#astIdentity" on one line, then the
		// children indented one level.
		dumper.printLine("ARRV:" + dumper.identity(this) + dumper.living(isConnectedToModel()) + "#" + astIdentity);
		dumper.indent();
		dumper.dump(valueList);
		dumper.unindent();
	}

	@Override
	public String toString() {
		// The number after ".." is the current child count, so the text changes when the list
		// changes.
		return "[ArrayValue:" + TypeUtil.identityHexHashCode(this) + "#" + astIdentity + ".." + valueList.size() + "]";
	}

	private final boolean		isValueOfDefaultProperty;
	private final IValueType	allowedValueType;
	/**
	 * Its toString is this array's toString plus ":hierarchy", so it also shows the current child
	 * count.
	 */
	private final IFlag		hierarchyFlag	= new IFlag() {
									@Override
									public String toString() {
										return ArrayValue.this.toString() + ":hierarchy";
									}
								};

	private Property		ownerProperty;
	/**
	 * Shared empty list until the first internalSet replaces it.
	 */
	private List<Value>		valueList		= Collections.emptyList();
}
