/*
 * Holds the column metadata of a query result. The column count and the JDBC type codes are read
 * once from ResultSetMetaData in the constructor. Column names and name-to-index lookup are passed
 * on to the SelectSql object.
 */
package com.adventnet.mickey3.np.dataset.internal;

import com.adventnet.mickey3.np.dataset.NDataSetMeta;
import com.adventnet.mickey3.np.query.dml.SelectSql;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class NDataSetMetaImpl implements NDataSetMeta {

  private SelectSql sqlObj;
  private int columnCount;
  private int[] sqlTypes;

  public NDataSetMetaImpl(SelectSql sqlObj, ResultSetMetaData rsMeta) throws SQLException  {
    this.sqlObj = sqlObj;
    this.columnCount = rsMeta.getColumnCount();
    this.sqlTypes = new int[this.columnCount];
    for(int i=0; i<columnCount; i++) {
      // JDBC columns are counted from 1, so the type of column i+1 is stored at slot i, and
      // sqlType subtracts 1 again.
      this.sqlTypes[i] = rsMeta.getColumnType(i+1);
    }
  }

  @Override
  public int columnCount() {
    return this.columnCount;
  }

  @Override
  public List<String> columnNames() {
    return sqlObj.columnNames();
  }

  @Override
  public int sqlType(String columnName) {
    // The index comes from the SQL object but the types come from the result set, so both must
    // list columns in the same order; for example, index 3 reads sqlTypes[2].
    return sqlTypes[columnIndex(columnName)-1];
  }

  @Override
  public int columnIndex(String columnName) {
    return sqlObj.getColumnIndex(columnName);
  }

  @Override
  public String toString() {
    StringBuilder buff = new StringBuilder();
    buff.append("\nsql-object : {").append(sqlObj.toString(1)).append("\n}");
    buff.append("\nsql-types : ").append(Arrays.toString(sqlTypes));
    return buff.toString();
  }
}
