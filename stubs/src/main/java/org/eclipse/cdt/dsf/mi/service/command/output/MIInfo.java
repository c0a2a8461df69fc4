// Stand-in for Eclipse CDT DSF's MIInfo: the debugger's answer to an MI command.
package org.eclipse.cdt.dsf.mi.service.command.output;

import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;

public class MIInfo implements ICommandResult {

	private final MIOutput output;

	public MIInfo(MIOutput output) {
		this.output = output;
	}

	public MIOutput getMIOutput() {
		return output;
	}

	public boolean isError() {
		return "error".equals(output.getResultClass()); //$NON-NLS-1$
	}

	/** @return the error message, or null when the command succeeded */
	public String getErrorMsg() {
		return isError() ? output.getValue("msg") : null; //$NON-NLS-1$
	}

	@Override
	public String toString() {
		return output.toString();
	}
}
