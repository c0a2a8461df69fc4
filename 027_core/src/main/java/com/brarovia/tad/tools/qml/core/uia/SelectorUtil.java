package com.brarovia.tad.tools.qml.core.uia;

import com.alrarix.tools.bbt.core.device.IDeviceDescriptor;
import com.brarovia.tad.tools.qml.core.DeviceListAccessor;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

class SelectorUtil {

	static List<Selector> findSelectors(IProject project, IResource resource) {
		if (!project.equals(resource.getProject())) {
			throw new IllegalArgumentException(String.format("Resource %s does not belong to project %s", resource, project));
		}

		if (resource instanceof IFile) {
			return findSelectorsForFile(project, (IFile) resource);
		} else if (resource instanceof IFolder) {
			return findSelectorsForFolder((IFolder) resource);
		}

		return Collections.emptyList();
	}

	private static List<Selector> findSelectorsForFolder(IFolder folder) {

		if (!folder.exists()) {
			throw new IllegalArgumentException(String.format("Supplied folder %s does not exists.", folder));
		}

		IPath path = folder.getProjectRelativePath();
		if (Path.EMPTY.equals(path)) {
			return Collections.emptyList();
		}
		String[] segments = path.segments();
		// Only folders under the top level assets folder can carry selectors.
		if (segments.length == 0 || !"assets".equals(segments[0])) {
			throw new IllegalArgumentException(String.format("Supplied folder %s is not within assets folder.", folder));
		}
		List<Selector> selectors = new LinkedList<Selector>();
		if (segments.length == 1) {
			// The assets folder itself matches any static selector.
			selectors.add(Selector.ANY_STATIC);
		} else {
			for (int i = 1; i < segments.length; ++i) {
				Collection<? extends Selector> resolved = recognizeStaticSelectors(segments[i]);
				// The first segment that is not made only of selectors ends the scan, keeping the
				// selectors gathered from the folders above it.
				if (resolved == null) {
					return selectors;
				}
				selectors.addAll(resolved);
			}
		}

		return selectors;
	}

	/**
	 * Checks if the {@code name} qualifies as logical hidden. Logical hidden is
	 * a structure/object that begin with a dot, like {@code .DS_Store} or
	 * {@code .git}.
	 * 
	 * @param name the name to check
	 * @return {@code true} if logically hidden, {@code false} otherwise
	 */
	private static boolean isLogicalHidden(String name) {
		if (name != null && name.startsWith(".")) {
			return true;
		}
		return false;
	}

	/**
	 * Splits the segment on dashes and recognizes each part as a static
	 * selector.
	 * 
	 * @return the recognized selectors or {@code null} if any part is not a
	 *         static selector
	 */
	static Collection<? extends Selector> recognizeStaticSelectors(String segment) {
		if (segment == null) {
			return null;
		}
		List<Selector> selectors = null;
		// The segment is split on dashes, so "VisualStyle.Dark-720x720" yields two candidates and
		// every candidate must be recognized for the segment to count.
		for (String candidate : splitter.split(segment, 0)) {
			boolean resolved = false;
			for (SelectorRecognizer recognizer : staticRecognizers) {
				if (recognizer.isApplicable(candidate)) {
					if (selectors == null) {
						selectors = new LinkedList<Selector>();
					}
					selectors.add(recognizer.create(candidate));
					resolved = true;
					break;
				}
			}
			if (!resolved) {
				return null;
			}
		}

		// Non-null only when at least one part was recognized; the first unrecognized part returns
		// null at once.
		return selectors;
	}

	private static List<Selector> findSelectorsForFile(IProject project, IFile file) {
		if (!file.exists()) {
			throw new IllegalArgumentException(String.format("Supplied file %s does not exists.", file));
		}
		IContainer parent = file.getParent();

		// The selectors of a file are those of its containing folder.
		List<Selector> selectors = findSelectors(project, parent);

		return selectors;
	}

