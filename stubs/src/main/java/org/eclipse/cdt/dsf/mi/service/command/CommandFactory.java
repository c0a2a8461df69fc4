// Stand-in for Eclipse CDT DSF's CommandFactory: makes the debugger commands the session sends.
package org.eclipse.cdt.dsf.mi.service.command;

import java.io.File;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class CommandFactory {

	/** Kills the program being debugged. */
	public ICommand<MIInfo> createCLIExecAbort(ICommandControlDMContext ctx) {
		return new CLICommand<MIInfo>(ctx, "kill"); //$NON-NLS-1$
	}

	public ICommand<MIInfo> createMIGDBExit(ICommandControlDMContext ctx) {
		return new MICommand<MIInfo>(ctx, "-gdb-exit"); //$NON-NLS-1$
	}

	public ICommand<MIInfo> createMIFileExecAndSymbols(ICommandControlDMContext ctx, String file) {
		return new MICommand<MIInfo>(ctx, "-file-exec-and-symbols", file); //$NON-NLS-1$
	}

	public ICommand<MIInfo> createMIGDBSetSolibSearchPath(ICommandControlDMContext ctx, String[] paths) {
		return new MICommand<MIInfo>(ctx, "-gdb-set", "solib-search-path", String.join(File.pathSeparator, paths)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public ICommand<MIInfo> createMIGDBSetAutoSolib(ICommandControlDMContext ctx, boolean on) {
		return new MICommand<MIInfo>(ctx, "-gdb-set", "auto-solib-add", on ? "on" : "off"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	public ICommand<MIInfo> createMITargetAttach(IDMContext ctx, int pid) {
		return new MICommand<MIInfo>(ctx, "-target-attach", String.valueOf(pid)); //$NON-NLS-1$
	}

	public ICommand<MIInfo> createMIBreakInsert(IDMContext ctx, boolean temporary, String location) {
		return temporary ? new MICommand<MIInfo>(ctx, "-break-insert", "-t", location) //$NON-NLS-1$ //$NON-NLS-2$
				: new MICommand<MIInfo>(ctx, "-break-insert", location); //$NON-NLS-1$
	}
}
