package com.adventnet.mickey3.np.internal;

import com.adventnet.mickey3.np.DBRow;
import com.adventnet.mickey3.np.NoSuchColumnException;
import com.adventnet.mickey3.np.PKValue;
import com.adventnet.mickey3.np.meta.db.NColumn;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DBRowImpl extends NRowImpl implements DBRow {

  //All indexes start from 1

  private boolean isDirty;
  private boolean[] isDirtyArr;
  private PKValue actualPKValue;
  private Object[] actualValues = null;

  public  DBRowImpl(NTable ntable, Object[] values) {
    this(ntable.name(), ntable, values);
  }

  public DBRowImpl(String tableAliasName, NTable ntable, Object[] values) {
    super(tableAliasName, ntable, values);
  }

  /**
   * Is atleast one column has been modified
   */
  @Override
  public boolean isDirty() {
    return this.isDirty;
  }

  private static String[] EMPTY_COL_NAMES_ARRAY = new String[0];

  /**
   * Names of the columns modified
   */
  @Override
  public String[] dirtyColumnNames() {
    if( ! this.isDirty ) {
      return EMPTY_COL_NAMES_ARRAY;
    }

    List<String> dirtyColumns = new ArrayList<>();

    for(NColumn column : ntable.columns()) {
      if( this.isDirty(column.index()) ) {
        dirtyColumns.add(column.name());
      }
    }
    return dirtyColumns.toArray(new String[dirtyColumns.size()]);
  }

  @Override
  public boolean isDirty(int columnIndex) {
    // The flags array exists only after the first change, so the flag is checked first. The index
    // starts at 1.
    return this.isDirty ? this.isDirtyArr[columnIndex - 1] : false;
  }

  @Override
  public boolean isDirty(String columnName) {
    return isDirty(ntable.column(columnName).index());
  }

  @Override
  public void set(String columnName, Object newValue) {
    set(ntable.column(columnName).index(), newValue);
  }

  /**
   * @param columnIndex starts from 1
   * @param value if {value == $(columnIndex)} then no change
   */
  @Override
  public void set(int columnIndex, Object value) {
    this.assertMutability();

    // An unchanged value is ignored, so this method never marks an unchanged column as dirty. A
    // null clears the column.
    if( Objects.equals(value, $(columnIndex)) ) {
      return;
    }

    // The original PK and values are saved only on the first real change, so later sets keep the
    // state from before any change. PKValue() must run before super.set, because setting a key
    // column clears the cached PK.
    if( actualValues == null ) {
      this.actualPKValue = PKValue();
      this.actualValues  = super.values();
    }

    super.set(columnIndex, value);
    markAsDirty(columnIndex);
  }

  private void markAsDirty(int colIndex) {
    if( ! this.isDirty ) {
      // The flags array is created on the first change and sized to the column count.
      this.isDirtyArr = new boolean[this.values.length];
      this.isDirty = true;
    }
    this.isDirtyArr[colIndex - 1] = true;
  }

  @Override
  public PKValue actualPK() {
    return this.actualPKValue!=null ? this.actualPKValue : PKValue();
  }

  @Override
  public Object actualValue(int columnIndex) {
    try {
      return this.actualValues!=null ? this.actualValues[columnIndex-1] : this.values[columnIndex-1];
    }
    catch(IndexOutOfBoundsException exp) {
      throw new NoSuchColumnException("The specified column ["+columnIndex+"] is incorrect");
    }
  }

  @Override
  public Object actualValue(String columnName) {
    return actualValue(ntable.column(columnName).index());
  }

  @Override
  public Object[] actualValues() {
    // A copy is returned so callers cannot change the saved original values.
    return this.actualValues!=null ? Utils.arrayCopy(this.actualValues) : this.values();
  }

  @Override
  public void validate() throws IllegalStateException {
    Object val;
    for(NColumn column : ntable.columns()) {
      val = $(column.index());

      if( val != null ) {
        continue;
      }

      // A null is allowed only in a nullable column that is neither a key nor a child column.
      if(column.isKey() || column.isChild() || (! column.isNullable())) {
        throw new IllegalStateException("Row validation Failed. The column["+column.name()+"} is NULL.");
      }
    }
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append(NRowImpl.toTableNameString(tableName(), ntable)).append(':').append('(');
    for (int i = 0; i < values.length; i++) {
      // A changed column shows as "old->new", and a key column is wrapped in brackets, for example
      // "[5->6]".
      Object value = isDirty(i+1) ? actualValues[i] + "->" + values[i] : values[i];
      value = ntable.column(i+1).isKey() ? "["+value+"]" : value;
      b.append(value);
      if (i < values.length - 1) {
        b.append(',');
      }
    }
    b.append(')');
    return b.toString();
  }

}
