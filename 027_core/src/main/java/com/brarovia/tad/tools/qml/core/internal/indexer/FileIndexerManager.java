/*
 * Keeps one FileIndexer per QML-natured workspace project and keeps that set in step with
 * workspace resource changes. start() builds the single instance. Its constructor indexes the
 * existing projects and registers a resource-change listener. That listener creates indexers when
 * a project is added or opened, destroys them when a project is removed or closed, and passes
 * deltas for resources inside open projects to that project's indexer. getInstance() and stop()
 * throw unless start() ran first, and after stop() the indexer getters throw; the indexer map is
 * guarded by the instance lock, the listener list by its own lock, and the static model info by
 * staticInfoSync.
 */
package com.brarovia.tad.tools.qml.core.internal.indexer;

import com.brarovia.tad.tools.qml.core.internal.QMLCoreOptions;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.GlobalModelInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.StaticModelInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.StaticModelInfoLoader;
import com.brarovia.tad.tools.qml.core.model.IFileIndexer;
import com.brarovia.tad.tools.qml.core.model.IFileIndexerManager;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * The FileIndexerManager contains and maintains FileIndexers as the workspace
 * contents change.
 */
public final class FileIndexerManager implements IFileIndexerManager {

	/**
	 * The single running manager; start() sets it and stop() clears it, both under the class lock.
	 */
	private static FileIndexerManager instance = null;

	/**
	 * Guards only the lazy creation of staticModelInfo, so getStaticInfo does not contend for the
	 * instance lock that guards the indexer map.
	 */
	private final Object /* lock */staticInfoSync = new Object();

	/*
	 * All indexed projects, protected by lock of this.
	 */
	private final Map<IProject, FileIndexer> indexedProjects = new HashMap<IProject, FileIndexer>();

	/**
	 * Listeners told when getProjectIndexer creates an indexer; guarded by synchronizing on the
	 * list itself, and a listener already present is not added again.
	 */
	private final List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
	
	/**
	 * Indexer with no project over the built-in model info; created on the first getStaticIndexer
	 * call and destroyed in destroyAll.
	 */
	private FileIndexer staticIndexer = null;

	private IModelInfo staticModelInfo = null;

	/**
	 * Once true, the indexer getters and destroyAll throw; nothing resets it, since stop() drops
	 * the whole instance.
	 */
	private boolean isAllDestroyed = false;

	private FileIndexerManager() {
		long ti = System.nanoTime();
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		IProject[] currProjects = ws
				.getRoot()
				.getProjects();
		// Built-in model info loaded at most once here and shared by every QML project found at
		// startup.
		StaticModelInfo sInfo = null;
		for (IProject project : currProjects) {
			try {
				// Only projects carrying the QML nature are indexed; a CoreException from the
				// nature lookup just skips that project.
				if (project.getNature("com.brarovia.tad.tools.qml.core.qmlNature") != null) {
					if (sInfo == null) {
						sInfo = StaticModelInfoLoader.createModelInfoFromBuiltInFile();
					}
					indexedProjects.put(project, new FileIndexer(project, sInfo));
				}
			} catch (CoreException e) {
				// ignore
			}
		}
		// Runs for each workspace change and walks its delta tree; returning true from visit keeps
		// descending into child deltas.
		ws.addResourceChangeListener(new IResourceChangeListener() {
			@Override
			public void resourceChanged(IResourceChangeEvent evt) {
				log("Resource changed.");
				IResourceDelta change = evt.getDelta();
				// With no delta there is nothing to walk.
				if (change == null) {
					return;
				}
				try {
					change
							.accept(new IResourceDeltaVisitor() {
								@Override
								public boolean visit(IResourceDelta delta) {
									final IResource resource = delta
											.getResource();
									final IProject proj = resource
											.getProject();
									if (proj == null) {
										// Ignore events outside projects
										return true;
									}
									// Project-level deltas drive the indexer lifecycle and are not
									// forwarded to any indexer.
									if (resource.getType() == IResource.PROJECT) {
										switch (delta.getKind()) {
										case IResourceDelta.ADDED:
											// Any added project gets an indexer here, whatever its
											// nature; the nature check applies only at startup.
											getProjectIndexer(proj); // triggers
																		// fileIndexer
																		// creation
											break;
										case IResourceDelta.REMOVED:
											destroy(proj);
											break;
										case IResourceDelta.CHANGED:
											// The OPEN bit marks an open-state change: e.g.
											// closing a project sets OPEN while isOpen() is false,
											// so its indexer is destroyed, and reopening recreates
											// it.
											int flags = delta.getFlags();

											// Only the open flag decides; other bits of the
											// mask are not required.
											if ((IResourceDelta.OPEN & flags) != 0) {
												if (proj
														.isOpen()) {
													getProjectIndexer(proj); // triggers
																				// fileIndexer
																				// creation
												} else {
													destroy(proj);
												}
											}
											break;
										default:
											break;
										}
										return true;
									}
									// Deltas in closed projects are dropped; in open ones they go
									// to the project's indexer, and a missing indexer only
									// produces a warning.
									if (proj.isOpen()) {
										FileIndexer indexer = indexedProjects
												.get(proj);
										if (indexer != null) {
											indexer.resourceChanged(delta);
										} else {
											QMLCorePlugin.warning("Error in indexing " //$NON-NLS-1$
													+ resource
													+ ". No indexer for project: " + proj); //$NON-NLS-1$
										}
									}
									return true;
								}
							});
				} catch (CoreException e) {
					// The CoreException is rethrown as whatever QMLCorePlugin.error builds from
					// it.
					throw QMLCorePlugin.error(e);
				}
			}

		});
		// Elapsed nanoseconds divided by a million gives milliseconds.
		ti = (System.nanoTime() - ti) / (1000 * 1000);
		log("All indexers created in " + ti + "[ms]");

	}

