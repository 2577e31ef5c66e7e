/*
 * Holds a table name and value array for transfer; the array passed in is kept and returned as is,
 * not copied, so changes to it show through.
 */
package com.adventnet.mickey3.np;

import java.io.Serializable;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Serializable carrier of a row's table name and values.
 */
public class NRowData implements Serializable {
  private static final long serialVersionUID = 1L;

  private String tableName;
  private Object[] values;

  public NRowData(String tableName, Object[] values) {
    this.tableName = tableName;
    this.values = values;
  }

  public String tableName() {
    return tableName;
  }

  public Object[] values() {
    return values;
  }

  @Override
  public String toString() {
    // Null values print through String.valueOf, so a row prints as Dept:(1,Sales,null).
    return tableName + ":(" + Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(",")) + ")";
  }
}
