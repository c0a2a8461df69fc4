// Stand-in for Eclipse CDT DSF-GDB's IGDBBackend: the gdb process of a session and what it is
// started for.
package org.eclipse.cdt.dsf.gdb.service;

import java.util.List;

import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public interface IGDBBackend extends IMIBackend {

	/** @return the debugger program */
	IPath getGDBPath();

	/** @return the program to debug, or null when the launch names none */
	IPath getProgramPath();

	/** @return the folders gdb searches for shared libraries */
	List<String> getSharedLibraryPaths() throws CoreException;
}
