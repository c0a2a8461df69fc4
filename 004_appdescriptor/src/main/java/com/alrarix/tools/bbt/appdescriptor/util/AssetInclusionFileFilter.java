package com.alrarix.tools.bbt.appdescriptor.util;

import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.AssetFilter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * <code>FileFilter</code> implementation that supports an Asset's filter
 * specifications. These filters support both inclusion (default,
 * {@link AssetFilter#isExclusion()} is <code>false</code>) and exclusion
 * filter patterns (which have AssetFilter#isExclusion() == <code>true</code>).
 * When the asset asks for default excludes, typical VCS and editor artifacts
 * are excluded as well.
 * <p>
 * Paths are matched relative to the resolved directory of the asset. The
 * {@link AssetInclusionFileFilter#get()} method walks the whole file tree below
 * that directory and yields only the files accepted by this filter.
 * </p>
 */
public class AssetInclusionFileFilter implements FileFilter {

	/**
	 * Patterns excluded by default: editor backup files and the runtime
	 * information of common version control systems (CVS, SCCS, Subversion,
	 * git, Mercurial, Bazaar) as well as OS X Finder files.
	 * <p>
	 * If the local file system is not case sensitive, all patterns are
	 * matched case-insensitively.
	 * </p>
	 */
	private static Collection<FilePattern> DEFAULT_EXCLUDES = Arrays.asList(
			new FilePattern("**/*~", true), // Emacs and other backups //$NON-NLS-1$
			new FilePattern("**/#*#", true), // Emacs and other auto-save files //$NON-NLS-1$
			new FilePattern("**/.#*", true), //$NON-NLS-1$
			new FilePattern("**/%*%", true), //$NON-NLS-1$
			new FilePattern("**/._*", true), //$NON-NLS-1$
			new FilePattern("**/CVS", true), new FilePattern("**/CVS/**", true), //$NON-NLS-1$ //$NON-NLS-2$
			new FilePattern("**/.cvsignore", true), // CVS //$NON-NLS-1$
			new FilePattern("**/SCCS", true), new FilePattern("**/SCCS/**", true), //$NON-NLS-1$ //$NON-NLS-2$
			new FilePattern("**/vssver.scc", true), //$NON-NLS-1$
			new FilePattern("**/.svn", true), new FilePattern("**/.svn/**", true), //$NON-NLS-1$ //$NON-NLS-2$
			new FilePattern("**/.DS_Store", true), // OS X Finder, record window loc., etc. //$NON-NLS-1$
			new FilePattern("**/.git", true), new FilePattern("**/.git/**", true), //$NON-NLS-1$ //$NON-NLS-2$
			new FilePattern("**/.gitattributes", true), new FilePattern("**/.gitignore", true), //$NON-NLS-1$ //$NON-NLS-2$
			new FilePattern("**/.gitmodules", true), //$NON-NLS-1$
			new FilePattern("**/.hg", true), new FilePattern("**/.hg/**", true), //$NON-NLS-1$ //$NON-NLS-2$
			new FilePattern("**/.hgignore", true), //$NON-NLS-1$
			new FilePattern("**/.hgsub", true), new FilePattern("**/.hgsubstate", true), //$NON-NLS-1$ //$NON-NLS-2$
			new FilePattern("**/.hgtags", true), //$NON-NLS-1$
			new FilePattern("**/.bzr", true), new FilePattern("**/.bzr/**", true), //$NON-NLS-1$ //$NON-NLS-2$
			new FilePattern("**/.bzrignore", true)); //$NON-NLS-1$

	private final File base;
	private final PatternMatcher matcher;

	public AssetInclusionFileFilter(Asset directoryAsset, File resolvedDirectory) {
		base = resolvedDirectory;

		// With no filters and no default excludes the matcher stays null, and accept() then takes
		// every file.
		if (directoryAsset.getFilters().isEmpty() && !directoryAsset.isDefaultExcludes()) {
			matcher = null;
		} else {
			if (!directoryAsset.getFilters().isEmpty()) {
				List<FilePattern> patterns = new ArrayList<FilePattern>(directoryAsset.getFilters().size());
				// iterate on patterns by FeatureMap iterator
				for (FeatureMap.ValueListIterator<?> i = directoryAsset.getFilters().valueListIterator(); i.hasNext();) {
					AssetFilter filter = (AssetFilter) i.next();
					patterns.add(new FilePattern(filter.getName(), filter.isExclusion()));
				}

				if (directoryAsset.isDefaultExcludes()) {
					patterns.addAll(DEFAULT_EXCLUDES);
				}

				// User filters come first and default excludes after them, so an exclusion
				// anywhere in the list still rejects the file.
				matcher = new PatternMatcher(patterns);
			} else {
				matcher = new PatternMatcher(DEFAULT_EXCLUDES);
			}
		}
	}

	@Override
	public boolean accept(File pathname) {
		// A null matcher means accept everything.
		boolean result = matcher == null;
		if (!result) {
			File relative = makeRelative(pathname, base);
			// Path is converted to portable form with '/' separators, because the patterns only
			// treat '/' as the segment separator.
			result = matcher.matches(new Path(relative.toString()).toPortableString());
		}

		return result;
	}

	/**
	 * Strips the base path prefix and one leading separator. For example, base "/a/b" and file
	 * "/a/b/c/d.txt" give "c/d.txt". The prefix test is a plain string test, so "/a/bc/x" becomes
	 * "c/x". A file outside the base is returned unchanged.
	 */
	static File makeRelative(File file, File base) {
		File result = file;

		String path = file.getPath();
		String basePath = base.getPath();

		if (path.startsWith(basePath)) {
			path = path.substring(basePath.length());

			int first = path.length() > 0 ? path.charAt(0) : -1;
			switch (first) {
			case '\\':
			case '/':
				path = path.substring(1);
			}

			result = new File(path);
		}

		return result;
	}

	/**
	 * Obtains an iterator on files matching this <code>FileFilter</code>.
	 * 
	 * @return All files below the base directory that match
	 */
	public Iterable<File> get() {
		return new Iterable<File>() {
			@Override
			public Iterator<File> iterator() {
				return new FileIter() {
					private Iterator<File> delegate = enumerate();

					@Override
					protected File computeNext() {
						// Skips rejected files; a null result ends the iteration through done().
						File result = null;

						while (delegate.hasNext()) {
							File candidate = delegate.next();
							if (accept(candidate)) {
								result = candidate;
								break;
							}
						}
	
						if (result == null) {
							result = done();
						}

						return result;
					}
				};
			}
		};
	}

	/**
	 * Depth-first walk using an explicit stack of directory iterators. Directories are never
	 * yielded, only the files below them.
	 */
	private Iterator<File> enumerate() {
		return new FileIter() {
			private List<Iterator<File>> stack = new ArrayList<Iterator<File>>();

			{
				stack.add(iterate(base));
			}

			private Iterator<File> iterate(File directory) {
				// listFiles() returns null when the directory cannot be listed; such a directory
				// then yields no files.
				File[] files = directory.listFiles();
				return Arrays.asList(files != null ? files : new File[0]).iterator();
			}

			private File advance() {
				File result = null;

				Iterator<File> top = null;
				while (!stack.isEmpty()) {
					top = stack.get(stack.size() - 1);
					if (!top.hasNext()) {
						stack.remove(stack.size() - 1);
						continue;
					}

					result = top.next();
					if (result.isDirectory()) {
						// Descends into the directory at once, so its files come before the
						// remaining siblings of the directory.
						stack.add(iterate(result));
						result = null;
						continue;
					} else {
						break;
					}
				}

				return result;
			}

			@Override
			protected File computeNext() {
				File result = advance();
				if (result == null) {
					result = done();
				}

				return result;
			}
		};
	}

	/**
	 * Queries the local <code>FileSystem</code> for the case sensitivity of
	 * filenames. The query is done once and cached in a <code>static</code>
	 * field of the containing class.
	 * 
	 * @return <code>true</code> if the filesystem is case sensitive or if EFS
	 *         is not available; <code>false</code> otherwise
	 */
	@SuppressWarnings("restriction")
	private static boolean isCaseSensitiveFilesystem() {
		// Double-checked locking on the volatile field, so EFS is queried at most once per class.
		Boolean result = isCaseSensitiveFilesystem;
		if (result == null) {
			synchronized (AssetInclusionFileFilter.class) {
				result = isCaseSensitiveFilesystem;
				if (result == null) {
					try {
						result = new EFSChecker().isCaseSensitive();
					} catch (LinkageError e) {
						result = true;
					}

					isCaseSensitiveFilesystem = result;
				}
			}
		}

		return result;
	}

	private static volatile Boolean isCaseSensitiveFilesystem;

	private static class FilePattern {

		private final Matcher matcher;

		private final boolean negated;

		FilePattern(String patternString, boolean negated) {
			if (patternString.endsWith("/")) { //$NON-NLS-1$
				patternString += "**"; //$NON-NLS-1$
			}

			StringBuilder regex = new StringBuilder(patternString.length() * 3 / 2);
			int stop = patternString.length();
			for (int i = 0; i < stop;) {
				char c = patternString.charAt(i);
				switch (c) {
				case '*':
					if (i + 1 < stop && patternString.charAt(i + 1) == '*') {
						if (i + 2 < stop && patternString.charAt(i + 2) == '/') {
							regex.append("(?:.*/)?"); //$NON-NLS-1$
							i += 3;
						} else {
							regex.append(".*"); //$NON-NLS-1$
							i += 2;
						}
					} else {
						regex.append("[^/]*"); //$NON-NLS-1$
						i += 1;
					}
					break;

				case '?':
					regex.append("[^/]"); //$NON-NLS-1$
					i += 1;
					break;

				default:
					int start = i;
					while (i < stop && (c = patternString.charAt(i)) != '*' && c != '?') {
						i += 1;
					}

					regex.append(Pattern.quote(patternString.substring(start, i)));
				}
			}

			int flags = 0;
			if (!isCaseSensitiveFilesystem()) {
				flags |= Pattern.CASE_INSENSITIVE;
			}

			// Keeps one reusable Matcher, so a FilePattern must not be used from several threads
			// at once.
			matcher = Pattern.compile(regex.toString(), flags).matcher(""); //$NON-NLS-1$
			this.negated = negated;
		}

		public boolean matches(String input) {
			matcher.reset(input);
			// For an exclusion pattern the result is inverted: true means the path is not
			// excluded.
			return matcher.matches() ^ negated;
		}

		boolean isExclusion() {
			return negated;
		}
	}

	private static class PatternMatcher {
		final Iterable<FilePattern> patterns;

		PatternMatcher(Iterable<FilePattern> patterns) {
			this.patterns = patterns;
		}

		/**
		 * A path is rejected if any exclusion pattern matches it. When inclusion patterns exist,
		 * the path must match at least one of them. A path with only exclusion patterns that do
		 * not match it is accepted, and so is any path when the list is empty.
		 */
		public boolean matches(String input) {
			Boolean result = null;

			for (FilePattern next : patterns) {
				if (next.matches(input)) {
					if (!next.isExclusion()) {
						result = Boolean.TRUE;
					}
				} else if (next.isExclusion()) {
					result = Boolean.FALSE;
					break;
				} else if (result == null) {
					result = Boolean.FALSE;
				}
			}

			return result != Boolean.FALSE;
		}
	}

	// keeps the EFS reference in its own class so that a missing platform
	// bundle shows up as a LinkageError at the call site
	@SuppressWarnings("restriction")
	private static class EFSChecker {
		boolean isCaseSensitive() {
			return EFS.getLocalFileSystem().isCaseSensitive();
		}
	}

	/**
	 * Lazy iterator: computeNext() returns the next element, or the result of done() at the end.
	 * Null elements therefore cannot be yielded.
	 */
	private static abstract class FileIter implements Iterator<File> {
		private File preparedNext = null;

		private boolean done;

		@Override
		public boolean hasNext() {
			// Once done() has been called, computeNext() is never called again.
			if (preparedNext == null && !done) {
				preparedNext = computeNext();
			}

			if (preparedNext != null) {
				return true;
			} else {
				return false;
			}
		}

		protected abstract File computeNext();

		protected final File done() {
			done = true;
			return null;
		}

		@Override
		public File next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}

			File result = preparedNext;
			preparedNext = null;
			return result;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
