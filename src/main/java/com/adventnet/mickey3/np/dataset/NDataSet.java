package com.adventnet.mickey3.np.dataset;

import com.adventnet.mickey3.np.NoSuchColumnException;
import com.adventnet.mickey3.np.dataset.internal.NDataSetMetaImpl;
import com.adventnet.mickey3.np.query.dml.SelectSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a query, copied while its ResultSet was open, read through a cursor: next() moves
 * to the following row, then $(..) gives that row's values.
 */
public class NDataSet {
  private NDataSetMeta meta;
  private List<Object[]> rows = new ArrayList<>();
  private int cursor = -1;

  public NDataSet(SelectSql sqlObj, ResultSet rs) throws SQLException {
    this.meta = new NDataSetMetaImpl(sqlObj, rs.getMetaData());
    int columnCount = meta.columnCount();
    while(rs.next()) {
      Object[] values = new Object[columnCount];
      for(int i = 0; i < columnCount; i++) {
        values[i] = rs.getObject(i+1);
      }
      rows.add(values);
    }
  }

  public NDataSetMeta meta() {
    return meta;
  }

  /**
   * Moves to the next row; false when there is none.
   */
  public boolean next() {
    if(cursor < rows.size()) {
      cursor++;
    }
    return cursor < rows.size();
  }

  /**
   * @param columnIndex 1-based
   */
  public Object $(int columnIndex) {
    if(cursor < 0 || cursor >= rows.size()) {
      throw new IllegalStateException("No current row: call next() first");
    }
    Object[] values = rows.get(cursor);
    if(columnIndex < 1 || columnIndex > values.length) {
      throw new NoSuchColumnException("No Such Column ["+columnIndex+"] in this data set");
    }
    return values[columnIndex-1];
  }

  public Object $(String columnName) {
    return $(meta.columnIndex(columnName));
  }
}
