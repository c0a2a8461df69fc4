// Stand-in for Eclipse CDT DSF's MICommand: an MI command ("-operation param ...") and the answer
// type it is read into.
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MICommand<V extends MIInfo> implements ICommand<V> {

	private final IDMContext context;
	private final String operation;
	private final String[] parameters;

	public MICommand(IDMContext context, String operation, String... parameters) {
		this.context = context;
		this.operation = operation;
		this.parameters = parameters;
	}

	@Override
	public IDMContext getContext() {
		return context;
	}

	public String getOperation() {
		return operation;
	}

	/** @return the command line sent to the debugger, without token and line end */
	public String getCommandString() {
		StringBuilder sb = new StringBuilder(operation);
		for (String p : parameters) {
			sb.append(' ');
			boolean plain = !p.isEmpty() && p.chars().noneMatch(c -> c == ' ' || c == '"' || c == '\\' || c == '\t');
			sb.append(plain ? p : MIOutput.encode(p));
		}
		return sb.toString();
	}

	/** Reads the answer. */
	@SuppressWarnings("unchecked")
	public V getResult(MIOutput output) {
		return (V) new MIInfo(output);
	}

	@Override
	public String toString() {
		return getCommandString();
	}
}
