package com.alrarix.tools.ide.bbt.core.mbs.app;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.alrarix.tools.ide.bbt.internal.core.mbs.NewProjectDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Base for archive strategies: builds Zip files from directory trees, names them so an existing
 * archive is never overwritten, and leaves project names unchanged unless a subclass filters them.
 */
public abstract class AbstractArchiveStrategy implements IArchiveStrategy {

    /**
     * An intermediate buffer.
     */
    private byte[] buf;

    /**
     * Archives the contents of the <code>directory</code> into a new archive,
     * in the output <code>outputDirectory</code>.
     * 
     * @param directory
     *            Directory whose contents to archive.
     * @param outputDirectory
     *            Directory to place the new archive in.
     * @param outputArchiveName
     *            Name of the archive, without the <code>.zip</code> suffix.
     * @return The newly created archive.
     * @throws IOException
     *             If an IO error occurs.
     */
    protected File archive(File directory, File outputDirectory, String outputArchiveName) throws IOException {
        /* Just a plain archive of everything down in directory. */

        File result = uniqueFile(outputDirectory, outputArchiveName);
        // The unique name is chosen before the directory exists; if the directory is missing, no
        // file in it exists, so the base name wins.
        ensureDirectory(outputDirectory);

        ZipOutputStream output = new ZipOutputStream(new FileOutputStream(result));
        try {
            // Entry names are relative to directory itself, so the archive holds its children at
            // the top level and not the directory's own name.
            for (File next : directory.listFiles()) {
                zip(output, new Path(directory.getAbsolutePath()), next, Predicates.<File> alwaysTrue());
            }

            // The stream is still closed by the finally block before the caller gets the file, so
            // the archive is complete on return.
            return result;
        } finally {
            output.close();
        }
    }

    /**
     * Archives a collection of specified files or directories into a new
     * archive in the <code>outputDirectory</code>.
     * 
     * @param inputs
     *            A map of directories or files to archive mapped to predicates
     *            to filter within directories.
     * @param outputDirectory
     *            Directory to place the new archive in.
     * @param outputArchiveName
     *            Name of the archive, without the <code>.zip</code> suffix.
     * @return The newly created archive.
     * @throws IOException
     *             If an IO error occurs.
     */
    protected File archive(Map<File, Predicate<? super File>> inputs, File outputDirectory, String outputArchiveName) throws IOException {
        File result = uniqueFile(outputDirectory, outputArchiveName);
        ensureDirectory(outputDirectory);

        ZipOutputStream output = new ZipOutputStream(new FileOutputStream(result));

        try {
            for (Map.Entry<File, Predicate<? super File>> next : inputs.entrySet()) {
                // Each input is relativized against its parent, so the input's own name becomes
                // the top-level entry; an input with no parent would fail here.
                zip(output, new Path(next.getKey().getParentFile().getAbsolutePath()), next.getKey(), next.getValue());
            }

            return result;
        } finally {
            output.close();
        }
    }

    /**
     * Recursively adds files and directories to a Zip output stream. Archive
     * entry names are computed by relativizing the absolute path of every
     * directory and file added, to the absolute path of the <code>base</code>.
     * 
     * @param output
     *            ZIP archive output stream.
     * @param file
     *            The file or directory to be added.
     * @param filter
     *            A predicate to filter the file and the children of
     *            directories (files failing the filter are not added).
     * @param base
     *            ZIP entry path element to be stripped from the name.
     * @throws IOException
     *             If an I/O error occurs.
     */
    private void zip(ZipOutputStream output, IPath base, File file, Predicate<? super File> filter) throws IOException {
        IPath path = new Path(file.getAbsolutePath());

        // A trailing separator marks the entry as a directory.
        if (file.isDirectory()) {
            path = path.addTrailingSeparator();
        }

        // Example: base /tmp/x and file /tmp/x/a/b.c give entry "a/b.c"; directory /tmp/x/a gives
        // "a/".
        ZipEntry entry = new ZipEntry(path.makeRelativeTo(base).toString());
        entry.setTime(file.lastModified());

        // A directory failing the filter is skipped with its whole subtree, since its children are
        // never visited.
        if (filter.apply(file)) {
            if (file.isDirectory()) {
                // Directory entries carry no data, so their size is zero and the entry is closed
                // at once, before any child entry is written.
                entry.setSize(0);
                output.putNextEntry(entry);
                output.closeEntry();

                for (File next : file.listFiles()) {
                    zip(output, base, next, filter);
                }
            } else {
                entry.setSize(file.length());
                output.putNextEntry(entry);
                copy(file, output);
                output.closeEntry();
            }
        }
    }

    /**
     * Copies the contents of <code>file</code> into the specified
     * <code>output</code> stream.
     * 
     * @param file
     *            A valid regular file to copy.
     * @param output
     *            A stream to copy into.
     * @throws IOException
     *             If an I/O error occurs.
     */
    private void copy(File file, OutputStream output) throws IOException {
        // The buffer is made once and reused for every file, so one instance must not copy on two
        // threads at a time.
        if (buf == null) {
            buf = new byte[2048];
        }

        InputStream input = new FileInputStream(file);

        try {
            int read = input.read(buf);

            // read returns -1 only at end of file; a zero-byte read keeps the loop going and
            // writes nothing.
            while (read >= 0) {
                output.write(buf, 0, read);
                read = input.read(buf);
            }
        } finally {
            input.close();
        }
    }

    /**
     * Ensures that <code>directory</code> exists on the file system.
     * 
     * @param directory
     *            Directory to create if the directory doesn't exist.
     * @throws IOException
     *             If an I/O error occurs.
     */
    protected void ensureDirectory(File directory) throws IOException {
        // Creates missing ancestors first, from the root down; a root with no parent would make
        // the recursion fail on null.
        if (!directory.exists()) {
            File parent = directory.getParentFile();
            ensureDirectory(parent);

            if (parent.canWrite()) {
                // The result of mkdir is not checked, so a failed creation surfaces later when the
                // archive file is opened.
                directory.mkdir();
            } else {
                throw new IOException("Insufficient permissions to create " + "directory: " + directory.getAbsolutePath());
            }
        }
    }

    /**
     * Computes a unique file in the <code>directory</code> using the file name
     * <code>basename</code>, with a <code>.zip</code> suffix. If the file with
     * this name already exists, then ' (count)' is appended to the base name
     * to make the file unique. If that name still isn't unique, the count is
     * incremented in a loop and the process repeated until there are no
     * conflicts with existing files.
     * 
     * @param directory
     *            Directory for the file.
     * @param basename
     *            Basename of the file. ".zip" will be appended.
     * @return An archive file that doesn't exist yet.
     */
    private File uniqueFile(File directory, String basename) {
        File result = new File(directory, basename + ".zip");
        int counter = 1;

        // Example: with "projects.zip" and "projects (1).zip" present, the result is "projects
        // (2).zip". The check and the later create are separate steps, so a file made in between
        // is not detected.
        while (result.exists()) {
            result = new File(directory, String.format("%s (%d).zip", basename, counter));
            counter++;
        }

        return result;
    }

    /**
     * Filters out the name of the project for the given {@link NewProjectDescriptor}
     * and the particular {@link Usage} of projects being generated. This method
     * simply returns the unmodified project name of <code>desc</code>.
     * 
     * @param desc
     *            Template project descriptor.
     * @param usage
     *            The usage of created projects.
     * @return The filtered name of the project.
     */
    @Override
    public String filterProjectName(NewProjectDescriptor desc, Usage usage) {
        return desc.getProjectName();
    }
}
