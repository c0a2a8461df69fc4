// Stand-in for Eclipse CDT DSF's DsfServiceEventHandler: marks a public one-argument method that
// DsfSession.dispatchEvent() calls with the events its parameter type accepts.
package org.eclipse.cdt.dsf.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DsfServiceEventHandler {
}