	/**
	 * Find the best matching for provided asset. Best matching is done based on
	 * provided {@link Selector selectors}.
	 * <p>
	 * Tie-break rule depends on locator implementation.
	 * </p>
	 * 
	 * @see {@link WeightedAssetLocator}
	 * 
	 * @param project
	 *            the project containing the assets
	 * @param asset
	 *            the asset uri in form {@code asset:///path/to/asset.ext}
	 * @param selectors
	 *            the selectors to match
	 * 
	 * @return the best matching {@link IFile} resource or {@code null} if file
	 *         cannot be located
	 */
	static IFile findBestMatch(IProject project, URI asset, Selector[] selectors) {
		if (asset == null || !"asset".equals(asset.getScheme()) || !asset.isAbsolute()) {
			throw new IllegalArgumentException("Provided asset uri '" + asset + "' is not valid. Expected format is asset:///path/to/my/asset.ext");
		}
		Pattern staticPattern = createStaticPattern(selectors);
		WeightedAssetLocator locator = new WeightedAssetLocator(staticPattern, project);
		try {
			IFile bestMatch = locator.findBestMatch(new Path(asset.getPath()));
			return bestMatch;
		} catch (CoreException e) {
			e.printStackTrace();
		}

		return null;
	}

	static IFolder getAssetsFolder(IProject project) {
		return project.getFolder("assets");
	}

	static List<IFile> listMatchingFiles(IProject project, IPath assetPath, Selector... selectors) throws MissingResourceException {

		IFolder assetsFolder = getAssetsFolder(project);
		if (!assetsFolder.exists()) {
			throw new IllegalArgumentException("There is no assets folder in project.");
		}
		IFolder folder = assetsFolder.getFolder(assetPath);
		if (!folder.exists()) {
			throw new MissingResourceException(folder);
		}

		Pattern staticPattern = createStaticPattern(selectors);

		// Without static selectors the folder's visible files are listed directly, with no
		// selector weighting.
		if (staticPattern == null) {
			Set<IFile> fileNames = new HashSet<IFile>();
			IResource[] members;
			try {
				members = folder.members(false);
			} catch (CoreException e) {
				throw new IllegalStateException("Cannot read members of " + folder.toString(), e);
			}
			for (IResource r : members) {
				if (r != null && r.getType() == IResource.FILE) {
					if (!isLogicalHidden(r.getName())) {
						fileNames.add((IFile) r);
					}
				}
			}
			return new LinkedList<IFile>(fileNames);
		}

		FullPathLocator locator = new FullPathLocator(staticPattern, project);

		// Leading selector folders are stripped from the path before it is matched as plain names.
		return locator.listFiles(SelectorUtil.stripSelectors(assetPath));
	}

	/**
	 * Removes leading segments that consist only of static selectors.
	 */
	static IPath stripSelectors(IPath path) {
		while (true) {
			// Segment 0 of an empty path is null, which is not recognized, so the loop ends there.
			if (SelectorUtil.recognizeStaticSelectors(path.segment(0)) != null) {
				path = path.removeFirstSegments(1);
			} else {
				return path;
			}
		}
	}

	/**
	 * Creates a {@link Pattern} for static selectors in form
	 * {@code "^(Alice|Bob|Kate)(-(Alice|Bob|Kate))*$"}. Here is example provided
	 * selectors are {@code Alice}, {@code Bob} and {@code Kate}.
	 * 
	 * @param selectors
	 *            a {@link Selector}s
	 * @return a properly build {@link Pattern} or {@code null} if there are no
	 *         static selectors other than {@link Selector#ANY_STATIC}
	 */
	private static Pattern createStaticPattern(Selector[] selectors) {
		boolean firstHit = true;
		// Static selector values are joined as alternatives, e.g. 720x720 and 1280x768 give
		// "(720x720|1280x768)".
		StringBuilder base = new StringBuilder("(");
		for (Selector selector : selectors) {
			if (selector.getKind() == Selector.Kind.STATIC) {
				if (Selector.ANY_STATIC.equals(selector)) {
					continue;
				}
				if (firstHit) {
					base.append(selector.getValue());
					firstHit = false;
				} else {
					base.append('|').append(selector.getValue());
				}
			}
		}
		base.append(")");
		// Only ANY_STATIC or non-static selectors were given, so no pattern is built.
		if ("()".equals(base.toString())) {
			return null;
		}

		StringBuilder patter = new StringBuilder("^");
		// Gives "^(a|b)(-(a|b))*$", matching dash-joined combinations such as "a-b-a".
		patter.append(base).append("(-").append(base).append(")*$");
		return Pattern.compile(patter.toString());
	}

