/*
 * Small collection helpers: a read-only wrapper around an iterator, and a text form for a
 * collection of arrays.
 */
package com.adventnet.mickey3.util.collection;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringJoiner;

public final class MyCollections {

  private MyCollections() {
  }

  /**
   * An iterator over the same elements whose remove() throws UnsupportedOperationException.
   */
  public static <T> Iterator<T> unmodifiableIterator(Iterator<T> iterator) {
    // Only hasNext and next are overridden, so remove falls to Iterator's default, which throws
    // UnsupportedOperationException.
    return new Iterator<T>() {
      @Override
      public boolean hasNext() {
        return iterator.hasNext();
      }

      @Override
      public T next() {
        return iterator.next();
      }
    };
  }

  /**
   * For example "[[1, a], [2, b]]".
   */
  public static String toString(Collection<Object[]> arrays) {
    // An empty collection gives [].
    StringJoiner joiner = new StringJoiner(", ", "[", "]");
    for(Object[] arr : arrays) {
      joiner.add(Arrays.toString(arr));
    }
    return joiner.toString();
  }
}
