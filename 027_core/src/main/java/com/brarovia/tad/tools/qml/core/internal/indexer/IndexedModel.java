/*
 * Index entry for a QML file whose content comes from an editor model rather than from disk.
 * Either constructor builds the descriptor. The first builds it from the model's compilation unit
 * and text, and marks the status changed. The second copies the descriptor of the
 * IndexedFileComponent for the file, then updates it with the editor content. reload does nothing
 * here, and updateLocation moves both the file and the descriptor when the path really changes.
 */
package com.brarovia.tad.tools.qml.core.internal.indexer;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;

import java.util.List;

import org.eclipse.core.resources.IFile;

final class IndexedModel extends IndexedFile {
    private QMLFileDescriptor qmlDescr = null;

    IndexedModel(final FileIndexer indexer, final IFile file, final IQMLModelContext qmlModel, final UpdateStatus us) {
        super(indexer, file);
        // This constructor marks the status changed before building the descriptor; the other
        // constructor leaves that to the descriptor update.
        us.setIsChanged();
        qmlDescr = new QMLFileDescriptor(indexer, file, qmlModel.getCompilationUnit(),
                FileIndexerUtil.getTextNoReadAccess(qmlModel), us);
    }

    IndexedModel(final FileIndexer indexer, final IFile file, final IQMLModelContext qmlModel,
            final IndexedFileComponent fileComp, final UpdateStatus us) {
        super(indexer, file);
        // fileComp must already have been reloaded, since its getQMLDescriptor throws otherwise.
        qmlDescr = new QMLFileDescriptor(fileComp.getQMLDescriptor());
        qmlDescr.update(qmlModel.getCompilationUnit(), FileIndexerUtil.getTextNoReadAccess(qmlModel), us);
    }

    @Override
    public Type getType() {
        return Type.MODEL;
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

    synchronized QMLFileDescriptor getQMLDescriptor() {
        // Unlike IndexedFileComponent, this returns null after delete instead of throwing.
        return qmlDescr;
    }

    @Override
    synchronized void reload(final UpdateStatus status, final List<ASTParserError> parserErrors) {
        // Nothing to reload: the descriptor is fed from the editor model.
    }

    @Override
    synchronized void delete(final UpdateStatus status) {
        if (qmlDescr != null) {
            // Re-linking is requested only when the removed descriptor held content.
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
    String dump() {
        if (qmlDescr == null) {
            return super.dump();
        }

        final StringBuilder sb = new StringBuilder();
        sb.append(file.toString());
        sb.append('\n');
        qmlDescr.dump(sb, new StringBuilder("\t"));
        return sb.toString();
    }

    void updateLocation(final IFile path, final UpdateStatus us) {
        // A null file is compared only by reference, so null against null counts as the same
        // location.
        if (this.file == path || (this.file != null && this.file.equals(path))) {
            /*
             * Nothing to do, because we are dealing with the same IFile object,
             * or Object identity or equality indicate referencing the same
             * object.
             */
        } else {
            // The file field is set outside the lock; only the descriptor update runs
            // synchronized.
            file = path;

            synchronized (this) {
                if (qmlDescr != null) {
                    qmlDescr.updateLocation(file, us);
                }
            }
        }
    }
}
