/*
 * Implements the model context controller by reaching the document of its input file through the
 * shared QML document provider. Each method that touches the document connects to the provider for
 * the input file, does its work, and disconnects in a finally block, so a successful connect is
 * matched by a disconnect even when the work fails. The last text snapshot is held in an atomic
 * reference. applyEdits writes its edits and then refreshes that snapshot from the document text
 * and the model's caret offset. With a null input file, the text methods return an empty snapshot
 * or the default delimiter without calling the provider.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.IInputFile;
import com.brarovia.tad.tools.qml.core.IQMLDocumentProvider;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.QMLCoreAPI;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLDocumentUndoManager;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLDocumentUndoManagerRegistry;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLModelUpdater;
import com.brarovia.tad.tools.qml.core.internal.editor.TextSnapshot;
import com.brarovia.tad.tools.qml.core.model.IFileIndexer;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;
import com.brarovia.tad.tools.qml.parser.DocumentEdit;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentRewriteSession;
import org.eclipse.jface.text.DocumentRewriteSessionType;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.operations.IWorkbenchOperationSupport;

public class DefaultMasterModelController implements IQMLModelContextController {

   /**
    * May be null. The text methods check for this, and createIndexer falls back to the static
    * indexer.
    */
   private final IInputFile                 inputFile;
   /**
    * Starts as the empty snapshot, so a read before any update gets a snapshot rather than null;
    * the atomic reference makes a value set on one thread visible to readers on others.
    */
   private final AtomicReference<TextSnapshot> lastTextSnapshotReference = new AtomicReference<TextSnapshot>(TextSnapshot.EMPTY);

   /**
    * Constructor.
    *
    * @param inputFile
    */
   protected DefaultMasterModelController( IInputFile inputFile ) {
      this.inputFile = inputFile;
   }

   /* (non-Javadoc)
    * @see com.brarovia.tad.tools.qml.core.internal.model.IQMLModelContextController#executeOperation(java.lang.String, java.util.concurrent.Callable)
    */
   public<V> V executeOperation( String undoDisplayName, final Callable<V> callable ) throws ExecutionException {
      // get document
      IQMLDocumentProvider documentProvider = QMLCoreAPI.getQMLDocumentProvider();
      // If connecting fails, the callable is never run and null is returned, the same result as a
      // callable that returns null.
      try {
         documentProvider.connect( inputFile );
      }
      catch( CoreException e ) {
         return null;
      }
      try {
         // The undo registry is connected before the undo manager is looked up and disconnected in
         // the inner finally, so the two calls always pair around the callable; a manager of
         // another type fails the cast and is handled by the catch below.
         final IDocument document = documentProvider.getDocument( inputFile );
         // get undo manager
         QMLDocumentUndoManagerRegistry.connect(document);
         QMLDocumentUndoManager undoManager = (QMLDocumentUndoManager)QMLDocumentUndoManagerRegistry.getDocumentUndoManager( document );
         // execute command
         undoManager.beginCompoundChangeReal();
         try {
            return callable.call();
         }
         finally {
            undoManager.endCompoundChangeReal();
            QMLDocumentUndoManagerRegistry.disconnect(document);
         }
      }
      catch( Exception e ) {
         // Exceptions from the lookup, the cast or the callable all end here: they are logged as a
         // warning and the method returns null instead of propagating.
         QMLCorePlugin.warning( e );
         return null;
      }
      finally {
         // Runs on success and on failure alike, releasing the connection made above.
         documentProvider.disconnect( inputFile );
      }

   }

   /**
    * Accessors an editor exposes to model code, from its model updater and viewer to its undo
    * manager, actions looked up by id and its model context.
    */
   public interface IQMLEditor {
      QMLModelUpdater getModelUpdater();

      ISourceViewer getTextViewer();

      IWorkbenchOperationSupport getWorkbenchOperationSupport();

      IEditorInput getEditorInput();

      IUndoManager getUndoManager();
      
      IAction getAction( String actionId );

      IQMLModelContext getContext();
   }

   /* (non-Javadoc)
    * @see com.brarovia.tad.tools.qml.core.internal.model.IQMLModelContextController#getInputFile()
    */
   public IInputFile getInputFile() {
      return inputFile;
   }

   /* (non-Javadoc)
    * @see com.brarovia.tad.tools.qml.core.internal.model.IQMLModelContextController#assertDisplayThread()
    */
   public void assertDisplayThread() {
      SWTUtil.assertDisplayThread();
   }

   /* (non-Javadoc)
    * @see com.brarovia.tad.tools.qml.core.internal.model.IQMLModelContextController#getLastTextSnapshot()
    */
   public TextSnapshot getLastTextSnapshot() {
      return lastTextSnapshotReference.get();
   }

   /* (non-Javadoc)
    * @see com.brarovia.tad.tools.qml.core.internal.model.IQMLModelContextController#setLastTextSnapshot(com.brarovia.tad.tools.qml.core.internal.editor.TextSnapshot)
    */
   public void setLastTextSnapshot( TextSnapshot newLastTextSnapshot ) {
      lastTextSnapshotReference.set( newLastTextSnapshot );
   }

   /* (non-Javadoc)
    * @see com.brarovia.tad.tools.qml.core.internal.model.IQMLModelContextController#updateLastToActualTextSnapshot()
    */
   public TextSnapshot updateLastToActualTextSnapshot() {
      // Without an input file there is no document to read, so the empty snapshot is returned and
      // the stored snapshot is left as it was.
      if ( inputFile == null ) {
         return TextSnapshot.EMPTY;
      }

      // get document
      IQMLDocumentProvider documentProvider = QMLCoreAPI.getQMLDocumentProvider();
      try {
         documentProvider.connect( inputFile );
      }
      catch( CoreException e ) {
         return TextSnapshot.EMPTY;
      }
      try {
         final IDocument document = documentProvider.getDocument( inputFile );
         IQMLModelContext context = documentProvider.getQMLModelContext( inputFile );
         // Pairs the current document text with the caret offset held by the model of this file's
         // context.
         TextSnapshot main = TextSnapshot.createTextSnapshot( document, context.getModel().getCaretOffset() );
         // Stored before returning, so getLastTextSnapshot afterwards reflects the text just read.
         setLastTextSnapshot(main);
         return main;
      }
      finally {
         documentProvider.disconnect( inputFile );
      }
   }

   /* (non-Javadoc)
    * @see com.brarovia.tad.tools.qml.core.internal.model.IQMLModelContextController#recoverTextTo(com.brarovia.tad.tools.qml.core.internal.editor.TextSnapshot)
    */
   public void recoverTextTo( final TextSnapshot textSnapshot ) {
      // Only the text is restored: the snapshot's caret is not applied and the stored last
      // snapshot is not changed.
      if ( inputFile == null ) {
         return;
      }

      // get document
      IQMLDocumentProvider documentProvider = QMLCoreAPI.getQMLDocumentProvider();
      try {
         documentProvider.connect( inputFile );
      }
      catch( CoreException e ) {
         return;
      }
      try {
         IDocument document = documentProvider.getDocument( inputFile );
         if ( document == null ) {
            return;
         }
         // Replaces the whole document content in one call rather than applying a difference.
         document.set( textSnapshot.getText() );
      }
      finally {
         documentProvider.disconnect( inputFile );
      }

   }

   /* (non-Javadoc)
    * @see com.brarovia.tad.tools.qml.core.internal.model.IQMLModelContextController#createIndexer()
    */
   public IFileIndexer createIndexer() {
      if (inputFile != null) {
         // A file with a project gets that project's indexer; without an input file the static
         // indexer is used.
         return QMLCoreAPI.getFileIndexerManager().getProjectIndexer(inputFile.getProject());
      } else {
         return QMLCoreAPI.getFileIndexerManager().getStaticIndexer();
      }
   }

   /* (non-Javadoc)
    * @see com.brarovia.tad.tools.qml.core.internal.model.IQMLModelContextController#applyEdits(java.util.List)
    */
   public TextSnapshot applyEdits( final List<DocumentEdit> edits ) {
      if ( inputFile == null ) {
         return TextSnapshot.EMPTY;
      }

      // get document
      IQMLDocumentProvider documentProvider = QMLCoreAPI.getQMLDocumentProvider();
      try {
         documentProvider.connect( inputFile );
      }
      catch( CoreException e ) {
         return TextSnapshot.EMPTY;
      }
      try {
         IDocument document = documentProvider.getDocument( inputFile );
         // A rewrite session is only possible when the document supports IDocumentExtension4;
         // otherwise the edits are applied one by one with no session.
         IDocumentExtension4 doc = (document instanceof IDocumentExtension4) ? (IDocumentExtension4)document : null;
         // The session announces a batch of changes to document listeners, and the finally below
         // stops it even if a replace throws.
         DocumentRewriteSession session = doc != null ? doc.startRewriteSession( DocumentRewriteSessionType.UNRESTRICTED ) : null;
         try{
            // Edits run from last to first. If the list is sorted by ascending offset, this keeps
            // earlier offsets valid: with edits at offset 2 (length 1 replaced by three
            // characters) and offset 10, applying offset 10 first means the two extra characters
            // at 2 do not move it to 12.
            for( int i = edits.size() - 1; i >= 0; --i ) {
               final DocumentEdit edit = edits.get( i );
               try {
                  // A bad offset becomes an IllegalStateException that leaves the method after the
                  // session is stopped and the provider disconnected; edits already applied stay
                  // in the document.
                  document.replace(edit.getOffset(), edit.getLength(), edit.getText() );
               }
               catch( BadLocationException e ) {
                  // should not happen
                  throw new IllegalStateException( e );
               }
            }
         }
         finally {
            if ( session != null ) {
               doc.stopRewriteSession( session );
            }
         }

         // Reconnects to the provider while still connected, rereads the edited document and
         // stores the result as the last snapshot.
         return updateLastToActualTextSnapshot();
      }
      finally {
         documentProvider.disconnect( inputFile );
      }
   }

   /* (non-Javadoc)
    * @see com.brarovia.tad.tools.qml.core.internal.model.IQMLModelContextController#getDefaultLineDelimiter()
    */
   public String getDefaultLineDelimiter() {
      if ( inputFile == null ) {
         return DEFAULT_LINEDELIMITER;
      }

      // get document
      IQMLDocumentProvider documentProvider = QMLCoreAPI.getQMLDocumentProvider();
      try {
         documentProvider.connect( inputFile );
      }
      catch( CoreException e ) {
         return DEFAULT_LINEDELIMITER;
      }
      try {
         IDocument document = documentProvider.getDocument( inputFile );
         // TextUtilities returns the delimiter of the document's first line, or the platform's
         // when the document has none.
         return document != null ? TextUtilities.getDefaultLineDelimiter( document ) : DEFAULT_LINEDELIMITER;
      }
      finally {
         documentProvider.disconnect( inputFile );
      }
   }

   /**
    * Fallback used when there is no input file, the connect fails or no document is available.
    */
   private static final String DEFAULT_LINEDELIMITER = "\n";

}
