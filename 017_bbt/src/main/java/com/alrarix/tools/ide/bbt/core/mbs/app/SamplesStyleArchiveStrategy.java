package com.alrarix.tools.ide.bbt.core.mbs.app;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildStyle;
import com.alrarix.tools.ide.bbt.internal.core.mbs.NewProjectDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instead of creating distinct archives per project, create one archive per
 * sample project template, and place all the project variants in that archive.
 * Add a readme for the project if it exists.  Use naming convention for the
 * variants with projects suffixed by "Managed" or "Makefile" as appropriate.
 *
 */
public class SamplesStyleArchiveStrategy extends AbstractArchiveStrategy {

	/**
	 * A build style missing from this map yields null from get, which filterProjectName would
	 * append as the text "null".
	 */
	private final Map<BuildStyle, String> projectSuffixes = ImmutableMap.of(
		BuildStyle.MAKEFILE, "Makefile",
		BuildStyle.MANAGED, "Managed"
	);
	
	/**
	 * The greedy group keeps everything before the final suffix, so "FooManaged" and "FooMakefile"
	 * both give the template name "Foo".
	 */
	private final Pattern projectNamePattern = Pattern.compile(
		"(.+)(?:Makefile|Managed)"); //$NON-NLS-1$
	
	/**
	 * Only the text after the last dot is dropped, so "README.txt" and "readme" match but
	 * "readme.old.txt" does not.
	 */
	private final Predicate<File> isReadMe = new Predicate<File>() {
		public boolean apply(File input) {
			String baseName = input.getName();
			int ext = baseName.lastIndexOf('.');
			if (ext >= 0) {
				baseName = baseName.substring(0, ext);
			}
			
			return baseName.equalsIgnoreCase("readme"); //$NON-NLS-1$
		}
	};
	
	private final Predicate<File> notReadMe = Predicates.not(isReadMe);

	@Override
	public void createArchives(File inputDirectory, File outputDirectory,
			PrintStream log) throws IOException {
		
		// Names arrive in directory listing order with duplicates removed, so each template gets
		// exactly one archive.
		for (String projectName : getProjectNames(inputDirectory)) {
			log.printf("Creating project %s archive ... ", projectName); //$NON-NLS-1$
			
			try {
				File archive = archive(
					createSourceMap(inputDirectory, projectName), outputDirectory,
					projectName);
				
				log.printf("Created %s.%n", archive.getAbsolutePath()); //$NON-NLS-1$
			} catch (IOException e) {
				log.println("Failed."); //$NON-NLS-1$
				
				// The first failing project stops the loop; projects already archived are left in
				// place.
				throw e;
			}
		}
	}
	
	@Override
	public String filterProjectName(NewProjectDescriptor desc, Usage usage) {
		// The suffix follows the base name, which is what projectNamePattern later splits off
		// again.
		return super.filterProjectName(desc, usage)+projectSuffixes.get(desc.getBuildStyle());
	}
	
	private Iterable<String> getProjectNames(File directory) {
		Set<String> result = Sets.newLinkedHashSet();
		
		// Every entry under the input directory is treated as a style directory; a plain file
		// there makes list return null and the loop fails.
		for (File styleDir : directory.listFiles()) {
			// /templates/managed, for example
			for (String name : styleDir.list()) {
				Matcher m = projectNamePattern.matcher(name);
				
				if (m.matches()) {
					result.add(m.group(1));
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Keys are project variant directories or a readme file; each predicate decides which files
	 * under that key go into the archive.
	 */
	private Map<File, Predicate<? super File>> createSourceMap(File directory,
			String projectName) {
		
		Map<File, Predicate<? super File>> result = Maps.newLinkedHashMap();
		Map<String, File> readmes = Maps.newHashMap();
		
		for (File styleDir : directory.listFiles()) {
			// /templates/managed, for example
			for (File projectFile : styleDir.listFiles()) {
				Matcher m = projectNamePattern.matcher(projectFile.getName());
				
				// Matches a sample project variant per style, and is the one we want?
				if (m.matches() && m.group(1).equals(projectName)) {
					// Archive the project, but not any readme text
					result.put(projectFile, notReadMe);
					
					// Archive the readme files of the first matching variant only
					if (!readmes.containsKey(projectName)) {
						// Every readme in the first variant is added, but only the last one found
						// is kept in the readmes map; that map only serves to skip later variants.
						for (File maybeReadMe : projectFile.listFiles()) {
							if (isReadMe.apply(maybeReadMe)) {
								readmes.put(projectName, maybeReadMe);
								result.put(maybeReadMe, Predicates.<File>alwaysTrue());
							}
						}
					}
				}
			}
		}
		
		return result;
	}
}
