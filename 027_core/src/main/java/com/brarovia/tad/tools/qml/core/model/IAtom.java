/*
 * Common node contract: owner link, model access and visitor or selector dispatch.
 */
package com.brarovia.tad.tools.qml.core.model;

public interface IAtom {

	public IModel getModel();

	public boolean isConnectedToModel();

	public IAtom getOwner();

	public boolean accept(IModelVisitor visitor);

	public <T> T accept(IAtomSelector<T> selector);

}
