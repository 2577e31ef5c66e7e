package com.adventnet.mickey3.util.collection;

import java.util.TreeMap;

/**
 * A map whose keys match ignoring case; a key keeps the case it was first put with.
 */
public class CaseInsensitiveMap<V> extends TreeMap<String, V> {
  private static final long serialVersionUID = 1L;

  public CaseInsensitiveMap() {
    super(String.CASE_INSENSITIVE_ORDER);
  }
}
