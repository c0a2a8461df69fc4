package com.alrarix.tools.ide.fsys.core;

import com.alrarix.tools.ide.utils.target.QConnException;
import com.alrarix.tools.ide.utils.target.TargetFileInputStream;
import com.alrarix.tools.ide.utils.target.TargetServiceFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder of a target's file system.
 */
public class FsysFolderResource extends FsysResource {

	/**
	 * The file-type bits of a POSIX st_mode; S_IFDIR is the type value of a directory.
	 */
	private static final int S_IFMT = 0xf000;
	private static final int S_IFDIR = 0x4000;

	public FsysFolderResource(String name, FsysFolderResource parent) {
		super(name, parent);
	}

	/** @return the folder's files and folders, as the target lists them now */
	public IFsysResource[] getContent() throws IOException {
		// Each call opens its own connection to the file service, disposed in the finally block
		// even when listing or a stat fails.
		TargetServiceFile service = openFileService();
		try {
			String path = getFullPath().toString();
			List<String> names = new ArrayList<>();
			// The folder is read as text, one entry name per line; empty lines and the "." and
			// ".." entries are dropped.
			try (BufferedReader listing = new BufferedReader(new InputStreamReader(
					new TargetFileInputStream(service.open(path, 1)), StandardCharsets.UTF_8))) {
				for (String entry; (entry = listing.readLine()) != null;) {
					if (!entry.isEmpty() && !entry.equals(".") && !entry.equals("..")) { //$NON-NLS-1$ //$NON-NLS-2$
						names.add(entry);
					}
				}
			}
			// The listing is read to its end and closed before any entry is stat'ed.
			List<IFsysResource> content = new ArrayList<>();
			for (String entry : names) {
				TargetServiceFile.TargetStat entryStat;
				try {
					// The join avoids a doubled slash at the root: "/" and "etc" give "/etc",
					// "/accounts" and "1000" give "/accounts/1000".
					entryStat = service.stat(path.endsWith("/") ? path + entry : path + "/" + entry); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (QConnException e) {
					continue; // gone since it was listed
				}
				// The stat goes into the child, so its getStatInfo(false) needs no further call.
				content.add(child(entry, entryStat));
			}
			// Entries keep the order the target listed them in, less those gone before their stat.
			return content.toArray(new IFsysResource[content.size()]);
		} finally {
			service.dispose();
		}
	}

	/**
	 * @param path a path below this folder; for the root, an absolute one
	 * @return the resource at the path, or null when the target has none there
	 */
	public IFsysResource findDescendant(String path) throws IOException {
		// One connection serves every segment's stat and is disposed however the walk ends.
		TargetServiceFile service = openFileService();
		try {
			FsysResource resource = this;
			String at = getFullPath().toString();
			// Empty segments from leading, trailing or doubled slashes are skipped, so "/a//b/"
			// resolves like "a/b"; an empty path or "/" returns this folder.
			for (String segment : path.split("/")) { //$NON-NLS-1$
				if (segment.isEmpty()) {
					continue;
				}
				// A file in the middle of the path has no descendants, e.g. "notes.txt/more" gives
				// null.
				if (!(resource instanceof FsysFolderResource)) {
					return null;
				}
				at = at.endsWith("/") ? at + segment : at + "/" + segment; //$NON-NLS-1$ //$NON-NLS-2$
				TargetServiceFile.TargetStat segmentStat;
				try {
					segmentStat = service.stat(at);
				} catch (QConnException e) {
					// Any stat failure counts as nothing at that path.
					return null;
				}
				// Each step builds a new node; nothing is cached between calls.
				resource = ((FsysFolderResource) resource).child(segment, segmentStat);
			}
			return resource;
		} finally {
			service.dispose();
		}
	}

	private FsysResource child(String childName, TargetServiceFile.TargetStat childStat) {
		// Only directories become folders; every other file type, links and devices too, becomes a
		// file.
		FsysResource child = (childStat.mode & S_IFMT) == S_IFDIR ? createFolder(childName) : createFile(childName);
		child.stat = childStat;
		return child;
	}

	/**
	 * Hook for subclasses, so that listed children are of the subclass's own kinds.
	 */
	protected FsysFolderResource createFolder(String folderName) {
		return new FsysFolderResource(folderName, this);
	}

	protected FsysFileResource createFile(String fileName) {
		return new FsysFileResource(fileName, this);
	}
}
