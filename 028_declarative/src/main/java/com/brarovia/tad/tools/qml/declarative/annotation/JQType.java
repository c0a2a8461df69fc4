package com.brarovia.tad.tools.qml.declarative.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime and limited to fields so serialization can look up the element type by
 * reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value=ElementType.FIELD)
/**
 * This annotation associates a type with a field, basically to apply object
 * types to JQVarList
 *
 */
public @interface JQType {

	/**
	 * This method is used to set the element type of an array.  If the array is not a single
	 * dimension of primitive types, this method must be used since reflection or reflection
	 * factories cannot resolve this kind of information.
	 * @return the element type
	 */
	Class elementType();
	
}