	static List<IFile> findAllPossibleFiles(IProject project, URI asset) {

		if ("asset".equals(asset.getScheme())) {
			AnyAssetLocator locator = new AnyAssetLocator(project);
			try {
				List<IFile> files = locator.findAllFiles(new Path(asset.getPath()));
				return files;
			} catch (CoreException e) {
				e.printStackTrace();
			}
			return Collections.emptyList();
		} else {
			throw new IllegalArgumentException("Provided asset uri is not valid. " + "Expected format is asset:///path/to/my/asset.ext");
		}
	}

	/**
	 * Converts an asset file into an asset URI with static and dynamic
	 * selectors removed.
	 */
	static URI stripSelectors(IProject project, IFile filename) throws URISyntaxException {
		if (!project.equals(filename.getProject())) {
			throw new IllegalArgumentException("Cannot convert to asset file from different project.");
		}
		IFolder folder = getAssetsFolder(project);
		IPath assetsPath = folder.getFullPath();
		IPath fullPath = filename.getFullPath();
		if (!assetsPath.isPrefixOf(fullPath)) {
			// Relativizing against the assets folder's full path makes the first segment the top
			// folder inside assets, e.g. /p/assets/1280x768/img/a.png becomes 1280x768/img/a.png.
			throw new IllegalArgumentException("File is not an asset. Cannot convert into asset URI.");
		}

		IPath path = fullPath.makeRelativeTo(assetsPath);
		int length = path.segmentCount();
		int i;
		// Stops one short of the last segment so the file name itself is never treated as a
		// selector folder, even when it would parse as one.
		for (i = 0; i < length - 1; ++i) {
			String segment = path.segment(i);
			if (recognizeStaticSelectors(segment) == null) {
				break;
			}
		}
		path = path.removeFirstSegments(i);
		String file = path.lastSegment();
		path = path.removeLastSegments(1).removeTrailingSeparator();
		file = stripDynamicSelectors(file);
		path = path.append(file);
		return new URI(null, null, "asset://" + path.makeAbsolute().toString(), null);
	}

	/**
	 * Strips all dynamic selectors from provided string
	 * 
	 * @param file the string to check
	 * @return the string stripped off all dynamic selectors
	 */
	private static String stripDynamicSelectors(String file) {
		Matcher matcher = OrientationRecognizer.pattern.matcher(file);
		if (matcher.matches() == false) {
			return file;
		}

		// The minus one also drops the dash before the orientation, so "icon-landscape.png"
		// becomes "icon.png".
		return file.substring(0, matcher.start(1) - 1) + file.substring(matcher.end(1), file.length());
	}

	public static List<Selector> getSelectors(IDeviceDescriptor dd) {
		// The default device and null both match any static selector.
		if (dd == null || DeviceListAccessor.DEFAULT_DEVICE.equals(dd)) {
			return Arrays.asList(Selector.ANY_STATIC);
		}

		return Arrays.asList(new DeviceResolutionSelector(dd.getWidth() + "x" + dd.getHeight()), new PixelDensitySelector(dd.getPPI() + "ppi"),
				new DeviceKindSelector(dd.getKind().name().toLowerCase()));
	}

