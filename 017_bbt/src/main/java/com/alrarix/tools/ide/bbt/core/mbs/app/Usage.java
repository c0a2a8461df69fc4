/*
 * Turns the command-line arguments held in the Equinox application context into an option map,
 * then answers every later question from that map. The constructor parses the arguments and fails
 * early when the templates can't be found. The accessors then read the same map to report the help
 * flag, build styles, archive strategy, install and output paths, and template directories.
 * Callers therefore build the object once and query it as often as they need.
 */
package com.alrarix.tools.ide.bbt.core.mbs.app;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildStyle;
import com.alrarix.tools.ide.core.app.CommandLine;
import com.alrarix.tools.ide.core.app.MissingOptionException;
import com.alrarix.tools.ide.core.app.UsageException;
import com.alrarix.tools.utils.collect.BasicPutBackIterator;
import com.alrarix.tools.utils.collect.Functions2;
import com.alrarix.tools.utils.collect.PutBackIterator;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.eclipse.equinox.app.IApplicationContext;

/**
 * Thin abstraction of usage/help info and templates for projects to output.
 *
 */
public class Usage {
	
	private static final String USAGE_MSG = "\n"
		+"Command-line options accepted by the ProjectTemplateApplication.  These\n"
		+"may be specified in any order:\n"
		+"\n"
		+"  -h | --help\n"
		+"             optional. Print this help message.  All other options are ignored\n"
		+"  \n"
		+"  -m | --managed\n"
		+"             optional. Create managed-build projects.  Default is to create both\n"
		+"  \n"
		+"  -M | --makefile\n"
		+"             optional. Create makefile projects.  Default is to create both\n"
		+"  \n"
		+"  -i | --install\n"
		+"             optional. Base path of the SDP/NDK install to target\n"
		+"  \n"
		+"  -b | --base\n"
		+"             optional. Base path for location of project templates.  All\n"
		+"             template paths are interpreted as relative to this path\n"
		+"  \n"
		+"  -a | --one-archive\n"
		+"             optional. Create an all-in-one archive containing all output projects.\n"
		+"             Project paths are prefixed by the kind of project (\"managed\" or\n"
		+"             \"makefile\") to distinguish variants of the same project.\n"
		+"             This is the default\n"
		+"  \n"
		+"  -z | --per-kind-archive\n"
		+"             optional. Create an archive containing all output projects of a\n"
		+"             kind (\"managed\" or \"makefile\") per kind.  Project paths are not\n"
		+"             prefixed within the archives\n"
		+"  \n"
		+"  -Z | --per-project-archive\n"
		+"             optional. Store each output project in its own archive.  Project\n"
		+"             paths are not prefixed within the archives\n"
		+"  \n"
		+"  -s | --samples-archive\n"
		+"             optional. An all-in-one archive in the style of BlackBerry NDK Samples\n"
		+"             distribution.  Projects are archived per template, with one readme.txt per\n"
		+"             archive and each project suffixed by \"Managed\" or \"Makefile\" according\n"
		+"             to its kind\n"
		+"  \n"
		+"  -o | --output\n"
		+"             required. Directory in which to create the output archives.\n"
		+"             If the directory does not exist, it will be created, if possible.\n"
		+"             For any output archive that already exists, a unique new name\n"
		+"             will be used based on the intended name (e.g., \"xyz (1).zip\")\n"
		+"  \n"
		+"  -t | --template\n"
		+"             required if no base path (-b) is specified. List of paths to the project\n"
		+"             template folder (containing the manifest.properties file) for each project\n"
		+"             to be instantiated.  These paths are relative to the base path (-b option),\n"
		+"             if any.  If omitted, the base directory will be scanned for all\n"
		+"             sub-directories containing manifest.properties files, and these will be\n"
		+"             assumed to be the template projects requested\n"
		;
	
	//
	// Members
	//
	
	private final Map<Option, ?> options;
	
	//
	// Constructors
	//
	
