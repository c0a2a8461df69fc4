package com.alrarix.bbt.bar;

import com.alrarix.bbt.packager.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Permission;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers for reading and writing files, streams and ZIP archives used while building and
 * unpacking BAR packages.
 */
public class FileUtils {

	public static final String UTF_8 = "UTF-8"; //$NON-NLS-1$

	/**
	 * Read an entry from a ZIP file as a text file
	 * @param archive zip file
	 * @param entryName entry name
	 * @param charset encoding charset
	 * @return string or null if not found
	 * @throws IOException
	 */
	public static String readZipTextEntry(File archive, String entryName, String charset) throws IOException {
    	// Entries are scanned in archive order and the first non-directory entry whose name
    	// matches exactly is returned; a later duplicate is never read.
    	ZipInputStream zip = new ZipInputStream(new FileInputStream(archive));
    	try {
	    	while (true) {
	    		ZipEntry entry = zip.getNextEntry();
	    		if (entry == null)
	    			break;
	    		if (entry.isDirectory())
	    			continue;
	    		String name = entry.getName();
	    		if (name.equals(entryName))
	    			return new String(readEntryToBytes(zip), charset);
	            // Skips the rest of a non-matching entry so getNextEntry starts at the following
	            // header.
	            zip.closeEntry();
	    	}
    	} finally {
    		// A failure while closing is swallowed so it cannot hide the returned text or an
    		// exception thrown while reading.
    		try {
    			zip.close();
    		} catch (IOException e) {
    		}
    	}
    	// Reached only when no file entry matched, including for an empty archive.
    	return null;
	}

	/**
	 * Reads full content of ZIP file entry.
	 * @param zip opened stream to ZIP file
	 * @return byte array of read bytes
	 * @throws IOException
	 */
	public static byte[] readEntryToBytes(ZipInputStream zip)
			throws IOException {
		ByteArrayOutputStream st = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int k = 0;
		while (true) {
		    // Reads from the current entry only; -1 marks the end of that entry, not of the
		    // archive.
		    int n = zip.read(buffer, 0, buffer.length);
		    if (n < 0)
		        break;
		    st.write(buffer, 0, n);
		    // The running total is never read; the size comes from the output buffer.
		    k += n;
		}
		return st.toByteArray();
	}

	/**
	 * Creates a unique temporary directory
	 * @param suffix prefix of the directory name
	 * @return file created or thrown exception if it could not be created
	 * @throws IOException
	 */
	public static File createTempDir(String suffix) throws IOException {
		// createTempFile reserves a unique name, e.g. "bar123dir"; the file is then swapped for a
		// directory of the same name.
		final File tempdir = File.createTempFile(suffix, "dir"); //$NON-NLS-1$
		tempdir.delete();
		tempdir.mkdir();
		// mkdir's result is not checked directly; the isDirectory test covers both a failed delete
		// and a failed mkdir.
		if(!tempdir.isDirectory()){
			throw new IOException(Messages.getString("FileUtils.CannotCreateTempDir") + tempdir); //$NON-NLS-1$
		}
		// deleteOnExit removes the directory at JVM exit only if it is empty by then.
		tempdir.deleteOnExit();
		return tempdir;
	}
	
	/**
	 * Reads input stream and copies it to output stream
	 * @param readStream input stream
	 * @param writeStream output stream
	 * @throws IOException thrown on input & output stream errors
	 */
	public static void readWriteStream(InputStream readStream,
			OutputStream writeStream) throws IOException {
		final byte buff[] = new byte[4096];
		int bytesRead = readStream.read(buff);
		// Stops on -1 at end of stream and also on a read of 0 bytes, so a stream that returns 0
		// ends the copy early.
		while (bytesRead > 0) {
			writeStream.write(buff, 0, bytesRead);
			bytesRead = readStream.read(buff);
		}
	}
	
	/**
	 * set user.dir property
	 * @param path
	 */
	public static void setCWD(String path) {
		// Changes only the property; relative File paths already resolved are unaffected, and code
		// that reads user.dir sees the new value.
		System.setProperty("user.dir", path); //$NON-NLS-1$
	}
	
	/**
	 * Saves the byte array to a file
	 * @param data data to save
	 * @param saveTo where to save
	 */
	public static File saveBytesToFile(byte[] data, File saveTo) throws IOException {
		final InputStream resourceAsStream = new ByteArrayInputStream(data);
		File parentFile = saveTo.getParentFile();
		// Parents are created first so the FileOutputStream does not fail on a missing directory;
		// a bare name has no parent.
		if (parentFile != null)
			parentFile.mkdirs();
		FileOutputStream out = new FileOutputStream(saveTo);
		FileUtils.readWriteStream(resourceAsStream, out);
		// Streams are closed only on success; an exception from the copy leaves the output file
		// open.
		out.close();
		resourceAsStream.close();
		return saveTo;
	}