	static IDeviceDescriptor findBestDevice(List<Selector> selectors) {
		if (selectors == null || selectors.isEmpty()) {
			return DeviceListAccessor.UNIFIED_DEVICE_LSERIES;
		}

		DeviceListAccessor accessor = DeviceListAccessor.get();
		List<IDeviceDescriptor> devices = accessor.getDevices();
		IDeviceDescriptor winner = DeviceListAccessor.UNIFIED_DEVICE_LSERIES;
		// A device wins only with a strictly positive score that beats the previous best, so the
		// first device with the highest score is chosen and the fallback remains when nothing
		// matches.
		float score = 0;
		for (IDeviceDescriptor device : devices) {
			float localScore = 0.f;
			List<Selector> list = getSelectors(device);
			for (Selector selector : list) {
				if (selectors.contains(selector)) {
					localScore += getSelectorWeight(selector);
				}
			}
			if (localScore > score) {
				winner = device;
				score = localScore;
			}
		}

		return winner;
	}

	private static float getSelectorWeight(Selector selector) {
		// VisualStyle weighs 1.5, resolution 1.0 and all other selectors 0, so pixel density and
		// device kind never change a score.
		if (selector instanceof VisualStyleSelector) {
			return 1.5f;
		}
		if (selector instanceof DeviceResolutionSelector) {
			return 1.f;
		}

		return 0.f;
	}

	public static Collection<IFolder> getRoots(IProject project, boolean createIfNotExists, IDeviceDescriptor... dds) throws CoreException {
		IFolder folder = SelectorUtil.getAssetsFolder(project);
		Set<IFolder> result = new HashSet<IFolder>();
		IResource[] members = folder.members();
		for (IDeviceDescriptor dd : dds) {
			// The default device maps to the assets folder itself.
			if (dd == DeviceListAccessor.DEFAULT_DEVICE) {
				result.add(folder);
				continue;
			}
			List<Selector> selectors = SelectorUtil.getSelectors(dd);
			boolean found = false;
			// The first top-level folder that any selector of the device accepts is taken for that
			// device.
			memberLoop: for (IResource member : members) {
				if (member.getType() == IResource.FOLDER) {
					String name = member.getName();
					for (Selector selector : selectors) {
						if (selector.isApplicable(name)) {
							result.add((IFolder) member);
							found = true;
							break memberLoop;
						}
					}
				}
			}
			if (!found && createIfNotExists) {
				// The new folder is named after the first selector, which is the resolution, e.g.
				// "1280x768".
				Selector selector = selectors.get(0);
				IFolder ddF = folder.getFolder(selector.getValue());
				ddF.create(false, false, null);
				result.add(ddF);
			}
		}
		return result;
	}

	/**
	 * A best match locator - for each asset there will be the one that fits the best. <i>"The best"</i> is determined by accumulated weight of static
	 * selectors of the folders the file is located in. Only folders matching the static pattern are descended into as selector folders.
	 */
	static class WeightedAssetLocator {

		private final Pattern staticPattern;
		private final IProject project;

		WeightedAssetLocator(Pattern staticPattern, IProject project) {
			this.staticPattern = staticPattern;
			this.project = project;
		}

		/**
		 * Finds best matching file for provided absolute asset path.
		 * 
		 * @param assetPath
		 *            the path to match
		 * 
		 * @return the file that fits the best or {@code null} if none found
		 * @throws CoreException
		 *             if the underlaying resource is stale
		 */
		IFile findBestMatch(IPath assetPath) throws CoreException {
			if (assetPath == null) {
				throw new IllegalArgumentException("Cannot look for null asset path.");
			}
			if (!assetPath.isAbsolute()) {
				throw new IllegalArgumentException("Only absolute paths are supported.");
			}
			IFolder assetsFolder = getAssetsFolder(project);
			if (!assetsFolder.exists()) {
				return null;
			}
			// Matches are keyed by weight, so two files with equal weight overwrite each other and
			// only the last one visited is kept.
			Map<Float, IFile> weightedMatches = new HashMap<Float, IFile>();

			checkMembers(assetPath, 0, assetsFolder, weightedMatches);

			Entry<Float, IFile> success = null;
			for (Entry<Float, IFile> entry : weightedMatches.entrySet()) {
				if (success == null) {
					success = entry;
				} else if (success.getKey() < entry.getKey()) {
					success = entry;
				}
			}
			return success != null ? success.getValue() : null;
		}

