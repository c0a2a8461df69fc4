package com.alrarix.bbt.packager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class Option {
    public enum OptionVisibity {
        PUBLIC, HIDDEN, ADVANCED
    }

    // name shown in the usage message
    private String helpname;
    // name matched on the command line
    private String fullname;
    private String helpMessage;
    private boolean caseSensitive = false;    
    // args passed to that argument. May be more than one (multi set)
    // arguments are all strings.
    private ArrayList<String> args;
    private int numArgs = 0;
    private boolean used;
    private boolean multi;
    private Collection<String> aliases;
    private OptionHandler handler;
    
    // visibility of the option in the help output
    private OptionVisibity vis;


    private boolean jammed; // option may be jammed to the arg

    public static abstract class OptionHandler implements Runnable {
        protected Option opt;
        @Override
        abstract public void run();
        public void setOption(Option opt) {
            this.opt = opt;
        }
    }
    
    /**
     * Initialize an option based on the option name that
     * will be seen on the command line and a usage message.
     * 
     * e.g. signOption =Option.createOption( "-sign", "Sign your application
     * using information in the -cskpass, y, -cskalias and -storepass options"
     * ); 
     * 
     * @param name - the name matched on the command line
     * @param helpname -
     * the name that will appear in the usage message. The helpname
     *            may also have some help info embedded
     * @param message
     * @param numArgs
     * @param ovis
     */
    public Option(String name, String helpname, String message, int numArgs, OptionVisibity ovis) {
        this.helpname = helpname;
        this.fullname = name;
        this.helpMessage = message;
        setNumArgs(numArgs);
        this.vis = ovis;
        // A single-letter uppercase option with one argument, such as -F, also accepts its value
        // jammed on as -Fvalue, and is matched case-sensitively so that -f stays separate.
        if (numArgs == 1 && fullname.startsWith("-") && fullname.length()==2 && Character.isUpperCase(fullname.charAt(1))) {
            // if the argument is minus followed by a capital letter
            // then the option may be jammed to the arg e.g. -fa
            this.jammed = true;
            this.caseSensitive = true;
        }
    }

    static public Option createOption(String name, String message) {
        return createOption(name, message, 0, OptionVisibity.PUBLIC);
    }

    static public Option createOption1Arg(String name, String message) {
        return createOption(name, message, 1, OptionVisibity.PUBLIC);
    }

    /**
     * Options are specified with a command line indicator e.g. -sign and a
     * list of argument names that are to appear in the usage message e.g.
     * Option( "-cskpass y", 1) creates a new option. During command line
     * parsing getArg can be used to extract the arguments after parsing e.g.
     * getArg(0)
     * 
     * @param name
     * @param message
     * @param numArgs
     * @param vis
     */
    static public Option createOption(String name, String message, int numArgs, OptionVisibity vis) {
        String fullname = name;
        // In a name like "-cskpass y" only the part before the first space is matched on the
        // command line, and the whole string stays as the help name.
        if (fullname.contains(" ")) {
            int pos = fullname.indexOf(" ");
            fullname = fullname.substring(0, pos);
            // if arguments were specified, then fix numArgs.
            if (numArgs == 0) {
                numArgs = 1;
            }
        }
        // An empty command-line name turns this into the free argument option, which must take one
        // argument.
        if (fullname.length()==0) {
            // name of argument on command line is empty so force an argument
            // so that the command line man pass the command.
            numArgs = 1;
        }
        return new Option(fullname, name, message, numArgs, vis);
    }

    public String getHelp(String format, OptionVisibity hvis) {
        // Options whose name starts with "<" always print, whatever the visibility filter and
        // format.
        if (fullname.startsWith("<")) {
            // free args
            return String.format("%s %s", helpname, helpMessage);
        }
        // A null hvis shows every option; otherwise only options with exactly that visibility are
        // shown.
        if (hvis != null && hvis!=this.vis) {
            // skip the options that were requested secret
            // otherwise show all
            return null;
        }
        return String.format(format, helpname, helpMessage);
    }

    public String getHelp(OptionVisibity vis) {
        return getHelp("  %-20s - %s",vis);
    }

    public boolean parseOption(Collection<String> args) {
        // parseOption removes every token this option claims from the collection and always
        // returns false, so callers must look at the collection or at isUsed for the result.
        for (Iterator<String> it = args.iterator(); it.hasNext();) {
            String arg = it.next();
            if (checkOption(arg,it)) {
                continue;
            }
        }
        return false;
    }
        
    public boolean checkOption(String arg, Iterator<String> it) {
        // RuntimeOption starts from fullname and isOurOption overwrites it, so one instance holds
        // the outcome of a single match only.
        RuntimeOption res = new RuntimeOption();
        if (isOurOption(arg, res)) {
            this.used = true;
            // The matched token is removed through the shared iterator, so later options and the
            // free argument option never see it again.
            it.remove();
            // A non-multi option keeps only its last invocation, so "-o a -o b" leaves args
            // holding just "b".
            if (!multi && this.args!=null) {
                // last invocation of the option overrides
                // the previous invocations
                // unles multi option is set
                this.args.clear();
            }
            if (res.jammed) {
                // the argument was jammed (-fa) and is different
                // from the option name
                this.getArgs().add(res.embeddedArg);
                return true;
            }
            // An empty option name marks the free argument option, which takes the token itself as
            // its value and reads nothing more from the iterator.
            if (res.optionName.length()==0) {
                // this is a free argument - add the actual argument and do no 
                // continue with the rest of the processing 
                this.getArgs().add(arg);
                return true;
            }
            
            if (res.inline) {
                // the argument was specified with '=' (-arg=1)
                // and is different from the option name
                this.getArgs().add(res.embeddedArg);
                return true;
            } 
            // got to process arguments that were appended after the option
            for (int i = 0; i < this.getNumArgs(); i++) {
                if (!it.hasNext()) {
                    // Running out of tokens before numArgs is reached is an error, not a partial
                    // read.
                    throw new IllegalArgumentException(Messages.getString("Pack.MissingArgumentFor", arg));
                }
                String opt = it.next();
                // This writes to the field rather than getArgs(), so it depends on setNumArgs
                // having created the list whenever numArgs is positive.
                this.args.add(opt);
            }
            return true;
        }
        return false;
    }
    
    class RuntimeOption {
        String         actualName = fullname;
        String         optionName = fullname;
        boolean        jammed     = false;
        boolean        inline     = false;
        boolean        alias      = false;
        String         embeddedArg = null;
    }
    
    private boolean isOurOption(String option, RuntimeOption res) {
        String optname = fullname;
        if (isOurOption(option, optname, res)) {
            return true;
        }
        
        if (aliases!=null) {
            for (Iterator<String> it = aliases.iterator(); it.hasNext();) {
                optname = it.next();
                if (isOurOption(option, optname, res)) {
                    res.alias = true;
                    return true;
                }
            }
        }
        return false;
    }

    
    public boolean isOurOption(String arg, String opt, RuntimeOption res) {
        res.actualName = arg;
        res.optionName = opt;
        if (opt.length()==0) {
            // free argument. Anything is ours
            return true;
        }
        if (caseSensitive) {
            if (arg.equals(opt)) {
                // found an exact match - stop looking further
                return true;
            }
        } else {
            if (arg.equalsIgnoreCase(opt)) {
                // found an exact match - stop looking further
                return true;
            }
        }
        // With jammed set, any token that starts with the name matches, so "-Fx" yields
        // embeddedArg "x". A bare "-F" matches without setting res.jammed, so its value is read
        // from the next token.
        if (jammed && arg.startsWith(opt)) {
            if (arg.length() > opt.length()) {
                res.embeddedArg = arg.substring(opt.length());
                res.jammed = true;
            }
            return true;
        }
        // When case-insensitive, "-Arg=1" matches option "-arg", and the value after "=" keeps its
        // original case.
        if (arg.startsWith(opt + "=") || (!caseSensitive && arg.toLowerCase().startsWith(opt.toLowerCase() + "="))) {
            // this argument must be supplied with '=' sign.
            // This is present for C compatibility like javac
            res.inline = true;
            res.embeddedArg = arg.substring(opt.length() + 1);
            return true;
        }
        
        if (arg.startsWith("@") && opt.startsWith("@")) {
            // set file is a special case of a matching option
            // as it substitutes the argument
            res.inline = true;
            res.embeddedArg = arg.substring(1);
            return true;
        }
        // The fields are cleared so a failed match never leaves stale names behind.
        res.actualName = null;
        res.optionName = null;
        return false;
    }

    /**
     * This method may be used to override previously set help message
     * 
     * @param message
     */
    public void setHelpMessage(String message) {
        this.helpMessage = message;
    }


    public void handle() {
        this.used = true;
        if (getHandler() != null) {
            // The handler gets the option before run, because it reads its values through opt.
            try {
                getHandler().setOption(this);
                getHandler().run();
            } catch (IllegalArgumentException ex) {
                throw ex;
            } catch (SecurityException ex) {
                throw ex;
            } catch (Throwable t) {
                // this problems must be reported but not cause the failure
                // of the option processing as other options could have final
                // word
                AbstractPackager.printWarning("Problems during option handling: "+t.getMessage());
            }
        }
    }

    /**
     * @return the handler
     */
    public OptionHandler getHandler() {
        return handler;
    }

    /**
     * @param handler the handler to set
     */
    public void setHandler(OptionHandler handler) {
        this.handler = handler;
    }

    /**
     * @return the used
     */
    public boolean isUsed() {
        return used;
    }

    /**
     * If option was specified on the command line and did not take 
     * any argument or was BooleanOption set to true, it will be true.
     * @return whether the option is set
     */
    public boolean isSet() {
        if (!used) {
            return false;
        }
        // A no-argument option that holds a value counts as set only when that value parses as
        // true, so a value "false" makes isSet return false.
        if (used && getNumArgs() == 0 && getValue()!=null) {
            if (!Boolean.valueOf(getValue())) {
                return false;
            }
        }
        return true;
    }


    /**
     * @param alias an alternative name for this option
     */
    public void addAlias(String alias) {
       if (aliases==null) {
           aliases = new ArrayList<String>();
       }
       aliases.add(alias);
    }

    public String getValue() {
        if (!used) {
            return null;
        }
        if (args==null) {
            return null;
        }
        if (isMulti()) {
            // A multi option returns its most recent value, and a single option returns its only
            // one.
            return getArg(args.size() - 1);
        } 
        return getArg(0);
    }

    public String getArg(int i) {
        if (!used) {
            return null;
        }
        // This throws if i is outside the collected arguments, or if args was never created.
        return args.get(i);
    }

    /**
     * @param multi
     *            the multi to set
     */
    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    /**
     * Get arguments last passed to this option (if any)
     * @return the args
     */
    public Collection<String> getArgs() {
       if (args == null) {
           args = new ArrayList<String>(numArgs);
       }
       return args;
    }

    public String getName() {
        return fullname;
    }

    /**
     * Set visibility for the option.
     * @param uvis
     */
    public void setVisibility(OptionVisibity uvis) {
        vis = uvis;
    }

    
    /**
     * @return the numArgs
     */
    public int getNumArgs() {
        return numArgs;
    }

    public void setNumArgs(int numArgs) {
        this.numArgs = numArgs;
        // Creating the list here lets checkOption add to args directly.
        if (numArgs > 0 && args == null) {
            // arguments may be left unspecified - explicitly create in this case.
            getArgs();
        }
    }
    
    @Override
    public String toString() {
        if (getValue()!=null) {
            // This prints the whole list in ArrayList form, for example "-o [a]".
            return fullname+" "+getArgs();
        }
        return fullname;
    }

    /**
     * @return the multi
     */
    public boolean isMulti() {
        return multi;
    }

    /**
     * @return the visibility of the option
     */
    public OptionVisibity getVisibility() {
        return vis;
    }
}
