package com.alrarix.bbt.packager;

import com.alrarix.bbt.bar.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Parses application's command line to define option handlers.
 * Parser is used to call the appropriate handlers the moment an option is received. 
 */
public class OptionList {

    private ArrayList<Option> options = new ArrayList<Option>();
    public Option FREE_ARG;
    public Option       NO_ARGS;
    public Option       EXPAND;
    
    public OptionList() {
    }
    
    public boolean parseOptions(List<String> commandLine) {
        
        // An empty command line runs only NO_ARGS and reports success if that option exists.
        if (commandLine.size()==0) {
            // all options that require no arguments must show up here
            if (NO_ARGS != null) {
                NO_ARGS.handle();
                return true;
            }
            return false;
        }
        
        // "@file" tokens are expanded into the list before any matching, so options read from
        // files are parsed like typed ones.
        if (EXPAND!=null) {
            expand(commandLine);
        }

        boolean anyfound = false;
        boolean filesonly = false;

        // Now let's filter all available options. As command line may contain both
        // options and free args. The logic is:
        // 1. Scan parameter for a match among the named options
        //    if found take its arguments from the command line
        // 2. If not found, offer the parameter to the free argument option.

        for (Iterator<String> it = commandLine.iterator(); it.hasNext();) {
            String arg = it.next();
            
            // After "--", tokens go only to FREE_ARG and never to named options. If there is no
            // FREE_ARG, they fall through to normal matching.
            if (arg.equals("--")) {
                // the rest of the commandline are free args
                filesonly = true;
                continue;
            }
                                    
            if (filesonly && FREE_ARG!=null) {
                // all the remaining arguments are free args.
                if (FREE_ARG.checkOption(arg,it)) {
                    FREE_ARG.handle();
                    anyfound = true;
                }
                continue;
            }
            
            boolean optfound = false;
            // Options are tried in list order and the first match wins, so addAfter can be used to
            // change which option claims an ambiguous token.
            for (Iterator<Option> it2 = options.iterator(); it2.hasNext();) {
                Option opt = it2.next();
                // checkOption may advance and remove through the same iterator, consuming the
                // option's own arguments.
                if (opt.checkOption(arg,it)) {
                    anyfound = true;
                    optfound = true;
                    opt.handle();
                    break;
                }
            }
            // Only tokens that no named option claims are offered to the free argument option.
            if (!optfound && FREE_ARG!=null ) {
                if (FREE_ARG.checkOption(arg, it)) {
                    // got a free argument - collect them all here
                    FREE_ARG.handle();
                    anyfound = true;
                }
            }
        }
        // The return is true only when some option or free argument matched. Tokens that nothing
        // claims are left in commandLine.
        return anyfound;
    }
    
    public void expand(List<String> commandLine) {
        // check for @options. This is quite hard to do in-line
        boolean changed = true;
        // The scan restarts after each replacement so an options file can itself contain "@file"
        // lines, which are then expanded in turn. A file that refers to itself never ends the
        // loop.
        while(changed) {
            changed = false;
            int index = -1;
            for (Iterator<String> i =commandLine.iterator();i.hasNext();) {
                String arg = i.next();
                index++;
                if (arg.startsWith("@")) {
                    String file = arg.substring(1);
                    File ofile = new File(file);
                    if (!ofile.canRead()) {
                        throw new IllegalArgumentException(Messages.getString("Pack.Cannot_Read_Options_File") + file);
                    }
                    try {
                        String optionsInFile = FileUtils.loadStringFromFile(ofile);
                        // Lines are split on the platform line separator, so each line becomes one
                        // argument, spaces included.
                        String[] newArgs = optionsInFile.split(System.getProperty("line.separator"));
                        // The list must support removal and insertion by index, so a fixed-size
                        // list from Arrays.asList fails here.
                        commandLine.remove(index);
                        commandLine.addAll(index, Arrays.asList(newArgs));
                        changed = true;
                        break;
                    } catch (IOException e) {
                        throw new IllegalArgumentException(Messages.getString("Pack.Cannot_Read_Options_File")
                                + e.getMessage());
                    }
                }
            }
        }
    }

    public Option add(String name, String help) {
        Option opt = opt(name,help);
        return add(opt);
    }
    
    public Option opt(String name, String help) {
        return Option.createOption(name, help);
    }

    public Option addA(String name, String help) {
        Option opt = optA(name,help);
        return add(opt);
    }
    
    public Option addH(String name, String help) {
        Option opt = optH(name,help);
        return add(opt);
    }
    
    public Option optA(String name, String help) {
        return Option.createOption(name, help, 0, Option.OptionVisibity.ADVANCED);
    }
    
    public Option optH(String name, String help) {
        return Option.createOption(name, help, 0, Option.OptionVisibity.HIDDEN);
    }

    public Option add(Option add) {
        options.add(add);
        return add;
    }
    
    /**
     * Add an option to the <code>OptionList</code> in
     * a specific position
     * @param after - the option after which to insert
     * @param add - the option to add
     * @return the added option or null if <code>after</code> is not in the list
     */
    public Option addAfter(Option after, Option add) {
        int i = options.indexOf(after);
        if (i==-1) {
            return null;
        }
        // Adding the option at the end when "after" is last keeps the order the same as inserting
        // at i+1.
        if (i==options.size()-1) {
            options.add(add);
        } else {
            options.add(i+1, add);
        }
        return add;
    }

    public boolean remove(Option opt) {
        return options.remove(opt);
    }

    public void printHelp(Option.OptionVisibity vis) {
        for (Iterator<Option> it = options.iterator(); it.hasNext();) {
            Option opt = it.next();
            // A null line means the option is filtered out by visibility.
            String line = opt.getHelp(vis);
            if (line!=null) {
                System.out.println(line);
            }
        }
    }

    /**
     * @return the options
     */
    //TODO package protected?
    public Collection<Option> getOptions() {
        return options;
    }
}
