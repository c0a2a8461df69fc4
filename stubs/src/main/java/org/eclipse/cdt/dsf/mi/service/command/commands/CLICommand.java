// Stand-in for Eclipse CDT DSF's CLICommand: a command of the debugger's console language, sent
// as it is; its console output comes back in the answer's stream records.
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class CLICommand<V extends MIInfo> extends MICommand<V> {

	private final String command;

	public CLICommand(IDMContext context, String command) {
		super(context, "-interpreter-exec"); //$NON-NLS-1$
		this.command = command;
	}

	@Override
	public String getCommandString() {
		// CDT's CLICommand sends the text bare, not wrapped in -interpreter-exec.
		return "-interpreter-exec console " + MIOutput.encode(command); //$NON-NLS-1$
	}

	@Override
	public String toString() {
		return command;
	}
}
