// Stand-in for Eclipse CDT DSF's IDMEvent: an event about one data-model object.
package org.eclipse.cdt.dsf.datamodel;

public interface IDMEvent<V extends IDMContext> {

	V getDMContext();
}
