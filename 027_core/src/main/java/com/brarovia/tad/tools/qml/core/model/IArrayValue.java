/*
 * Contract for an array-shaped value that also owns its element values. It exposes the owning
 * property, the allowed element type and flags, and operations to read, remove, insert, add and
 * reorder elements.
 */
package com.brarovia.tad.tools.qml.core.model;

import java.util.List;

public interface IArrayValue extends IValue, IValueOwner {

	public IProperty getOwnerProperty();
	
	public boolean isValueOfDefaultProperty();

	public IValueType getAllowedValueType();

	@Override
	public IFlag getDirectFlag();

	public IFlag getHierarchyFlag();

	public List<? extends IValue> getValueList();

	public int getValueCount();

	public void removeValue(int index);

	public void removeValue(IValue value);

	public void removeAll();

	/**
	 * The component-creating variants return the new component; the overloads with forceCreateID
	 * take an extra flag about ID creation.
	 */
	public IComponent insertComponentValue(int index, IComponentInfo cInfo);

	public IComponent insertComponentValue(int index, IComponentInfo cInfo, boolean forceCreateID);

	public IComponent insertCustomComponentValue(int index, String typeName);

	public void insertEnumValue(int index, IEnumInfo eInfo, IEnumValueInfo evInfo);

	public void insertReferenceValue(int index, String reference);

	public void insertSimpleValue(int index, SimpleValueKind kind, Object value);

	public IComponent addComponentValue(IComponentInfo cInfo);

	public IComponent addComponentValue(IComponentInfo cInfo, boolean forceCreateID);

	public IComponent addCustomComponentValue(String typeName);

	public void addEnumValue(IEnumInfo eInfo, IEnumValueInfo evInfo);

	public void addReferenceValue(String reference);

	public void addSimpleValue(SimpleValueKind kind, Object value);

	/**
	 * Takes a whole new element list rather than moving a single element.
	 */
	public void reorder(List<? extends IValue> newValueList);

}
