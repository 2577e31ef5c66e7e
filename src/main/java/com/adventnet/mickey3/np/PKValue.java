/*
 * Identifies a row by table name and key values so it can serve as a map or set key; equality and
 * hashing use the lower-cased name and the arrays' deep contents, while toString keeps the name as
 * given.
 */
package com.adventnet.mickey3.np;

import com.adventnet.mickey3.np.meta.db.NTable;

import java.util.Arrays;
import java.util.Locale;

/**
 * The primary key values of a row. Table names are compared ignoring case.
 */
public class PKValue {
  private final String tableName;
  private final String tableKey;
  private final Object[] values;

  public PKValue(String tableName, NTable table, Object[] values) {
    this.tableName = tableName;
    // Locale.ROOT keeps the lower-casing independent of the default locale, so the same name
    // always yields the same key.
    this.tableKey = tableName.toLowerCase(Locale.ROOT);
    this.values = values;
  }

  public String tableName() {
    return tableName;
  }

  public Object[] values() {
    return values;
  }

  @Override
  public boolean equals(Object obj) {
    if(this == obj) {
      return true;
    }
    if(!(obj instanceof PKValue)) {
      return false;
    }
    PKValue other = (PKValue) obj;
    // deepEquals compares arrays by content, so keys built from fresh arrays still match: Dept:[1]
    // equals DEPT:[1].
    return tableKey.equals(other.tableKey) && Arrays.deepEquals(values, other.values);
  }

  @Override
  public int hashCode() {
    return 31 * tableKey.hashCode() + Arrays.deepHashCode(values);
  }

  @Override
  public String toString() {
    return tableName + ':' + Arrays.toString(values);
  }
}
