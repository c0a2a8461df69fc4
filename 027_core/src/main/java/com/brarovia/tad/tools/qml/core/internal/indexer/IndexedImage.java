/*
 * Stands for an image file in the index. It holds no parsed content, so it only reports its type,
 * passes itself to visitors, and always asks for an update when deleted.
 */
package com.brarovia.tad.tools.qml.core.internal.indexer;

import org.eclipse.core.resources.IFile;

final class IndexedImage extends IndexedFile {

    IndexedImage(final FileIndexer indexer, final IFile file) {
        super(indexer, file);
    }

    @Override
    public Type getType() {
        return Type.IMAGE;
    }

    @Override
    public boolean accept(final FileVisitor visitor) {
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

    /**
     * Removing an image always requires an update.
     */
    @Override
    synchronized void delete(final UpdateStatus status) {
        status.setUpdateIsNeeded();
    }

    public void dump(final StringBuilder sb, final StringBuilder prefix) {
        // With prefix "\t" this writes a tab, then an img element naming the file, then a newline.
        sb.append(prefix);
        sb.append("<img name=\"");
        sb.append(file.toString());
        sb.append("\"/>\n");
    }
}
