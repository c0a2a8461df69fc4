package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.IInputFile;
import com.brarovia.tad.tools.qml.core.internal.editor.TextSnapshot;
import com.brarovia.tad.tools.qml.core.model.IFileIndexer;
import com.brarovia.tad.tools.qml.parser.DocumentEdit;

import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.commands.ExecutionException;

/**
 * 
 * Controller of the {@link IQMLModelContext} logic. Concrete controller depends
 * on the concrete instance of the model implementation.
 *
 */
public interface IQMLModelContextController {

   /**
    * Returns last known text snapshot.
    *
    * @return {@link TextSnapshot}.
    */
   public TextSnapshot getLastTextSnapshot();

   /**
    * Sets passed in value to the last known snapshot field, previous value
    * overwritten.
    *
    * @param lastTextSnapshot - {@link TextSnapshot}.
    */
   public void setLastTextSnapshot( TextSnapshot lastTextSnapshot );

   /**
    * Updates last known text snapshot to the actual snapshot read from
    * document.
    *
    * @return new value of lastTextSnapshot - {@link TextSnapshot} - empty
    *         snapshot if document could not be read.
    */
   public TextSnapshot updateLastToActualTextSnapshot();

   /**
    * Recovery document to the last known state, or in other words to the given
    * snapshot state.
    *
    * @param snapshot - {@link TextSnapshot}.
    */
   public void recoverTextTo( TextSnapshot snapshot );

   /**
    * Provides new indexer instance.
    *
    * @return {@link IFileIndexer}.
    */
   public IFileIndexer createIndexer();

   /**
    * Applies the collection of the document edits to the document.
    *
    * @param modifications - collection of {@link DocumentEdit}.
    * @return resultant {@link TextSnapshot}.
    */
   public TextSnapshot applyEdits( List<DocumentEdit> modifications );

   /**
    * Provides {@link IInputFile} which is source for the controller.
    *
    * @return - {@link IInputFile}.
    */
   public IInputFile getInputFile();

   /**
    * Asserts running thread is a display thread.
    */
   public void assertDisplayThread();

   /**
    * Executes specified callback as operation. Also responsible for the exact
    * undo manager initialization.
    *
    * @param string - operation name.
    * @param runnable - {@link Callable}.
    * @throws ExecutionException in case the callback fails.
    * @return result of the callback.
    */
   public <V> V executeOperation( String string, Callable<V> runnable ) throws ExecutionException;

   /**
    * Extracts delimiter expected for the document.
    *
    * @return - delimiter text.
    */
   public String getDefaultLineDelimiter();

}
