// Stand-in for Eclipse CDT DSF's ICommandResult: the answer to a debugger command.
package org.eclipse.cdt.dsf.debug.service.command;

public interface ICommandResult {
}