	/**
	 * Writes the string as UTF-8, replacing any existing file, and creates missing parent
	 * directories.
	 */
	public static File saveStringToFile(String string, File saveTo) throws IOException {
		final InputStream resourceAsStream = new ByteArrayInputStream(string.getBytes(UTF_8));
		File parentFile = saveTo.getParentFile();
		if (parentFile != null)
			parentFile.mkdirs();
		FileOutputStream out = new FileOutputStream(saveTo);
		FileUtils.readWriteStream(resourceAsStream, out);
		out.close();
		resourceAsStream.close();
		return saveTo;
	}

	/**
	 * @param file
	 * @return String content of a file
	 */
	public static String loadStringFromFile(File file) throws IOException {
		final InputStream resourceAsStream = new FileInputStream(file);
		final ByteArrayOutputStream writeStream = new ByteArrayOutputStream();
		FileUtils.readWriteStream(resourceAsStream, writeStream);
		resourceAsStream.close();
		// Decodes as UTF-8, matching saveStringToFile.
		return new String(writeStream.toString(UTF_8));
	}

	/**
	 * Unzip the file passed to destination directory
	 * 
	 * @param file
	 *            to unzip
	 * @param destinationDirectory
	 *            to unzip into, must be a directory
	 */
	public static void unzip(File file, File destinationDirectory) throws IOException {
    	// Directory entries are skipped; their directories appear only through the parents that
    	// saveBytesToFile creates for files.
    	ZipInputStream zip = new ZipInputStream(new FileInputStream(file));
    	try {
	    	while (true) {
	    		ZipEntry entry = zip.getNextEntry();
	    		if (entry == null)
	    			break;
	    		if (entry.isDirectory())
	    			continue;
	    		String name = entry.getName();
	            // The trailing separator keeps a sibling such as "out2" from passing as inside
	            // "out"; an entry resolving to the destination itself is rejected too.
	            File target = new File(destinationDirectory, name);
	            // reject entries that would be written outside of the destination directory
	            if (!target.getCanonicalPath().startsWith(destinationDirectory.getCanonicalPath() + File.separator))
	            	throw new IOException("Entry is outside of the target directory: " + name); //$NON-NLS-1$
	            // The whole entry is held in memory before writing, so one entry's size is limited
	            // by heap.
	            byte[] data = FileUtils.readEntryToBytes(zip);
	            FileUtils.saveBytesToFile(data, target);
	            zip.closeEntry();
	    	}
    	} finally {
    		try {
    			zip.close();
    		} catch (IOException e) {
    		}
    	}
	}
	
    /**
     * Installs a security manager that turns every System.exit into a SecurityException, "success"
     * for code 0 and "fail: <code>" otherwise, so callers can catch the exit instead of the JVM
     * stopping.
     */
    public static void interceptSystemExit() {
		SecurityManager s = new SecurityManager() {
			public void checkExit(int code) {
			  // Always check out the base classes...
			  // (Disallowing exits therefore requires some extra work).
			  super.checkExit(code);

			  // The base check runs first, so a refusal from it surfaces before these messages.
			  if (code != 0)
				  throw new SecurityException("fail: " + code); //$NON-NLS-1$
				
			  throw new SecurityException("success"); //$NON-NLS-1$
			}  
			
			// Left empty so every other permission is granted; only exits are stopped.
			public void checkPermission(Permission perm) {
			}
		};
			
		System.setSecurityManager(s);
    }

    /*
     * File.delete fails on a directory that is not empty, so the
     * contents of the tree are deleted recursively first
     */
	public static boolean removeFileTree(File directory) {
		// Returns true when the path does not exist, and stops at the first entry that cannot be
		// deleted, leaving the rest in place.
		if (directory == null)
			return false;
		if (!directory.exists())
			return true;
		if (!directory.isDirectory())
			return directory.delete();
		String[] list = directory.list();

		// File.list() returns null if the directory cannot be read.
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				File entry = new File(directory, list[i]);
				if (entry.isDirectory()) {
					if (!removeFileTree(entry)) {
						return false;
					}
				} else {
					if (!entry.delete()) {
						return false;
					}
				}
			}
		}
		return directory.delete();
	}
	
	/**
	 * Adds the absolute paths of all regular files under dir to res and returns res; unreadable
	 * directories are skipped silently.
	 */
	public static Collection<String> listFilesRec(File dir, Collection<String> res) {
		String[] list = dir.list();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				File entry = new File(dir, list[i]);
				if (entry.isDirectory()) {
					listFilesRec(entry, res);
				} else {
					res.add(entry.getAbsolutePath());
				}
			}
		}
		return res;
	}

	/**
	 * Writes one entry named path from in and always closes in, even on failure; zipStream stays
	 * open for more entries.
	 */
	public static void addFileToZip(String path, ZipOutputStream zipStream, InputStream in) throws IOException {
		ZipEntry e = new ZipEntry(path);
		zipStream.putNextEntry(e);
		int read = 0;
		byte[] buffer = new byte[4096];
		try {
			while ((read = in.read(buffer)) >= 0) {
				zipStream.write(buffer, 0, read);
			}
			zipStream.closeEntry();
		} finally {
			in.close();
		}
	}
}
