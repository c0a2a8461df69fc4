// Stand-in for Eclipse CDT debug's CSourceLookupDirector (source locator
// org.eclipse.cdt.debug.core.sourceLocator): finds the source file of a debugged program's stack
// frame, by the file name gdb gives, in the launch's source containers.
package org.eclipse.cdt.debug.internal.core.sourcelookup;

import org.eclipse.cdt.dsf.gdb.launching.GdbDebugTarget;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;

public class CSourceLookupDirector extends AbstractSourceLookupDirector {

	@Override
	public void initializeParticipants() {
		addParticipants(new ISourceLookupParticipant[] { new AbstractSourceLookupParticipant() {
			@Override
			public String getSourceName(Object object) {
				return object instanceof GdbDebugTarget.Frame ? ((GdbDebugTarget.Frame) object).getSourceName() : null;
			}
		} });
	}
}
