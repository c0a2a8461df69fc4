package com.alrarix.tools.ide.core.app;

import com.alrarix.tools.utils.collect.PutBackIterator;

import java.util.EnumMap;
import java.util.Map;

/**
 * Parses a command line into the options of an enum: each argument must be one of its switches,
 * which then consumes its values; the options may come in any order, and a later occurrence
 * replaces an earlier one. After a help switch the rest of the line is ignored and no option is
 * required; otherwise every required option must be present.
 *
 * @param <E> the enum of the options
 */
public final class CommandLine<E extends Enum<E> & CommandLine.Option<E>> {

	/** One switch of a command line. */
	public interface Option<E extends Enum<E> & Option<E>> {
		/** The switch as the usage names it. */
		String key();

		boolean isRequired();

		boolean isHelp();

		/** Whether the argument is this switch. */
		boolean matches(String key);

		/**
		 * Takes this option's values from the command line.
		 *
		 * @param key the switch as given
		 * @param options the options parsed so far
		 * @return the value to store for this option
		 */
		Object consume(String key, Map<E, ?> options, PutBackIterator<String> commandLine) throws MissingValueException;
	}

	private final Class<E> type;

	private CommandLine(Class<E> type) {
		this.type = type;
	}

	public static <E extends Enum<E> & Option<E>> CommandLine<E> of(Class<E> type) {
		return new CommandLine<E>(type);
	}

	/** The option that the argument names, or <code>null</code>. */
	public static <E extends Enum<E> & Option<E>> E findOption(Class<E> type, String key) {
		// The first matching constant in declaration order wins when two switches overlap.
		for (E next : type.getEnumConstants()) {
			if (next.matches(key)) {
				return next;
			}
		}
		return null;
	}

	public Map<E, ?> parse(PutBackIterator<String> commandLine) throws UsageException {
		// An EnumMap iterates in declaration order, whatever the order of the command line.
		Map<E, Object> result = new EnumMap<E, Object>(type);
		while (commandLine.hasNext()) {
			String key = commandLine.next();
			E option = findOption(type, key);
			if (option == null) {
				throw new UsageException("Unknown option: " + key); //$NON-NLS-1$
			}
			// consume runs before the put, so it sees any earlier value; the put then replaces it.
			result.put(option, option.consume(key, result, commandLine));
			// Returning here skips the required check, so "-h" alone is valid.
			if (option.isHelp()) {
				return result;
			}
		}
		// Required options are checked only after the whole line is read.
		for (E next : type.getEnumConstants()) {
			if (next.isRequired() && !result.containsKey(next)) {
				throw new MissingOptionException(next.key());
			}
		}
		return result;
	}
}
