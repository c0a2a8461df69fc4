package com.alrarix.tools.ide.qde.debug.internal.core.dsf;

import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;

/**
 * The debugger commands of a session with a gdb older than 6.8.
 */
public class QDEDSFCommandFactory_pre_6_8 extends CommandFactory {
}
