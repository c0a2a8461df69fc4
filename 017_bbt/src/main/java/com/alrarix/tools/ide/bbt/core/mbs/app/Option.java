/*
 * Defines the command-line switches, each matched by its short or long key, and how each one turns
 * the tokens after it into a value for the options map. Flags store Boolean.TRUE, path switches
 * store a File built from the next token, and the template switch gathers tokens up to the next
 * recognised switch. The isSet, getFile and getStrings methods read that map back and supply
 * defaults for the build style and the archive layout when none was given.
 */
package com.alrarix.tools.ide.bbt.core.mbs.app;

import com.google.common.collect.Lists;
import com.alrarix.tools.ide.core.app.CommandLine;
import com.alrarix.tools.ide.core.app.MissingValueException;
import com.alrarix.tools.utils.collect.PutBackIterator;

import java.io.File;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Enumerates the command option switches for the application.
 */
public enum Option implements CommandLine.Option<Option> {
	HELP("-h", "--help"),
	MANAGED("-m", "--managed"),
	MAKEFILE("-M", "--makefile"),
	INSTALL("-i", "--install"),
	BASE("-b", "--base"),
	ARCHIVES_ALL_IN_ONE("-a", "--one-archive"),
	ARCHIVES_PER_KIND("-z", "--per-kind-archive"),
	ARCHIVES_PER_PROJECT("-Z", "--per-project-archive"),
	ARCHIVES_SAMPLES_STYLE("-s", "--samples-archive"),
	/**
	 * Only OUTPUT is marked required; the two-argument constructor passes false.
	 */
	OUTPUT("-o", "--output", true),
	TEMPLATES("-t", "--template");
	
	private final String shortKey;
	private final String longKey;
	private final boolean required;
	
	private Option(String shortKey, String longKey) {
		this(shortKey, longKey, false);
	}
	
	private Option(String shortKey, String longKey, boolean required) {
		this.shortKey = shortKey;
		this.longKey = longKey;
		this.required = required;
	}
	
	public String key() {return shortKey;}
	public boolean isRequired() {return required;}
	public boolean isHelp() {return this == HELP;}
	
	public boolean matches(String key) {
		return key.equals(shortKey) || key.equals(longKey);
	}
	
	public Object consume(String key, Map<Option, ?> options, PutBackIterator<String> commandLine) throws MissingValueException {
		Object result;
		
		switch (this) {
		case HELP:
		case MANAGED:
		case MAKEFILE:
			result = Boolean.TRUE;
			break;
		case INSTALL:
		case BASE:
		case OUTPUT:
			result = new File(consumeSingleValue(key, commandLine));
			break;
		case ARCHIVES_ALL_IN_ONE:
		case ARCHIVES_PER_KIND:
		case ARCHIVES_PER_PROJECT:
		case ARCHIVES_SAMPLES_STYLE:
			// The four archive switches exclude one another: choosing one removes any earlier
			// archive choice from the map before this one's value is returned.
			options.keySet().removeAll(EnumSet.of(ARCHIVES_ALL_IN_ONE, ARCHIVES_PER_KIND, ARCHIVES_PER_PROJECT, ARCHIVES_SAMPLES_STYLE));
			result = Boolean.TRUE;
			break;
		case TEMPLATES:
			result = consumeMultipleValues(key, commandLine);
			break;
		default:
			throw new IllegalStateException("Option not handled: " + key);
		}
		
		return result;
	}
	
	private String consumeSingleValue(String key, PutBackIterator<String> commandLine) throws MissingValueException {
		if (!commandLine.hasNext()) {
			throw new MissingValueException(key);
		}
		
		return commandLine.next();
	}
	
	private List<String> consumeMultipleValues(String key, PutBackIterator<String> commandLine) throws MissingValueException {
		List<String> result = Lists.newArrayList();
		
		// Takes tokens until the input ends or a token matches a known switch; that token is put
		// back so it is parsed next. For example, "-t a b -o out" yields [a, b] and leaves "-o" to
		// be read.
		while (commandLine.hasNext()) {
			String next = commandLine.next();
			
			if (CommandLine.findOption(Option.class, next) != null) {
				commandLine.putBack(next);
				break;
			}
			
			result.add(next);
		}
		
		// A template switch with no value, such as "-t" at the end or "-t -o", is an error.
		if (result.isEmpty()) {
			throw new MissingValueException(key);
		}
		
		return result;
	}

	public boolean isSet(Map<? extends Option, ?> options) {
		boolean result;
		
		switch (this) {
		case HELP:
			result = Boolean.TRUE.equals(options.get(this));
			break;
		case MANAGED:
		case MAKEFILE:
			// If neither build-style switch was given, both MANAGED and MAKEFILE count as set;
			// giving only "-m" leaves MAKEFILE unset.
			if (options.containsKey(this)) {
				result = Boolean.TRUE.equals(options.get(this));
			} else {
				result = !options.containsKey(MANAGED) && !options.containsKey(MAKEFILE);
			}
			break;
		case INSTALL:
		case BASE:
		case OUTPUT:
		case TEMPLATES:
			// An absent key reads as null and so counts as unset.
			result = options.get(this) != null;
			break;
		case ARCHIVES_ALL_IN_ONE:
		case ARCHIVES_PER_KIND:
		case ARCHIVES_PER_PROJECT:
		case ARCHIVES_SAMPLES_STYLE:
			if (options.containsKey(this)) {
				result = Boolean.TRUE.equals(options.get(this));
			} else {
				// All-in-one is the default when none of the others are
				// specified on the command-line
				result = this == ARCHIVES_ALL_IN_ONE &&
						!options.containsKey(ARCHIVES_PER_KIND) &&
						!options.containsKey(ARCHIVES_PER_PROJECT) &&
                        !options.containsKey(ARCHIVES_SAMPLES_STYLE);
			}
			break;
		default:
			throw new IllegalStateException("Option not handled: " + shortKey);
		}
		
		return result;
	}
	
	public File getFile(Map<Option, ?> options) {
		File result;
		
		switch (this) {
		case INSTALL:
		case BASE:
		case OUTPUT:
			// Returns null when the switch was absent; the cast relies on consume having stored a
			// File for these keys.
			result = (File) options.get(this);
			break;
		default:
			throw new IllegalArgumentException("Option is not File-valued: " + shortKey);
		}
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public Iterable<String> getStrings(Map<Option, ?> options) {
		Iterable<String> result;
		
		switch (this) {
		case TEMPLATES:
			// This is the list built by consumeMultipleValues, or null if the switch was absent.
			result = (Iterable<String>) options.get(this);
			break;
		default:
			throw new IllegalArgumentException("Option is not list-valued: " + shortKey);
		}
		
		return result;
	}
}
