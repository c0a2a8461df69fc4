package com.brarovia.tad.tools.qml.core.uia;

import com.brarovia.tad.tools.qml.core.QMLNature;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexerUtil;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * This class is responsible to maintain the asset resource problem markers
 *
 */
public class AssetMonitor {
	/**
	 * Created on the first start and reused afterwards, so stop can remove the same instance that
	 * start registered.
	 */
	private static AssetResourceChangeListener listener;

	public static final String ASSET_PROBLEM_MARKER = "com.brarovia.tad.tools.qml.core.Asset_Problem"; //$NON-NLS-1$
	public static final String ASSET_PROBLEM_MARKER_LEVEL_ASSETS = "Assets"; //$NON-NLS-1$
	public static final String ASSET_PROBLEM_MARKER_LEVEL_RESOURCE = "Resource"; //$NON-NLS-1$	
	public static final String ASSET_PROBLEM_MARKER_JOB_NAME = "AssetMonitor"; //$NON-NLS-1$

	/**
	 * Patterns are matched against lower-cased names, so the literals here are lower case. The
	 * trailing "|" leaves an empty alternative that matches only an empty name.
	 */
	public static final String ASSET_PROBLEM_EXCLUDED_FILE_FILTER = ".*~$|^#.*#$|.*\\.#.*$|^%.*%|.*\\._.*$|^\\.cvsignore$|^vssver\\.scc$|" //$NON-NLS-1$
																	+ "^\\.ds_store$|^\\.gitattributes$|^\\.gitignore$|^\\.gitmodules$|^\\.hgignore$|" //$NON-NLS-1$
																	+ "^\\.hgsub$|^\\.hgsubstate$|^\\.hgtags$|^\\.bzrignore$|"; //$NON-NLS-1$
	/**
	 * This is concatenated in front of the file filter, so it must keep its trailing "|" to
	 * separate the two pattern lists.
	 */
	public static final String ASSET_PROBLEM_EXCLUDED_FOLDER_FILTER = "^cvs$|^sccs$|^\\.svn$|^\\.git$|^\\.hg$|^\\.bzr$|"; //$NON-NLS-1$
	/**
	 * Matched against the lower-cased parent or folder path string. It covers both paths inside a
	 * version-control folder and the folder itself.
	 */
	public static final String ASSET_PROBLEM_EXCLUDED_PATH_FILTER = ".*/cvs/.*|.*/sccs/.*|.*/\\.svn/.*|.*/\\.git/.*|.*/\\.hg/.*|.*/\\.bzr/.*|.*/cvs$|.*/sccs$|" //$NON-NLS-1$
																	+ ".*/\\.svn$|.*/\\.git$|.*/\\.hg$|.*/\\.bzr$|"; //$NON-NLS-1$


	/**
	 * Names longer than this many characters get a warning marker. For example, a 28-character
	 * file or folder name is flagged and a 27-character one is not.
	 */
	public static final int ASSET_NAME_MAX_LENGTH = 27;
	/**
	 * A folder is flagged once its filtered on-disk entry count exceeds this. For example, 127
	 * entries are flagged and 126 are not.
	 */
	public static final int ASSET_FOLDER_MAX_ENTRIES = 126; 
	private AssetMonitor() {
	}

	/**
	 * Start the asset monitor
	 */
	public static void start(){
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		if (listener == null) {
			listener = new AssetResourceChangeListener();
		}
		// The listener only reacts to later changes, so the job scheduled next builds the initial
		// markers for projects that are already open.
		workspace.addResourceChangeListener(listener);
		
		new AssetValidateJob("Validating asset files...").schedule(); //$NON-NLS-1$
	}
	
	/**
	 * Stop the asset monitor
	 */
	public static void stop(){
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		if(listener != null) {
			workspace.removeResourceChangeListener(listener);
		}
	}


