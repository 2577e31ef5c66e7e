/*
 * Holds one table row as an array of column values, sized to the table's column count. Callers
 * address columns from 1 and the array from 0. Reads and writes go through $ and set, which shift
 * the index and turn an out-of-range index into NoSuchColumnException. The primary key value is
 * built on first request from the key columns and cached until a key column is written. After
 * makeImmutable, set throws, and nothing here sets the row back to mutable.
 */
package com.adventnet.mickey3.np.internal;

import com.adventnet.mickey3.annotation.LogicalName;
import com.adventnet.mickey3.np.NRow;
import com.adventnet.mickey3.np.NRowData;
import com.adventnet.mickey3.np.NoSuchColumnException;
import com.adventnet.mickey3.np.PKValue;
import com.adventnet.mickey3.np.meta.db.NColumn;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.util.Utils;

import java.util.List;

/**
 * <p><b>
 * This class is not Thread-Safe.
 * </b></p>
 */
public class NRowImpl implements NRow {

  /**
   * This may be an alias that differs from ntable.name(); toTableNameString then shows both names.
   */
  @LogicalName
  protected String tableName;
  protected NTable ntable;
  /**
   * Slot i holds column i+1.
   */
  protected Object[] values;
  /**
   * This cache is filled on first use and cleared whenever a key column is set.
   */
  private PKValue pkValue; //Cached value
  private boolean isMutable = true;

  public NRowImpl(String tableName, NTable ntable) {
    this.tableName = tableName;
    this.ntable = ntable;
    // Every slot starts null, so PKValue throws until each key column is set.
    values = new Object[ntable.columnCount()];
  }

  //In order to avoid the copy of columnValues array
  public NRowImpl(String tableName, NTable ntable, Object[] columnValues) {
    this.tableName = tableName;
    this.ntable = ntable;

    // The array length must match the table exactly, because index arithmetic elsewhere assumes
    // one slot per column.
    if(columnValues.length != ntable.columnCount()) {
      throw new IllegalArgumentException("The size of values array is incorrect");
    }

    // The caller's array is kept as is, so later writes to it by the caller show in this row.
    values = columnValues;
  }

  @Override
  @LogicalName
  public String tableName() {
    return tableName;
  }

  @Override
  public NTable nTable() {
    return ntable;
  }

  @Override
  public boolean isMutable() {
    return this.isMutable;
  }

  @Override
  public PKValue PKValue() {
    if(pkValue == null) {
      // computePKValue throws if a key column is null, and in that case nothing is cached.
      pkValue = computePKValue();
    }
    return pkValue;
  }

  private PKValue computePKValue() {
    List<NColumn> pkColumns = ntable.PKColumns();
    Object[] pkValues = new Object[pkColumns.size()];

    Object value;
    for(int i=0; i<pkValues.length; i++) {
      // Key columns are read by their table index, so a key on columns 2 and 4 reads slots 1 and
      // 3.
      value = $(pkColumns.get(i).index());
      if(value == null) {
        throw new IllegalStateException("PK Column ["+pkColumns.get(i).name()+"] is NOT set");
      }

      pkValues[i] = value;
    }

    return new PKValue(tableName, ntable, pkValues);
  }

  @Override
  public Object $(int columnIndex) {
    try {
      return values[columnIndex-1];
    }
    catch(IndexOutOfBoundsException exp) {
      throw new NoSuchColumnException("No Such Column ["+columnIndex+"] in table ["+tableName+"]");
    }
  }

  @Override
  public Object $(String columnName) {
    return $(ntable.column(columnName).index());
  }

  @Override
  public Object[] values() {
    return Utils.arrayCopy(this.values);
  }

  protected void assertMutability() {
    if( ! this.isMutable ) {
      throw new UnsupportedOperationException("This Row ["+toString()+"]is not mutable");
    }
  }

  /**
   * @param columnIndex is index of the column whose value has to be set
   */
  @Override
  public void set(int columnIndex, Object value) {
    assertMutability();

    try {
      // The cached PK is only cleared, so a composite key can be filled one column at a time;
      // PKValue() throws while any key column is still null.
      values[columnIndex-1] = value;
    }
    catch(IndexOutOfBoundsException exp) {
      throw new NoSuchColumnException("No Such Column ["+columnIndex+"] in table ["+tableName+"]");
    }

    // Setting a non-key column leaves the cached key valid.
    if( ntable.column(columnIndex).isKey() ) {
      pkValue = null;
    }
  }

  @Override
  public void set(String columnName, Object value) {
    set(ntable.column(columnName).index(), value);
  }

  @Override
  public void makeImmutable() {
    this.isMutable = false;
  }

  @Override
  public String toString() {
    StringBuilder buff = new StringBuilder();
    buff.append(NRowImpl.toTableNameString(tableName, ntable)).append(':').append("(");
    for(int i=0; i<values.length; i++) {
      buff.append(ntable.column(i+1).isKey() ? "["+values[i]+"]" : values[i]);
      if(i < values.length-1) {
        buff.append(',');
      }
    }
    buff.append(")");
    return buff.toString();
  }

  public static String toTableNameString(String tableName, NTable actualTable) {
    // The comparison is case-sensitive; alias "o" on table "ORDERS" gives "o(ORDERS)".
    if(tableName.equals(actualTable.name())) {
      return tableName;
    }
    return tableName+'('+actualTable.name()+')';
  }

  @Override
  public NRowData toNRowData() {
    // This passes the internal array itself, not a copy made here.
    return new NRowData(tableName, values);
  }

}
