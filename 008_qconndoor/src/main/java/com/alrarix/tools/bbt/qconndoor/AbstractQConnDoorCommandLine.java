package com.alrarix.tools.bbt.qconndoor;

import com.alrarix.tools.bbt.qconndoor.internal.logging.ConsoleLogger;
import com.alrarix.tools.bbt.qconndoor.internal.target.SecureTargetConnectionException;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractQConnDoorCommandLine {
	private static final String TOOL_VERSION = "1.2.0"; //$NON-NLS-1$
	protected static final int QCONNDOOR_PORT = 4455;
	
	protected static final String TARGET_HOST_OPTION_NAME = "targetHost"; //$NON-NLS-1$
	protected static final String DEVICE_PASSWORD_OPTION_NAME = "password"; //$NON-NLS-1$
	protected static final String SSH_PUBLIC_KEY_OPTION_NAME = "sshPublicKey"; //$NON-NLS-1$
	protected static final String TARGET_VERSION_OPTION_NAME = "targetVersion"; //$NON-NLS-1$
	protected static final String VERSION_OPTION_NAME = "version"; //$NON-NLS-1$
	protected static final String HELP_OPTION_NAME = "help"; //$NON-NLS-1$
	protected static final String VERBOSE_OPTION_NAME = "verbose"; //$NON-NLS-1$
	protected static final String QUIET_OPTION_NAME = "quiet"; //$NON-NLS-1$
	
	private String identifier;
	private Map<String, Option> options;
	private ILog.LoggingLevel loggingLevel = ILog.LoggingLevel.INFO;
	
	/** The main part of the command line tool where a connection is established to the target. */
	public abstract void createConnection() throws Exception;
	
	public Map<String, Option> getOptions() {
		return Collections.unmodifiableMap(options);
	}
	
	/** Initialise the command line options. */
	public AbstractQConnDoorCommandLine(String identifier, List<Option> additionalOptions) {
		this.identifier = identifier;
		options = new LinkedHashMap<String, AbstractQConnDoorCommandLine.Option>();
		
		options.put(TARGET_HOST_OPTION_NAME, new Option(TARGET_HOST_OPTION_NAME, "<target-host>", "Hostname of target you wish to connect with", "192.168.1.100", null, false, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
				true, true, Collections.singletonList("targetHost"))); //$NON-NLS-1$
		// Password is read once here, during construction, so an override of isPasswordOptional
		// must not depend on subclass fields set later.
		options.put(DEVICE_PASSWORD_OPTION_NAME, new Option(DEVICE_PASSWORD_OPTION_NAME, "<device-password>", "Device password of the target", "password", null, isPasswordOptional(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				true, false, Collections.singletonList("devicePassword"))); //$NON-NLS-1$
		options.put(SSH_PUBLIC_KEY_OPTION_NAME, new Option(SSH_PUBLIC_KEY_OPTION_NAME, "<ssh-public-key>", "Path to public key (RSA) to install on device", null, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
				getDefaultSSHKeyFile().getPath(), true, true, false, Collections.<String>emptyList()));
		options.put(TARGET_VERSION_OPTION_NAME, new Option(TARGET_VERSION_OPTION_NAME, "<target-version>", "Version of qconndoor on the target", null, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
				Integer.toString(ISecureTargetConnection.HIGHEST_SUPPORTED_VERSION), true, false, false, Collections.<String>emptyList()) {
			@Override
			public String validate() {
				String result = super.validate();
				// The range check runs only after the base check passes; an optional option with
				// no value falls back to its default string.
				if (result == null) {		
					int version;
					try {
						version = Integer.parseInt(getValue());
					} catch (NumberFormatException e) {
						return "targetVersion must be an integer"; //$NON-NLS-1$
					}
					// Accepts 1 through HIGHEST_SUPPORTED_VERSION; with the constant at 2, "0" and
					// "3" are rejected and "2" passes.
					if (version <= 0 || version > ISecureTargetConnection.HIGHEST_SUPPORTED_VERSION) {
						return "This version of " + AbstractQConnDoorCommandLine.this.identifier + " only supports versions " + //$NON-NLS-1$ //$NON-NLS-2$
								ISecureTargetConnection.HIGHEST_SUPPORTED_VERSION + " and lower"; //$NON-NLS-1$
					} 
				}
				return result;
			}
		});
		options.put(HELP_OPTION_NAME, new ActionOption(HELP_OPTION_NAME) {
			@Override
			public void performAction() {
				printHelp();
			}
		});
		options.put(VERSION_OPTION_NAME, new ActionOption(VERSION_OPTION_NAME) {
			@Override
			public void performAction() {
				printVersion();
			}
		});
		options.put(VERBOSE_OPTION_NAME, new ActionOption(VERBOSE_OPTION_NAME) {
			@Override
			public void performAction() {
				loggingLevel = ILog.LoggingLevel.DEBUG;
			}
		});
		options.put(QUIET_OPTION_NAME, new ActionOption(QUIET_OPTION_NAME) {
			@Override
			public void performAction() {
				loggingLevel = ILog.LoggingLevel.ERROR;
			}
		});

		
		if (additionalOptions != null) {
			for (Option option : additionalOptions) {
				// An additional option whose name matches a built-in replaces it but keeps the
				// built-in's position in the map.
				options.put(option.getName(), option);
			}
		}
	}

	/**
	 * Override this method to change if a password is optional.
	 * */
	public boolean isPasswordOptional() {
		return false;
	}
	/**
	 * Every failure path ends in System.exit(1) except SecureTargetConnectionException, which
	 * returns normally.
	 */
	protected void run(String[] args) {
		try {
			parseCommandLineOptions(args);
			createConnection();
		} catch (SecureTargetConnectionException e) {
			//This exception is already logged
		} catch (IllegalArgumentException e) {
			printFatalError(e);
		} catch (MalformedURLException e) {
			printFatalError(e);
		} catch (IOException e) {
			printFatalError(e);
		} catch (RuntimeException e) {
			e.printStackTrace();
			printFatalError(e);
		} catch (Throwable e) {
			e.printStackTrace();
			printFatalError(e);
		}
		
	}
	
	/**
	 * Parse the command line args.
	 */
	private void parseCommandLineOptions(String[] args) {
		//Convert to arg list for easier manipulation.
		List<String> argsList = Arrays.asList(args);	

		//We didn't get any arguments, print help and exit.
		if (argsList.isEmpty()) {
			// printHelp ends with System.exit(0), so an empty argument list never reaches the
			// parse below.
			printHelp();
		}

		//We got arguments, see if there are any action parameters. 
		for (Option option : options.values()) {
			if (option instanceof ActionOption) {
				for (String arg : argsList) {
					if (option.matchesArgument(arg)) {
						((ActionOption)option).performAction();
					}
				}
			}
		}

		//Add our console logger that will print all messages.
		ILog.INSTANCE.addLoggingListener(new ConsoleLogger(loggingLevel));
		
		List<Option> nonSwitchedOptions = new ArrayList<Option>();
		// A no-switch option is dropped from positional filling when any of its alternate names
		// appears as a switch, so "-devicePassword x" does not leave the target host waiting for a
		// bare value.
		outer: for (Option option : options.values()) {
			if (option.isNoSwitch()) {
				if (!option.getAlternateNames().isEmpty()) {
					for (String alternateName : option.getAlternateNames()) {
						for (int i = 0; i < args.length; i++) {
							if (args[i].equals("-" + alternateName)) { //$NON-NLS-1$
								continue outer;
							}
						}
					}	
				}
				nonSwitchedOptions.add(option);
			}
		}
		nextArg : for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			
			//Stick any non-switched parameter into the first slot.
			if (!nonSwitchedOptions.isEmpty()) {				
				// While positional slots remain, any known switch is rejected, so positional
				// values must come before all switches.
				for (Option option : options.values()) {
					if (option.matchesArgument(arg)) {
						throw new IllegalArgumentException("Found " + arg + " when expecting " + nonSwitchedOptions.get(0).getIdentifier()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				// Positional values fill no-switch options in map insertion order; built-ins come
				// first, then additional options.
				nonSwitchedOptions.get(0).setValue(arg);
				nonSwitchedOptions.remove(0);
				continue nextArg;
			}

			Option validOption = null;
			for (Option option : options.values()) {
				if (option.matchesArgument(arg)) {
					validOption = option;
					break;
				}
			}

			//Option not found.
			if (validOption == null) {
				throw new IllegalArgumentException("Unknown option: " + arg); //$NON-NLS-1$
			}

			// Value options consume the next argument; action options take none and were already
			// performed above.
			if (!(validOption instanceof ActionOption)) {
				String value = getArg(args, i);
				validOption.setValue(value);
				// Skips the value just consumed so it is not read as a switch on the next pass.
				i++;
			}			
		}
		for (Option option : options.values()) {
			// Prompting happens only when an interactive console exists; without one the option
			// stays empty and validate reports it missing if it is required.
			if (option.isPromptForPassword() && (option.getValue() == null || option.getValue().isEmpty())) {
				Console c = System.console();
				if (c != null) {
					char [] pwd = c.readPassword("%s:", option.getName()); //$NON-NLS-1$
					// The typed password is kept as a String, and the char array is not cleared.
					option.setValue(new String(pwd));
				}				
			}
			
			//See if the option has a valid value (ie: not missing).
			String message = option.validate();
			if (message != null) {
				throw new IllegalArgumentException(message);
			} 		
		}
	}
	private File getDefaultSSHKeyFile() {
		File homeDirectory = new File(System.getProperty("user.home")); //$NON-NLS-1$
		File sshDirectory = new File(homeDirectory, ".ssh"); //$NON-NLS-1$
		return new File(sshDirectory, "id_rsa.pub"); //$NON-NLS-1$
	}
	
	/**
	 * Prints the application version and exit.
	 */
	private void printVersion() {
		printVersionDetails();
		System.exit(0);
	}
	
	private void printVersionDetails() {
		System.out.println(identifier + " version " + TOOL_VERSION); //$NON-NLS-1$
		System.out.println("Copyright (C) 2010-2012 Example Vendor Inc."); //$NON-NLS-1$
	}

	/**
	 * Prints the application help and exit.
	 */
	private void printHelp() {
		printVersionDetails();
		System.out.println("Application authorizes secure"
				+ " connection to target allowing usage of debug tools such as ssh."); //$NON-NLS-1$
		System.out.println("Usage:"); //$NON-NLS-1$
		System.out.print("\t" + identifier); //$NON-NLS-1$

		for (Option option : options.values()) {
			if (!option.isShowInHelp()) {
				continue;
			}
			if (!option.isNoSwitch()) {
				System.out.print(" -" + option.getName()); //$NON-NLS-1$
			}
			System.out.print(" " + option.getIdentifier()); //$NON-NLS-1$
		}

		System.out.println();
		System.out.println();
		System.out.println("Where:"); //$NON-NLS-1$
		for (Option option : options.values()) {
			// Options with a default value are listed under "Optional", even when they are marked
			// as required.
			if (option.isOptional() || option.getDefaultValue() != null || !option.isShowInHelp()) {
				continue;
			}
			
			StringBuffer description = new StringBuffer();
			description.append('\t');
			description.append(option.getIdentifier());
			// Pads with tabs to align descriptions: an identifier of length 13 gets two tabs (at
			// 24 and 16), and one of length 20 gets one.
			for (int i = 24; i > option.getIdentifier().length(); i-=8) {
				description.append("\t"); //$NON-NLS-1$
			}
			description.append(" - "); //$NON-NLS-1$
			description.append(option.getDescription());
			description.append('.');
			if (option.getDefaultValue() != null) {
				description.append(" Default: "); //$NON-NLS-1$
				description.append(option.getDefaultValue());
			}
			System.out.println(description);
		}
		System.out.println();
		System.out.println("Optional:"); //$NON-NLS-1$
		for (Option option : options.values()) {
			if ((!option.isOptional() && option.getDefaultValue() == null) || !option.isShowInHelp()) {
				continue;
			}
			
			StringBuffer description = new StringBuffer();
			description.append('\t');
			description.append(option.getIdentifier());			
			for (int i = 24; i > option.getIdentifier().length(); i-=8) {
				description.append("\t"); //$NON-NLS-1$
			}
			description.append(" - "); //$NON-NLS-1$
			description.append(option.getDescription());
			description.append('.');
			if (option.getDefaultValue() != null) {
				description.append(" Default: "); //$NON-NLS-1$
				description.append(option.getDefaultValue());
			}
			System.out.println(description);
		}
		System.out.println();
		System.out.println("Example:"); //$NON-NLS-1$
		System.out.print("\t" + identifier); //$NON-NLS-1$

		for (Option option : options.values()) {
			if (option.getExampleText() != null && option.isShowInHelp()) {
				if (!option.isNoSwitch()) {
					System.out.print(" -" + option.getName()); //$NON-NLS-1$
				}
				System.out.print(" " + option.getExampleText()); //$NON-NLS-1$
			}
		}

		System.out.println();
		System.exit(0);
	}
	

	/**
	 * Load the ssh key file in the command line arguments.
	 * 
	 * @return byte array of the ssh key in the command line
	 * arguments, null if none was provided.
	 * @throws Exception
	 *             if the ssh key could not be loaded
	 */
	protected byte[] loadSSHKey() throws Exception {

		byte[] result = (byte[])null;
		String sshKeyPath = options.get(SSH_PUBLIC_KEY_OPTION_NAME).getValue();
		// An empty path yields null, which callers treat as no key to install.
		if (sshKeyPath != null && sshKeyPath.length() > 0) {
			File file = new File(sshKeyPath);
			if (!file.exists()) {
				throw new IllegalArgumentException("SSH public key file " + sshKeyPath
						+ " does not exist."); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// Reads the whole key in one call sized from the file length; the cast to int assumes
			// a key file far below 2 GB.
			result = new byte[(int) file.length()];

			FileInputStream is = new FileInputStream(file);
			try {
				is.read(result);
			} finally {
				is.close();
			}
		}
		return result;
	}
	/**
	 * Logs only the message, then always ends the JVM with status 1.
	 */
	protected static void printFatalError(Throwable e) {
		ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, e.getMessage());
		System.exit(1);
	}
	/**
	 * Get the trimmed command line argument following the specified index.
	 * 
	 * @param args
	 *            array of strings from command line
	 * @param i
	 *            index of the option whose value is the next item in the array,
	 *            ie: look ahead
	 * @return the trimmed value of the argument
	 * @throws IllegalArgumentException if the argument is missing or blank
	 */
	private String getArg(String[] args, int i) {
		String arg = getArgNoChecks(args, i);

		String value = arg.trim();
		if (value.length() == 0) {
			// args[i] is the switch, so the message names the option whose value was blank.
			throw new IllegalArgumentException("Invalid argument for " + args[i]); //$NON-NLS-1$
		}
		return value;
	}

	/**
	 * Get the command line argument following the specified index, as is.
	 * 
	 * @param args array of strings from command line
	 * @param i index of the option whose value is the next item in the array
	 * @return the next argument
	 * @throws IllegalArgumentException if there is no next argument
	 */
	protected String getArgNoChecks(String[] args, int i) {
		//Look for next argument
		int index = i+1;
		// Raised when a value switch is the last argument.
		if (index >= args.length) {
			throw new IllegalArgumentException("Missing argument for " + args[i]);
		}
		String arg = args[index];
		return arg;
	}
	/** A command line option. */
	protected static class Option {
		private String name;
		private String identifier;
		private String description;
		private String exampleText;
		private String defaultValue;
		private String value;
		private boolean showInHelp;
		private boolean optional;
		private boolean noSwitch;
		private boolean promptForPassword;
		private List<String> alternateNames;

		/**
		 * Create new command line option. 
		 * 
		 * @param name name of the option, ie: -ip
		 * @param identifier placeholder identifier to show in help message, ie: <ipaddress>
		 * @param description description of the option to be displayed in help message
		 * @param exampleText example text of the option to be displayed in help message
		 * @param optional if this option is an optional option, ie: not required.
		 * @param showInHelp if this option is to be displayed in help message.
		 * @param alternateNames names of the option, ie: -du
		 */
		public Option(String name, String identifier, String description,
				String exampleText, String defaultValue, boolean optional, boolean showInHelp, boolean noSwitch, List<String> alternateNames) {
			this.name = name;
			this.identifier = identifier;
			this.description = description;
			this.exampleText = exampleText;
			this.defaultValue = defaultValue;
			this.optional = optional;
			this.showInHelp = showInHelp;
			this.noSwitch = noSwitch;
			this.alternateNames = alternateNames;
		}
		
		public boolean matchesArgument(String arg) {
			// Switches must match the name exactly with one leading dash; case and "--" forms are
			// not accepted.
			if (arg.equals('-' + getName())) {
				return true;
			}
			for (String alternateName : getAlternateNames()) {
				if (arg.equals('-' + alternateName)) {
					return true;
				}
			}
			return false;
		}
		public String getName() {
			return name;
		}

		public String getIdentifier() {
			return identifier;
		}

		public String getDescription() {
			return description;
		}

		public String getExampleText() {
			return exampleText;
		}
		
		/**
		 * Is the option valid, ie: not null?
		 * 
		 * @return true if option is valid otherwise false
		 */
		public boolean isValid(String value) {
			if (value != null) {
				return true;
			}
			return false;
		}

		/**
		 * @return true if this is an optional option otherwise false
		 */
		public boolean isOptional() {
			return optional;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		/**
		 * Set the value for the option
		 * 
		 * @param value of the option
		 */
		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * Get the value of the option
		 * 
		 * @return string of value of the option
		 */
		public String getValue() {
			// An explicit value always wins over the default; an empty string set here does not
			// fall back to the default.
			return value == null ? getDefaultValue() : value; 
		}

		/**
		 * Set whether this option is displayed in the help
		 * message.
		 * 
		 * @param showInHelp
		 *            true to show option in the help message otherwise
		 *            false
		 */
		public void setShowInHelp(boolean showInHelp) {
			this.showInHelp = showInHelp;
		}

		public boolean isShowInHelp() {
			return showInHelp;
		}

		public boolean isNoSwitch() {
			return noSwitch;
		}

		public void setNoSwitch(boolean noSwitch) {
			this.noSwitch = noSwitch;
		}

		public boolean isPromptForPassword() {
			return promptForPassword;
		}

		public void setPromptForPassword(boolean promptForPassword) {
			this.promptForPassword = promptForPassword;
		}

		public List<String> getAlternateNames() {
			return alternateNames;
		}

		public void setAlternateNames(List<String> alternateNames) {
			this.alternateNames = alternateNames;
		}
		
		public String validate() {
			if (!isOptional()) {
				String value = getValue();
				// Empty counts as missing for required options, so a blank value passed on the
				// command line fails here.
				if (value == null || value.length() == 0) {
					return name + " option is missing."; //$NON-NLS-1$
				}
			}
			return null;
		}
	}
	/**
	 * Subclasses implement performAction, which runs whenever its switch appears, before any other
	 * argument is parsed.
	 */
	protected static abstract class ActionOption extends Option {
		public ActionOption(String name) {
			// Action options are optional and hidden from help; their empty default value keeps
			// them out of the "Where" section but puts them in "Optional" unless hidden.
			super(name, "", "", "", "", true, false, false, Collections.<String>emptyList()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
		public abstract void performAction();
	}
}
