/*
 * Holds the parsed form of one QML source file for the indexer. reload takes the text from an
 * editor context when one exists for the file's location, otherwise reads the file as UTF-8. It
 * then parses that text and creates or updates the one QMLFileDescriptor kept in qmlDescr.
 * getQMLDescriptor, reload, delete and move all lock on the instance, so the descriptor is set or
 * cleared under one lock. getQMLDescriptor throws until reload has run once, and again after
 * delete.
 */
package com.brarovia.tad.tools.qml.core.internal.indexer;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;
import com.brarovia.tad.tools.qml.parser.QMLParserUtil;
import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

final class IndexedFileComponent extends IndexedFile {
    /**
     * Null until the first reload, and set back to null by delete.
     */
    private QMLFileDescriptor qmlDescr = null;

    /**
     * This flag is used by unit tests and can be used to change behavior
     * of IndexedFileComponent class during unit tests.
     */
    public static boolean isRunningInUnitTests = false;

    IndexedFileComponent(final FileIndexer indexer, final IFile location) {
        super(indexer, location);
    }

    @Override
    public Type getType() {
        return Type.COMPONENT;
    }

    @Override
    public boolean accept(final FileVisitor visitor) {
        // Only ABORT makes this return true; SKIP and CONTINUE both fall through to return false.
        switch (visitor.visit(this)) {
        case SKIP:
            break;
        case ABORT:
            return true;
        case CONTINUE:
        default:
            break;
        }
        return false;
    }

    synchronized QMLFileDescriptor getQMLDescriptor() {
        /*
         * This method must never return null. If the descriptor is missing,
         * there is possibly a synchronization issue inside FileIndexer class.
         */
        if (qmlDescr == null) {
            // Callers must reload this file before asking for its descriptor, or they get this
            // error.
            throw QMLCorePlugin.error("QML descriptor is not resolved yet.");
        }
        return qmlDescr;
    }

    @Override
    synchronized void reload(final UpdateStatus status, final List<ASTParserError> parseErrors) throws IOException,
            CoreException {
        // When an editor context exists for the same path, its text is indexed instead of the
        // file's stored contents.
        final IQMLModelContext ctx = QMLEditor.getContextForPath(file.getLocation());
        String content;
        if (ctx != null) {
            content = FileIndexerUtil.getTextNoReadAccess(ctx);
        } else {
            content = load(file).toString();
        }
        // The caller's parseErrors list is handed to the parser to collect errors, and a tree is
        // still used for the descriptor.
        final ASTQML qml = QMLParserUtil.parse(parseErrors, ASTUtils.createStringParserContext(content));
        // The first reload creates the descriptor; later reloads update the existing object in
        // place instead of replacing it.
        if (qmlDescr == null) {
            qmlDescr = new QMLFileDescriptor(indexer, file, qml, content, status);
        } else {
            qmlDescr.update(qml, content, status);
        }
    }

    @Override
    synchronized void delete(final UpdateStatus status) {
        if (qmlDescr != null) {
            // An empty descriptor gives no update request; only a descriptor with content asks for
            // re-linking when it is removed.
            if (!qmlDescr.isEmpty()) {
                /*
                 * Because QMLFileDescriptor was updated at least once, then we
                 * need to trigger re-linking.
                 */
                status.setUpdateIsNeeded();
            }
            qmlDescr = null;
        }
    }

    @Override
    synchronized void move(final IFile moveTo, final UpdateStatus status) {
        super.move(moveTo, status);
        // The base class takes the new file first, then the descriptor is moved to the same
        // location under the same lock.
        qmlDescr.updateLocation(moveTo, status);
    }

    @Override
    String dump() {
        // A file that was never reloaded, or was deleted, dumps only what the base class prints.
        if (qmlDescr == null) {
            return super.dump();
        }

        final StringBuilder sb = new StringBuilder();
        sb.append(file.toString());
        sb.append('\n');
        qmlDescr.dump(sb, new StringBuilder("\t"));
        return sb.toString();
    }

    private static StringBuilder load(final IFile file) throws CoreException, IOException {
        final InputStream is = file.getContents();
        // The file is read in chunks of up to 4096 characters until read returns -1.
        final char[] buffer = new char[4096];
        try {
            final Reader in = new BufferedReader(new InputStreamReader(is, "UTF8"));
            final StringBuilder sb = new StringBuilder();
            int read;
            do {
                read = in.read(buffer);
                // A read of zero characters appends nothing and the loop goes on until end of
                // stream.
                if (read > 0) {
                    sb.append(buffer, 0, read);
                }
            } while (read != -1);
            /*
             * Test cases in QMLCore require text file to contain only
             * LF as line-terminators. Therefore, in unit tests all CR
             * characters are deleted.
             */
            if (isRunningInUnitTests) {
                // Walking backwards keeps deleteCharAt from shifting characters not yet checked;
                // for example "a\r\nb" becomes "a\nb".
                for (int i = sb.length() - 1; i >= 0; --i) {
                    if (sb.charAt(i) == '\r') {
                        sb.deleteCharAt(i);
                    }
                }
                return sb;
            } else {
                return sb;
            }
        } finally {
            // Closing the stream in finally runs even when reading or decoding throws.
            is.close();
        }
    }
}
