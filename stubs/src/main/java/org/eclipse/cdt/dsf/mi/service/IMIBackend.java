// Stand-in for Eclipse CDT DSF's IMIBackend: the debugger process that speaks the MI protocol.
package org.eclipse.cdt.dsf.mi.service;

import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.cdt.dsf.service.IDsfService;

public interface IMIBackend extends IDsfService {

	/** @return where MI commands are written (the debugger's standard input) */
	OutputStream getMIOutputStream();

	/** @return where MI output is read from (the debugger's standard output) */
	InputStream getMIInputStream();

	/** @return the debugger process, or null before it started */
	Process getProcess();

	/** Interrupts the debugger, as a Ctrl-C would. */
	void interrupt();

	/** Kills the debugger process. */
	void destroy();
}
