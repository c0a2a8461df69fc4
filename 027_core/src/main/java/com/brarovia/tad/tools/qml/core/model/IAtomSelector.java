/*
 * Double-dispatch selector with one select overload per atom type, each returning a T.
 * IAtom.accept takes one and returns its T result.
 */
package com.brarovia.tad.tools.qml.core.model;

public interface IAtomSelector<T> {

	public T select(IModel model);
	
	public T select(IComponent component);
	
	public T select(IProperty property);
	
	public T select(ISignal signal);
	
	public T select(IArrayValue arrayValue);
	
	public T select(IBlockValue blockValue);
	
	public T select(IComponentValue component);
	
	public T select(IEnumValue enumValue);
	
	public T select(IReferenceValue referenceValue); 	
	
	public T select(ISimpleValue simpleValue);
			
}