		/**
		 * Recursive method that traverse a directory tree and filters-out all
		 * resources that do not <i>"fits"</i> the static pattern OR does not
		 * matches asset name provided in {@code assetPath}.
		 * 
		 * @param assetPath
		 *            the asset requested
		 * @param pathIndex
		 *            a segment index in assetPath. Also depth level of
		 *            traversal.
		 * @param folder
		 *            currently visited folder
		 * @param weightedMatches
		 *            a result set, used as map weight-file, where the highest
		 *            weight is the best match
		 * @param selectors
		 *            list of selectors inherited from visited parent folders
		 * @throws CoreException
		 *             if particular resource is marked as stale
		 */
		private void checkMembers(IPath assetPath, int pathIndex, IFolder folder, Map<Float, IFile> weightedMatches, Selector... selectors)
				throws CoreException {
			IResource[] members = folder.members(false);
			for (IResource resource : members) {
				String name = resource.getName();

				if (isLogicalHidden(name)) {
					continue;
				}

				if (resource.getType() == IResource.FILE) {
					// A file counts only at the last asset path segment and only when its name is
					// equal to that segment.
					if ((pathIndex == assetPath.segmentCount() - 1) && assetPath.segment(pathIndex).equals(name)) {
						float weight = computeWeight(selectors);
						weightedMatches.put(weight, (IFile) resource);
					}
				} else if (resource.getType() == IResource.FOLDER) {
					// Selector folders are entered only while no asset path segment has been
					// consumed yet, so a selector-named folder below a real path folder is
					// compared as a plain name instead.
					if (staticPattern != null && staticPattern.matcher(name).matches() && pathIndex == 0) {
						// A name matching the static pattern yields a non-null, freshly built
						// list, so adding the inherited selectors to it does not touch any shared
						// list.
						Collection<Selector> collection = (Collection<Selector>) recognizeStaticSelectors(name);
						collection.addAll(Arrays.asList(selectors));
						// The recursion stays at index 0, so selector folders may nest, e.g.
						// assets/720x720/VisualStyle.Dark/img/a.png, and their weights add up.
						checkMembers(assetPath, 0, (IFolder) resource, weightedMatches, collection.toArray(new Selector[collection.size()]));
					} else {
						String fragment = assetPath.segment(pathIndex);
						if (name.equals(fragment)) {
							checkMembers(assetPath, pathIndex + 1, (IFolder) resource, weightedMatches, selectors);
						}
					}
				}
			}
		}

		/**
		 * Helper method that computes weight of provided lists of selectors.
		 * 
		 * @param base
		 *            a list of selectors
		 * @param added
		 *            a list of additional selectors
		 * @return a sum of weight for all selectors on the lists
		 */
		private float computeWeight(Selector[] base, Selector... added) {
			float result = 0.f;
			for (Selector selector : base) {
				result += getSelectorWeight(selector);
			}
			for (Selector selector : added) {
				result += getSelectorWeight(selector);
			}
			return result;
		}

	}

	/**
	 * 
	 * Locates asset on the file system. Ignores all selektors and only the path
	 * segment connected with asset is considered.
	 * 
	 */
	static class AnyAssetLocator {

		private final IProject project;

		AnyAssetLocator(IProject project) {
			this.project = project;
		}

		List<IFile> findAllFiles(IPath assetPath) throws CoreException {
			if (assetPath == null) {
				throw new IllegalArgumentException("Cannot look for null asset path.");
			}
			if (!assetPath.isAbsolute()) {
				throw new IllegalArgumentException("Only absolute paths are supported.");
			}
			IFolder assetsFolder = getAssetsFolder(project);
			if (!assetsFolder.exists()) {
				throw new IllegalStateException("Project does not contains valid asset folder.");
			}
			List<IFile> result = new LinkedList<IFile>();
			checkMembers(assetPath, 0, assetsFolder, result);
			return result;
		}

