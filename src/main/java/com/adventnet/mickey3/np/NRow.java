/*
 * Defines a table row whose values are read and set by 1-based column index or by name, which can
 * be made immutable and turned into serializable NRowData.
 */
package com.adventnet.mickey3.np;

import com.adventnet.mickey3.annotation.LogicalName;
import com.adventnet.mickey3.np.meta.db.NTable;

/**
 * A row of a table. Column indexes start at 1.
 */
public interface NRow {

  @LogicalName
  String tableName();

  NTable nTable();

  boolean isMutable();

  PKValue PKValue();

  Object $(int columnIndex);

  Object $(String columnName);

  Object[] values();

  void set(int columnIndex, Object value);

  void set(String columnName, Object value);

  void makeImmutable();

  NRowData toNRowData();
}