	/**
	 * Create problem marker for asset file
	 * @param markerRresource project level resource like project asset folder or resource level resource like asset file or folder
	 * @param markerType the marker type for an asset resource
	 * @param message the asset problem message
	 * @param sourceID the problem message followed by the asset resource project relative path
	 * @param lineNumber line number
	 * @throws CoreException 
	 */
	private static void createProblemMarker(IResource markerRresource, String markerType, String message, String sourceID,
			int lineNumber, int severity) throws CoreException {
		// Failures are logged rather than rethrown, so one bad marker does not stop the remaining
		// resources from being marked.
		try {
			IMarker marker = markerRresource.createMarker(markerType);
			marker.setAttribute(IMarker.MESSAGE, message);
			marker.setAttribute(IMarker.SEVERITY, severity);
			marker.setAttribute(IMarker.SOURCE_ID, sourceID);
			marker.setAttribute(IMarker.LOCATION, markerRresource.getName());
			// A negative line number means the marker carries no line attribute.
			if (lineNumber >= 0) {
				marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
			}
		} catch (CoreException e) {
			QMLCorePlugin.error(e);
		}
	}
	
	/**
	 * Clean asset problem markers
	 * @param project
	 * @throws CoreException
	 */
	private static void cleanAssetProblemMarkers(IProject project) throws CoreException {
		IMarker[] previous;
		// Deletes every asset marker in the project, including markers on nested files and
		// folders, before the full revalidation.
		previous = project.findMarkers(ASSET_PROBLEM_MARKER, true, IResource.DEPTH_INFINITE);
		for (int i = 0; i < previous.length; i++) {
			if (previous[i].exists()) {
				previous[i].delete();
			}
		}
	}
	
	/**
	 * Get all BlackBerry projects in the workspace
	 * @return
	 */
	private static List<IProject> getBBProjectList() {
		List<IProject> projectList = new LinkedList<IProject>();
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		for (IProject project : root.getProjects()) {
			try {
				// Closed projects are skipped because their natures and members cannot be read.
				if (project.isOpen() && QMLNature.isQMLProject(project)) {
					projectList.add(project);
				}
			} catch (CoreException e) {
				QMLCorePlugin.error("Problem occurred when detecting required nature for project: " + project, e); //$NON-NLS-1$
			}
		}
		return projectList;
	}
	
	private static boolean isInAssetFolder(IResource resource){
		IPath relativePath = resource.getProjectRelativePath();
		// Segment 0 of the project-relative path is null for the project itself, so the project
		// never counts as inside the asset folder.
		if(AssetResolver.DEFAULT_ASSET_FOLDER.equals(relativePath.segment(0))){
			return true;
		}
		return false;
	}
	
