package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

/**
 * Resolves a dotted name one part at a time, each part giving the resolver for the next.
 */
public interface NameResolver {
	/**
	 * Resolves the given name part.
	 * 
	 * @return a resolver for the part or <code>null</code>.
	 */
	public NameResolver resolve(String part);

	/**
	 * Returns the closest semantic annotation.
	 * 
	 * @return the closest semantic annotation or <code>null</code>.
	 */
	public QMLSemantics.Annotation getNameSemantics();

}
