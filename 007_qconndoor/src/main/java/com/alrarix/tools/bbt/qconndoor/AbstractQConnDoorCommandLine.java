/*
 * Builds a command-line front end that parses switches and positional values into a shared,
 * insertion-ordered option map, then hands control to a subclass's createConnection. run parses
 * the arguments in passes: action switches (help, version, verbose, quiet) first, then a console
 * logger at the chosen level is installed, then positional values are matched to no-switch
 * options, then switched values are read, and finally every option is validated. Parsing, help
 * output and loadSSHKey all read the same map, so the order of puts in the constructor fixes both
 * the positional order and the help layout. Help and version exit with status 0, and most errors
 * exit with status 1.
 */
package com.alrarix.tools.bbt.qconndoor;

import com.alrarix.tools.bbt.qconndoor.internal.logging.ConsoleLogger;
import com.alrarix.tools.bbt.qconndoor.internal.target.SecureTargetConnectionException;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.logging.ILog.LoggingLevel;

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

/**
 * Abstract starter class for qconndoor command line usage.
 */
public abstract class AbstractQConnDoorCommandLine {

    private static final String TOOL_VERSION = "1.2.0"; 
	
    protected static final int QCONNDOOR_PORT = 4455;

    /**
     * Each name is both the map key and the switch text after a single dash, for example
     * "-password".
     */
    protected static final String TARGET_HOST_OPTION_NAME = "targetHost";
    protected static final String DEVICE_PASSWORD_OPTION_NAME = "password";
    protected static final String SSH_PUBLIC_KEY_OPTION_NAME = "sshPublicKey";
    protected static final String TARGET_VERSION_OPTION_NAME = "targetVersion";
    protected static final String VERSION_OPTION_NAME = "version";
    protected static final String HELP_OPTION_NAME = "help";
    protected static final String VERBOSE_OPTION_NAME = "verbose";
    protected static final String QUIET_OPTION_NAME = "quiet";

    private String identifier;

    /**
     * A LinkedHashMap keeps insertion order, and every parsing pass and help section iterates in
     * that order.
     */
    private Map<String, Option> options;	

    /**
     * The verbose and quiet actions change this during the first parsing pass, before the console
     * logger is created with it.
     */
    private LoggingLevel loggingLevel = LoggingLevel.INFO;

    public Map<String, Option> getOptions() {
        return Collections.unmodifiableMap(options);
    }
    
