package com.adventnet.mickey3.util.collection;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A map whose keys match ignoring case. Keys keep the case they were first put with, in insertion order.
 */
public class CaseInsensitiveMap<V> extends AbstractMap<String, V> implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Map<String, Map.Entry<String, V>> entries = new LinkedHashMap<>();

  private static String lower(Object key) {
    return key instanceof String ? ((String) key).toLowerCase(Locale.ROOT) : null;
  }

  @Override
  public int size() {
    return entries.size();
  }

  @Override
  public boolean containsKey(Object key) {
    return entries.containsKey(lower(key));
  }

  @Override
  public V get(Object key) {
    Map.Entry<String, V> entry = entries.get(lower(key));
    return entry != null ? entry.getValue() : null;
  }

  @Override
  public V put(String key, V value) {
    Map.Entry<String, V> entry = entries.get(lower(key));
    if(entry != null) {
      return entry.setValue(value);
    }
    entries.put(lower(key), new SimpleEntry<>(key, value));
    return null;
  }

  @Override
  public V remove(Object key) {
    Map.Entry<String, V> entry = entries.remove(lower(key));
    return entry != null ? entry.getValue() : null;
  }

  @Override
  public void clear() {
    entries.clear();
  }

  @Override
  public Set<String> keySet() {
    Set<String> keys = super.keySet();
    return new AbstractSet<String>() {
      @Override
      public Iterator<String> iterator() {
        return keys.iterator();
      }

      @Override
      public int size() {
        return entries.size();
      }

      @Override
      public boolean contains(Object key) {
        return containsKey(key);
      }

      @Override
      public boolean remove(Object key) {
        return entries.remove(lower(key)) != null;
      }
    };
  }

  @Override
  public Set<Map.Entry<String, V>> entrySet() {
    return new AbstractSet<Map.Entry<String, V>>() {
      @Override
      public Iterator<Map.Entry<String, V>> iterator() {
        return entries.values().iterator();
      }

      @Override
      public int size() {
        return entries.size();
      }
    };
  }
}