	@Override
	public synchronized void addChangeListener(ChangeListener listener) {
		// Takes the instance lock and then the list lock; the contains check keeps each listener
		// registered once.
		synchronized (changeListeners) {
			if (!changeListeners.contains(listener)) {
				changeListeners.add(listener);
			}
		}
	}

	@Override
	public boolean removeChangeListener(ChangeListener listener) {
		synchronized (changeListeners) {
			return changeListeners.remove(listener);
		}
	}

	@Override
	public synchronized Collection<IFileIndexer> getFileIndexers() {
		// Built while holding the instance lock, so the map is not modified during the call.
		return TypeUtil.immutableList(indexedProjects.values(), IFileIndexer.class);
	}
	
	@Override
	public synchronized IFileIndexer getStaticIndexer() {
		if (!isAllDestroyed) {
			if (staticIndexer == null) {
				staticIndexer = new FileIndexer(null, StaticModelInfoLoader.createModelInfoFromBuiltInFile());
			}
			return staticIndexer;
		} else {
			throw QMLCorePlugin.error("Indexers are already stopped");
		}
	}

	/**
	 * Removing a project that has no indexer, such as a non-QML project deleted after startup,
	 * only logs a warning.
	 */
	private synchronized void destroy(IProject project) {
		FileIndexer indexer = indexedProjects.remove(project);
		if (indexer != null) {
			indexer.destroy();
		} else {
			QMLCorePlugin.warning("Indexer for project "
					+ project + " not found!");
		}
	}

	/**
	 * Destroys the static indexer and every project indexer, empties the map and marks the manager
	 * stopped; a second call throws.
	 */
	private synchronized void destroyAll() {
		if (!isAllDestroyed) {
			log("Stopping all indexers ...");
			if (staticIndexer != null) {
				staticIndexer.destroy();
				staticIndexer = null;
			}
			for (FileIndexer indexer : indexedProjects.values()) {
				indexer.destroy();
			}
			indexedProjects.clear();
			isAllDestroyed = true;
			log("All indexers stopped.");
		} else {
			throw QMLCorePlugin.error("Indexers are already stopped");
		}
	}

	@Override
	public synchronized IFileIndexer getProjectIndexer(IProject project) {
		if (!isAllDestroyed) {
			IFileIndexer indexer = null;
			// Creates an indexer with freshly loaded built-in info when none exists, stores it and
			// notifies listeners while still holding the instance lock.
			if ((indexer = indexedProjects.get(project)) == null) {
				FileIndexer fi = new FileIndexer(project, StaticModelInfoLoader.createModelInfoFromBuiltInFile());
				indexedProjects.put(project, fi);
				fireIndexerCreated(fi);
				indexer = fi;
			}
			return indexer;
		} else {
			throw QMLCorePlugin.error("Indexers are already stopped");
		}
	}

	/**
	 * Returns the static model info, creating it lazily on first use.
	 * @return the static info
	 */
	public IModelInfo getStaticInfo() {
		// Built once: load the built-in file, wrap it in a GlobalModelInfo, and keep the model
		// info that object creates.
		synchronized (staticInfoSync) {
			if (staticModelInfo == null) {
				StaticModelInfo sInfo = StaticModelInfoLoader.createModelInfoFromBuiltInFile();
				GlobalModelInfo gInfo = new GlobalModelInfo(sInfo); 
				staticModelInfo = gInfo.createStaticModelInfo();
			}
		}
		return staticModelInfo;
	}
	
	/**
	 * Notifies all registered listeners that an indexer was created.
	 * @param indexer the new indexer
	 */
	protected void fireIndexerCreated(FileIndexer indexer) {
		// Listeners run while the list lock is held, so another thread adding or removing a
		// listener waits until notification ends.
		synchronized (changeListeners) {
			for (ChangeListener listener : changeListeners) {
				listener.indexerCreated(indexer);
			}
		}
	}

	/**
	 * Returns the running FileIndexerManager.
	 * @return instance 
	 */
	public synchronized static IFileIndexerManager getInstance() {
		check();
		return instance;
	}

	/**
	 * Starts the FileIndexerManager.
	 */
	public synchronized static void start() {
		// A second start without a stop throws, so at most one manager and one resource listener
		// registration exist at a time.
		if (instance != null) {
			throw QMLCorePlugin.error("FileIndexerManager is already running");
		}
		instance = new FileIndexerManager();
	}

	/**
	 * Stops the FileIndexerManager and all active FileIndexers.
	 */
	public synchronized static void stop() {
		// Throws when not running; destroyAll runs before the instance is cleared.
		check();
		instance.destroyAll();
		instance = null;
	}

	static void log(String msg) {
		// Messages are emitted only when the indexer log option is on.
		if (QMLCoreOptions.OPTION_INDEXER_LOG_ENABLED) {
			QMLCorePlugin.note(msg);
		}
	}

	private static void check() {
		if (instance == null) {
			throw QMLCorePlugin.error("FileIndexerManager not running");
		}
	}

}
