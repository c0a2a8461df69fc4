package com.brarovia.tad.tools.qml.declarative.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so the field can be read by reflection; the annotation carries no values, its
 * presence alone marks the field.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
/**
 * This class is used to annotate fields that are optional in a JQuantum protocol
 * field sequence.
 *
 */
public @interface JQOptional {

    
}
