/*
 * Wraps an ArrayList so that every List operation first asks the parser context for permission.
 * Operations that change the contents call assertWriteAccess. All other operations, including
 * toString, equals and hashCode, call assertReadAccess. Each then forwards unchanged to the
 * delegate. The context is fixed at construction, and when it is null both checks do nothing and
 * the class behaves like a plain ArrayList. Results, exceptions and index rules are the
 * delegate's, so get on an empty list still throws IndexOutOfBoundsException once the read check
 * has passed.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A List wrapper class that is protected by the IQMLParseContext it is created with.
 * All mutation methods assert write access to the context, all other methods assert read access.
 * 
 * @param <T> element type contained in the list.
 */
final class ProtectedList<T> implements List<T>
{
   /**
    * Created in the constructor; holds the actual elements that every method below forwards to.
    */
   private final List<T> delegate;
   /**
    * May be null, which switches off both the read and the write check for the whole lifetime of
    * the list.
    */
   private final IQMLParserContext ctx;
   
   /**
    * size is only the initial capacity of the backing ArrayList; the list always starts empty.
    */
   ProtectedList(IQMLParserContext ctx, int size)
   {
      this.delegate = new ArrayList<>(size);
      this.ctx = ctx;
   }
   
   @Override
   public boolean add(T e)
   {
      assertWriteAccess();
      return this.delegate.add(e);
   }

   @Override
   public void add(int index, T elem)
   {
      assertWriteAccess();
      this.delegate.add(index, elem);
   }
   
   @Override
   public boolean addAll(Collection<? extends T> c)
   {
      assertWriteAccess();
      return this.delegate.addAll(c);
   }

   @Override
   public boolean addAll(int index, Collection<? extends T> c)
   {
      assertWriteAccess();
      return this.delegate.addAll(index, c);
   }

   @Override
   public void clear()
   {
      assertWriteAccess();
      this.delegate.clear();
   }

   @Override
   public boolean contains(Object o)
   {
      assertReadAccess();
      return this.delegate.contains(o);
   }

   @Override
   public boolean containsAll(Collection<?> c)
   {
      assertReadAccess();
      return this.delegate.containsAll(c);
   }

   @Override
   public T get(int index)
   {
      assertReadAccess();
      return this.delegate.get(index);
   }

   @Override
   public int indexOf(Object o)
   {
      assertReadAccess();
      return this.delegate.indexOf(o);
   }

   @Override
   public boolean isEmpty()
   {
      assertReadAccess();
      return this.delegate.isEmpty();
   }

   @Override
   public Iterator<T> iterator()
   {
      assertReadAccess();
      return this.delegate.iterator();
   }

   @Override
   public int lastIndexOf(Object o)
   {
      assertReadAccess();
      return this.delegate.lastIndexOf(o);
   }

   @Override
   public ListIterator<T> listIterator()
   {
      assertReadAccess();
      return this.delegate.listIterator();
   }

   @Override
   public ListIterator<T> listIterator(int index)
   {
      assertReadAccess();
      return this.delegate.listIterator(index);
   }

   @Override
   public boolean remove(Object o)
   {
      assertWriteAccess();
      return this.delegate.remove(o);
   }

   @Override
   public T remove(int index)
   {
      assertWriteAccess();
      return this.delegate.remove(index);
   }

   @Override
   public boolean removeAll(Collection<?> c)
   {
      assertWriteAccess();
      return this.delegate.removeAll(c);
   }

   @Override
   public boolean retainAll(Collection<?> c)
   {
      assertWriteAccess();
      return this.delegate.retainAll(c);
   }

   @Override
   public T set(int index, T elem)
   {
      assertWriteAccess();
      return this.delegate.set(index, elem);
   }

   @Override
   public int size()
   {
      assertReadAccess();
      return this.delegate.size();
   }

   @Override
   public List<T> subList(int fromIndex, int toIndex)
   {
      assertReadAccess();
      return this.delegate.subList(fromIndex, toIndex);
   }

   @Override
   public Object[] toArray()
   {
      assertReadAccess();
      return this.delegate.toArray();
   }

   @Override
   public <U> U[] toArray(U[] a)
   {
      assertReadAccess();
      return this.delegate.toArray(a);
   }

   @Override
   public String toString()
   {
      assertReadAccess();
      return this.delegate.toString();
   }
   
   /**
    * Equality and hash code follow the delegate's List contract, so this list equals any List
    * holding the same elements in the same order and hashes the same as such a list.
    */
   @Override
   public boolean equals(Object o)
   {
      assertReadAccess();
      return this.delegate.equals(o);
   }

   @Override
   public int hashCode()
   {
      assertReadAccess();
      return this.delegate.hashCode();
   }
   
   /**
    * Package-level add path that performs the same write check as add and, like ArrayList.add,
    * returns true once the element is appended.
    */
   boolean implAdd(T e)
   {
      assertWriteAccess();
      return this.delegate.add(e);
   }

   /**
    * What a denied access does is left to the context; with a null context the operation proceeds
    * without any check.
    */
   protected void assertWriteAccess()
   {
      if (this.ctx != null)
      {
         this.ctx.assertWriteAccess();
      }
   }
   
   protected void assertReadAccess()
   {
      if (this.ctx != null)
      {
         this.ctx.assertReadAccess();
      }
   }
}
