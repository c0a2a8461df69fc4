/*
 * Stand-in for CDT managed build's Option: a build option of a tool chain or tool. An extension
 * option defines the value type, the default value and the command-line form; an option of a
 * configuration holds only the value that was set on it and inherits the rest.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.core.runtime.IConfigurationElement;

public class Option extends BuildObject implements IOption {
	/**
	 * Only these value type names are known here, each at the index of its type constant. CDT
	 * knows more, such as tree. Any name not listed gives -1, which getValueType passes over as
	 * unset.
	 */
	private static final String[] TYPE_NAMES = { "boolean", "enumerated", "string", "stringList", "includePath",
			"definedSymbols", "libs", "", "", "libPaths" };

	private final IHoldsOptions holder;
	private Integer valueType;
	private Object value;
	private String command;
	private String commandFalse;
	/** id and command of each enumerated value; the first is the default */
	private List<String[]> enumValues;

	Option(IHoldsOptions holder, IConfigurationElement element) {
		super(element);
		this.holder = holder;
		String type = element.getAttribute("valueType");
		if (type != null) {
			valueType = Arrays.asList(TYPE_NAMES).indexOf(type);
		}
		command = element.getAttribute("command");
		commandFalse = element.getAttribute("commandFalse");
		for (IConfigurationElement next : element.getChildren("enumeratedOptionValue")) {
			if (enumValues == null) {
				enumValues = new ArrayList<>();
			}
			String[] entry = { next.getAttribute("id"), next.getAttribute("command") };
			enumValues.add(Boolean.parseBoolean(next.getAttribute("isDefault")) ? 0 : enumValues.size(), entry);
		}
		IConfigurationElement[] list = element.getChildren("listOptionValue");
		String text = element.getAttribute("value") != null ? element.getAttribute("value")
				: element.getAttribute("defaultValue");
		if (list.length > 0) {
			List<String> values = new ArrayList<>();
			for (IConfigurationElement next : list) {
				values.add(next.getAttribute("value"));
			}
			value = values;
		} else if (text != null) {
			value = text.equals("true") || text.equals("false") ? (Object) Boolean.valueOf(text) : text;
		}
	}

	/** An option of holder deriving from superClass, with no value of its own yet. */
	Option(IHoldsOptions holder, IOption superClass, String id) {
		super((BuildObject) superClass, id, null);
		this.holder = holder;
	}

	/** A copy of an option, for the copy of its holder. */
	Option(IHoldsOptions holder, Option base) {
		super(base.superObject(), base.getId(), base.name);
		this.holder = holder;
		this.value = base.value instanceof List ? new ArrayList<>((List<?>) base.value) : base.value;
	}

	public IHoldsOptions getHolder() {
		return holder;
	}

	@Override
	public Option getSuperClass() {
		return (Option) superObject();
	}

	@Override
	public int getValueType() throws BuildException {
		for (Option next = this; next != null; next = next.getSuperClass()) {
			if (next.valueType != null && next.valueType >= 0) {
				return next.valueType;
			}
		}
		throw new BuildException("Option " + getId() + " has no value type");
	}

	/** @return the value set here or inherited, or null */
	Object getValue() {
		for (Option next = this; next != null; next = next.getSuperClass()) {
			if (next.value != null) {
				return next.value;
			}
		}
		return null;
	}

	/** @param newValue a Boolean, String or String[] */
	public void setValue(Object newValue) {
		value = newValue instanceof String[] ? new ArrayList<>(Arrays.asList((String[]) newValue)) : newValue;
	}

	private List<String[]> getEnumValues() {
		for (Option next = this; next != null; next = next.getSuperClass()) {
			if (next.enumValues != null) {
				return next.enumValues;
			}
		}
		return new ArrayList<>();
	}

	private String inherited(boolean falseCommand) {
		for (Option next = this; next != null; next = next.getSuperClass()) {
			String result = falseCommand ? next.commandFalse : next.command;
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	@Override
	public boolean getBooleanValue() throws BuildException {
		Object result = getValue();
		return result instanceof Boolean ? (Boolean) result : Boolean.parseBoolean(String.valueOf(result));
	}

	@Override
	public String getStringValue() throws BuildException {
		Object result = getValue();
		// CDT throws here for any value type other than string, enumerated or tree. This stub only
		// rejects a list value.
		if (result instanceof List) {
			throw new BuildException("Option " + getId() + " holds a list");
		}
		if (result == null && getValueType() == ENUMERATED && !getEnumValues().isEmpty()) {
			return getEnumValues().get(0)[0];
		}
		return result == null ? "" : result.toString();
	}

	@Override
	public String[] getBasicStringListValue() throws BuildException {
		Object result = getValue();
		if (result == null) {
			return new String[0];
		}
		if (!(result instanceof List)) {
			throw new BuildException("Option " + getId() + " holds no list");
		}
		return ((List<?>) result).toArray(new String[0]);
	}

	private String[] getList(int type) throws BuildException {
		if (getValueType() != type) {
			throw new BuildException("Option " + getId() + " is not of type " + TYPE_NAMES[type]);
		}
		return getBasicStringListValue();
	}

	@Override
	public String[] getIncludePaths() throws BuildException {
		return getList(INCLUDE_PATH);
	}

	@Override
	public String[] getLibraryPaths() throws BuildException {
		return getList(LIBRARY_PATHS);
	}

	@Override
	public String[] getLibraries() throws BuildException {
		return getList(LIBRARIES);
	}

	@Override
	public String[] getCommandLine() throws BuildException {
		String flag = inherited(false);
		switch (getValueType()) {
		case BOOLEAN:
			flag = getBooleanValue() ? flag : inherited(true);
			return flag == null || flag.isEmpty() ? new String[0] : new String[] { flag };
		case ENUMERATED:
			String selected = getStringValue();
			for (String[] next : getEnumValues()) {
				if (next[0].equals(selected) && next[1] != null && !next[1].isEmpty()) {
					return new String[] { next[1] };
				}
			}
			return new String[0];
		case STRING:
			String text = getStringValue();
			return text.isEmpty() ? new String[0] : new String[] { (flag == null ? "" : flag) + text };
		default:
			String prefix = flag != null ? flag
					: getValueType() == INCLUDE_PATH ? "-I"
					: getValueType() == PREPROCESSOR_SYMBOLS ? "-D"
					: getValueType() == LIBRARIES ? "-l"
					: getValueType() == LIBRARY_PATHS ? "-L" : "";
			String[] values = getBasicStringListValue();
			String[] result = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				result[i] = prefix + values[i];
			}
			return result;
		}
	}

	void store(ICStorageElement element) {
		element.setAttribute("id", getId());
		element.setAttribute("superClass", getSuperClass().getId());
		if (value instanceof List) {
			element.setAttribute("list", "true");
			for (Object next : (List<?>) value) {
				element.createChild("listOptionValue").setAttribute("value", (String) next);
			}
		} else if (value != null) {
			element.setAttribute("value", value.toString());
		}
	}

	/** The option that {@link #store} wrote, read back into holder. */
	static Option load(IHoldsOptions holder, ICStorageElement element) {
		Option result = new Option(holder, extensionOption(element.getAttribute("superClass")),
				element.getAttribute("id"));
		ICStorageElement[] list = element.getChildrenByName("listOptionValue");
		if (Boolean.parseBoolean(element.getAttribute("list"))) {
			List<String> values = new ArrayList<>();
			for (ICStorageElement next : list) {
				values.add(next.getAttribute("value"));
			}
			result.value = values;
		} else if (element.getAttribute("value") != null) {
			String text = element.getAttribute("value");
			result.value = text.equals("true") || text.equals("false") ? (Object) Boolean.valueOf(text) : text;
		}
		return result;
	}

	private static IOption extensionOption(String id) {
		return (IOption) ManagedBuildManager.getExtensionObject(id);
	}
}
