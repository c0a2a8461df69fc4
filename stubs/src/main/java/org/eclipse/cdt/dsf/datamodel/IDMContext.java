// Stand-in for Eclipse CDT DSF's IDMContext: names an object of a debug session's data model.
package org.eclipse.cdt.dsf.datamodel;

/**
 * No getParents() here, unlike DSF's IDMContext.
 */
public interface IDMContext {

	/** @return the id of the session the object belongs to */
	String getSessionId();
}
