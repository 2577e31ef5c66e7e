package com.adventnet.mickey3.np.dataset;

import java.util.List;

/**
 * Column information of an NDataSet. Column indexes start at 1.
 */
public interface NDataSetMeta {

  int columnCount();

  List<String> columnNames();

  int sqlType(String columnName);

  int columnIndex(String columnName);
}
