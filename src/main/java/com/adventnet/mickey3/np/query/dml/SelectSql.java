package com.adventnet.mickey3.np.query.dml;

import com.adventnet.mickey3.np.NoSuchColumnException;

import java.util.List;

/**
 * A parsed SELECT. Column indexes start at 1.
 */
public interface SelectSql extends SqlObject {

  List<String> columnNames();

  int getColumnIndex(String columnName) throws NoSuchColumnException;
}
