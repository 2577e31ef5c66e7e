package com.adventnet.mickey3.np;

/**
 * A row read from the database, which remembers its values from before any change.
 */
public interface DBRow extends NRow {

  boolean isDirty();

  String[] dirtyColumnNames();

  boolean isDirty(int columnIndex);

  boolean isDirty(String columnName);

  PKValue actualPK();

  Object actualValue(int columnIndex);

  Object actualValue(String columnName);

  Object[] actualValues();

  void validate() throws IllegalStateException;
}