		private void checkMembers(IPath assetPath, int pathIndex, IFolder folder, List<IFile> files) throws CoreException {
			IResource[] members = folder.members(IResource.FOLDER | IResource.FILE);
			for (IResource resource : members) {
				String name = resource.getName();

				if (isLogicalHidden(name)) {
					continue;
				}

				if (resource.getType() == IResource.FILE) {
					if ((pathIndex == assetPath.segmentCount() - 1) && assetPath.segment(pathIndex).equals(name)) {
						files.add((IFile) resource);
					}
				} else if (resource.getType() == IResource.FOLDER) {
					// Any folder named only by static selectors is descended into whatever its
					// kind, so every selector variant of the asset is collected.
					Collection<? extends Selector> collection = recognizeStaticSelectors(name);
					if (collection != null) {
						checkMembers(assetPath, 0, (IFolder) resource, files);
					} else {
						String fragment = assetPath.segment(pathIndex);
						if (name.equals(fragment)) {
							checkMembers(assetPath, pathIndex + 1, (IFolder) resource, files);
						}
					}
				}
			}
		}

	}

	static class FullPathLocator {
		static class Record {
			IFile file;
			float score;

			static Record record(IFile file, float score) {
				Record r = new Record();
				r.file = file;
				r.score = score;
				return r;
			}
		}

		private final Pattern staticPattern;
		private final IProject project;

		FullPathLocator(Pattern staticPattern, IProject project) {
			this.staticPattern = staticPattern;
			this.project = project;
		}

		/**
		 * List files directly under a given {@code assetPath}.
		 */
		List<IFile> listFiles(IPath assetPath) throws MissingResourceException {
			if (assetPath == null) {
				throw new IllegalArgumentException("Cannot look for null asset path.");
			}
			IFolder assetsFolder = getAssetsFolder(project);
			if (!assetsFolder.exists()) {
				return null;
			}
			Map<String, Record> result = new HashMap<String, Record>();

			checkMembers(assetPath, 0, assetsFolder, result, 0.f);
			return processResult(result);
		}

		private List<IFile> processResult(Map<String, Record> result) {
			LinkedList<IFile> files = new LinkedList<IFile>();
			for (Record record : result.values()) {
				files.add(record.file);
			}
			return files;
		}

		private void checkMembers(IPath assetPath, int pathIndex, IFolder folder, Map<String, Record> result, float weight)
				throws MissingResourceException {

			if (!folder.exists()) {
				throw new MissingResourceException(folder);
			}
			IResource[] members;
			try {
				members = folder.members(false);
			} catch (CoreException e) {
				// this call should never fails
				throw new IllegalStateException(e);
			}
			for (IResource resource : members) {
				String name = resource.getName();

				if (isLogicalHidden(name)) {
					continue;
				}

				if (resource.getType() == IResource.FILE) {
					// Unlike the other locators, files count only once every asset path segment
					// has been consumed, which lists the contents of the folder instead of
					// locating one file.
					if (pathIndex == assetPath.segmentCount()) {
						IFile file = (IFile) resource;
						// Files are keyed by their path relative to the current folder, with
						// leading selector segments removed, so the same file name found under
						// different selector folders competes for one entry.
						IPath iPath = SelectorUtil.stripSelectors(file.getLocation().makeRelativeTo(folder.getLocation()));
						String key = iPath.toString();
						if (result.containsKey(key)) {
							// Replaced only on a strictly higher score, so on a tie the first file
							// visited stays.
							if (result.get(key).score < weight) {
								result.put(key, Record.record(file, weight));
							}
						} else {
							result.put(key, Record.record(file, weight));
						}
					}
				} else if (resource.getType() == IResource.FOLDER) {
					// staticPattern is dereferenced without a null check, so callers reach this
					// locator only when the pattern was built.
					if (staticPattern.matcher(name).matches() && pathIndex == 0) {
						Collection<? extends Selector> selectors = recognizeStaticSelectors(name);
						float newWeight = weight;
						// Adds the selector weights, e.g. "VisualStyle.Dark-1280x768" adds 1.5
						// plus 1.0 to the inherited weight.
						for (Selector selector : selectors) {
							newWeight += getSelectorWeight(selector);
						}
						checkMembers(assetPath, 0, (IFolder) resource, result, newWeight);
					} else {
						String fragment = assetPath.segment(pathIndex);
						if (name.equals(fragment)) {
							checkMembers(assetPath, pathIndex + 1, (IFolder) resource, result, weight);
						}
					}
				}
			}
		}
	}

