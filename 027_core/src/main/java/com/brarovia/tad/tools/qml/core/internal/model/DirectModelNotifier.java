/*
 * Delivers model change events synchronously on the caller's thread. The whole listener loop runs
 * inside one read access of the event's context, so every listener sees the model under the same
 * read access. A listener that throws is logged as a warning and the remaining listeners still
 * run.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;

import java.util.Collection;

/**
 * Notifies IModelListener's inline, in the calling thread, while holding read
 * access to the model context of the event.
 */
public final class DirectModelNotifier extends ModelNotifier {

   /**
    * Single shared instance; the private constructor prevents any other.
    */
   public static final ModelNotifier DEFAULT = new DirectModelNotifier();

   /**
    * Private constructor.
    */
   private DirectModelNotifier () {
   }

   @Override
   public void fireEvent( final IModelChangeEvent event, final Collection<IModelListener> listeners ) {
      event.getContext().readAccess( new Runnable() {
         public void run() {
            for( IModelListener listener : listeners ) {
               try {
                  listener.modelChanged( event );
               }
               catch( Exception e ) {
                  QMLCorePlugin.warning( e );
               }
            }
         }
      } );
   }

}
