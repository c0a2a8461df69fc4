package com.alrarix.tools.bbt.xml.internal.core.model;

import com.google.common.collect.Maps;
import com.alrarix.tools.bbt.xml.internal.core.BBTXMLCorePlugin;

import java.util.Collections;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;

/**
 * Analyses a resource delta to find moved files.
 */
public class ResourceDeltaAnalyzer {

	/**
	 * Matches a delta flagged as either end of a move, so both the source-side and
	 * destination-side deltas reach the visitor.
	 */
	private static final int MOVED_MASK = IResourceDelta.MOVED_FROM | IResourceDelta.MOVED_TO;
	private final IResourceDelta delta;
	/**
	 * Stays null until movedFiles() is called; while null, analyze() records nothing.
	 */
	private Map<IFile, IFile> movedFiles;

	private ResourceDeltaAnalyzer(IResourceDelta delta) {
		this.delta = delta;
	}

	/**
	 * Create a resource delta analyzer.
	 * 
	 * @param delta
	 * @return ResourceDeltaAnalyzer
	 */
	public static ResourceDeltaAnalyzer on(IResourceDelta delta) {
		return new ResourceDeltaAnalyzer(delta);
	}

	/**
	 * Instructs the analyzer to find moved files.
	 * 
	 * @return This instance for convenience
	 */
	public ResourceDeltaAnalyzer movedFiles() {
		movedFiles = Maps.newHashMap();
		return this;
	}

	/**
	 * Return the moved files found, if {@link #movedFiles()} was called and
	 * {@link #analyze()} has been successfully called. The Map's keys contain the old
	 * {@link IFile}s, where the entries the new {@link IFile}s. If no moved files were
	 * found, an empty map is returned.
	 * 
	 * @return {@code Map<IFile, IFile>} or an empty Map if no moved files have been found
	 */
	public Map<IFile, IFile> getMovedFiles() {
		// Callers never get null; without movedFiles() or with no moves the result is an empty
		// map.
		return movedFiles == null ? Collections.<IFile, IFile> emptyMap() : movedFiles;
	}

	/**
	 * Analyze the resource delta, according to the analysis set up before (e.g. by
	 * calling {@link #movedFiles()}.
	 * 
	 * @return This instance for convenience
	 */
	public ResourceDeltaAnalyzer analyze() {

		try {

			delta.accept(new IResourceDeltaVisitor() {
				public boolean visit(IResourceDelta delta) throws CoreException {

					int flags = delta.getFlags();
					if ((flags & MOVED_MASK) != 0 && movedFiles != null) {

						IResource res = delta.getResource();
						if (res.getType() == IResource.FILE) {
							IFile file = (IFile) res;

							// The source side wins: once a file is recorded as an old location, a
							// later delta for it is not overwritten.
							if ((flags & IResourceDelta.MOVED_TO) != 0 && !movedFiles.containsKey(file)) {
								// Only record the move if the destination file exists
								IFile dst = file.getWorkspace().getRoot().getFile(delta.getMovedToPath());
								// A move whose target is gone again within the same delta is not
								// reported.
								if (dst.exists()) {
									movedFiles.put(file, dst);
								}
							} else if ((flags & IResourceDelta.MOVED_FROM) != 0) {
								// Destination-side delta: the old path is rebuilt and used as the
								// key, so a move seen from either end produces the same entry.
								IFile src = file.getWorkspace().getRoot().getFile(delta.getMovedFromPath());
								if (src.exists()) {
									if (!movedFiles.containsKey(src))
										movedFiles.put(src, file);
								}
							}
						}
					}
					// Always descends so that moved files nested inside changed folders are found.
					return true;
				}
			});

		} catch (CoreException e) {
			// A failed traversal is only logged; files recorded before the failure remain in the
			// map.
			BBTXMLCorePlugin.log(e.getStatus());
		}

		return this;
	}
}
