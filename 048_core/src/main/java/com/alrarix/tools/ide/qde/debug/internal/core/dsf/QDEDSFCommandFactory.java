package com.alrarix.tools.ide.qde.debug.internal.core.dsf;

import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;

/**
 * The debugger commands of a session with gdb 6.8 or later.
 */
public class QDEDSFCommandFactory extends CommandFactory {
}
