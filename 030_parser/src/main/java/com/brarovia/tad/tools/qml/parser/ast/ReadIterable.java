/*
 * Holds an ordered list of items behind a read-only public view. Every public reader, including
 * each step of the iterator, asks the parser context for read access first, while the
 * package-level impl methods change the list without any check. implInsert can keep items sorted
 * by start offset, the static equals compares two iterables element by element, and toString joins
 * the items with an optional one-character separator.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A Collection class that is protected by the IQMLParseContext it is created with.
 * All read methods assert read access to the context.
 * 
 * @param <T> Element type contained in the collection.
  */
public class ReadIterable<T> implements Iterable<T>
{
   /**
    * Checks read access on every hasNext and next and compares against the live size, so items
    * appended while iterating are still reached.
    */
   private class Itr
   implements Iterator<T>
   {
      private int cursor = 0;
      
      @Override
      public boolean hasNext()
      {
         ReadIterable.this.assertReadAccess();
         return this.cursor != ReadIterable.this.items.size();
      }

      @Override
      public T next()
      {
         try
         {
            ReadIterable.this.assertReadAccess();
            // A cursor past the end makes get throw, and that is reported as
            // NoSuchElementException as the Iterator contract requires.
            return ReadIterable.this.items.get(this.cursor++);
         }
         catch (IndexOutOfBoundsException ex)
         {
            throw new NoSuchElementException();
         }
      }

      @Override
      public void remove()
      {
         // Removal is refused so the public view stays read-only.
         throw new UnsupportedOperationException();
      }
   }

   //'\0' stands for no separator
   protected final char separator;
   protected final List<T> items;
   /**
    * null turns off every read check.
    */
   protected IQMLParserContext ctx = null;

   ReadIterable(final char separator, final IQMLParserContext ctx, final int size)
   {
      this.separator = separator;
      this.items = new ArrayList<>(size);
      this.ctx = ctx;
   }

   /**
    * Items are copied into the new list in array order; a null array gives an empty iterable.
    */
   ReadIterable(final char separator, final IQMLParserContext ctx, final T[] parts)
   {
      this(separator, ctx, parts != null ? parts.length : 0);
      if (parts != null)
      {
         for (int i = 0; i < parts.length; ++i)
         {
            this.items.add(parts[i]);
         }
      }
   }

   ReadIterable(final IQMLParserContext ctx, final int size)
   {
      this('\0', ctx, size);
   }

   private ReadIterable(final ReadIterable<T> iter, final ASTElement parent)
   {
      this.separator = iter.separator;
      this.items = new ArrayList<>(iter.size());
      for (final T item : iter.items)
      {
         // Each item is duplicated for the new parent rather than shared; the cast assumes the
         // duplicate keeps the item type.
         this.items.add((T) ASTElement.duplicate(item, parent));
      }
   }

   public ReadIterable<T> duplicate(final ASTElement parent)
   {
      return new ReadIterable<>(this, parent);
   }

   @Override
   public final Iterator<T> iterator()
   {
      assertReadAccess();
      return new Itr();
   }

   public final boolean isEmpty()
   {
      assertReadAccess();
      return this.items.isEmpty();
   }

   public final int size()
   {
      assertReadAccess();
      return this.items.size();
   }

   public final T get(final int index)
   {
      assertReadAccess();
      return this.items.get(index);
   }

   public final int indexOf(final T elem)
   {
      assertReadAccess();
      return this.items.indexOf(elem);
   }

   public final T getFirst()
   {
      assertReadAccess();
      return this.items.get(0);
   }

   /**
    * On an empty list getFirst and getLast both throw IndexOutOfBoundsException; getLast asks for
    * index -1.
    */
   public final T getLast()
   {
      assertReadAccess();
      return this.items.get(this.items.size() - 1);
   }

   @Override
   public final String toString()
   {
      assertReadAccess();
      //TODO: Rely on a child method?
      final StringBuilder sb = new StringBuilder();
      final int len = this.items.size();
      if (len > 0)
      {
         for (int i = 0; i < len; ++i)
         {
            sb.append(this.items.get(i));
            if (this.separator != '\0')
            {
               sb.append(this.separator);
            }
         }
         // The loop appends a separator after every item, so the last one is cut off: items a and
         // b with '.' give "a.b." and then "a.b". A null item is written as "null".
         if (this.separator != '\0')
         {
            sb.setLength(sb.length() - 1);
         }
      }
      return sb.toString();
   }

   /**
    * array.length decides how many items are copied, so the array must not be longer than the
    * list; a shorter array receives only the first items.
    */
   public final T[] toArray(final T[] array)
   {
      assertReadAccess();
      return toArray(array, array.length);
   }
   
   public final T[] toArray(final T[] array, final int size)
   {
      assertReadAccess();
      // A size above the item count throws IndexOutOfBoundsException; array slots at or beyond
      // size are left untouched.
      for (int i = 0; i < size; ++i)
      {
         array[i] = this.items.get(i);
      }
      return array;
   }

   /**
    * This and the other package-level writers below skip the context check.
    */
   void implAdd(final T elem)
   {
      this.items.add(elem);
   }

   void implAdd(final ReadIterable<T> iter)
   {
      this.items.addAll(iter.items);
   }
   
   void implInsert(final ASTElement elem)
   {
      //Inserting the element at the position depending on coordinates so they are always sorted
      final List<ASTElement> elems = (List<ASTElement>) this.items;
      // Items must already be sorted and be ASTElements. Example: with starts 0, 5, 9 and a new
      // element at 5, the backward scan stops at the existing 5 and inserts at index 2, giving 0,
      // 5, new 5, 9, so equal starts keep arrival order. If every start is greater, or the list is
      // empty, the element goes first.
      final int len = elems.size();
      for (int i = len - 1; i >= 0; --i)
      {
         if (elems.get(i).getStartCharIndex() <= elem.getStartCharIndex())
         {
            elems.add(i + 1, elem);
            return;
         }
      }
      elems.add(0, elem);
   }

   boolean implRemove(final T elem)
   {
      return this.items.remove(elem);
   }

   T implRemove(final int index)
   {
      return this.items.remove(index);
   }
   
   static <T extends ASTElement> void merge(final ReadIterable<T> newIter, final ReadIterable<T> oldIter)
   {
      // A null iterable passes a null list through to ASTUtils.mergeList.
      ASTUtils.mergeList(newIter != null ? newIter.items : null, oldIter != null ? oldIter.items : null);
   }
   
   protected final void assertReadAccess()
   {
      if (this.ctx != null)
      {
         this.ctx.assertReadAccess();
      }
   }
   
   public static boolean equals(final ReadIterable<?> first, final ReadIterable<?> second)
   {
      // Two nulls are equal and exactly one null is not. Otherwise the sizes must match and each
      // pair in order must satisfy ASTUtils.equals. Reading through size and get applies each
      // side's read check.
      if (first != null && second != null)
      {
         final int len = first.size();
         if (len != second.size())
         {
            return false;
         }
         for (int i = 0; i < len; ++i)
         {
            if (!ASTUtils.equals(first.get(i), second.get(i)))
            {
               return false;
            }
         }
         return true;
      }
      else if (first == null && second == null)
      {
         return true;
      }
      else
      {
         return false;
      }
   }
}