    /**
     * An additional option whose name matches a built-in one replaces it in the map but keeps the
     * built-in's position, because LinkedHashMap.put on an existing key does not reorder it.
     */
    public AbstractQConnDoorCommandLine(String identifier, List<Option> additionalOptions) {
        this.identifier = identifier;
        this.options = new LinkedHashMap<String, Option>();

        // targetHost is the only built-in positional (no-switch) option, and it is mandatory. Its
        // alternate name equals its own name, so "-targetHost host" is also accepted in place of
        // the bare value.
        options.put(TARGET_HOST_OPTION_NAME, new Option(TARGET_HOST_OPTION_NAME, "<target-host>", "Hostname of target you wish to connect with", "192.168.1.100", null, false, true, true, Collections.<String>singletonList("targetHost")));
        // isPasswordOptional is called here, inside this constructor, so a subclass override runs
        // before the subclass's own fields are assigned. The alternate name makes
        // "-devicePassword" match as well.
        options.put(DEVICE_PASSWORD_OPTION_NAME, new Option(DEVICE_PASSWORD_OPTION_NAME, "<device-password>", "Device password of the target", "password", null, isPasswordOptional(), true, false, Collections.<String>singletonList("devicePassword")));
        // The default points to the user's RSA public key. Because getValue falls back to it,
        // loadSSHKey uses that path when no switch is given.
        options.put(SSH_PUBLIC_KEY_OPTION_NAME, new Option(SSH_PUBLIC_KEY_OPTION_NAME, "<ssh-public-key>", "Path to public key (RSA) to install on device", null, getDefaultSSHKeyFile().getPath(), true, true, false, Collections.<String>emptyList()));
        // This option is hidden from help and defaults to "2", so its value is never null and the
        // integer check below always runs.
        options.put(TARGET_VERSION_OPTION_NAME, new Option(TARGET_VERSION_OPTION_NAME, "<target-version>", "Version of qconndoor on the target", null, Integer.toString(2), true, false, false, Collections.<String>emptyList()) {
            @Override
            public String validate() {
                String result = super.validate();

                if (result == null) {
                    int version;
                    try {
                        // Examples: "-targetVersion abc" fails parsing and gets the integer
                        // message, while "-targetVersion 3" or "0" parses but fails the range
                        // check of 1 to 2.
                        version = Integer.parseInt(getValue());
                    } catch (NumberFormatException e) {
                        return TARGET_VERSION_OPTION_NAME + " must be an integer";
                    }

                    if (version <= 0 || version > 2) {
                        return "This version of " + AbstractQConnDoorCommandLine.this.identifier + " only supports versions " + 2 + " and lower";
                    }
                }

                return result;
            }
        });
        
        // Action options take no value. Help and version both end the process inside
        // performAction.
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
                loggingLevel = LoggingLevel.DEBUG;
            }
        });
        options.put(QUIET_OPTION_NAME, new ActionOption(QUIET_OPTION_NAME) {
            @Override
            public void performAction() {
                loggingLevel = LoggingLevel.ERROR;
            }
        });
        if (additionalOptions != null) {
            for (Option option : additionalOptions) {
                options.put(option.getName(), option);
            }
        }
    }

    /**
     * Called only after parsing and validation succeed, so subclasses can read option values
     * through getOptions or loadSSHKey.
     */
    public abstract void createConnection() throws Exception;
    
    /**
     * A SecureTargetConnectionException is caught and run returns without printing or exiting.
     * Other failures are logged and exit with status 1, and only unexpected runtime errors and
     * throwables also print a stack trace.
     */
    protected void run(String[] args) {
        try {
            parseCommandLineOptions(args);
            createConnection();
        } catch (SecureTargetConnectionException e) {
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

    private void parseCommandLineOptions(String[] args) {
        List<String> argsList = Arrays.asList(args);
        
        // printHelp calls System.exit, so with no arguments the rest of parsing never runs.
        if (argsList.isEmpty()) {
            printHelp();
        }

        // First pass for action options
        for (Option option : options.values()) {
            // The outer loop follows map order rather than argument order, so with both -verbose
            // and -quiet given, quiet runs last and ERROR wins. An action repeated in the
            // arguments runs once per occurrence.
            if (option instanceof ActionOption) {
                for (String arg : argsList) {
                    if (option.matchesArgument(arg)) {
                        ((ActionOption)option).performAction();
                    }
                }
            }
        }

        // The logger is registered only after the actions so that it picks up the level they
        // chose. Each parse adds another listener to the shared log.
        ILog.INSTANCE.addLoggingListener(new ConsoleLogger(loggingLevel));

        // Find all the options that don't need a switch
        List<Option> nonSwitchedOptions = new ArrayList<Option>();
        
        // A positional option is dropped from the expected list when any of its alternate switches
        // appears in args. For example, "-targetHost h" removes targetHost here, and the switched
        // pass below sets it instead.
        outerloop: for (Option option : options.values()) {
            if (option.isNoSwitch()) {
                // If we have any alternate options, check to see if those would have been added to our list of args
                if (!option.getAlternateNames().isEmpty()) {
                    for (String alternateName : option.getAlternateNames()) {
                        for (int i = 0; i < args.length; i++) {
                            if (args[i].equals("-" + alternateName)) {
                                // Already added to option, don't add to list now
                                continue outerloop;
                            }
                        }
                    }
                }
                nonSwitchedOptions.add(option);
            }
        }
        
        // Positional values must come before any switch. With args "-password pw h", the first
        // argument matches a switch while targetHost is still expected, so parsing fails with
        // "Found -password when expecting <target-host>". With args "h -password pw", the host is
        // set first and the password is then read as a switched value.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            
            if (!nonSwitchedOptions.isEmpty()) {
                for (Option option : options.values()) {
                    if (option.matchesArgument(arg)) {
                        throw new IllegalArgumentException("Found " + arg + " when expecting " + nonSwitchedOptions.get(0).getIdentifier());
                    }
                }
                nonSwitchedOptions.get(0).setValue(arg);
                nonSwitchedOptions.remove(0);
            } else {
                // Second pass for all other options
                boolean found = false;
                for (Option option : options.values()) {
                    if (option.matchesArgument(arg)) {
                        // Value options consume the next argument, and i++ skips it so it is not
                        // read as a switch. Action options were already handled, so they are only
                        // marked as found here.
                        if (!(option instanceof ActionOption)) {
                            option.setValue(getArg(args, i));
                            i++;
                        }

                        found = true;
                        break;
                    }
                }

                if (!found) {
                    throw new IllegalArgumentException("Unknown option: " + arg);
                }
            }
        }        

        // Final pass for validation
        for (Option option : options.values()) {
            // Validation runs after all values are assigned, so defaults and switch values are
            // both visible. Only the first failing option's message is reported.
            String message = option.validate();
            if (message != null) {
                throw new IllegalArgumentException(message);
            }
        }
    }

    /**
     * Only builds the path and does not check whether the file exists; loadSSHKey does that.
     */
    private File getDefaultSSHKeyFile() {
        File homeDirectory = new File(System.getProperty("user.home"));
        File sshDirectory = new File(homeDirectory, ".ssh");
        File publicKey = new File(sshDirectory, "id_rsa.pub");

        return publicKey;
    }

    private void printVersion() {
        printVersionDetails();
        System.exit(0);
    }

    private void printVersionDetails() {
        System.out.println(identifier + " version " + TOOL_VERSION);
        System.out.println("Copyright (C) 2010, 2011 Example Vendor Ltd");
    }
    
    private void printHelp() {
        printVersionDetails();
        System.out.println("Application authorizes secure connection to target allowing usage of debug tools such as ssh.");
        System.out.println("Usage:");

        // Write out usage with all options
        System.out.print("\t" + identifier);
        for (Option option : options.values()) {
        	if (option.isShowInHelp()) {
        		if (!option.isNoSwitch()) {
        			System.out.print(" -" + option.getName());
        		}
        		System.out.print(" " + option.getIdentifier());
        	}
        }
        System.out.println();
        System.out.println();

        // Print out options that are not optional and don't have default values
        System.out.println("Where:");
        // Only mandatory options without a default are listed under "Where"; hidden options such
        // as the action switches never appear.
        for (Option option : options.values()) {
            if (!option.isOptional() && option.getDefaultValue() == null && option.isShowInHelp()) {
        	
                StringBuffer description = new StringBuffer();
                description.append('\t');
                description.append(option.getIdentifier());
                // This pads the identifier to the description column with tabs. For
                // "<target-host>" (length 13), i takes the values 24 and 16, which gives two tabs.
                // Identifiers of 24 or more characters get no tab.
                for (int i = 24; i > option.getIdentifier().length(); i -= 8) {
                    description.append("\t");
                }
                description.append(" - ");
                description.append(option.getDescription());
                description.append('.');
                if (option.getDefaultValue() != null) {
                    description.append(" Default: ");
                    description.append(option.getDefaultValue());
                }

                System.out.println(description);
            }
        }

        System.out.println();
        System.out.println("Optional:");
        for (Option option : options.values()) {
            // This section lists every shown option that is optional or has a default, which is
            // the complement of the "Where" list.
            if ((!option.isOptional() && option.getDefaultValue() == null) || !option.isShowInHelp()) {
                continue;
            }

            StringBuffer description = new StringBuffer();
            description.append('\t');
            description.append(option.getIdentifier());
            for (int i = 24; i > option.getIdentifier().length(); i -= 8) {
                description.append("\t");
            }
            description.append(" - ");
            description.append(option.getDescription());
            description.append('.');
            if (option.getDefaultValue() != null) {
                description.append(" Default: ");
                description.append(option.getDefaultValue());
            }

            System.out.println(description);
        }

        System.out.println();
        System.out.println("Example:");
        System.out.print("\t" + identifier);
        // Options with null example text are left out, and positional options print their example
        // without a switch, for example the host value for targetHost.
        for (Option option : options.values()) {
            if (option.getExampleText() != null && option.isShowInHelp()) {
            	if (!option.isNoSwitch()) {
            		System.out.print(" -" + option.getName());
            	}
                System.out.print(" " + option.getExampleText());
            }
        }
        System.out.println();

        System.exit(0);
    }

    /**
     * This returns null when the resolved path is null or empty. A path that does not exist fails
     * with an IllegalArgumentException, which run reports as a fatal error.
     */
    protected byte[] loadSSHKey() throws Exception {
        byte[] result = null;

        String sshKeyPath = options.get(SSH_PUBLIC_KEY_OPTION_NAME).getValue();
        if (sshKeyPath != null && sshKeyPath.length() > 0) {
            File file = new File(sshKeyPath);
            if (!file.exists()) {
                throw new IllegalArgumentException("SSH public key file " + sshKeyPath + " does not exist.");
            }
            // The buffer is sized from the file length, cast to int.
            result = new byte[(int) file.length()];
            FileInputStream is = new FileInputStream(file);
            is.read(result);
        }

        return result;
    }

    /**
     * This logs only the exception message through the shared log, then exits with status 1.
     */
    protected static void printFatalError(Throwable e) {
        ILog.INSTANCE.log(LoggingLevel.ERROR, e.getMessage());
        System.exit(1);
    }

    /**
     * The value is trimmed, so whitespace-only values such as "  " are rejected as invalid.
     */
    private String getArg(String[] args, int i) {
        String arg = getArgNoChecks(args, i);

        String value = arg.trim();
        if (value.length() == 0) {
            throw new IllegalArgumentException("Invalid argument for " + args[i]);
        }

        return value;
    }

    /**
     * Here i is the index of the switch, and its value is expected at i + 1. A switch given as the
     * last argument is reported as missing its argument.
     */
    protected String getArgNoChecks(String[] args, int i) {
        // Check that we have an argument
        int j = i + 1;
        if (j >= args.length) {
            throw new IllegalArgumentException("Missing argument for " + args[i]);
        }
        
        // Get the argument
        String arg = args[j];
        
        return arg;
    }

    /**
     * Holds one option's help metadata and its parsed value. The value stays null until set, and
     * getValue then falls back to the default.
     */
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
        private List<String> alternateNames;
        
        public Option(String name, String identifier, String description, String exampleText, String defaultValue, boolean optional, boolean showInHelp, boolean noSwitch, List<String> alternateNames) {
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
        
        /**
         * Matching is exact and case-sensitive, against a single dash followed by the name or any
         * alternate name. A null alternate-name list would fail here, because the loop iterates it
         * unconditionally.
         */
        public boolean matchesArgument(String arg) {
            if (arg.equals("-" + getName())) {
                return true;
            }
            
            // Check for alternate names
            for (String alternateName : getAlternateNames()) {
                if (arg.equals("-" + alternateName)) {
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
        
    	public boolean isValid(String value) {
    		return value != null;
    	}
    	
    	public boolean isOptional() {
    		return optional;
    	}
    	
    	public String getDefaultValue() {
    		return defaultValue;
    	}

    	public void setValue(String value) {
    		this.value = value;
    	}
    	
    	public String getValue() {
    		return value == null ? getDefaultValue() : value;
    	}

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
    	
    	public List<String> getAlternateNames() {
    	    return alternateNames;
    	}
    	
    	public void setAlternateNames(List<String> alternateNames) {
    	    this.alternateNames = alternateNames;
    	}
    	
    	/**
    	 * Optional options always pass. For mandatory ones, a value that is null after the default
    	 * fallback, or empty, is reported as missing.
    	 */
    	public String validate() {
    		if (!isOptional()) {
    			String value = getValue();
    			if (value == null || value.length() == 0) {
    				return name + " option is missing.";
    			}
    		}
    		return null;
    	}
    }

    /**
     * Action switches are optional and hidden from help, and they have empty identifier,
     * description, example and default. Because the example text is "" rather than null, only
     * showInHelp keeps them out of the example line.
     */
    protected abstract static class ActionOption extends Option {
        
        public ActionOption(String name) {
            super(name, "", "", "", "", true, false, false, Collections.<String>emptyList());
        }

        public abstract void performAction();
    }

    /**
     * Subclasses override this to make the password optional. It is read once, in the base
     * constructor.
     */
    public boolean isPasswordOptional() {
        return false;
    }
}