	/**
	 * Create/Clean asset resource problem markers for a BlackBerry project
	 * 
	 * @param project
	 * @throws CoreException
	 */	
	private static void updateProjectAssetMarkers(final IProject project) throws CoreException {
		// Projects without an assets folder get no asset markers and no job.
		if (project.findMember(AssetResolver.DEFAULT_ASSET_FOLDER) == null) return;
		
		final AssetFileVisitor resourceVisitor = new AssetFileVisitor();
		// The visitor runs on the calling thread and collects the results. Marker changes are
		// deferred to a workspace job, because a POST_CHANGE listener cannot modify resources.
		project.getFolder(AssetResolver.DEFAULT_ASSET_FOLDER).accept(resourceVisitor);
		final List<IResource> filesWithoutDefaultVersion = resourceVisitor.getFilesWithoutDefaultVersion();
		final List<IResource> filesHaveTooLongName = resourceVisitor.getFilesHaveTooLongName();
		final List<IResource> foldersHaveTooManyMember = resourceVisitor.getFoldersHaveTooManyMember();
		
		/**
		 * First we will get some statistic data from asset folders or files by the resource visitor
		 * then depends on those data to update the asset problem markers.
		 */
		WorkspaceJob job = new WorkspaceJob(ASSET_PROBLEM_MARKER_JOB_NAME){
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor)
					throws CoreException{				
				/*
				 * Create or remove asset files don't have default version marker here
				 */
				updateAssetMarkers(project, ASSET_PROBLEM_MARKER_LEVEL_ASSETS,
						filesWithoutDefaultVersion, Messages.AssetMonitor_No_Default_Asset_Msg, null);			
				/*
				 * Create or remove too long asset name file/folder marker
				 */
				updateAssetMarkers(project, ASSET_PROBLEM_MARKER_LEVEL_RESOURCE,
						filesHaveTooLongName, Messages.AssetMonitor_Asset_Name_Too_Long_Msg, ASSET_NAME_MAX_LENGTH);
				/*
				 * Create or remove too many entries folder marker
				 */
				updateAssetMarkers(project, ASSET_PROBLEM_MARKER_LEVEL_RESOURCE,
						foldersHaveTooManyMember, Messages.AssetMonitor_Asset_Has_Too_Many_Entries_Msg, ASSET_FOLDER_MAX_ENTRIES);
				return Status.OK_STATUS;
			}
			
			private void updateAssetMarkers(IProject project, String markerLevel, List<IResource> resourcesNeedMarked, 
					String assetProblemMsg, Object param) throws CoreException{				
				// Markers are fetched once, before any are created in this pass, so the
				// stale-marker loop below only sees markers that existed earlier.
				IMarker[] markers = project.findMarkers(ASSET_PROBLEM_MARKER, true, IResource.DEPTH_INFINITE);				
				for (IResource resource : resourcesNeedMarked) {
					if (markers.length == 0 || !isExistingMarker(resource, markers)) {
						Object[] objs = null;
						// The rule's limit is passed as a second binding argument only when a
						// parameter is given. The no-default-version message takes just the path.
						if( param != null && !"".equals(param)){ //$NON-NLS-1$
							// The leading "assets" segment is dropped from the path shown in the
							// message.
							objs = new Object[]{resource.getProjectRelativePath().removeFirstSegments(1),  param};
						}else {
							objs = new Object[]{resource.getProjectRelativePath().removeFirstSegments(1)};
						}
						// A missing default version is reported on the assets folder, and a name
						// or size problem is reported on the resource itself. Reference comparison
						// works because callers pass the constant itself.
						IResource markerResource = (markerLevel == ASSET_PROBLEM_MARKER_LEVEL_ASSETS) ? 
								resource.getProject().getFolder(AssetResolver.DEFAULT_ASSET_FOLDER) : resource;
						createProblemMarker(markerResource, ASSET_PROBLEM_MARKER, NLS.bind(assetProblemMsg, objs),
								assetProblemMsg + '/' + resource.getProjectRelativePath().toOSString(), -1, IMarker.SEVERITY_WARNING);
					}
				}
				for (IMarker marker : markers) {
					String sourceID = marker.getAttribute(IMarker.SOURCE_ID, "").toString(); //$NON-NLS-1$
					// Only markers whose source ID contains this rule's message are considered, so
					// a pass for one rule never deletes another rule's markers.
					if(isStaleMarker(marker, resourcesNeedMarked) && sourceID.contains(assetProblemMsg) && marker.exists()){
						marker.delete();						
					}					
				}
			}
		};
		job.schedule();
	}

	/**
	 * Check whether a marker already exists on a resource
	 * 
	 * @param resource
	 * @param markers
	 * @return
	 */
	private static boolean isExistingMarker(final IResource resource, IMarker[] markers) { 
		// Compares the whole source ID to the bare project-relative path.
		for (int i = 0; i < markers.length; i++) {
			if(markers[i].getAttribute(IMarker.SOURCE_ID, "").equals(resource.getProjectRelativePath().toOSString())) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Check whether given marker is stale
	 * 
	 * @param marker
	 * @param resourcesNeedMarked
	 * @return
	 */
	private static boolean isStaleMarker(final IMarker marker, List<IResource> resourcesNeedMarked) { 		
		for (int i = 0; i < resourcesNeedMarked.size(); i++) {
			if(marker.getAttribute(IMarker.SOURCE_ID, "").equals(resourcesNeedMarked.get(i).getProjectRelativePath().toOSString())){ //$NON-NLS-1$
			return false;
			}
		}
		return true;
	}
	
	/**
	 * Asset resource change listener
	 */
	private static class AssetResourceChangeListener implements IResourceChangeListener {
		public void resourceChanged(IResourceChangeEvent event) {
			// Only POST_CHANGE events carry a complete delta for the finished change.
			if (event.getType() != IResourceChangeEvent.POST_CHANGE) {
				return;
			}
			try {
				AssetResourceDeltaVistor visitor = new AssetResourceDeltaVistor();
				event.getDelta().accept(visitor);
				// Each affected project is rescanned once per event, however many of its assets
				// changed.
				for(IProject project : visitor.getProjectNeedRevalidate()){
					updateProjectAssetMarkers(project);
				}
			} catch (CoreException e) {
				QMLCorePlugin.error(e);
			}
		}
	}
	
	/**
	 * Asset resource delta visitor
	 */
	private static class AssetResourceDeltaVistor implements IResourceDeltaVisitor {

		Set <IProject> projectSet = new HashSet<IProject>();
		
		public boolean visit(IResourceDelta delta) throws CoreException {
			IResource resource = delta.getResource();
			
			// Returns true so the visit descends into the projects.
			if (resource.getType() == IResource.ROOT) {
				return true;
			}
			
			if (resource.getType() == IResource.PROJECT) {
				IProject project = (IProject) resource;
				try {
					// Returning false prunes the whole project. If the nature check throws, the
					// error is logged and the project is still visited.
					if(!project.isOpen() || !QMLNature.isQMLProject(project)){
						return false;
					}
				} catch (CoreException e) {
					QMLCorePlugin.error("Problem occurred when detecting required nature for project: " + project, e); //$NON-NLS-1$
				}
			} else {
				// Any member outside the top-level assets folder is pruned, together with its
				// subtree.
				if(!AssetResolver.DEFAULT_ASSET_FOLDER.equals(resource.getProjectRelativePath().segment(0))){
					return false;
				}
			}
			if((resource.getType() == IResource.FILE || resource.getType() == IResource.FOLDER) && isInAssetFolder(resource)){
				int kind = delta.getKind();
				// Only additions and removals trigger revalidation. Content changes leave names
				// and entry counts the same.
				if (kind == IResourceDelta.ADDED || kind == IResourceDelta.ADDED_PHANTOM || 
						kind == IResourceDelta.REMOVED || kind == IResourceDelta.REMOVED_PHANTOM) {
					projectSet.add(resource.getProject());
				}
			}
			
			return true;
		}
		
		public Set<IProject> getProjectNeedRevalidate() {
			return projectSet;
		}
		
	}
	
	/**
	 * Asset sub-resources (files/folders) visitor
	 */
	static class AssetFileVisitor implements IResourceVisitor {

		List<IResource> filesWithoutDefaultVersion;
		List<IResource> filesHaveTooLongName;
		List<IResource> foldersHaveTooManyMember;

		final FileFilter filefilter = new FileFilter(){
			@Override
			public boolean accept(File file) {
				// Keeps entries whose lower-cased name matches neither the excluded folder names
				// nor the excluded file names.
				if(!folderAndFileFilterPattern.matcher(file.getName().toLowerCase()).matches()) return true;
				return false;
			}
			
		};
		
		final Pattern fileFilterPattern = Pattern.compile(ASSET_PROBLEM_EXCLUDED_FILE_FILTER);
		final Pattern pathFilterPattern = Pattern.compile(ASSET_PROBLEM_EXCLUDED_PATH_FILTER);
		/**
		 * Combines the folder and file name patterns, because listFiles returns both kinds of
		 * entry.
		 */
		final Pattern folderAndFileFilterPattern = Pattern.compile(ASSET_PROBLEM_EXCLUDED_FOLDER_FILTER + ASSET_PROBLEM_EXCLUDED_FILE_FILTER);
	
		public AssetFileVisitor(){
			filesWithoutDefaultVersion = new LinkedList<IResource>();
			filesHaveTooLongName = new LinkedList<IResource>();
			foldersHaveTooManyMember = new LinkedList<IResource>();
		}
		
		public boolean visit(IResource resource) throws CoreException {
			if (resource instanceof IFile) {
				IFile file = (IFile)resource;
				String parentPath = file.getParent().toString();
				String fileName = file.getName();
				/* Perform filter for file and its parent path, if match one of the patterns, we will not test the file */
				if (pathFilterPattern.matcher(parentPath.toLowerCase()).matches() ||
					fileFilterPattern.matcher(fileName.toLowerCase()).matches()) {
					// For a file, returning false only ends this visit, since a file has no
					// members.
					return false;
				}
				/* Asset file name too long marker check */
				if(fileName.length() > ASSET_NAME_MAX_LENGTH){
					filesHaveTooLongName.add(file);
				}
				// The name-length check happens before this, so untracked files can still get a
				// too-long-name marker.
				if (!FileIndexerUtil.isTrackedFile(file)) { // Ignore untracked
															// files
					return false;
				}
				/* Default asset versions check */
				AssetResolver uia = UIAdaptability.get(file.getProject());
				URI uri = uia.getAssetURI(file);
				// ANY_STATIC asks for the default version. A file whose default version is missing
				// or absent on disk is reported.
				IFile defaultFile = uia.getFile(uri, Selector.ANY_STATIC);
				if(defaultFile == null || !defaultFile.exists()){
					filesWithoutDefaultVersion.add(file);
				}
			}
			
			if (resource instanceof IFolder) {
				IFolder folder = (IFolder) resource;
				String fullPath = folder.toString();
				String folderName = folder.getName();
				/* Perform filter for folder and its full path, if match one of the patterns, we will not test the folder */
				if(pathFilterPattern.matcher(fullPath.toLowerCase()).matches()) {
					return false;
				}
				/* Asset folder name too long marker check */
				if(folderName.length() > ASSET_NAME_MAX_LENGTH){
					filesHaveTooLongName.add(folder);
				}
				/* Asset folder too many entries check */
				File directory = new File(folder.getLocation().toOSString());				
				// Counts entries directly on disk, not through the workspace, with version-control
				// folders and files filtered out.
				File[] files = directory.listFiles(filefilter);
				int membersNum = files.length;
				if(membersNum > ASSET_FOLDER_MAX_ENTRIES){
					foldersHaveTooManyMember.add(folder);
				}
			}
			return true;
		}
		
		public List<IResource> getFilesWithoutDefaultVersion(){
			return this.filesWithoutDefaultVersion;
		}
		
		public List<IResource> getFilesHaveTooLongName(){
			return this.filesHaveTooLongName;
		}

		public List<IResource> getFoldersHaveTooManyMember(){
			return this.foldersHaveTooManyMember;
		}
	}
	
	/**
	 * Project asset validation job
	 */
	private static class AssetValidateJob extends WorkspaceJob {
		
		public AssetValidateJob(String name) {
			super(name);
		}
		
		public IStatus runInWorkspace(IProgressMonitor monitor)
				throws CoreException {
			// Clears all asset markers, then rebuilds them for every open QML project in the
			// workspace.
			List<IProject> bbProjectList = getBBProjectList();
			for(IProject project: bbProjectList){
				cleanAssetProblemMarkers(project);
				updateProjectAssetMarkers(project);
			}
			return Status.OK_STATUS;
		}
	}
}
