/*
 * Static helpers for copying and joining object arrays, building tab indentation and writing a
 * list to an ObjectOutput.
 */
package com.adventnet.mickey3.util;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.List;

public final class Utils {

  public static final Object[] EMPTY_ARR = new Object[0];

  private Utils() {
  }

  public static Object[] arrayCopy(Object[] arr) {
    // clone copies the array but not its elements, so both arrays hold the same objects.
    return arr.clone();
  }

  /**
   * The values of a followed by those of b.
   */
  public static Object[] mergeArrays(Object[] a, Object[] b) {
    Object[] merged = new Object[a.length + b.length];
    System.arraycopy(a, 0, merged, 0, a.length);
    System.arraycopy(b, 0, merged, a.length, b.length);
    return merged;
  }

  public static String tabs(int n) {
    return "\t".repeat(n);
  }

  /**
   * Writes the element count, then each element.
   */
  public static void writeElements(ObjectOutput out, List<?> list) throws IOException {
    // The count is written first so a reader knows how many readObject calls follow.
    out.writeInt(list.size());
    for(Object element : list) {
      out.writeObject(element);
    }
  }
}