	interface SelectorRecognizer {

		/**
		 * Checks if given string is a valid selector
		 */
		boolean isApplicable(String string);

		Selector create(String string);
	}

	static class PixelDensityRecognizer implements SelectorRecognizer {
		private static Pattern pattern = Pattern.compile("^\\d+ppi$");

		@Override
		public boolean isApplicable(String string) {
			return pattern.matcher(string).matches();
		}

		@Override
		public Selector create(String string) {
			if (isApplicable(string)) {
				return new PixelDensitySelector(string);
			}
			throw new IllegalArgumentException("Cannot create pixel density selector from " + string);
		}
	}

	/**
	 * Recognizes phone/Table kind
	 * 
	 */
	static class DeviceKindRecognizer implements SelectorRecognizer {
		static Pattern pattern = Pattern.compile("^(phone|table)$");

		@Override
		public boolean isApplicable(String string) {
			return pattern.matcher(string).matches();
		}

		@Override
		public Selector create(String string) {
			if (isApplicable(string)) {
				return new DeviceKindSelector(string);
			}
			return null;
		}
	}

	static class DeviceResolutionRecognizer implements SelectorRecognizer {
		private static Pattern pattern = Pattern.compile("^(\\d+)x(\\d+)$");

		@Override
		public boolean isApplicable(String string) {
			return pattern.matcher(string).matches();
		}

		@Override
		public Selector create(String string) {
			if (isApplicable(string)) {
				return new DeviceResolutionSelector(string);
			}
			throw new IllegalArgumentException("Cannot create device resolution selector from " + string);
		}
	}

	/**
	 * Recognizes all appreviated Visual Styles
	 * 
	 */
	static class VisualStyleRecognizer implements SelectorRecognizer {
		/**
		 * Matches selector in form&nbsp;{@code VisualStyle.<theme>}. Group 1
		 * contains theme name.
		 */
		private static Pattern pattern = Pattern.compile("^VisualStyle.(\\w+)$");

		@Override
		public boolean isApplicable(String string) {
			return pattern.matcher(string).matches();
		}

		@Override
		public Selector create(String string) {
			Matcher matcher = pattern.matcher(string);
			if (matcher.matches()) {
				String theme = matcher.group(1);
				return new VisualStyleSelector(theme.toLowerCase());
			}
			throw new IllegalArgumentException("Cannot create visual style selector from " + string);

		}
	}

	static class OrientationRecognizer implements SelectorRecognizer {
		/**
		 * Matches filename in form&nbsp;
		 * {@code <fileName>-{landscape|portrait}.<extension>}. Group 1 contains
		 * orientation name.
		 * <p>
		 * Dummy meta selector is created to recognize whether file name
		 * contains any dynamic selectors.
		 * </p>
		 */
		static Pattern pattern = Pattern.compile("^.+-(landscape|portrait)\\..+$");
		/**
		 * Placeholder selector used only to mark that some dynamic selector is present.
		 */
		static Selector DUMMY_ORIENTATION = new OrientationSelector("dummy");

		@Override
		public boolean isApplicable(String string) {
			return pattern.matcher(string).matches();
		}

		@Override
		public Selector create(String string) {
			Matcher matcher = pattern.matcher(string);
			if (matcher.matches()) {
				String orientation = matcher.group(1);
				return new OrientationSelector(orientation);
			}
			return null;
		}
	}

	/**
	 * Only VisualStyle and resolution names are recognized in folder names; order sets which
	 * recognizer claims a part first.
	 */
	private static List<SelectorRecognizer> staticRecognizers = new LinkedList<SelectorRecognizer>();
	private static Pattern splitter = Pattern.compile("-");
	private static Pattern assetPathSplitter = Pattern.compile("/");
	static {
		staticRecognizers.add(new VisualStyleRecognizer());
		staticRecognizers.add(new DeviceResolutionRecognizer());
	}

}
