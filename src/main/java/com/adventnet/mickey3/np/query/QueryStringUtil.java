package com.adventnet.mickey3.np.query;

import com.adventnet.mickey3.np.meta.db.NColumn;
import com.adventnet.mickey3.np.meta.db.NTable;

/**
 * Small helpers over SQL text.
 */
public class QueryStringUtil {

  /**
   * 'it''s' gives it's; text that is not a quoted literal is returned as it is.
   */
  public static String removeQuote(String str) {
    if(str.length() < 2 || str.charAt(0) != '\'' || str.charAt(str.length() - 1) != '\'') {
      return str;
    }
    return str.substring(1, str.length() - 1).replace("''", "'");
  }

  /**
   * "id=?" for each primary-key column, joined by AND.
   */
  public static String PKFilter(NTable nTable) {
    return PKFilter(null, nTable);
  }

  /**
   * As PKFilter(NTable), each column qualified by the given (logical) table name.
   */
  public static String PKFilter(String tableName, NTable nTable) {
    StringBuilder buff = new StringBuilder();
    for(NColumn column : nTable.PKColumns()) {
      if(buff.length() > 0) {
        buff.append(" AND ");
      }
      if(tableName != null) {
        buff.append(tableName).append('.');
      }
      buff.append(column.name()).append("=?");
    }
    return buff.toString();
  }
}
