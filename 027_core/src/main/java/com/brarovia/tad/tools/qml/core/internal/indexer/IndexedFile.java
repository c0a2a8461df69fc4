/*
 * Base type for a workspace file tracked by the indexer, holding the indexer and the file's
 * current handle. create picks the subclass from the file kind: images and QML component files get
 * their own types, and any other file yields null. Operations such as move, delete and reload
 * report through a shared UpdateStatus, which collects whether anything changed or needs updating.
 */
package com.brarovia.tad.tools.qml.core.internal.indexer;

import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

abstract class IndexedFile {
   protected final FileIndexer indexer;
   protected IFile file;

   IndexedFile(FileIndexer indexer, IFile file) {
      this.indexer = indexer;
      this.file = file;
   }

   final IFile getFile() {
      return this.file;
   }

   abstract boolean accept(FileVisitor visitor);

   abstract IndexedFile.Type getType();

   /**
    * Does nothing by default. Subclasses that hold parsed content do the reload and can add parser
    * errors to the list.
    */
   void reload(IndexedFile.UpdateStatus updateStatus, List<ASTParserError> parserErrors) throws IOException, CoreException {
   }

   abstract void delete(IndexedFile.UpdateStatus updateStatus);

   /**
    * Only the handle is replaced. The move always asks for an update unless the status is blocked.
    */
   synchronized void move(IFile moveTo, IndexedFile.UpdateStatus updateStatus) {
      this.file = moveTo;
      updateStatus.setUpdateIsNeeded();
   }

   String dump() {
      return this.file.toString();
   }

   static IndexedFile create(FileIndexer indexer, IFile file) {
      // Image files are checked before component files, and files matching neither produce null.
      return (IndexedFile)(FileIndexerUtil.isImageFile(file)?new IndexedImage(indexer, file):(FileIndexerUtil.isQMLComponentFile(file)?new IndexedFileComponent(indexer, file):null));
   }

    /**
     * Collects flags during an update pass. While blocked, setter calls are ignored, and flags
     * already set stay set. Setting update-needed also marks changed, but not the other way round.
     */
    static final class UpdateStatus {
      protected final FileIndexer indexer;
      private boolean updateIsNeeded = false;
      private boolean isChanged = false;
      private boolean isBlocked = false;

      UpdateStatus(FileIndexer indexer, boolean forceUpdate) {
         this.indexer = indexer;
         // A forced update sets both flags right away, since a new status is never blocked.
         if(forceUpdate) {
            this.setUpdateIsNeeded();
         }

      }

      UpdateStatus(FileIndexer indexer) {
         this(indexer, false);
      }

      public void block() {
         this.isBlocked = true;
      }

      public void unblock() {
         this.isBlocked = false;
      }

      public boolean isUpdateNeeded() {
         return this.updateIsNeeded;
      }

      public boolean isChanged() {
         return this.isChanged;
      }

      public void setUpdateIsNeeded() {
         if(!this.isBlocked) {
            this.isChanged = true;
            this.updateIsNeeded = true;
         }

      }

      public void setIsChanged() {
         if(!this.isBlocked) {
            this.isChanged = true;
         }

      }
   }

   public static enum Type {
      COMPONENT,
      IMAGE,
      MODEL;
   }
}
