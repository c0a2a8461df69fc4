package com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates;

import com.alrarix.tools.ide.utils.target.TargetCPU;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * The folder layout of a recursive-make project: a folder per target CPU (optionally under an OS
 * folder), in each a variant folder per output kind and build variant, e.g.
 * <code>arm/o.le-v7-g</code> (executable, ARM little-endian v7, debug) or <code>x86/so</code>
 * (shared library, x86, release). Each folder has a Makefile that runs make in the folders below
 * it; each variant folder's Makefile includes the project's <code>common.mk</code>, which builds
 * the project's sources into that folder's output. The environment variables CPULIST,
 * VARIANTLIST and EXCLUDE_VARIANTLIST (comma-separated) choose the CPU and variant folders a build
 * goes into.
 * <p>
 * A layout is set up with the <code>with...</code> methods and {@linkplain #generate generated}
 * in a project, or {@linkplain #discoverExisting discovered} from a project's folders.
 * </p>
 */
public class QNXProjectLayout {
	static final String PLUGIN_ID = "com.alrarix.tools.ide.qde.managedbuilder.core"; //$NON-NLS-1$

	private static final String OS_FOLDER = "nto"; //$NON-NLS-1$
	private static final String MAKEFILE = "Makefile"; //$NON-NLS-1$
	private static final String COMMON_MK = "common.mk"; //$NON-NLS-1$
	private static final String INTERNAL_MK = ".internal.mk"; //$NON-NLS-1$
	/**
	 * Groups: 1 the output prefix, 2 the endianness, 3 the version parts, 4 the remaining dash
	 * parts, the build variant. "o.le-v7-g" gives "o", "le", "-v7", "-g"; "so" gives "so", null,
	 * "", "".
	 */
	private static final Pattern VARIANT_FOLDER = Pattern.compile("(o|so|a|dll)(?:\\.(le|be))?((?:-v\\d+)*)((?:-[^-]+)*)"); //$NON-NLS-1$

	/**
	 * A build variant: release (key "", named "r" too), debug ("g") or another, which gives the
	 * variant folders their suffix ("-g").
	 */
	public static final class BuildVariant {
		private final String key;

		BuildVariant(String key) {
			// "r" becomes "", so both name release and compare equal; toString gives "r" back.
			this.key = "r".equals(key) ? "" : key; //$NON-NLS-1$ //$NON-NLS-2$
		}

		/** @return "" for release, else e.g. "g" */
		public String key() {
			return key;
		}

		public boolean isDebug() {
			return "g".equals(key); //$NON-NLS-1$
		}

		/**
		 * Release adds nothing; "g" gives "-g".
		 */
		String folderSuffix() {
			return key.isEmpty() ? "" : "-" + key; //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof BuildVariant && ((BuildVariant) obj).key.equals(key);
		}

		@Override
		public int hashCode() {
			return key.hashCode();
		}

		@Override
		public String toString() {
			return key.isEmpty() ? "r" : key; //$NON-NLS-1$
		}
	}

	/**
	 * A layout that is set up starts with the hidden makefile and the OS folder.
	 */
	private boolean internalMakefile = true;
	private boolean osLayer = true;
	private final List<TargetCPU.Variant> cpus = new ArrayList<>();
	private final List<OutputKind> outputs = new ArrayList<>();
	private final List<BuildVariant> variants = new ArrayList<>();
	/**
	 * Keyed by project-relative folder, the empty path standing for the common makefile; a later
	 * key replaces an earlier one.
	 */
	private final Map<IPath, IMakefileContentProvider> content = new LinkedHashMap<>();
	/** The variant folders found by discovery; null for a layout that was set up. */
	private Set<IPath> existing;

	/** Keeps the build options in the common makefile itself rather than in a hidden makefile that it includes. */
	public QNXProjectLayout withoutQNXInternalMakefile() {
		internalMakefile = false;
		return this;
	}

	/** Puts the CPU folders in the project folder rather than in an OS folder. */
	public QNXProjectLayout withoutOSLayer() {
		osLayer = false;
		return this;
	}

	public QNXProjectLayout withCPU(TargetCPU.Variant cpu) {
		// Duplicates are ignored; the order of first adding is kept, and folders are listed in it.
		if (!cpus.contains(cpu)) {
			cpus.add(cpu);
		}
		return this;
	}

	public QNXProjectLayout withOutput(OutputKind output) {
		// NULL is never an output.
		if (output != OutputKind.NULL && !outputs.contains(output)) {
			outputs.add(output);
		}
		return this;
	}

	/** @param variant "r" (or "") for release, "g" for debug, or another build variant */
	public QNXProjectLayout withVariant(String variant) {
		BuildVariant result = new BuildVariant(variant);
		if (!variants.contains(result)) {
			variants.add(result);
		}
		return this;
	}

	/**
	 * @param providers the providers of project-specific makefile text, by project-relative folder
	 *     (the empty path for the common makefile)
	 */
	public QNXProjectLayout withMakefileContent(Map<IPath, IMakefileContentProvider> providers) {
		content.putAll(providers);
		return this;
	}

	public List<TargetCPU.Variant> getCPUVariants() {
		return Collections.unmodifiableList(cpus);
	}

	public List<OutputKind> getOutputs() {
		return Collections.unmodifiableList(outputs);
	}

	/** @return the layout's build variant with that key ("" or "r" for release), or null */
	public BuildVariant getBuildVariant(String key) {
		// Found by equality of the normalized key, so "r" and "" both find release.
		int index = variants.indexOf(new BuildVariant(key));
		return index < 0 ? null : variants.get(index);
	}

	/** @return the layout's debug or release build variant, or null */
	public BuildVariant getBuildVariant(boolean debug) {
		return getBuildVariant(debug ? "g" : ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private IPath base() {
		return osLayer ? new Path(OS_FOLDER) : Path.EMPTY;
	}

	/** @return the project-relative CPU folders, one per CPU family */
	public Iterable<IPath> getCPUFolders() {
		List<IPath> result = new ArrayList<>();
		for (TargetCPU.Variant next : cpus) {
			// Several variants of one CPU family share a single family folder.
			IPath folder = base().append(next.cpu().key());
			if (!result.contains(folder)) {
				result.add(folder);
			}
		}
		return result;
	}

	/** @return the project-relative variant folders */
	public Iterable<IPath> getVariantFolders() {
		List<IPath> result = new ArrayList<>();
		for (TargetCPU.Variant next : cpus) {
			result.addAll(getVariantFolders(next, variants, outputs));
		}
		return result;
	}

	/** @return the project-relative variant folders of a CPU */
	public Iterable<IPath> getVariantFolders(TargetCPU.Variant cpu) {
		return getVariantFolders(cpu, variants, outputs);
	}

	/** @return the project-relative variant folders of a CPU and build variant */
	public Iterable<IPath> getVariantFolders(TargetCPU.Variant cpu, BuildVariant variant) {
		return getVariantFolders(cpu, Collections.singletonList(variant), outputs);
	}

	/** @return the project-relative variant folders of a CPU and build variant for the outputs, in their order */
	public Iterable<IPath> getVariantFolders(TargetCPU.Variant cpu, BuildVariant variant, Iterable<OutputKind> kinds) {
		return getVariantFolders(cpu, Collections.singletonList(variant), kinds);
	}

	private List<IPath> getVariantFolders(TargetCPU.Variant cpu, List<BuildVariant> buildVariants,
			Iterable<OutputKind> kinds) {
		List<IPath> result = new ArrayList<>();
		// A CPU not in the layout has no folders.
		if (cpus.contains(cpu)) {
			// The part of the variant key after the family key; for a variant keyed "armle-v7" of
			// family "arm" it is "le-v7", giving "o.le-v7-g" for a debug executable, while an
			// empty part gives e.g. "so".
			String cpuPart = cpu.key().substring(cpu.cpu().key().length());
			for (OutputKind kind : kinds) {
				for (BuildVariant variant : buildVariants) {
					IPath folder = base().append(cpu.cpu().key()).append(kind.folderPrefix()
							+ (cpuPart.isEmpty() ? "" : "." + cpuPart) + variant.folderSuffix()); //$NON-NLS-1$ //$NON-NLS-2$
					// Kinds and variants passed in count only when the layout has them; a
					// discovered layout lists only the folders it found. Kinds vary slowest.
					if (outputs.contains(kind) && variants.contains(variant)
							&& (existing == null || existing.contains(folder))) {
						result.add(folder);
					}
				}
			}
		}
		return result;
	}

	/** @return whether the layout has no variant folder */
	public boolean isEmpty() {
		// Also true with no CPU, no output or no variant.
		return !getVariantFolders().iterator().hasNext();
	}

	/**
	 * Creates the layout's folders and makefiles in the context's project, replacing makefiles that
	 * exist.
	 */
	public void generate(IQNXProjectContext context) throws CoreException {
		List<IPath> cpuFolders = new ArrayList<>();
		getCPUFolders().forEach(cpuFolders::add);
		if (osLayer) {
			// With the OS folder, the project Makefile recurses into it unfiltered and the OS
			// folder's Makefile below filters the CPU folders; without it the project Makefile is
			// the filtering one.
			context.writeFile(new Path(MAKEFILE), makefile(Path.EMPTY, recursion("the OS folder", ""))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		context.writeFile(base().append(MAKEFILE), makefile(base(), recursion("CPU folder", CPU_FILTER))); //$NON-NLS-1$
		for (IPath next : cpuFolders) {
			context.writeFile(next.append(MAKEFILE), makefile(next, recursion("variant folder", VARIANT_FILTER))); //$NON-NLS-1$
		}
		for (IPath next : getVariantFolders()) {
			// One ".." per segment leads back to the project folder: "nto/arm/o.le-v7-g" gives
			// "../../..".
			String up = String.join("/", Collections.nCopies(next.segmentCount(), "..")); //$NON-NLS-1$ //$NON-NLS-2$
			context.writeFile(next.append(MAKEFILE), makefile(next, "# Builds this variant folder's output: the rules are in " //$NON-NLS-1$
					+ COMMON_MK + "\ninclude " + up + "/" + COMMON_MK + "\n")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// The common makefile's text comes from the provider at the empty path, build options
		// before macro overrides.
		String options = text(Path.EMPTY, BuildOptionTypeKind.PlacementKind.OPTIONS)
				+ text(Path.EMPTY, BuildOptionTypeKind.PlacementKind.MACRO_OVERRIDES);
		// The options then live in the hidden makefile; "-include" makes its absence no error, and
		// PROJECT_ROOT is set by the common makefile before this line.
		if (internalMakefile) {
			context.writeFile(new Path(INTERNAL_MK), "# Build options set by the IDE\n" + options); //$NON-NLS-1$
			options = "-include $(PROJECT_ROOT)/" + INTERNAL_MK + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The placeholder sits after the defaults and before the sources and rules, so provider
		// text can override both.
		context.writeFile(new Path(COMMON_MK), COMMON_RULES.replace("@OPTIONS@", options)); //$NON-NLS-1$
	}

	private String text(IPath folder, BuildOptionTypeKind.PlacementKind placement) {
		IMakefileContentProvider provider = content.get(folder);
		String result = provider == null ? null : provider.generate(this, placement);
		// No text gives ""; any text ends with a newline.
		return result == null ? "" : result + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The Makefile of a folder other than the project's: its project-specific text, then its rules. */
	private String makefile(IPath folder, String rules) {
		// The project folder's Makefile gets only its rules, since the empty path's text goes into
		// the common makefile.
		return folder.isEmpty() ? rules
				: text(folder, BuildOptionTypeKind.PlacementKind.OPTIONS)
						+ text(folder, BuildOptionTypeKind.PlacementKind.MACRO_OVERRIDES) + rules;
	}

	/**
	 * With CPULIST set, only the subfolders it names are built: CPULIST=arm,x86 keeps arm and x86.
	 * Relies on comma, defined before the filter in each Makefile.
	 */
	private static final String CPU_FILTER = "ifneq ($(strip $(CPULIST)),)\n" //$NON-NLS-1$
			+ "DIRS := $(filter $(subst $(comma), ,$(CPULIST)),$(DIRS))\n" //$NON-NLS-1$
			+ "endif\n"; //$NON-NLS-1$

	/**
	 * parts turns "o.le-v7-g" into "o le v7 g". A folder stays only if every VARIANTLIST word is
	 * among its parts (an empty list keeps all) and none of the EXCLUDE_VARIANTLIST words is;
	 * VARIANTLIST=g keeps o.le-v7-g and drops o.le-v7.
	 */
	private static final String VARIANT_FILTER = "parts = $(subst -, ,$(subst ., ,$(1)))\n" //$NON-NLS-1$
			+ "DIRS := $(foreach d,$(DIRS),$(if $(filter-out $(call parts,$(d)),$(subst $(comma), ,$(VARIANTLIST))),,$(d)))\n" //$NON-NLS-1$
			+ "DIRS := $(foreach d,$(DIRS),$(if $(filter $(subst $(comma), ,$(EXCLUDE_VARIANTLIST)),$(call parts,$(d))),,$(d)))\n"; //$NON-NLS-1$

	private static String recursion(String what, String filter) {
		// DIRS is every subfolder with a Makefile; the loop stops at the first failing make, and
		// "$$" hands a single "$" to the shell.
		return "# Runs make with the same goals in each " + what + " below that has a Makefile.\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "# CPULIST names the CPU folders to build, VARIANTLIST the variants a variant folder must\n" //$NON-NLS-1$
				+ "# have (o.le-v7-g has le, v7 and g), EXCLUDE_VARIANTLIST those it must not have.\n" //$NON-NLS-1$
				+ "comma := ,\n" //$NON-NLS-1$
				+ "DIRS := $(patsubst %/Makefile,%,$(wildcard */Makefile))\n" //$NON-NLS-1$
				+ filter
				+ "GOALS := $(if $(MAKECMDGOALS),$(MAKECMDGOALS),all)\n\n" //$NON-NLS-1$
				+ ".PHONY: $(GOALS)\n" //$NON-NLS-1$
				+ "$(GOALS):\n" //$NON-NLS-1$
				+ "\t@for dir in $(DIRS); do $(MAKE) -C $$dir $@ || exit 1; done\n"; //$NON-NLS-1$
	}

	/**
	 * PROJECT_ROOT must come first: lastword of MAKEFILE_LIST is the common makefile only until
	 * another file is included. Make runs in the variant folder, so for a project foo built in
	 * arm/so.le-v7-g, VARIANT_PARTS is "so le v7 g", VARIANTS "le v7 g", CPU "arm", BUILD_TYPE SO
	 * and BUILDNAME libfoo_g.so. Only sources directly in the project folder are built, and
	 * linking uses CXX once any source is not C.
	 */
	private static final String COMMON_RULES = "# The rules of every variant folder: it builds one output from the project folder's sources.\n" //$NON-NLS-1$
			+ "# Its name gives the kind of output (o: executable, so: shared library, a: static library,\n" //$NON-NLS-1$
			+ "# dll: loadable module) and the VARIANTS (le v7 g for o.le-v7-g; g is debug).\n" //$NON-NLS-1$
			+ "PROJECT_ROOT := $(patsubst %/,%,$(dir $(abspath $(lastword $(MAKEFILE_LIST)))))\n" //$NON-NLS-1$
			+ "NAME := $(notdir $(PROJECT_ROOT))\n" //$NON-NLS-1$
			+ "VARIANT_PARTS := $(subst -, ,$(subst ., ,$(notdir $(CURDIR))))\n" //$NON-NLS-1$
			+ "VARIANTS := $(wordlist 2,$(words $(VARIANT_PARTS)),$(VARIANT_PARTS))\n" //$NON-NLS-1$
			+ "CPU := $(notdir $(patsubst %/,%,$(dir $(CURDIR))))\n" //$NON-NLS-1$
			+ "BUILD_TYPE_o := EXE\nBUILD_TYPE_so := SO\nBUILD_TYPE_a := AR\nBUILD_TYPE_dll := DLL\n" //$NON-NLS-1$
			+ "BUILD_TYPE := $(BUILD_TYPE_$(firstword $(VARIANT_PARTS)))\n" //$NON-NLS-1$
			+ "IMAGE_PREF_SO := lib\nIMAGE_SUFF_SO := .so\nIMAGE_PREF_AR := lib\nIMAGE_SUFF_AR := .a\nIMAGE_SUFF_DLL := .so\n" //$NON-NLS-1$
			+ "DEBUG_SUFFIX := $(if $(filter g,$(VARIANTS)),_g)\n" //$NON-NLS-1$
			+ "BUILDNAME = $(IMAGE_PREF_$(BUILD_TYPE))$(NAME)$(DEBUG_SUFFIX)$(IMAGE_SUFF_$(BUILD_TYPE))\n" //$NON-NLS-1$
			+ "BUILDNAME_SAR = $(IMAGE_PREF_AR)$(NAME)S$(DEBUG_SUFFIX)$(IMAGE_SUFF_AR)\n" //$NON-NLS-1$
			+ "CC := qcc\nCXX := qcc\n" //$NON-NLS-1$
			+ "CCFLAGS := $(if $(filter g,$(VARIANTS)),-g -O0,-O2)\n" //$NON-NLS-1$
			+ "LDFLAGS :=\nLIBS :=\nEXTRA_INCVPATH :=\nEXTRA_LIBVPATH :=\n\n" //$NON-NLS-1$
			+ "@OPTIONS@\n" //$NON-NLS-1$
			+ "SRCS := $(wildcard $(addprefix $(PROJECT_ROOT)/*.,c cc cpp cxx))\n" //$NON-NLS-1$
			+ "OBJS := $(addsuffix .o,$(notdir $(basename $(SRCS))))\n" //$NON-NLS-1$
			+ "vpath %.c $(PROJECT_ROOT)\nvpath %.cc $(PROJECT_ROOT)\nvpath %.cpp $(PROJECT_ROOT)\nvpath %.cxx $(PROJECT_ROOT)\n" //$NON-NLS-1$
			+ "COMPILE_FLAGS = $(CCFLAGS) $(if $(filter SO DLL,$(BUILD_TYPE)),-fPIC) $(addprefix -I,$(EXTRA_INCVPATH))\n" //$NON-NLS-1$
			+ "LINK := $(if $(filter-out %.c,$(SRCS)),$(CXX),$(CC))\n\n" //$NON-NLS-1$
			+ "all: $(BUILDNAME)\n\n" //$NON-NLS-1$
			+ "%.o: %.c\n\t$(CC) $(COMPILE_FLAGS) -c -o $@ $<\n" //$NON-NLS-1$
			+ "%.o: %.cc\n\t$(CXX) $(COMPILE_FLAGS) -c -o $@ $<\n" //$NON-NLS-1$
			+ "%.o: %.cpp\n\t$(CXX) $(COMPILE_FLAGS) -c -o $@ $<\n" //$NON-NLS-1$
			+ "%.o: %.cxx\n\t$(CXX) $(COMPILE_FLAGS) -c -o $@ $<\n\n" //$NON-NLS-1$
			+ "ifeq ($(BUILD_TYPE),AR)\n$(BUILDNAME): $(OBJS)\n\t$(AR) rcs $@ $^\nelse\n" //$NON-NLS-1$
			+ "$(BUILDNAME): $(OBJS)\n\t$(LINK) $(if $(filter SO DLL,$(BUILD_TYPE)),-shared) $(LDFLAGS) -o $@ $^ " //$NON-NLS-1$
			+ "$(addprefix -L,$(EXTRA_LIBVPATH)) $(addprefix -l,$(LIBS))\nendif\n\n" //$NON-NLS-1$
			+ "clean:\n\trm -f *.o $(BUILDNAME)\n\n.PHONY: all clean\n"; //$NON-NLS-1$

	/**
	 * Discovers the layout of a project from its folders: the CPU folders (in the project folder or
	 * its OS folder) with variant folders that have a Makefile, and their output kinds and build
	 * variants.
	 *
	 * @return the discovered layout
	 * @throws CoreException if the project has no location or no Makefile in its folder
	 */
	public QNXProjectLayout discoverExisting(IProject project) throws CoreException {
		// A project without a location is treated as not a recursive make project.
		File root = project.getLocation() == null ? null : project.getLocation().toFile();
		if (root == null || !new File(root, MAKEFILE).isFile()) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID,
					"Not a recursive make project: " + project.getName())); //$NON-NLS-1$
		}

		// A new layout is returned; this one is left unchanged, and no makefile content is carried
		// over.
		QNXProjectLayout result = new QNXProjectLayout();
		result.internalMakefile = new File(root, INTERNAL_MK).isFile();
		// The OS folder counts only when it has a Makefile of its own.
		result.osLayer = new File(root, OS_FOLDER + "/" + MAKEFILE).isFile(); //$NON-NLS-1$
		result.existing = new HashSet<>();
		File base = result.osLayer ? new File(root, OS_FOLDER) : root;
		File[] cpuFolders = base.listFiles(File::isDirectory);
		// Sorted so CPUs, outputs and variants are added in name order; a base folder that cannot
		// be listed gives no CPUs.
		Arrays.sort(cpuFolders == null ? new File[0] : cpuFolders);
		for (File cpuFolder : cpuFolders == null ? new File[0] : cpuFolders) {
			// Folders not named for a known CPU family are skipped.
			if (TargetCPU.forKey(cpuFolder.getName()) == TargetCPU.NULL) {
				continue;
			}
			// Only subfolders with a Makefile are variant folders.
			File[] variantFolders = cpuFolder.listFiles(next -> new File(next, MAKEFILE).isFile());
			Arrays.sort(variantFolders);
			for (File next : variantFolders) {
				Matcher m = VARIANT_FOLDER.matcher(next.getName());
				// The variant key is the CPU folder name, the endianness and the version parts:
				// "arm", "le" and "-v7" give "armle-v7". Names that do not match, or name no known
				// variant, are skipped.
				TargetCPU.Variant cpu = m.matches() ? TargetCPU.variantForKey(cpuFolder.getName()
						+ Objects.toString(m.group(2), "") + m.group(3)) : null; //$NON-NLS-1$
				if (cpu != null && !cpu.isNull()) {
					result.withCPU(cpu).withOutput(OutputKind.forFolderPrefix(m.group(1)))
							.withVariant(m.group(4).isEmpty() ? "" : m.group(4).substring(1)); //$NON-NLS-1$
					// Recording each folder found keeps the layout to those folders: finding
					// o.le-v7-g and so.le-v7 yields both outputs and both variants, yet only those
					// two folders.
					result.existing.add(result.base().append(cpuFolder.getName()).append(next.getName()));
				}
			}
		}
		return result;
	}
}
