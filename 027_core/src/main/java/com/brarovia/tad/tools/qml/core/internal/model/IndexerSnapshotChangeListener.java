/*
 * Reacts to the indexer snapshot of a model context going out of date. When indexer logging is
 * enabled, it notes the event together with the context's input file. It then asks the context to
 * refresh from the indexer only if an editor exists for that context and is currently visible;
 * otherwise the notification is dropped.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCoreOptions;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;
import com.brarovia.tad.tools.qml.core.internal.indexer.IndexerSnapshot;

public class IndexerSnapshotChangeListener implements IndexerSnapshot.ChangeListener {

   private final IQMLModelContext context;

   /**
    * Default constructor.
    *
    * @param context - {@link IQMLModelContext}.
    */
   public IndexerSnapshotChangeListener( IQMLModelContext context ) {
      this.context = context;
   }

   /* (non-Javadoc)
    * @see com.brarovia.tad.tools.qml.core.internal.indexer.IndexerSnapshot.ChangeListener#snapshotIsNotActual(com.brarovia.tad.tools.qml.core.internal.indexer.IndexerSnapshot)
    */
   public void snapshotIsNotActual( IndexerSnapshot snapshot ) {
      if ( QMLCoreOptions.OPTION_INDEXER_LOG_ENABLED ) {
         QMLCorePlugin.note( new StringBuilder( "Snaphot invalid notification received for model: " ).append( context.getInputFile().toString() ).toString() );
      }
      QMLEditor editor = QMLEditor.getEditorFor( context );
      if ( editor != null && editor.isEditorVisible() ) {
         context.updateFromIndexer();
      }
   }
}