	public Usage(IApplicationContext context) throws UsageException {
		// The APPLICATION_ARGS entry of the context's argument map holds the raw command-line
		// strings as a String array, hence the cast.
		String[] args = (String[]) context.getArguments().get(
			IApplicationContext.APPLICATION_ARGS);
		
		// The raw cast adapts the iterator to the type parse expects. The resulting map is fixed
		// here and shared by all accessors below.
		options = CommandLine.of(Option.class).parse(
			(PutBackIterator) new BasicPutBackIterator(Arrays.asList(args)));
		
		// Do we have enough information to know which projects to instantiate?
		if (!Option.BASE.isSet(options) && !Option.TEMPLATES.isSet(options)) {
			// Either a base directory, which can be scanned, or an explicit template list is
			// enough. With neither, getTemplates would have nothing to resolve, so construction
			// fails and reports the templates option.
			throw new MissingOptionException(Option.TEMPLATES.key());
		}
	}
	
	//
	// Methods
	//
	
	/**
	 * Prints usage/help info to standard output.
	 */
	public static void print() {
		System.out.println(USAGE_MSG);
	}
	
	public boolean isHelp() {
		return Option.HELP.isSet(options);
	}
	
	/**
	 * The set holds only the styles whose options were given, with MANAGED first when both are
	 * set. With neither -m nor -M the returned set is empty.
	 */
	public Set<BuildStyle> getBuildStyles() {
		ImmutableSet.Builder<BuildStyle> result = ImmutableSet.builder();
		
		if (Option.MANAGED.isSet(options)) {
			result.add(BuildStyle.MANAGED);
		}
		if (Option.MAKEFILE.isSet(options)) {
			result.add(BuildStyle.MAKEFILE);
		}
		
		return result.build();
	}
	
	/**
	 * Obtains the requested archive strategy.
	 * 
	 * @return the archive strategy selected by the options; may be
	 *     {@code null} if no archive option was given
	 */
	public IArchiveStrategy getArchiveStrategy() {
		// The checks run in a fixed order, so when several archive options are given the earliest
		// one wins. For example, -z together with -s yields a PerKindArchiveStrategy. When no
		// archive option is set, the result stays null.
		IArchiveStrategy result = null;
		
		if (Option.ARCHIVES_ALL_IN_ONE.isSet(options)) {
			result = new AllInOneArchiveStrategy();
		} else if (Option.ARCHIVES_PER_KIND.isSet(options)) {
			result = new PerKindArchiveStrategy();
		} else if (Option.ARCHIVES_PER_PROJECT.isSet(options)) {
			result = new PerProjectArchiveStrategy();
		} else if (Option.ARCHIVES_SAMPLES_STYLE.isSet(options)) {
			result = new SamplesStyleArchiveStrategy();
		}
		
		return result;
	}
	
	public File getInstall() {
		return Option.INSTALL.getFile(options);
	}
	
	public File getOutputDirectory() {
		return Option.OUTPUT.getFile(options);
	}
	
	/**
	 * Three cases: with no base, each template string is a path of its own; with a base but no
	 * templates, the base is scanned; with both, each template is resolved against the base.
	 */
	public Iterable<File> getTemplates() {
		File base = Option.BASE.getFile(options);
		Iterable<File> result;
		
		if (base == null) {
			// Each template string becomes new File(string) through the constructor function, so
			// relative strings resolve against the working directory.
			result = Iterables.transform(
				Option.TEMPLATES.getStrings(options),
				Functions2.forConstructor(File.class, new Class[]{String.class},
					String.class, new Object[]{Functions2.VARIABLE}));
		} else if (!Option.TEMPLATES.isSet(options)) {
			// Just scan the base directory for all immediate sub-directories
			// that are possible template directories because they have a
			// manifest.properties file
			result = Iterables.filter(Arrays.asList(base.listFiles()),
				new Predicate<File>() {
					// Keeps only immediate subdirectories that directly contain
					// manifest.properties. For example, base/foo/manifest.properties keeps foo,
					// while base/foo/bar/manifest.properties alone does not.
					public boolean apply(File input) {
						if (input.isDirectory() &&
								new File(input, "manifest.properties").exists()) { //$NON-NLS-1$
							return true;
						}
						
						return false;
					}});
		} else {
			// Each template string becomes new File(base, string). For example, base /t with
			// template "a" gives /t/a.
			result = Iterables.transform(
				Option.TEMPLATES.getStrings(options),
				Functions2.forConstructor(File.class, new Class[]{File.class, String.class},
					String.class, new Object[]{base, Functions2.VARIABLE}));
		}
		
		// Copying evaluates the lazy transform or filter once, here, so the directory listing and
		// File construction happen now and later iteration sees a fixed snapshot.
		return ImmutableList.copyOf(result);
	}
	
}
